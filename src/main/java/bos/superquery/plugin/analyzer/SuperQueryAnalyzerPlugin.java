/*
 * Drives a SQL query analyzer form: it loads the schemas the current user may use into a combo,
 * sends table-name hints to the SQL code editor, and runs the editor's statements through a
 * superquery client. On the execute operation, earlier result tabs are closed and the editor text
 * (the selection if there is one) is stripped of comments and split into statements. Each
 * statement then gets a history row and a result or error tab. The page cache holds the state that
 * outlives a request: semicolon-joined ids of the opened tab pages, semicolon-joined result ids
 * that are closed before the next run and on page release, the page to activate, and per-schema
 * table lists.
 */
package bos.superquery.plugin.analyzer;

import bos.superquery.plugin.config.SuperQueryConfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.superquery.QueryContext;
import kd.bos.superquery.QueryResult;
import kd.bos.superquery.ServerState;
import kd.bos.superquery.SuperQueryClient;
import kd.bos.superquery.SuperQueryClients;

import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.hibernate.engine.jdbc.internal.DDLFormatterImpl;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves as the listener for toolbar clicks, history grid row clicks, result tab
 * closing and code editor hint requests; the key constants such as SQL_AREA, SPLIT_FLAG, PAGE_ID
 * and SHOW_PAGE_ID come from SuperQueryConst.
 */
public class SuperQueryAnalyzerPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, TabCloseListener, CodeEditListener, SuperQueryConst {

    private static final Log log = LogFactory.getLog(SuperQueryAnalyzerPlugin.class);
    /**
     * Passed with the schema to QueryContext.create for every statement that is run.
     */
    public static final int TIME_OUT = 300;
    /**
     * Upper bound on editor table hints; because the size is checked before each add, the loop
     * breaks only once 30001 entries exist, so at most 30001 hints are sent.
     */
    private static final int TABLE_LIMIT = 30000;

    private static final String ENTER_LINE = "\n";
    private static final String RESULT_TAB_KEY = "resulttab";
    private static final String RESULT_INFO_AREA = "resultarea";
    private static final String ENTRY_ENTITY_HIS = "entryentityhis";
    private static final String ENTRY_SQL = "sqlentry";
    /**
     * Text log shown in the resultarea field after a run; resetExecute replaces it at the start of
     * each execute operation, and each statement appends its SQL, outcome and elapsed time.
     */
    private StringBuilder informationBuilder = new StringBuilder();

    /**
     * 定义缓存表名称、列名的缓存key
     */
    private static final String TABLELISTCACHE = "tablelist_%s";
    private static final String TABLECOLUMNSCACHE = "tablecolumns_%s";

    /**
     * Running count of result and error tabs opened in the current run; it is reset to 0 before
     * execute, and each success or failure takes the next value, which becomes the tab caption
     * number plus one.
     */
    int showTab = 0;
    /**
     * Written to the executetype column of every history row; the execute operation sets it to
     * "1".
     */
    String executetype = "";


    /**
     * Wires the toolbar items, the SQL editor's custom hint requests, result tab closing and
     * history grid row clicks to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        CodeEdit codeEdit = getControl(SQL_AREA);
        codeEdit.addCustomHintsListerner(this);

        Tab tab = this.getView().getControl(RESULT_TAB_KEY);
        tab.addTabCloseListener(this);
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY_HIS);
        entryGrid.addRowClickListener(this);

        tab.addTabCloseListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Combo values have the form schema number + "#huylla#" + position, so the part before the
        // separator is the schema, e.g. "erp#huylla#0" gives "erp".
        if ("schemalist".equalsIgnoreCase(name)) {
            IDataModel model = getModel();
            String schemaSelected = (String) model.getValue("schemalist");
            if (!StringUtils.isEmpty(schemaSelected)) {
                addCodeEditHints(schemaSelected.substring(0, schemaSelected.indexOf("#huylla#")));
            }
        }
    }

    /**
     * Gets the schema's table list from the page cache (JSON) or through getTableList, turns every
     * non-blank name into a {"name": table} hint, and pushes the hints to the editor. A null or
     * empty list returns before any client action, so the editor keeps whatever hints it already
     * had.
     */
    private void addCodeEditHints(String schema) {
        // 表列表的页面缓存key
        String key = String.format(TABLELISTCACHE, schema);
        // 缓存中是否已有该schema的表列表
        boolean cached = getPageCache().getBigObject(key) != null;
        List<String> tableList;
        if (cached) {
            String tableCache = getPageCache().getBigObject(key);
            tableList = SerializationUtils.fromJsonStringToList(tableCache, String.class);
        } else {
            tableList = getTableList(schema, key);
        }
        if (tableList == null || tableList.isEmpty()) {
            return;
        }
        List<Map<String, Object>> hints = new ArrayList<>(tableList.size());
        for (String tableName : tableList) {
            // Stops once the TABLE_LIMIT bound is passed; blank names are skipped and do not count
            // toward it.
            if (hints.size() > TABLE_LIMIT) {
                break;
            }
            Map<String, Object> name2Table = new HashMap<>(1);
            if (StringUtils.isNotBlank(tableName)) {
                name2Table.put("name", tableName);
                hints.add(name2Table);
            }
        }
        // The "u" action first configures the editor (real-time hints, autocomplete and the
        // keyword blacklist), and setHints then replaces the editor's table hints with the list
        // built above.
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> configMap = new HashMap<>();
        configMap.put("k", SQL_AREA);
        configMap.put("realTimeGetHint", true);
        configMap.put("autoComplete", true);
        configMap.put("keyWords", setBlacklist());
        clientViewProxy.addAction("u", configMap);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("code", hints.toArray());
        dataMap.put("autoComplete", true);
        clientViewProxy.invokeControlMethod(SQL_AREA, "setHints", dataMap);
    }

    /**
     * Looks up the schema's tables and caches them as JSON under the given key. Only a non-empty
     * list is cached, so an empty result is looked up again next time. If the lookup throws, the
     * error is logged and null is returned.
     */
    @Nullable
    private List<String> getTableList(String schema, String key) {
        List<String> tableList = null;
        try {
            tableList = SuperQueryPluginUtil.tablesOfSchema(schema);
            if (!CollectionUtils.isEmpty(tableList)) {
                getPageCache().putBigObject(key, SerializationUtils.toJsonString(tableList));
            }
        } catch (Exception e) {
            log.error("getTableList error " + e);
        }
        return tableList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operate key: execute, toggle comment or format. For execute,
        // resetExecute must run before showTab is zeroed, so that last run's tabs are closed and
        // the log is cleared before new tabs are numbered from 1.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("button_ksql_code_child", formOperate.getOperateKey())) {
            resetExecute();
            showTab = 0;
            executetype = "1";
            execute();
        } else if (StringUtils.equals("button_isannotated_code_child", formOperate.getOperateKey())) {
            toggleComment();
        } else if (StringUtils.equals("button_format_sql_code_child", formOperate.getOperateKey())) {
            formatSql();
        }
    }

    /**
     * Needs a selected schema. It closes the previous run's results, normalizes the SQL, then runs
     * each statement in turn, recording a history row, a result or error tab and log lines for
     * each. It ends by writing the log to resultarea and activating the page last stored under
     * SHOW_PAGE_ID.
     */
    private void execute() {
        String schema = (String) this.getModel().getValue("schemalist");
        if (schema != null && !"".equals(schema)) {
            String resultIds = this.getPageCache().get("resultIds");
            // Result ids from the previous run are released and dropped from the cache before new
            // ones are added, so closeResult only receives ids from the earlier run.
            SuperQueryPluginUtil.closeResult(resultIds);
            this.getPageCache().remove("resultIds");
            IDataModel model = this.getModel();
            String sqlText = getSelectionSQLText();
            if (StringUtils.isNotEmpty(sqlText)) {
                // Comments are removed and lines joined into one string before splitting, so a
                // statement spanning several lines stays a single element of the split.
                sqlText = oneCompleteSql(sqlText);
                String[] sqlArr = sqlText.trim().split(SPLIT_FLAG);

                for (int i = 0; i < sqlArr.length; i++) {
                    String sql = sqlArr[i];
                    if (StringUtils.isEmpty(sql)) {
                        continue;
                    }
                    sql = sql.trim();
                    // Each statement inserts its history row at position 0, so the newest
                    // statement is at the top of the grid.
                    int rowIndex = this.getModel().insertEntryRow(ENTRY_ENTITY_HIS, 0);
                    model.setValue("executetype", executetype, rowIndex);
                    model.setValue(ENTRY_SQL, sql, rowIndex);
                    informationBuilder.append(sql).append(ENTER_LINE);

                    long startTimes = System.currentTimeMillis();
                    try {
                        // Only the schema part of the combo value is passed; any exception,
                        // including an unavailable server, falls to the catch branch and marks the
                        // row as failed.
                        executeQuery(schema.split("#huylla#")[0], sql);
                        model.setValue("executeresult", "1", rowIndex);
                        informationBuilder.append("\n").append(ResManager.loadKDString("执行成功.", "SuperQueryAnalyzerPlugin_4", "bos-superquery-plugin", new Object[0])).append("\n");
                    } catch (Exception e) {
                        if (SuperQueryConfig.SUPERQUERY_LOG_ENABLE.getBoolean()) {
                            log.error("execute sql[" + sql + "] error: " + e.getMessage(), e);
                        }
                        model.setValue("executeresult", "2", rowIndex);
                        model.setValue("remark", e.getMessage(), rowIndex);
                        // A failure opens an error tab and also uses up a showTab number, so
                        // result and error captions share one sequence.
                        showError(showTab++, e.getMessage());
                        informationBuilder.append("\n").append(ResManager.loadKDString("执行失败.", "SuperQueryAnalyzerPlugin_5", "bos-superquery-plugin", new Object[0])).append("\n");
                    } finally {
                        // Runs on success and failure alike; for example 1234 ms elapsed is logged
                        // as "1.234 s".
                        double result = (System.currentTimeMillis() - startTimes) / 1000.0d;
                        informationBuilder.append(result).append(" s").append("\n").append("\n");

                    }
                }
            } else {
                IFormView formView = getView();
                informationBuilder.append(ResManager.loadKDString("没有可使用的SQL语句。", "SuperQueryAnalyzerPlugin_1", "bos-superquery-plugin", new Object[0]));
                // With no SQL, the info tab is made the page to activate, so the message written
                // to resultarea is shown.
                getPageCache().put(SHOW_PAGE_ID, "tabpageap_info");
                formView.showErrorNotification(ResManager.loadKDString("没有可使用的SQL语句。", "SuperQueryAnalyzerPlugin_1", "bos-superquery-plugin", new Object[0]));
            }
            getModel().setValue(RESULT_INFO_AREA, informationBuilder.toString());
            Tab tab = this.getView().getControl(RESULT_TAB_KEY);
            // After a run this is the last result or error tab shown, because both page-opening
            // methods overwrite SHOW_PAGE_ID.
            tab.activeTab(getPageCache().get(SHOW_PAGE_ID));
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请选择schema", "SuperQueryAnalyzerPlugin_2", "bos-superquery-plugin", new Object[0]));
        }
    }


    /**
     * Loads the schemas the current user may use into the schema combo.
     *
     * @param e the event object
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // The database custom parameter is required; if it is blank, the form returns before super
        // and before filling the combo.
        String database = (String) getView().getFormShowParameter().getCustomParams().get("database");
        if (StringUtils.isBlank(database)) {
            log.warn("argument database is null");
            return;
        }
        super.afterCreateNewData(e);
        ComboEdit schemaCombo = getView().getControl("schemalist");
        List<ComboItem> items = new ArrayList<>();
        RequestContext rc = RequestContext.get();

        List<String> numbers = SuperQueryAuthUtil.schemas(rc.getCurrUserId());
        // The query runs only when the user has at least one permitted schema; otherwise the combo
        // gets an empty item list.
        if (numbers.size() > 0) {
            // Selects enabled (status A) schemas of this database whose number the user may use,
            // sorted by number.
            QFilter filter = new QFilter("status", "=", "A").and("database.number", "=", database).and("number", "in", numbers);
            DynamicObjectCollection schemaList = QueryServiceHelper.query("bos_flydb_schema", "id,name,number", filter.toArray(), "number");
            for (DynamicObject schema : schemaList) {
                // The caption is "number(name)" with a null name shown as empty; the value appends
                // the separator and the item's position, e.g. the second item is "fin#huylla#1".
                ComboItem item = new ComboItem(new LocaleString(schema.getString("number") + "(" + (schema.getString("name") == null ? "" : schema.getString("name")) + ")"), schema.getString("number") + "#huylla#" + items.size());
                items.add(item);
            }
        }
        schemaCombo.setComboItems(items);
        if (!CollectionUtils.isEmpty(items)) {
            // The first schema is preselected and its table hints are loaded straight away.
            this.getModel().setValue("schemalist", items.get(0).getValue());
            String schemaSelected = items.get(0).getValue();
            addCodeEditHints(schemaSelected.substring(0, schemaSelected.indexOf("#huylla#")));
        }
    }

    /**
     * A non-empty editor selection takes priority; otherwise the whole editor text is used.
     */
    private String getSelectionSQLText() {
        CodeEdit sqlEditor = getControl(SQL_AREA);
        String sqlText = sqlEditor.getSelectionText();
        if (StringUtils.isEmpty(sqlText)) {
            sqlText = getAllSQLText();
        }
        return sqlText;
    }

    private String getAllSQLText() {
        CodeEdit sqlEditor = getControl(SQL_AREA);
        return sqlEditor.getText();
    }

    /**
     * Strips comments and joins the lines into one string; text starting with the
     * specialchar marker is returned without the marker and left otherwise unchanged.
     *
     * @param oriSQL the sql text from the editor
     */

    private String oneCompleteSql(String oriSQL) {
        oriSQL = oriSQL.trim();
        if (!oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*/select")
                && !oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*//*no_sharding*/select")) {
            StringBuilder sb = new StringBuilder();

            String[] tempSqls = oriSQL.split("\\n");
            boolean isStart = false;

            for (int j = 0; j < tempSqls.length; j++) {
                String tmpResult = tempSqls[j].trim();
                if (tmpResult != null) {
                    // A comment opened and closed on the same line is removed without regex
                    // greediness, so text between two comments on that line is kept.
                    if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") != -1) {
                        tmpResult = tmpResult.replaceAll("\\/\\*.*?\\*\\/", "");
                    } else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") == -1 && tmpResult.indexOf("--") == -1) {
                        isStart = true;
                        // SQL ahead of the opening marker stays.
                        String head = tmpResult.substring(0, tmpResult.indexOf("/*")).trim();
                        if (head.length() > 0) {
                            sb.append(head).append(" ");
                        }
                    } else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("--") != -1 && tmpResult.indexOf("--") < tmpResult.indexOf("/*")) {
                        tmpResult = tmpResult.replaceAll("--.*", "");
                    }
                    if (isStart && tmpResult.indexOf("*/") != -1) {
                        isStart = false;
                        // SQL after the closing marker stays.
                        tmpResult = tmpResult.substring(tmpResult.indexOf("*/") + 2);
                    }
                    // Any "--" tail left on the line is dropped before the line is joined.
                    tmpResult = tmpResult.replaceAll("--.*", "").trim();
                }
                // Lines inside an open block comment and lines left empty are not joined.
                if (isStart || tmpResult == null || tmpResult.length() <= 0) {
                    continue;
                }
                sb.append(tmpResult).append(" ");
            }
            return sb.toString().trim();
        } else {
            oriSQL = oriSQL.split("(?i)/\\*specialchar\\*/")[1];
            return oriSQL;
        }
    }


    /**
     * Reset all previous executed result in this round.
     */
    private void resetExecute() {
        // The log is replaced, each cached page whose view still exists in the session is closed
        // on the server and in the client, and then the page-id list is cleared. Result ids are
        // left for execute to release.
        informationBuilder = new StringBuilder();


        List<String> pageIds = getAllCachedPageIds();
        if (pageIds.size() > 0) {
            for (String pageId : pageIds) {
                IFormView formView = SessionManager.getCurrent().getView(pageId);
                if (formView != null) {
                    formView.close();

                    Map<String, Object> arg = new HashMap<>(1);
                    arg.put(PAGE_ID, pageId);
                    IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("closeWindow", arg);
                }
            }
        }

        resetCachedPageIDs();
    }

    /**
     * Execute query.
     *
     * @param schema the selected schema
     * @param sql    query statement
     */
    private void executeQuery(String schema, String sql) {
        // A server state other than NORMAL throws KDBizException, which execute records as a
        // failed statement.
        SuperQueryClient client = SuperQueryClients.create("superquery");
        ServerState state = client.getServerState();
        if (state != ServerState.NORMAL) {
            throw new KDBizException("SuperQuery server is not available.");
        }
        // 这里用户不能自定义schema 只能选择关联的schema
        QueryContext context = QueryContext.create(schema, TIME_OUT);

        QueryResult queryResult = client.query(context, sql);

        // The result tab opens only after the query returns; the zero-based counter value is
        // passed and the page turns it into the caption number.
        createNewResultPage(showTab++, queryResult.id());

    }

    /**
     * Create a new result grid page.
     */
    private void createNewResultPage(int index, String resultId) {
        // Opens the result grid as a new tab inside the result tab container, passing a one-based
        // index and the result id. For example, showTab 0 gives index 1 and caption number 1. The
        // page and result ids are then appended to their caches so a later run or page release can
        // close them.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_superquery_res_grid");
        Map<String, Object> params = new HashMap<>();
        params.put("index", ++index);
        params.put("resultId", resultId);
        fsp.setCustomParams(params);
        fsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setCaption(ResManager.loadKDString("结果 %s", "SuperQueryAnalyzerPlugin_3", "bos-superquery-plugin", new Object[]{index}));
        fsp.setParentFormId(this.getView().getFormShowParameter().getFormId());

        getPageCache().put(SHOW_PAGE_ID, fsp.getPageId());
        this.getView().showForm(fsp);

        addPageIdIntoCache(fsp.getPageId());
        addResultIdIntoCache(resultId);
    }

    /**
     * Clears only the page-id list; result ids are kept in a separate key.
     */
    private void resetCachedPageIDs() {
        this.getPageCache().remove(PAGE_ID);
    }

    /**
     * Parses the stored ";id1;id2" string; trimming and skipping empty parts drops the leading
     * empty element that each added id's ";" prefix creates.
     */
    private List<String> getAllCachedPageIds() {
        List<String> list = new ArrayList<>(10);
        String cachedPageIds = this.getPageCache().get(PAGE_ID);
        if (cachedPageIds != null) {
            String[] pageIds = cachedPageIds.split(";");
            for (int i = 0; i < pageIds.length; i++) {
                if (StringUtils.isNotEmpty(pageIds[i].trim())) {
                    list.add(pageIds[i].trim());
                }
            }
        }
        return list;
    }

    /**
     * Appends ";" plus the id, e.g. no value then "p1" gives ";p1", and a second call with "p2"
     * gives ";p1;p2".
     */
    private void addPageIdIntoCache(String pageId) {
        StringBuilder sb = new StringBuilder();
        String pageIds = this.getPageCache().get(PAGE_ID);
        if (pageIds != null) {
            sb.append(pageIds);
        }
        sb.append(";");
        sb.append(pageId);
        this.getPageCache().put(PAGE_ID, sb.toString());
    }

    /**
     * Same format as the page-id list; the whole string is what closeResult receives in execute
     * and pageRelease.
     */
    private void addResultIdIntoCache(String resultId) {
        StringBuilder sb = new StringBuilder();
        Object resultIds = this.getPageCache().get("resultIds");
        if (resultIds != null) {
            sb.append(resultIds);
        }
        sb.append(";");
        sb.append(resultId);
        this.getPageCache().put("resultIds", sb.toString());
    }

    /**
     * Opens an error tab showing the message, with a caption number of index plus one; no result
     * id is stored because no result exists to close.
     */
    private void showError(int index, String errorMessage) {
        FormShowParameter fsp = new FormShowParameter();
        int next = index + 1;
        fsp.setFormId("bos_superquery_res_error");
        fsp.setCustomParam("resultMessage", errorMessage);
        fsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        fsp.setCaption(ResManager.loadKDString("错误结果 %s", "SuperQueryAnalyzerPlugin_6", "bos-superquery-plugin", new Object[]{next}));

        this.getView().showForm(fsp);

        this.getPageCache().put(SHOW_PAGE_ID, fsp.getPageId());

        addPageIdIntoCache(fsp.getPageId());
    }

    public void toggleComment() {
        String ksqlStrs = getAllSQLText();
        if (null == ksqlStrs || "".equals(ksqlStrs)) {
            return;
        }
        String[] sqls = ksqlStrs.split("\\n");
        boolean isCommented = false;
        if (isCommented(sqls[0])) {
            isCommented = true;
        }
        StringBuilder newSql = new StringBuilder();
        CodeEdit sqlCodeEditor = getControl(SQL_AREA);
        String selectSql = sqlCodeEditor.getSelectionText();
        if (StringUtils.isNotEmpty(selectSql)) {
            if (selectSql.contains("/*") && selectSql.contains("*/")) {
                ksqlStrs = ksqlStrs.replace(selectSql, selectSql.replace("/*", "").replace("*/", ""));
            } else {
                String newSelectSql = "/*" + selectSql + "*/";
                ksqlStrs = ksqlStrs.replace(selectSql, newSelectSql);
            }
            newSql.append(ksqlStrs);
        } else {
            if (!isCommented) {
                for (int i = 0; i < sqls.length; i++) {
                    // A line that starts with two spaces has them replaced by "-- ", e.g. "  from
                    // t" becomes "-- from t", and deleteComment turns that back into "  from t".
                    if (sqls[i].length() >= 2 && sqls[i].substring(0, 2).equals("  ")) {
                        sqls[i] = "-- " + sqls[i].substring(2);
                    } else {
                        sqls[i] = "-- " + sqls[i];
                    }
                }
            } else {
                // When uncommenting, only lines that start with "--" after trimming are changed;
                // the others stay as they are.
                for (int i = 0; i < sqls.length; i++) {
                    if (isCommented(sqls[i])) {
                        sqls[i] = deleteComment(sqls[i]);
                    }
                }
            }
            // The lines are joined with "\n" and no trailing newline is added, so the line count
            // does not change.
            for (int i = 0; i < sqls.length; i++) {
                if (i == sqls.length - 1) {
                    newSql.append(sqls[i]);
                } else {
                    newSql.append(sqls[i]).append("\n");
                }
            }
        }
        CodeEdit sqlEditor = getControl(SQL_AREA);
        sqlEditor.setText(newSql.toString());
    }

    /**
     * Strings longer than two characters have their first "-- " (or, if there is none, their first
     * "--") replaced by two spaces so the indentation is kept. A bare "--" becomes empty. The "--
     * " search covers the whole string, not only its start.
     */
    String deleteComment(String str) {
        if (str == null) {
            return str;
        }
        if (isNeed2Replace(str)) {
            if (str.indexOf("-- ") > -1) {
                return str.replaceFirst("-- ", "  ");
            } else {
                return str.replaceFirst("--", "  ");
            }
        } else {
            return str.replaceFirst("--", "");
        }

    }

    boolean isNeed2Replace(String str) {
        return str.length() > 2;
    }

    /**
     * Leading whitespace is ignored, so "   -- x" counts as commented; null counts as not
     * commented.
     */
    boolean isCommented(String str) {
        if (str == null) {
            return false;
        } else {
            return str.trim().startsWith("--");
        }

    }

    /**
     * Always formats the whole editor text, not the selection. The text is stripped of comments,
     * joined and split into statements, and each non-blank statement is formatted and ended with
     * ";\n". The editor is updated only after every statement has been formatted, so one failure
     * shows a notification and leaves the text unchanged.
     */
    private void formatSql() {
        IFormView formView = getView();
        String sqlStrs = getAllSQLText();
        if (sqlStrs != null && sqlStrs.length() != 0) {
            sqlStrs = oneCompleteSql(sqlStrs);
            // Text made only of comments becomes empty after normalizing and gets the same message
            // as an empty editor.
            if (sqlStrs.length() == 0) {
                informationBuilder.append(ResManager.loadKDString("没有可使用的SQL语句。", "SuperQueryAnalyzerPlugin_1", "bos-superquery-plugin", new Object[0]));
                formView.showErrorNotification(ResManager.loadKDString("没有可使用的SQL语句。", "SuperQueryAnalyzerPlugin_1", "bos-superquery-plugin", new Object[0]));
                return;
            }
            StringBuilder newSql = new StringBuilder();

            String[] sqls = sqlStrs.split(SPLIT_FLAG);
            for (int i = 0; i < sqls.length; i++) {
                if (StringUtils.isBlank(sqls[i])) {
                    continue;
                }
                try {
                    String sqlLine = sqls[i].trim();
                    newSql.append(formatStatement(sqlLine)).append(";\n");
                } catch (Exception e) {
                    formView.showErrorNotification(ResManager.loadKDString("格式化失败", "SuperQueryAnalyzerPlugin_7", "bos-superquery-plugin", new Object[0]));
                    return;
                }
            }
            CodeEdit sqlEditor = getControl(SQL_AREA);
            sqlEditor.setText(newSql.toString());
        } else {
            informationBuilder.append(ResManager.loadKDString("没有可使用的SQL语句。", "SuperQueryAnalyzerPlugin_1", "bos-superquery-plugin", new Object[0]));
            formView.showErrorNotification(ResManager.loadKDString("没有可使用的SQL语句。", "SuperQueryAnalyzerPlugin_1", "bos-superquery-plugin", new Object[0]));
        }
    }

    protected String formatStatement(String sql) {
        // Chooses the formatter by a prefix matched without regard to case: create/alter go to
        // Hibernate's DDL formatter, and select/insert/delete/update go to its basic formatter.
        // Anything else, such as a statement starting with "with", is returned unchanged.
        if (sql.toLowerCase(Locale.ENGLISH).startsWith("create") || sql.toLowerCase(Locale.ENGLISH).startsWith("alter")) {
            return (new DDLFormatterImpl()).format(sql);
        } else if (sql.toLowerCase(Locale.ENGLISH).startsWith("select") || sql.toLowerCase(Locale.ENGLISH).startsWith("insert")
                || sql.toLowerCase(Locale.ENGLISH).startsWith("delete") || sql.toLowerCase(Locale.ENGLISH).startsWith("update")) {
            return (new BasicFormatterImpl()).format(sql);
        } else {
            return sql;
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // On page release, any results still registered from the last run are closed and their ids
        // removed.
        String resultIds = this.getPageCache().get("resultIds");

        SuperQueryPluginUtil.closeResult(resultIds);
        this.getPageCache().remove("resultIds");
    }

    @Override
    public void tabClose(TabCloseEvent event) {
        // Each closed tab's view is closed on the server when the session still has it. A single
        // closeWindow action listing every closed key is then sent, including keys with no server
        // view.
        List<String> tabKeys = event.getTabKeys();
        List<Map<String, String>> tabListClose = new ArrayList<>(10);
        for (String tabKey : tabKeys) {
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            if (formView != null) {
                formView.close();
            }
            HashMap<String, String> arg = new HashMap<>();
            arg.put(PAGE_ID, tabKey);
            tabListClose.add(arg);
        }
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabListClose);
    }

    /**
     * 取消不安全sql提示
     */
    private Map<String, Object> setBlacklist() {
        // Five uppercase keywords are sent as the editor's keyWords config under the "blacklist"
        // key.
        List<String> blacklist = new ArrayList<>(5);
        blacklist.add("DROP");
        blacklist.add("DELETE");
        blacklist.add("UPDATE");
        blacklist.add("INSERT");
        blacklist.add("CREATE");
        Map<String, Object> blacklistMap = new HashMap<>(1);
        blacklistMap.put("blacklist", blacklist);
        return blacklistMap;
    }

    /**
     * 上下文提示，提示表名和对应的列
     *
     * @param word 参数
     */
    @Override
    public void customHints(Map<String, Object> word) {
        // "word" holds a list of table-name lists; for each non-blank name, the columns are
        // fetched and packed into hints, with subTableList shared across all names in this
        // request.
        List tableNames = (List) word.get("word");
        if (CollectionUtils.isEmpty(tableNames)) {
            return;
        }
        List<Map<String, Object>> hints = new ArrayList<>(8);
        List<String> subTableList = new ArrayList<>();
        for (Object objects : tableNames) {
            List tables = (List) objects;
            for (Object name : tables) {
                final String tableName = name.toString();
                if (StringUtils.isBlank(tableName)) {
                    continue;
                }
                Map<String, List<String>> table2Columns = SuperQueryPluginUtil.getColumns(tableName, subTableList);
                SuperQueryPluginUtil.packHints(hints, table2Columns);
            }
        }
        if (CollectionUtils.isEmpty(hints)) {
            return;
        }
        // Unlike addCodeEditHints, only the control key is configured, and updateHints is called
        // in place of setHints; when no hints were built, the method returns before any client
        // action.
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> configMap = new HashMap<>(1);
        configMap.put("k", SQL_AREA);
        clientViewProxy.addAction("u", configMap);
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("code", hints);
        dataMap.put("autoComplete", true);
        clientViewProxy.invokeControlMethod(SQL_AREA, "updateHints", dataMap);
    }
}
