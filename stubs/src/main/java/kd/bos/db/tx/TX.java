// Stand-in for the platform's TX: starts a real JDBC transaction that the DB calls of this thread share.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew(String name) {
        Connection con = DB.newConnection();
        try {
            con.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TXHandle handle = new TXHandle(con, CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    /** The connection of the innermost open transaction of this thread, or null. */
    public static Connection current() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection;
    }

    static void end(TXHandle handle) {
        if (CURRENT.get() == handle) {
            CURRENT.set(handle.outer);
        }
    }
}
