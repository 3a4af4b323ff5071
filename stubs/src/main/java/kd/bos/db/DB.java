// Stand-in for the platform's DB: runs SQL through JDBC on the embedded H2 database.
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.db.tx.TX;

/**
 * getConnection hands out the open transaction's connection from TX.current, wrapped so that a
 * caller's close leaves it open, and otherwise a connection from newConnection, whose first
 * successful call runs whichever of the two classpath scripts exist. The route argument is
 * ignored. query rethrows runtime errors as they are and wraps others in IllegalStateException, as
 * executeBatch does with SQLException.
 */
public class DB {

    private static boolean created;

    /** The transaction's connection (whose close does nothing) inside TX.requiresNew, else a new one. */
    public static Connection getConnection() {
        Connection current = TX.current();
        if (current != null) {
            return (Connection) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        try {
                            return "close".equals(method.getName()) ? null : method.invoke(current, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
        return newConnection();
    }

    /** A new connection; the first one creates the tables from db/platform.sql and db/superquery.sql. */
    public static synchronized Connection newConnection() {
        try {
            Connection con = DriverManager.getConnection(System.getProperty("superquery.db.url", "jdbc:h2:mem:superquery;DB_CLOSE_DELAY=-1"));
            if (!created) {
                try (Statement st = con.createStatement()) {
                    for (String script : new String[] {"db/platform.sql", "db/superquery.sql"}) {
                        if (DB.class.getClassLoader().getResource(script) != null) {
                            st.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
                        }
                    }
                }
                created = true;
            }
            return con;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
