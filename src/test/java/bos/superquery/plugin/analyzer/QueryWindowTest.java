/*
 * Tests one query window of the analyzer, and provides the helpers that the other analyzer tests
 * share: data, top, run, last and history. A run takes the editor text or the selection, strips
 * comments and splits it on ";". It runs each statement, adds a history row per statement (newest
 * first), and opens one result or error tab per statement. A later run closes the earlier result
 * tabs and releases their server-side results. Other tests cover the comment toggle, formatting
 * and editor hints for the same window page.
 */
package bos.superquery.plugin.analyzer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.hibernate.engine.jdbc.internal.DDLFormatterImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import kd.bos.algo.AlgoException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.superquery.SuperQueryClients;

class QueryWindowTest {

    /**
     * Each call opens a new top page, so tests call it again after changing data to see the page
     * rebuilt from the tables.
     */
    static FormView top() {
        return Fixture.open("bos_superquery_analyzer");
    }

    @BeforeEach
    void setUp() {
        data();
    }

    /** User 7101 with a permit on schema "s1" (status A) of database "db1". */
    static void data() {
        // reset runs first because it empties the tables and signs user 7101 in. Schema s1 uses
        // tables type "0" and is given no business objects.
        Fixture.reset(7101);
        Fixture.user(7101, "u7101", true, false);
        Fixture.database(7201, "db1", "A");
        Fixture.schema(7301, "s1", 7201, "A", "0");
        Fixture.permit(7401, 7301, 7101, 1);
    }

    /** Types the text into the current query window and clicks execute on the top page. */
    static FormView run(FormView top, String sql) {
        // The window is captured before the click, so callers get the page that ran the SQL even
        // if the click changes the current tab.
        FormView window = Fixture.currentTab(top, "windowtabap");
        ((CodeEdit) window.getControl("sqlarea")).setText(sql);
        top.itemClick("toolbarap", "button_execute");
        return window;
    }

    /** The parameter of the last client action of that name. */
    @SuppressWarnings("unchecked")
    static <T> T last(FormView view, String action) {
        // Every action is scanned and a later match overwrites an earlier one, so the result is
        // the last such action's parameter, or null when none was sent.
        Object found = null;
        for (Map<String, Object> a : view.getActions()) {
            if (action.equals(a.get("a"))) {
                found = a.get("p");
            }
        }
        // The cast is unchecked, so the caller's type only has to fit the parameter at the point
        // of use.
        return (T) found;
    }

    static List<DynamicObject> history(FormView window) {
        // The newest row comes first, as the assertions below rely on.
        return window.getModel().getEntryEntity("entryentityhis");
    }

    @Test
    void runsStatementsIntoResultAndErrorTabsWithHistory() {
        // s0 is disabled (status "B"), s3 gets no permit, and s4 belongs to db2, not the current
        // window's db1, so only s1 and s2 should reach the schema combo.
        Fixture.schema(7302, "s0", 7201, "B", "1");
        Fixture.schema(7303, "s2", 7201, "A", "1");
        Fixture.schema(7304, "s3", 7201, "A", "1");
        Fixture.database(7202, "db2", "A");
        Fixture.schema(7305, "s4", 7202, "A", "1");
        for (long schema : new long[] {7302, 7303, 7305}) {
            Fixture.permit(7400 + schema, schema, 7101, 1);
        }
        FormView top = top();
        FormView window = Fixture.currentTab(top, "windowtabap");
        List<String> captions = ((ComboEdit) window.getControl("schemalist")).getComboItems().stream()
                .map(item -> item.getCaption().getLocaleValue()).toList();
        assertEquals(List.of("s1(s1 name)", "s2(s2 name)"), captions);
        assertEquals("s1#huylla#0", window.getModel().getValue("schemalist"));

        // The two statements are split on ";". In history index 0 is the later, failing one and
        // index 1 the earlier, successful one.
        run(top, "select 1 as x; select * from nowhere");
        List<DynamicObject> history = history(window);
        assertEquals(2, history.size());
        assertEquals("select * from nowhere", history.get(0).getString("sqlentry"));
        assertEquals("2", history.get(0).getString("executeresult"));
        // The remark carries the database's error text, which names the table in upper case.
        assertTrue(history.get(0).getString("remark").contains("NOWHERE"), history.get(0).getString("remark"));
        assertEquals("select 1 as x", history.get(1).getString("sqlentry"));
        assertEquals("1", history.get(1).getString("executeresult"));
        assertEquals("1", history.get(1).getString("executetype"));
        // Result tabs follow statement order and are captioned by statement position: a grid page
        // for a success, an error page for a failure. The last one opened stays current.
        Tab tabs = window.getControl("resulttab");
        List<String> earlier = List.copyOf(tabs.getTabKeys());
        FormView grid = (FormView) window.getView(earlier.get(0));
        FormView error = (FormView) window.getView(earlier.get(1));
        assertEquals("结果 1", grid.getFormShowParameter().getCaption());
        assertEquals("错误结果 2", error.getFormShowParameter().getCaption());
        assertEquals(earlier.get(1), tabs.getCurrentTab());
        // The info area logs each statement, a blank line, a success or failure line, the elapsed
        // seconds and another blank line.
        assertTrue(((String) window.getModel().getValue("resultarea")).matches("select 1 as x\n\n执行成功.\n[0-9.]+ s\n\n"
                + "select \\* from nowhere\n\n执行失败.\n[0-9.]+ s\n\n"), (String) window.getModel().getValue("resultarea"));

        // A new run closes both earlier result pages and releases the grid's result, so fetching
        // its result id throws.
        run(top, "select 2 as y");
        String resultId = (String) grid.getFormShowParameter().getCustomParam("resultId");
        assertThrows(AlgoException.class, () -> SuperQueryClients.create("superquery").fetch(resultId, 0, 1));
        assertFalse(SessionManager.getCurrent().existView(earlier.get(0)));
        assertFalse(SessionManager.getCurrent().existView(earlier.get(1)));
        assertEquals(1, tabs.getTabKeys().size());
        assertEquals("结果 1", Fixture.currentTab(window, "resulttab").getFormShowParameter().getCaption());
        assertEquals(3, history(window).size());
        Map<String, Object> forwarded = last(top, "sendDynamicFormAction");
        assertEquals(window.getPageId(), forwarded.get("pageId"));
        // Those closes are forwarded to the window's page as one sendDynamicFormAction carrying a
        // closeWindow action per old tab, in tab order.
        assertEquals(List.of(Map.of("a", "closeWindow", "p", Map.of("pageId", earlier.get(0))),
                Map.of("a", "closeWindow", "p", Map.of("pageId", earlier.get(1)))), forwarded.get("actions"));
    }

    @Test
    void statementsWithoutColumnsGetEmptyResultTabs() {
        FormView top = top();
        // The four statements are a query with columns, an update, a create and a query on a
        // missing table. The update and the create return no columns but still get result tabs.
        FormView window = run(top, "select fid, fname from t_flydb_schema where fid = 7301; "
                + "update t_flydb_schema set fname = 'x' where fid = 7301; create table t_new (a int); select * from t_nothing");
        // In newest-first order the failing last statement gives "2", and the other three give
        // "1".
        assertEquals(List.of("2", "1", "1", "1"), history(window).stream().map(row -> row.getString("executeresult")).toList());
        String info = (String) window.getModel().getValue("resultarea");
        assertTrue(info.matches("([^\n]+\n\n执行成功.\n[0-9.]+ s\n\n){3}select \\* from t_nothing\n\n执行失败.\n[0-9.]+ s\n\n"), info);
        // Reading the name back proves the update statement was really applied to the table.
        assertEquals("x", DB.query(DBRoute.base, "select fname from t_flydb_schema where fid = ?", new Object[] {7301L}, rs -> {
            rs.next();
            return rs.getString(1);
        }));
        List<String> earlier = List.copyOf(((Tab) window.getControl("resulttab")).getTabKeys());
        List<FormView> pages = earlier.stream().map(key -> (FormView) window.getView(key)).toList();
        assertEquals(List.of("结果 1", "结果 2", "结果 3", "错误结果 4"),
                pages.stream().map(page -> page.getFormShowParameter().getCaption()).toList());
        assertInstanceOf(MyEntryGridControl.class, pages.get(0).getControl("entryentity"));
        // The update and create pages get no grid setup at all: no InvokeControlMethod and no
        // setEntryProperty actions.
        for (FormView empty : pages.subList(1, 3)) {
            assertNull(last(empty, "InvokeControlMethod"));
            assertNull(last(empty, "setEntryProperty"));
        }
        List<String> resultIds = pages.subList(0, 3).stream()
                .map(page -> (String) page.getFormShowParameter().getCustomParam("resultId")).toList();

        // The table created in the earlier run exists, so this query succeeds, and the earlier
        // pages and their results are released.
        run(top, "select a from t_new");
        assertEquals("1", history(window).get(0).getString("executeresult"));
        earlier.forEach(key -> assertFalse(SessionManager.getCurrent().existView(key)));
        resultIds.forEach(id -> assertThrows(AlgoException.class, () -> SuperQueryClients.create("superquery").fetch(id, 0, 1)));
    }

    @Test
    void noSqlAndNoSchema() {
        FormView top = top();
        // Empty text is reported as a notification, and the result tab switches to the info page.
        FormView window = run(top, "");
        assertEquals(List.of("没有可使用的SQL语句。"), window.getNotifications());
        assertEquals("tabpageap_info", ((Tab) window.getControl("resulttab")).getCurrentTab());

        // Disabling s1 leaves the window with no schema, so the run stops with a notification
        // before any history row is written.
        Fixture.sql("update t_flydb_schema set fstatus = ? where fid = ?", "B", 7301);
        top = top();
        window = run(top, "select 1");
        assertEquals(List.of("请选择schema"), window.getNotifications());
        assertEquals(0, history(window).size());
    }

    @Test
    void commentsAreStrippedAndStatementsSplitBeforeARun() {
        FormView top = top();
        // Line comments go up to the line end, block comments are removed, lines are joined with a
        // space and statements are split on ";". For example "select 1 as a -- trailing\nfrom
        // dual" becomes "select 1 as a from dual".
        FormView window = run(top, "-- header\nselect 1 as a -- trailing\nfrom dual;\n/* block\n  comment */\n"
                + "select 2 as b /* inline */;select 3 as c\n");
        List<String> statements = history(window).stream().map(row -> row.getString("sqlentry")).toList();
        // The list is newest first, so it is the reverse of the order the statements appear in the
        // text.
        assertEquals(List.of("select 3 as c", "select 2 as b", "select 1 as a from dual"), statements);
        assertTrue(history(window).stream().allMatch(row -> "1".equals(row.getString("executeresult"))));

        ((CodeEdit) window.getControl("sqlarea")).setSelectionText("select 4 as d");
        // When a selection exists, only the selected text runs, adding a single history row.
        top.itemClick("toolbarap", "button_execute");
        assertEquals("select 4 as d", history(window).get(0).getString("sqlentry"));
        assertEquals(4, history(window).size());

        // SQL that shares a line with either end of a block comment over several lines stays
        ((CodeEdit) window.getControl("sqlarea")).setSelectionText("");
        ((CodeEdit) window.getControl("sqlarea")).setText("select 5 as e /* two\n lines */, 6 as f");
        top.itemClick("toolbarap", "button_execute");
        // Only the comment text goes: "select 5 as e " and ", 6 as f" are kept from the two lines
        // the comment spans.
        assertEquals("select 5 as e , 6 as f", history(window).get(0).getString("sqlentry"));
        assertEquals("1", history(window).get(0).getString("executeresult"));
    }

    @Test
    void commentToggleBothWays() {
        FormView window = Fixture.currentTab(top(), "windowtabap");
        CodeEdit editor = window.getControl("sqlarea");
        // Without a selection the toggle works line by line. Here not every line is commented, so
        // each line, including the bare "--", gets a "-- " prefix.
        editor.setText("  select 1\n  from dual\n--");
        window.itemClick("toolbarap", "button_isannotated");
        assertEquals("-- select 1\n-- from dual\n-- --", editor.getText());
        editor.setText("-- select 1\n--from dual\n--");
        // This time every line starts with "--", so the same button takes the markers off.
        window.itemClick("toolbarap", "button_isannotated");
        assertEquals("  select 1\n  from dual\n", editor.getText());

        editor.setText("select 1 from dual");
        editor.setSelectionText("from dual");
        window.itemClick("toolbarap", "button_isannotated");
        // With a selection, the toggle wraps the selected text in a block comment, and selecting
        // that comment unwraps it again.
        assertEquals("select 1 /*from dual*/", editor.getText());
        editor.setSelectionText("/*from dual*/");
        window.itemClick("toolbarap", "button_isannotated");
        assertEquals("select 1 from dual", editor.getText());
        // uncommenting a selection leaves the other comments alone
        editor.setText("/* one */ select 1 /* two */");
        editor.setSelectionText("/* two */");
        window.itemClick("toolbarap", "button_isannotated");
        // Only the markers inside the selection are removed, which leaves the spaces around "two"
        // and keeps the first comment.
        assertEquals("/* one */ select 1  two ", editor.getText());
    }

    @Test
    void formatGivesHibernatesFormattingOfEachStatement() {
        FormView top = top();
        FormView window = Fixture.currentTab(top, "windowtabap");
        CodeEdit editor = window.getControl("sqlarea");
        editor.setText("select a, b from t where a = 1; -- note\ncreate table t (a int, b int);\ndrop table t");
        top.itemClick("toolbarap", "button_format_sql");
        // The line comment is dropped. The expected text formats the select with Hibernate's basic
        // formatter and the create with its DDL formatter, and ends every statement with ";\n".
        assertEquals(new BasicFormatterImpl().format("select a, b from t where a = 1") + ";\n"
                + new DDLFormatterImpl().format("create table t (a int, b int)") + ";\ndrop table t;\n", editor.getText());
    }

    @Test
    void editorHintsGiveTableNamesThenColumnsOfATableAndOfASubEntityPath() {
        // Linking bos_user to s1 makes it the schema's only table, so the window's opening
        // setHints lists just that table name.
        Fixture.bizObject(7501, "bos_user", null);
        Fixture.sql("insert into t_flydb_schema_tables (fid, fbasedataid) values (?, ?)", 7301, 7501);
        FormView window = Fixture.currentTab(top(), "windowtabap");
        Map<String, Object> call = last(window, "InvokeControlMethod");
        assertEquals("setHints", call.get("methodname"));
        assertArrayEquals(new Object[] {Map.of("name", "bos_user")}, (Object[]) arg(call).get("code"));

        ((CodeEdit) window.getControl("sqlarea")).customHints(Map.of("word", List.of(List.of("bos_flydb_schema", "bos_flydb_schema.database"))));
        call = last(window, "InvokeControlMethod");
        assertEquals("updateHints", call.get("methodname"));
        assertEquals(List.of(hint("bos_flydb_schema", "id", "number", "database", "status", "type", "tablestype", "tables"),
                hint("bos_flydb_schema.database", "id", "number", "name", "state")), arg(call).get("code"));
    }

    private static Map<?, ?> arg(Map<String, Object> call) {
        // The hint payload is the first element of the call's argument array.
        return (Map<?, ?>) ((Object[]) call.get("args"))[0];
    }

    private static Map<String, Object> hint(String table, String... columns) {
        // This builds the expected hint shape: a table name with a child list of column names.
        return Map.of("name", table, "child", Stream.of(columns).map(column -> Map.of("name", column)).toList());
    }
}
