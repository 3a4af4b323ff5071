// Stand-in for the platform's DataSet: rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final Iterator<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.next());
    }

    /**
     * close does nothing in this stub, while the platform's close releases the data set.
     */
    @Override
    public void close() {
    }
}
