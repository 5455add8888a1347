// Stand-in for the host platform's transactions: opens a connection the thread's statements share until close.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        try {
            Connection conn = DB.connect();
            conn.setAutoCommit(false);
            TXHandle handle = new TXHandle(conn);
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** The open transaction's connection on this thread, or null. */
    public static Connection currentConnection() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.conn;
    }
}
