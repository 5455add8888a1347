/*
 * Runs YhsRuleEntryUpgradeService against an in-memory H2 database and checks how it rewrites the
 * filter text and condition JSON of rule entries. Each test starts from schema.sql plus tax item
 * 11 numbered TI1, sub item 21 numbered SUB1 and rule 1 pointing at both. It then inserts entries
 * into t_tcsd_rule_entry or t_tcsd_rule_entry_num and calls upgrade(). The service reaches the
 * same database through the db.url property that schema() sets. The test's connection auto-commits
 * by JDBC default, so its rows are visible to the service's own connections. Results are read back
 * through read() and fields().
 */
package kd.taxc.tcsd.service.impl.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcsd.servicehelper.ServiceFactory;

class YhsRuleEntryUpgradeServiceTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so data written here survives into the service's connections; schema() clears it with drop
     * all objects.
     */
    private static final String URL = "jdbc:h2:mem:tcsd;DB_CLOSE_DELAY=-1";
    /**
     * One filter row, name equal to n, which fields() renders as name=n; upgraded entries keep it
     * as their first row.
     */
    private static final String ROWS = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"FieldName\":\"name\",\"Value\":[{\"Value\":\"n\"}]}]}";
    /**
     * ftable value of the entries the upgrade rewrites; entry 104, with ftable 5, is left alone.
     */
    private static final long T = 1783466544513174528L;
    private Connection conn;

    @BeforeEach
    void schema() throws SQLException {
        System.setProperty("db.url", URL);
        conn = DriverManager.getConnection(URL);
        // Drop first because the in-memory database outlives each test.
        sql("drop all objects", "runscript from 'classpath:/sql/schema.sql'",
                "insert into t_tpo_tcsd_taxrateentry values (11, 1, 'TI1')",
                "insert into t_tpo_tcsd_bizdef_entry values (21, 1, 'SUB1')",
                "insert into t_tcsd_rule_yshtpz values (1, 11, 21)");
    }

    @AfterEach
    void close() throws SQLException {
        conn.close();
    }

    private void sql(String... statements) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /** An entry of the given table: fentryid, fid, ftable, filter text, condition JSON. */
    private void entry(String table, long id, long fid, long ftable, String text, String json) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " values (?, ?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setLong(2, fid);
            ps.setLong(3, ftable);
            ps.setString(4, text);
            ps.setString(5, json);
            ps.execute();
        }
    }

    /** Filter text and condition JSON of an entry. */
    private String[] read(String table, long id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select * from " + table + " where fentryid = ?")) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            // Assumes the row exists; with no row the getString calls throw.
            rs.next();
            // Columns 4 and 5 by position, matching the value order used by entry().
            return new String[]{rs.getString(4), rs.getString(5)};
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> filterRows(String json) throws Exception {
        return (List<Map<String, Object>>) new ObjectMapper().readValue(json, Map.class).get("FilterRow");
    }

    /** FieldName=first value of each filter row. */
    @SuppressWarnings("unchecked")
    private static List<String> fields(String json) throws Exception {
        // Example: ROWS gives [name=n]; a row whose first value is an empty string gives a field
        // name followed by = and nothing.
        return filterRows(json).stream().map(r -> r.get("FieldName") + "=" + ((List<Map<String, Object>>) r.get("Value")).get(0).get("Value")).toList();
    }

    private static UpgradeResult upgrade() {
        // dbKey taxc with empty version, iteration and file name, the same call UpgradeRunner
        // makes.
        return ((IUpgradeService) ServiceFactory.getService("YhsRuleEntryUpgradeService")).beforeExecuteSqlWithResult("", "", "taxc", "");
    }

    @Test
    void appendsTaxItemRowsToRuleEntries() throws Exception {
        // Rule 2 links the same tax and sub item as rule 1; rule 3 links only tax item 11, so its
        // sub item clause becomes the is-empty test.
        sql("insert into t_tcsd_rule_cqzysj values (2, 11, 21)", "insert into t_tcsd_rule_zjzb values (3, 11)");
        entry("t_tcsd_rule_entry", 101, 1, T, "A", ROWS);
        entry("t_tcsd_rule_entry_num", 201, 2, T, "", "");
        entry("t_tcsd_rule_entry", 103, 3, T, "B", ROWS);
        entry("t_tcsd_rule_entry_num", 104, 1, 5, "C", "");
        entry("t_tcsd_rule_entry_num", 202, 1, T, "", null);

        assertTrue(upgrade().isSuccess());

        String[] known = read("t_tcsd_rule_entry", 101);
        // The original text A is kept, and each linked item adds a clause joined to it by 并且.
        assertEquals("A   并且    税目.编码 等于 TI1  并且    子目.编码 等于 SUB1  ", known[0]);
        assertEquals(List.of("name=n", "taxitem.number=TI1", "subtaxitem.number=SUB1"), fields(known[1]));
        assertTrue(known[1].contains("{\"_Type_\":\"FilterValue\",\"Value\":\"11\",\"Id\":\"5+BP=+HIDII2\"}"));

        // With empty text and JSON, the clauses start the text with no leading 并且, and a new
        // FilterCondition is built that holds only the two added rows.
        String[] fresh = read("t_tcsd_rule_entry_num", 201);
        assertEquals("    税目.编码 等于 TI1  并且    子目.编码 等于 SUB1  ", fresh[0]);
        assertEquals(2, filterRows(fresh[1]).size());
        assertTrue(fresh[1].contains("\"_Type_\":\"FilterCondition\""));
        // A null condition is handled like an empty one, and rule 1 yields the same items as rule
        // 2, so entry 202 ends up equal to entry 201.
        assertArrayEquals(fresh, read("t_tcsd_rule_entry_num", 202));

        String[] zjzb = read("t_tcsd_rule_entry", 103);
        assertEquals("B   并且    税目.编码 等于 TI1  并且    子目.编码 为 为空  ", zjzb[0]);
        assertEquals(List.of("name=n", "taxitem.number=TI1", "subtaxitem.number="), fields(zjzb[1]));

        // ftable is not T, so the entry is untouched.
        assertArrayEquals(new String[]{"C", ""}, read("t_tcsd_rule_entry_num", 104));
    }

    @Test
    void secondRunChangesNothing() throws Exception {
        entry("t_tcsd_rule_entry", 101, 1, T, "A", ROWS);
        // The first run's result is not checked. The second run only has to succeed and leave text
        // and JSON as the first run left them, so clauses are not appended twice.
        upgrade();
        String[] once = read("t_tcsd_rule_entry", 101);
        assertTrue(upgrade().isSuccess());
        assertArrayEquals(once, read("t_tcsd_rule_entry", 101));
    }

    @Test
    void skipsEntryWhoseJsonDoesNotParse() throws Exception {
        // The entry that does not parse is kept as it is and named in the log. Entry 102 of the
        // same rule still gets its two rows: 1 + 2 = 3.
        entry("t_tcsd_rule_entry", 101, 1, T, "A", "{bad");
        entry("t_tcsd_rule_entry", 102, 1, T, "A", ROWS);
        UpgradeResult result = upgrade();
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("json error:{bad"));
        assertArrayEquals(new String[]{"A", "{bad"}, read("t_tcsd_rule_entry", 101));
        assertEquals(3, filterRows(read("t_tcsd_rule_entry", 102)[1]).size());
    }

    @Test
    void missingTableChangesNothing() throws Exception {
        entry("t_tcsd_rule_entry", 101, 1, T, "A", ROWS);
        // Without the sub item table, the service logs the upper-cased table name and still
        // returns success without touching any entry.
        sql("drop table t_tpo_tcsd_bizdef_entry");
        UpgradeResult result = upgrade();
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("T_TPO_TCSD_BIZDEF_ENTRY Table or Column not exist"));
        assertArrayEquals(new String[]{"A", ROWS}, read("t_tcsd_rule_entry", 101));
    }

    @Test
    void failedUpdateRollsBack() throws Exception {
        // The column is narrowed to 20 characters. The short values inserted below still fit, but
        // the longer upgraded text cannot be written, so the update fails.
        sql("alter table t_tcsd_rule_entry_num alter column ffiltercondition set data type varchar(20)");
        entry("t_tcsd_rule_entry", 101, 1, T, "A", ROWS);
        entry("t_tcsd_rule_entry_num", 201, 1, T, "A", ROWS);
        UpgradeResult result = upgrade();
        // The failure comes back with a stack trace in the error info, whose lines begin with a
        // tab and "at". Entry 101 in the other table keeps its old values, so the writes to both
        // tables are undone together.
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("\tat "));
        assertArrayEquals(new String[]{"A", ROWS}, read("t_tcsd_rule_entry", 101));
    }
}
