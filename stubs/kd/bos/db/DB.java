// Stand-in for the host platform's database access, over JDBC to the system properties db.url, db.user, db.password.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DB {
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
    }

    /**
     * This stub ignores the route and always checks the one database of the db.* settings.
     */
    public static boolean exitsTable(DBRoute route, String table) {
        try (Connection conn = connect();
             PreparedStatement ps = conn.prepareStatement("select 1 from information_schema.tables where lower(table_name) = lower(?)")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
