// Stand-in for the platform's TXHandle: one open transaction; closing it commits, or rolls back when marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * close commits or, once markRollback was called, rolls back, then closes the connection and calls
 * TX.end.
 */
public class TXHandle implements AutoCloseable {

    final Connection connection;
    final TXHandle outer;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try (Connection con = connection) {
            if (rollback) {
                con.rollback();
            } else {
                con.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            TX.end(this);
        }
    }
}
