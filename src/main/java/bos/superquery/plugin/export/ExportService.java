/*
 * Exports a stored query result as a downloadable CSV file. The result is copied, and a header row
 * is built from its field names. Up to 1000000 rows are read in fetches of 10000 and written to a
 * temporary PostgreSQL-style CSV file, with every cell passed through FileChecker.checkCsvFormula.
 * The finished file, preceded by a fixed three-byte prefix, is stored in the platform temp file
 * cache, and the URL it returns goes back to the caller. The copied result is closed and the
 * temporary file is deleted in finally, whether or not the export succeeded.
 */
package bos.superquery.plugin.export;

import com.drew.lang.Charsets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.superquery.QueryResult;
import kd.bos.superquery.SuperQueryClient;
import kd.bos.superquery.SuperQueryClients;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * 模型抽取导出服务
 *
 */
public class ExportService {

    private static final Log log = LogFactory.getLog(ExportService.class);

    // 导出数据最大1000000条
    private static final long EXPORT_MAX_SIZE = 1000000L;

    // 每次fetch10000条数据
    private static final long EXPORT_BATCH_SIZE = 10000;


    /**
     * Used only for the copy call. The rows read per fetch come from EXPORT_BATCH_SIZE.
     */
    private static final int FETCH_SIZE = 500;


    public static String exportCsv(String resultId) {
        SuperQueryClient superQueryClient = SuperQueryClients.create("superquery");
        // Every later fetch and the final close use the id of this returned result, not resultId.
        QueryResult queryResult = superQueryClient.copy(resultId, FETCH_SIZE);
        log.info("export csv file phase, begin resultId={}, dataCount={}", resultId, queryResult.count());
        // 获取元数据
        RowMeta rowMeta = queryResult.meta();
        int count = rowMeta.getFieldCount();
        Field[] fields = rowMeta.getFields();
        // The array is sized from the field count, and each row prints exactly headers.length
        // cells. As a result every data line has one value per header column.
        String[] headers = new String[count];
        for (int i = 0; i < fields.length; i++) {
            headers[i] = fields[i].getName();
        }

        long startTime = System.currentTimeMillis();

        PrintWriter pw = null;
        SequenceInputStream in = null;
        File tempFile = null;
        try {
            // 先写入临时CSV文件
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".csv");
            pw = new PrintWriter(tempFile, Charsets.UTF_8.displayName());
            CSVPrinter csvPrinter = CSVFormat.POSTGRESQL_CSV.withHeader(headers).print(pw);

            // Rows beyond the cap are not exported. For a 2500000-row result, exportCount is
            // 1000000.
            long exportCount = Math.min(EXPORT_MAX_SIZE, queryResult.count());
            // Batch count example: 25000 rows gives 3 fetches, at offsets 0, 10000 and 20000; the
            // cap of 1000000 rows gives 100.
            long batch = (exportCount + EXPORT_BATCH_SIZE - 1) / EXPORT_BATCH_SIZE;

            // 1. 每次抽取10000行,防止内存溢出
            // 2. 用分批获取的数据填写到临时csv文件中
            for (int i = 0; i <= batch - 1; i++) {
                // The largest offset is 990000, reached at the cap, so the cast to int cannot
                // overflow.
                int offset = (int) (i * EXPORT_BATCH_SIZE);
                QueryResult result = superQueryClient.fetch(queryResult.id(), offset, (int) EXPORT_BATCH_SIZE);
                Iterator<Row> iterator = result.getRows().iterator();
                // 解析数据
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    for (int j = 0; j <= headers.length - 1; j++) {
                        // Cells are read by position j, so column order follows the metadata field
                        // order used for the header.
                        csvPrinter.print(FileChecker.checkCsvFormula(row.get(j)));
                    }
                    csvPrinter.println();
                }
                // 清除缓存,准备去导出下一批数据
                csvPrinter.flush();
            }
            // Closing the printer flushes the last buffered text, so the temp file is complete
            // before it is read back below.
            csvPrinter.close();

            log.info("export csv file phase, create temp csv file finished, cost={}", (System.currentTimeMillis() - startTime));

            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The 'Z' is a quoted literal character. The time is still formatted in the JVM
            // default time zone.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            String fileName = "export-csv-" + f.format(new Date()) + ".csv";
            // UTF-8 BOM + 临时文件内容
            in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{-17, -69, -65}), Files.newInputStream(tempFile.toPath()));
            // 返回一个下载的Url到前端, 前端得到下载Url进行文件下载
            String url = tempFileCache.saveAsUrl(fileName, in, 2 * 60 * 60);
            log.info("export csv file phase, return download url");
            return url;

        } catch (IOException e) {
            // Wrapped as unchecked. The finally block below still closes the result and removes
            // the temp file.
            throw new RuntimeException(e);
        } finally {
            // 5. 关闭结果集连接
            superQueryClient.close(queryResult.id());

            // 6. 关闭流
            if (pw != null) {
                // This covers failures before the printer was closed. A second close on a
                // PrintWriter has no effect.
                pw.close();
            }
            if (in != null) {
                try {
                    // Closing the SequenceInputStream also closes the file stream it still holds,
                    // before the file is deleted.
                    in.close();
                } catch (IOException e) {
                    log.warn("export csv file ,close temp inputStream failure");
                }
            }
            // The download keeps its own copy, so the temporary file goes.
            if (tempFile != null) {
                tempFile.delete();
            }
        }

    }

}
