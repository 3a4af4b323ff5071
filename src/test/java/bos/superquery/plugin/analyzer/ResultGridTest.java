/*
 * Tests the grid tab of a result: paging through the server-side result, export to CSV, the naming
 * of repeated and dotted columns, and the release of the result when its tabs close. setUp fills
 * t_sqa_grid with 121 rows: id 0 holding "=1+2" and ids 1 to 120 holding "row <id>". The helpers
 * read the grid's column and page data back from the client actions the page sent.
 */
package bos.superquery.plugin.analyzer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import bos.superquery.plugin.export.FileChecker;
import kd.bos.algo.AlgoException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.superquery.SuperQueryClients;

class ResultGridTest {

    @BeforeEach
    void setUp() {
        QueryWindowTest.data();
        Fixture.sql("create table if not exists t_sqa_grid (fid int, fname varchar(20))");
        Fixture.sql("delete from t_sqa_grid");
        // Row 0 holds a value that a spreadsheet would take for a formula, for the export check.
        Fixture.sql("insert into t_sqa_grid (fid, fname) values (?, ?)", 0, "=1+2");
        // system_range yields ids 1 to 120, giving 121 rows in all together with row 0.
        Fixture.sql("insert into t_sqa_grid (fid, fname) select x, ? || x from system_range(?, ?)", "row ", 1, 120);
    }

    /** The grid data of the page's last "setEntryProperty". */
    private static Map<?, ?> page(FormView result) {
        // Every paging call sends a new setEntryProperty, so the last one holds the page currently
        // shown.
        return (Map<?, ?>) QueryWindowTest.<Map<?, ?>>last(result, "setEntryProperty").get("value");
    }

    private static List<?> rows(FormView result) {
        return (List<?>) page(result).get("rows");
    }

    private static List<String> columns(FormView result, String key) {
        // The columns come from the last createGridColumns call, read by the given key such as
        // dataIndex or header.
        Map<?, ?> call = QueryWindowTest.last(result, "InvokeControlMethod");
        assertEquals("createGridColumns", call.get("methodname"));
        List<?> columns = (List<?>) ((Map<?, ?>) ((Object[]) call.get("args"))[0]).get("columns");
        return columns.stream().map(column -> String.valueOf(((Map<?, ?>) column).get(key))).toList();
    }

    @Test
    void firstPagePagingExportAndClosing() throws Exception {
        FormView top = QueryWindowTest.top();
        FormView window = QueryWindowTest.run(top, "select fid, fname from t_sqa_grid order by fid");
        FormView result = Fixture.currentTab(window, "resulttab");
        // Two columns precede the query's own, and the database returns the query's column names
        // in upper case.
        assertEquals(List.of("rk", "fseq", "FID", "FNAME"), columns(result, "dataIndex"));
        assertEquals(List.of("rk", "序号", "FID", "FNAME"), columns(result, "header"));
        assertEquals(121L, page(result).get("datacount"));
        // At 50 rows per page, 121 rows need ceil(121/50) = 3 pages, and the first page holds 50
        // rows.
        assertEquals(3L, page(result).get("pagecount"));
        assertEquals(50, rows(result).size());
        // The first two values are the 1-based position on the page, and query values arrive as
        // strings.
        assertEquals(List.of(1, 1, "0", "=1+2"), rows(result).get(0));
        assertEquals(List.of(50, 50, "49", "row 49"), rows(result).get(49));

        EntryGrid grid = result.getControl("entryentity");
        assertInstanceOf(MyEntryGridControl.class, grid);
        grid.setPageIndex(3);
        assertEquals(3, page(result).get("pageindex"));
        // Page 3 starts at row 100, so it holds ids 100 to 120, which is 21 rows numbered from 1
        // again.
        assertEquals(21, rows(result).size());
        assertEquals(List.of(1, 1, "100", "row 100"), rows(result).get(0));
        assertEquals(List.of(21, 21, "120", "row 120"), rows(result).get(20));
        grid.setPageRows(100);
        // Changing the page size goes back to page 1, and page 2 at 100 rows then starts at id
        // 100.
        assertEquals(1, page(result).get("pageindex"));
        assertEquals(100, rows(result).size());
        assertEquals(List.of(100, 100, "99", "row 99"), rows(result).get(99));
        grid.setPageIndex(2);
        assertEquals(List.of(1, 1, "100", "row 100"), rows(result).get(0));

        File tmp = new File(System.getProperty("java.io.tmpdir"));
        Set<String> csvFiles = Set.of(tmp.list((dir, name) -> name.endsWith(".csv")));
        result.itemClick("resulttoolbarap", "export");
        assertEquals(1, result.getDownloads().size());
        // The export leaves no new .csv file in the temporary directory, and its bytes are served
        // through a download URL.
        assertEquals(csvFiles, Set.of(tmp.list((dir, name) -> name.endsWith(".csv"))));
        byte[] bytes;
        try (InputStream in = new URL(result.getDownloads().get(0)).openStream()) {
            bytes = in.readAllBytes();
        }
        // The file starts with the UTF-8 byte order mark, which is cut off before parsing.
        assertArrayEquals(new byte[] {-17, -69, -65}, Arrays.copyOf(bytes, 3));
        String csv = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        List<CSVRecord> records = CSVFormat.DEFAULT.parse(new StringReader(csv)).getRecords();
        // The export covers all 121 rows plus a header, not just the page shown, and the header
        // has only the query's columns.
        assertEquals(122, records.size());
        assertEquals(List.of("FID", "FNAME"), records.get(0).toList());
        // The formula-like value is written wrapped in single quotes.
        assertEquals(List.of("0", "'=1+2'"), records.get(1).toList());
        assertEquals(List.of("120", "row 120"), records.get(121).toList());

        String resultId = (String) result.getFormShowParameter().getCustomParam("resultId");
        Tab resultTabs = window.getControl("resulttab");
        resultTabs.closeTab(result.getPageId());
        assertFalse(SessionManager.getCurrent().existView(result.getPageId()));
        assertEquals(List.of(), resultTabs.getTabKeys());
        assertEquals(List.of(Map.of("pageId", result.getPageId())), QueryWindowTest.last(window, "closeWindow"));
        ((Tab) top.getControl("windowtabap")).batchCloseTabs(window.getPageId());
        assertThrows(AlgoException.class, () -> SuperQueryClients.create("superquery").fetch(resultId, 0, 1));
    }

    @Test
    void repeatedColumnsAreRenamedAndPagesCounted() {
        FormView window = QueryWindowTest.run(QueryWindowTest.top(),
                "select 1 as a, 2 as a, 3 as \"t.c\" from dual where 1 = 0; select x from system_range(1, 100)");
        List<String> tabs = ((Tab) window.getControl("resulttab")).getTabKeys();
        FormView empty = (FormView) window.getView(tabs.get(0));
        // A repeated name gets the data index A_1 but keeps the header A. The dot in "t.c" becomes
        // "·" in both the data index and the header.
        assertEquals(List.of("rk", "fseq", "A", "A_1", "t·c"), columns(empty, "dataIndex"));
        assertEquals(List.of("rk", "序号", "A", "A", "t·c"), columns(empty, "header"));
        assertEquals(List.of("rk", "fseq", "A", "A_1", "t·c"), List.copyOf(((Map<?, ?>) page(empty).get("dataindex")).keySet()));
        // dataindex maps each data index to its column position, 0 to 4.
        assertEquals(List.of(0, 1, 2, 3, 4), List.copyOf(((Map<?, ?>) page(empty).get("dataindex")).values()));
        // A result with no rows reports zero pages and an empty row list.
        assertEquals(0L, page(empty).get("pagecount"));
        assertEquals(List.of(), rows(empty));

        FormView hundred = (FormView) window.getView(tabs.get(1));
        assertEquals(2L, page(hundred).get("pagecount"));
        ((EntryGrid) hundred.getControl("entryentity")).setPageRows(30);
        // 100 rows at 30 per page need ceil(100/30) = 4 pages.
        assertEquals(4L, page(hundred).get("pagecount"));
        // a result tab whose page has expired on the server still closes
        SessionManager.getCurrent().remove(empty.getPageId());
        ((Tab) window.getControl("resulttab")).closeTab(empty.getPageId());
        assertEquals(List.of(Map.of("pageId", empty.getPageId())), QueryWindowTest.last(window, "closeWindow"));
    }

    @Test
    void csvFormulaQuoting() {
        // Values starting with +, -, =, @, a tab or a carriage return are wrapped in single
        // quotes.
        for (String formula : List.of("+1", "-1", "=1+2", "@SUM(A1)", "\tx", "\rx")) {
            assertEquals("'" + formula + "'", FileChecker.checkCsvFormula(formula));
        }
        // Anything else is returned as given, including a leading space, an empty string, null and
        // a non-string number.
        for (Object other : Arrays.asList("a=1", " =1", "", null, -5, "row 1")) {
            assertEquals(other, FileChecker.checkCsvFormula(other));
        }
    }
}
