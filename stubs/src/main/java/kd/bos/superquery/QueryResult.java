// Replacement of the query service's QueryResult: a slice of the rows kept under an id, with the full count.
package kd.bos.superquery;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class QueryResult {

    private final String id;
    private final RowMeta meta;
    private final List<Row> rows;
    private final long count;

    public QueryResult(String id, RowMeta meta, List<Row> rows, long count) {
        this.id = id;
        this.meta = meta;
        this.rows = rows;
        this.count = count;
    }

    public String id() {
        return id;
    }

    public RowMeta meta() {
        return meta;
    }

    public List<Row> getRows() {
        return rows;
    }

    public long count() {
        return count;
    }
}
