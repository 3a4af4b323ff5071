// Replacement of the query service ("superquery"): runs each statement through JDBC on the platform's database
// and keeps the field names and rows of its result under a new id, until it is closed.
package kd.bos.superquery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;

public class SuperQueryClient {

    private static final Map<String, QueryResult> RESULTS = new ConcurrentHashMap<>();

    /**
     * This stub always reports NORMAL, whereas the real service reports its actual state.
     */
    public ServerState getServerState() {
        return ServerState.NORMAL;
    }

    public QueryResult query(QueryContext context, String sql) {
        try (Connection connection = DB.getConnection(); Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(context.getTimeout());
            List<Row> rows = new ArrayList<>();
            RowMeta meta = new RowMeta(new Field[0]);
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    Field[] fields = new Field[metaData.getColumnCount()];
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = new Field(metaData.getColumnLabel(i + 1));
                    }
                    meta = new RowMeta(fields);
                    while (rs.next()) {
                        Object[] values = new Object[fields.length];
                        for (int i = 0; i < fields.length; i++) {
                            values[i] = rs.getObject(i + 1);
                        }
                        rows.add(new Row(meta, values));
                    }
                }
            }
            return keep(meta, rows);
        } catch (SQLException e) {
            throw new AlgoException(e.getMessage(), e);
        }
    }

    public QueryResult fetch(String resultId, int offset, int limit) {
        QueryResult result = get(resultId);
        List<Row> rows = result.getRows();
        int from = Math.min(offset, rows.size());
        List<Row> slice = rows.subList(from, Math.min(from + limit, rows.size()));
        return new QueryResult(resultId, result.meta(), new ArrayList<>(slice), rows.size());
    }

    public QueryResult copy(String resultId, int fetchSize) {
        QueryResult result = get(resultId);
        return keep(result.meta(), result.getRows());
    }

    public void close(String resultId) {
        RESULTS.remove(resultId);
    }

    private static QueryResult keep(RowMeta meta, List<Row> rows) {
        QueryResult result = new QueryResult(UUID.randomUUID().toString(), meta, rows, rows.size());
        RESULTS.put(result.id(), result);
        return result;
    }

    private static QueryResult get(String resultId) {
        QueryResult result = RESULTS.get(resultId);
        if (result == null) {
            throw new AlgoException("Query result not found: " + resultId);
        }
        return result;
    }
}
