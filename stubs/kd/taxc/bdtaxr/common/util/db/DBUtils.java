// Stand-in for the sibling tax library's SQL helper, over the host's JDBC stand-in; joins the thread's open transaction.
package kd.taxc.bdtaxr.common.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;

public class DBUtils {
    /** Rows keyed by the upper-cased column name. */
    public static List<Map<String, Object>> query(String sql) {
        Connection tx = TX.currentConnection();
        try (Connection own = tx == null ? DB.connect() : null;
             Statement st = (tx == null ? own : tx).createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void executeBatch(String sql, List<Object[]> params) {
        Connection tx = TX.currentConnection();
        try (Connection own = tx == null ? DB.connect() : null;
             PreparedStatement ps = (tx == null ? own : tx).prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
