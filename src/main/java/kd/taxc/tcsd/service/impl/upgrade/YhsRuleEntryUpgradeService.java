/*
 * Appends tax item and sub-item filter rows to the stored filter conditions of rule entries, as an
 * upgrade step. beforeExecuteSqlWithResult runs update and turns any throwable into a failed
 * UpgradeResult. update checks that five tables exist and loads id-to-number maps for tax items
 * and sub-items. For each of three rule tables, buildParams reads the joined entries and calls
 * buildCondition on every row to get new display text and JSON. All reads finish before one
 * transaction writes the six batches, so either every batch is kept or none is.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 为规则分录的过滤条件追加税目、子目条件
 */
public class YhsRuleEntryUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(YhsRuleEntryUpgradeService.class);

    /**
     * The framework asks for the service through this hook; returning this means the same instance
     * both reports and performs the upgrade.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }


    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * All the work runs here, before the SQL file runs; ver, iteration, dbKey and sqlFileName are
     * not used. Catching Throwable rather than Exception means errors also end as a failed result
     * instead of escaping to the caller.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        // This sits after the catch, so elapsed time is logged whether update succeeded or threw.
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        // The outcome marker is appended after the timing line, so the accumulated log ends with
        // the result.
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // Three rule tables are read by buildParams, and two base-data tables are read by the
        // lookups. All five must exist.
        List<String> list = Arrays.asList(
                "t_tcsd_rule_yshtpz",
                "t_tcsd_rule_cqzysj",
                "t_tcsd_rule_zjzb",
                "t_tpo_tcsd_taxrateentry",
                "t_tpo_tcsd_bizdef_entry");
        for (String table : list) {
            // A missing table stops update before any read. It returns normally, so the result
            // still reports success and the log carries only this error line.
            if (!DB.exitsTable(DBRoute.of("taxc"), table)) {
                addLog(ERROR, table.toUpperCase() + " Table or Column not exist !");
                return;
            }
        }

        // Keys are entry ids rendered as strings, the same way buildParams renders FTAXITEMID and
        // FSUBTAXITEM before looking them up.
        Map<String, String> taxitemId2Number = queryTaxitemBaseData();
        Map<String, String> subtaxitemId2Number = querySubTaxitemBaseData();

        // The placeholders are filled in order with the condition JSON column, the entry table and
        // the rule table. Each entry is joined to its rule header on fid to pick up the header's
        // tax item and sub-item.
        String selectsql = "select a.fentryid,a.ffiltercondition,a.%s,b.ftaxitemid,b.fsubtaxitem from %s as a inner join %s b on a.fid = b.fid where a.ftable = 1783466544513174528;";
        // Used for t_tcsd_rule_zjzb, whose header is read without a sub-item column.
        String selectsqlWithoutSubtaxitem = "select a.fentryid,a.ffiltercondition,a.%s,b.ftaxitemid from %s as a inner join %s b on a.fid = b.fid where a.ftable = 1783466544513174528;";

        // Each rule table is read twice: against t_tcsd_rule_entry with ffconditionjson, and
        // against t_tcsd_rule_entry_num with fconditionjson.
        ArrayList<Object[]> yshtParamList = buildParams(taxitemId2Number, subtaxitemId2Number, selectsql, "ffconditionjson", "t_tcsd_rule_entry", "t_tcsd_rule_yshtpz"); // t_tcsd_rule_yshtpz
        ArrayList<Object[]> yshtNumParamList = buildParams(taxitemId2Number, subtaxitemId2Number, selectsql, "fconditionjson", "t_tcsd_rule_entry_num", "t_tcsd_rule_yshtpz");
        ArrayList<Object[]> cqzysjParamList = buildParams(taxitemId2Number, subtaxitemId2Number, selectsql, "ffconditionjson", "t_tcsd_rule_entry", "t_tcsd_rule_cqzysj"); // t_tcsd_rule_cqzysj
        ArrayList<Object[]> cqzysjNumParamList = buildParams(taxitemId2Number, subtaxitemId2Number, selectsql, "fconditionjson", "t_tcsd_rule_entry_num", "t_tcsd_rule_cqzysj");
        // An empty sub-item map makes buildParams skip FSUBTAXITEM, so these entries always get
        // the branch that requires an empty sub-item.
        ArrayList<Object[]> yyzbParamList = buildParams(taxitemId2Number, new HashMap<>(), selectsqlWithoutSubtaxitem, "ffconditionjson", "t_tcsd_rule_entry", "t_tcsd_rule_zjzb"); // t_tcsd_rule_zjzb
        ArrayList<Object[]> yyzbNumParamList = buildParams(taxitemId2Number, new HashMap<>(), selectsqlWithoutSubtaxitem, "fconditionjson", "t_tcsd_rule_entry_num", "t_tcsd_rule_zjzb");

        // 处理并保存数据
        try (TXHandle _tx = TX.required()) {
            // The transaction covers only the writes. Any failure marks rollback so none of the
            // six batches is kept, and the rethrow reaches beforeExecuteSqlWithResult, which
            // reports failure.
            try {
                updateSql(yshtParamList, "ffconditionjson", "t_tcsd_rule_entry");
                updateSql(yshtNumParamList, "fconditionjson", "t_tcsd_rule_entry_num");

                updateSql(cqzysjParamList, "ffconditionjson", "t_tcsd_rule_entry");
                updateSql(cqzysjNumParamList, "fconditionjson", "t_tcsd_rule_entry_num");

                updateSql(yyzbParamList, "ffconditionjson", "t_tcsd_rule_entry");
                updateSql(yyzbNumParamList, "fconditionjson", "t_tcsd_rule_entry_num");

            } catch (Exception ex) {
                LOGGER.error(ex);
                _tx.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }

    private void updateSql(ArrayList<Object[]> paramList, String conditionjsonName, String entryentityName) {
        // Empty lists are skipped so no batch runs without parameter sets. The placeholder order
        // (text, JSON, entry id) matches the arrays built in buildParams.
        if (paramList.size() > 0) {
            String updsql = String.format("update %s set ffiltercondition=?, %s=? where fentryid=?;", entryentityName, conditionjsonName);
            DBUtils.executeBatch(updsql, paramList);
        }
    }

    private ArrayList<Object[]> buildParams(Map<String, String> taxitemId2Number, Map<String, String> subtaxitemId2Number, String selectsql, String conditionjsonName, String entryentityName, String mainTableName) {
        // For example, ("ffconditionjson", "t_tcsd_rule_entry", "t_tcsd_rule_yshtpz") selects
        // a.ffconditionjson from t_tcsd_rule_entry joined to t_tcsd_rule_yshtpz.
        String sql = String.format(selectsql, conditionjsonName, entryentityName, mainTableName);
        List<Map<String, Object>> query = DBUtils.query(sql);
        ArrayList<Object[]> paramList = new ArrayList<>();
        if (null != query && query.size() > 0) {
            for (Map<String, Object> map : query) {
                String fentryid = String.valueOf(map.get("FENTRYID"));
                String ffiltercondition = String.valueOf(map.get("FFILTERCONDITION"));
                // Row keys are read upper-cased, so the column name is upper-cased the same way. A
                // NULL column reads as empty, so the entry gets a new condition.
                String fconditionjson = Objects.toString(map.get(conditionjsonName.toUpperCase()), "");

                // A tax item id with no entry in the map gives a null number, which buildCondition
                // still formats into both outputs.
                String ftaxitemId = String.valueOf(map.get("FTAXITEMID"));
                String taxitemNumber = taxitemId2Number.get(ftaxitemId);
                String fsubtaxitemId = "";
                String subtaxitemNumber = "";
                // The sub-item is looked up only when the map has entries. Otherwise
                // subtaxitemNumber stays empty. An id with no match yields null, and in both cases
                // buildCondition takes the tax-item-only branch.
                if (EmptyCheckUtils.isNotEmpty(subtaxitemId2Number)) {
                    fsubtaxitemId = String.valueOf(map.get("FSUBTAXITEM"));
                    subtaxitemNumber = subtaxitemId2Number.get(fsubtaxitemId);
                }
                List<String> condition = buildCondition(taxitemNumber, ftaxitemId, subtaxitemNumber, fsubtaxitemId, ffiltercondition, fconditionjson);
                // Null means the entry already holds one of the rows, or its JSON could not be
                // handled. Such entries are left unchanged, so rerunning the upgrade does not
                // append the rows twice.
                if (condition != null) {
                    paramList.add(new Object[]{condition.get(0), condition.get(1), Long.valueOf(fentryid)});
                }
            }
        }
        return paramList;
    }

    private Map<String, String> queryTaxitemBaseData() {
        String sql = "SELECT fentryid,fnumber FROM t_tpo_tcsd_taxrateentry where fid > 0";
        List<Map<String, Object>> query = DBUtils.query(sql);

        // Collectors.toMap throws IllegalStateException when two rows share an fentryid, and
        // update then ends as a failed upgrade. String.valueOf never yields null, so null values
        // cannot trip toMap.
        return query.stream().collect(Collectors.toMap(row -> String.valueOf(row.get("FENTRYID")), row -> String.valueOf(row.get("FNUMBER"))));
    }

    private Map<String, String> querySubTaxitemBaseData() {
        String sql = "SELECT fentryid,fnumber FROM t_tpo_tcsd_bizdef_entry where fid > 0";
        List<Map<String, Object>> query = DBUtils.query(sql);

        return query.stream().collect(Collectors.toMap(row -> String.valueOf(row.get("FENTRYID")), row -> String.valueOf(row.get("FNUMBER"))));
    }

    /**
     * Returns [text, JSON], built from the existing condition plus two new filter rows. For
     * example, tax item 101/T01 and sub-item 202/S01 with existing JSON give the old text, three
     * spaces, then the localized text naming T01 and S01. FilterRow gains one row matching
     * taxitem.number and one matching subtaxitem.number.
     */
    private List<String> buildCondition(String taxitemNumber, String taxitemId, String subtaxitemNumber, String subTaxitemId, String ffiltercondition, String fconditionjson) {
        List<String> insertJson = new ArrayList<>();
        String taxitemInsertJson = "";
        String subtaxitemInsertJson = "";
        String insertTxt = "";
        // A present sub-item number adds a row that matches it. Otherwise the second row requires
        // an empty sub-item, and the text says so.
        if (StringUtil.isNotBlank(subtaxitemNumber)) {
            taxitemInsertJson = "{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"%s\",\"Id\":\"5+BP=+HIDII2\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"%s\",\"Id\":\"5+BP=+HIFL=V\"}],\"CompareType\":\"67\",\"Id\":\"5+BNVHIA4WRF\",\"Logic\":\"0\",\"FieldName\":\"taxitem.number\"}";
            subtaxitemInsertJson = "{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"%s\",\"Id\":\"5+BP=+HIDII3\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"%s\",\"Id\":\"5+BP=+HIFL=W\"}],\"CompareType\":\"67\",\"Id\":\"5+BNVHIA4WRG\",\"Logic\":\"0\",\"FieldName\":\"subtaxitem.number\"}";
            insertTxt = ResManager.loadKDString("并且    税目.编码 等于 %1$s  并且    子目.编码 等于 %2$s  ", "YhsRuleEntryUpgradeService_0", "taxc-tcsd-mservice");
            // The first placeholder takes the id for BaseDataIds, and the second takes the number
            // for Value.
            taxitemInsertJson = String.format(taxitemInsertJson, taxitemId, taxitemNumber);
            subtaxitemInsertJson = String.format(subtaxitemInsertJson, subTaxitemId, subtaxitemNumber);
            insertJson.add(taxitemInsertJson);
            insertJson.add(subtaxitemInsertJson);
            insertTxt = String.format(insertTxt, taxitemNumber, subtaxitemNumber);
        } else {
            taxitemInsertJson = "{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"%s\",\"Id\":\"5+BP09QQ9MMP\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"%s\",\"Id\":\"5+BP09QQAPEF\"}],\"CompareType\":\"67\",\"Id\":\"5+BP09QQ9MMO\",\"Logic\":\"0\",\"FieldName\":\"taxitem.number\"}";
            // This row has no placeholders or BaseDataIds and uses a different CompareType with an
            // empty value, so it needs no formatting.
            subtaxitemInsertJson = "{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\",\"Id\":\"5/86=O80UV67\"}],\"CompareType\":\"37\",\"Id\":\"5+BNVHIA4WRG\",\"Logic\":\"0\",\"FieldName\":\"subtaxitem.number\"}";
            insertTxt = ResManager.loadKDString("并且    税目.编码 等于 %s  并且    子目.编码 为 为空  ", "YhsRuleEntryUpgradeService_1", "taxc-tcsd-mservice");

            taxitemInsertJson = String.format(taxitemInsertJson, taxitemId, taxitemNumber);
            insertJson.add(taxitemInsertJson);
            insertJson.add(subtaxitemInsertJson);
            insertTxt = String.format(insertTxt, taxitemNumber);
        }

        String newJson = "";
        String newTxt = "";
        try {
            if (StringUtil.isNotEmpty(fconditionjson)) {

                // The new text is appended to the old one, and the old JSON keeps its rows with
                // the new ones added at the end.
                newTxt = ffiltercondition + "   " + insertTxt;

                Map<String, Object> fconditionjsonMap = JsonUtil.fromJson(fconditionjson, Map.class);
                List<Map<String, Object>> filterRow = (List) fconditionjsonMap.get("FilterRow");
                for (String json : insertJson) {
                    Map<String, Object> insertJsonMap = JsonUtil.fromJson(json, Map.class);
                    // Parsed rows compare as maps, key by key. If a row equal to one already
                    // present is found, the method returns before anything is written, and any row
                    // added earlier in this loop is dropped with the rest.
                    if (filterRow.contains(insertJsonMap)) {
                        return null;
                    }
                    filterRow.add(insertJsonMap);
                }
                newJson = JsonUtil.toJson(fconditionjsonMap);
            } else {

                // With no existing JSON the old text is discarded. Only the first localized "and"
                // word is removed, so the text does not open with a conjunction.
                newTxt = insertTxt.replaceFirst(ResManager.loadKDString("并且", "YhsRuleEntryUpgradeService_2", "taxc-tcsd-mservice"), "");

                // This starts from an empty FilterCondition, so no duplicate check is needed.
                Map<String, Object> fconditionjsonMap = JsonUtil.fromJson("{\"_Type_\":\"FilterCondition\",\"FilterRow\":[]}", Map.class);
                List<Map<String, Object>> filterRow = (List) fconditionjsonMap.get("FilterRow");
                for (String json : insertJson) {
                    Map<String, Object> insertJsonMap = JsonUtil.fromJson(json, Map.class);
                    filterRow.add(insertJsonMap);
                }
                newJson = JsonUtil.toJson(fconditionjsonMap);
            }
        } catch (Exception e) {
            // A parse or cast failure is logged with the raw JSON and skips only this entry; the
            // other entries are still processed.
            addLog(ERROR, "json error:" + fconditionjson + "---" + insertJson);
            return null;
        }
        // Index 0 is the display text and index 1 the JSON, matching the order buildParams reads.
        return Arrays.asList(newTxt, newJson);
    }


}
