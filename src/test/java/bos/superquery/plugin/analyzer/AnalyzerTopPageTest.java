/*
 * Exercises the analyzer's top page: the database combo, the query windows opened in its window
 * tab, and the execute button, which runs SQL in whichever window is current. Each test builds its
 * data through QueryWindowTest.data plus the extra rows in setUp, then opens a fresh top page. It
 * checks what the page shows and which client actions it sends. The window tests depend on the
 * windows being numbered in the order they are opened.
 */
package bos.superquery.plugin.analyzer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class AnalyzerTopPageTest {

    @BeforeEach
    void setUp() {
        // User 7101 ends up with permits on s1 (db1), s2 (db2) and s3 (db3). User 7102 alone holds
        // the permit on s4 (db4).
        QueryWindowTest.data();
        Fixture.database(7202, "db2", "A");
        // db3 is in state "B", so its schema does not qualify even though user 7101 holds a permit
        // on it.
        Fixture.database(7203, "db3", "B");
        Fixture.database(7204, "db4", "A");
        Fixture.schema(7302, "s2", 7202, "A", "1");
        Fixture.schema(7303, "s3", 7203, "A", "1");
        Fixture.schema(7304, "s4", 7204, "A", "1");
        Fixture.user(7102, "u7102", true, false);
        Fixture.permit(7402, 7302, 7101, 1);
        Fixture.permit(7403, 7303, 7101, 1);
        // Only db1 and db2 should reach the combo for user 7101: db3 is excluded by its state and
        // db4 by the missing permit.
        Fixture.permit(7404, 7304, 7102, 1);
    }

    /**
     * The caption is read from the show parameter of the page registered under that page id.
     */
    private static String caption(FormView top, String pageId) {
        return top.getView(pageId).getFormShowParameter().getCaption();
    }

    @Test
    void databaseComboAndTheFirstQueryWindow() {
        FormView top = QueryWindowTest.top();
        List<String> items = ((ComboEdit) top.getControl("databaselist")).getComboItems().stream()
                .map(item -> item.getValue()).toList();
        // Items are labelled "number(name)" and sorted by number, and the first item is selected
        // when the page opens.
        assertEquals(List.of("db1(db1 name)", "db2(db2 name)"), items);
        assertEquals("db1(db1 name)", top.getModel().getValue("databaselist"));
        Tab windows = top.getControl("windowtabap");
        assertEquals(1, windows.getTabKeys().size());
        // The first window is captioned with the selected database's label followed by its
        // sequence number, and receives the database number as a custom parameter.
        assertEquals("db1(db1 name) 1", caption(top, windows.getCurrentTab()));
        assertEquals("db1", Fixture.currentTab(top, "windowtabap").getFormShowParameter().getCustomParam("database"));

        // With the permit on s2 removed, the test expects the first window to get the generic
        // caption instead of one prefixed with the database label.
        Fixture.sql("delete from t_flydb_schema_perm where fid = ?", 7402);
        top = QueryWindowTest.top();
        assertEquals("查询窗口 1", caption(top, ((Tab) top.getControl("windowtabap")).getCurrentTab()));
    }

    @Test
    void newWindowsUpToTenAndBatchClose() {
        FormView top = QueryWindowTest.top();
        Tab windows = top.getControl("windowtabap");
        // Each click opens one more window and makes it current, so after nine clicks there are
        // windows 2 to 10.
        for (int i = 2; i <= 10; i++) {
            top.itemClick("toolbarap", "button_new_window");
            assertEquals("db1(db1 name) " + i, caption(top, windows.getCurrentTab()));
        }
        // An eleventh window is refused with a message, and the tab count stays at 10.
        top.itemClick("toolbarap", "button_new_window");
        assertEquals(List.of("查询窗口不能超过10个"), top.getMessages());
        assertEquals(10, windows.getTabKeys().size());

        String first = windows.getTabKeys().get(0);
        String second = windows.getTabKeys().get(1);
        windows.batchCloseTabs(first, second);
        assertFalse(SessionManager.getCurrent().existView(first));
        assertFalse(SessionManager.getCurrent().existView(second));
        assertEquals(8, windows.getTabKeys().size());
        // Closing several tabs removes their pages on the server and sends one closeWindow action
        // that lists every closed page id in the order given.
        assertEquals(List.of(Map.of("pageId", first), Map.of("pageId", second)), QueryWindowTest.last(top, "closeWindow"));
        top.itemClick("toolbarap", "button_new_window");
        assertEquals(9, windows.getTabKeys().size());
        // The sequence number keeps counting after closes: windows 1 to 10 were opened, so the
        // next one is 11, not a reused number.
        assertEquals("db1(db1 name) 11", caption(top, windows.getCurrentTab()));
        // a window whose page has expired on the server still closes with the others
        String expired = windows.getTabKeys().get(0);
        String other = windows.getTabKeys().get(1);
        // Removing the page from the session simulates expiry, and the batch close must still list
        // it in the closeWindow action.
        SessionManager.getCurrent().remove(expired);
        windows.batchCloseTabs(expired, other);
        assertFalse(SessionManager.getCurrent().existView(other));
        assertEquals(List.of(Map.of("pageId", expired), Map.of("pageId", other)), QueryWindowTest.last(top, "closeWindow"));
    }

    @Test
    void executeRunsInTheCurrentWindow() {
        FormView top = QueryWindowTest.top();
        FormView first = Fixture.currentTab(top, "windowtabap");
        top.itemClick("toolbarap", "button_new_window");
        // The second window is current after the click, so the SQL runs there and only its history
        // gains a row.
        FormView second = QueryWindowTest.run(top, "select 1 as x");
        assertNotSame(first, second);
        assertEquals(1, QueryWindowTest.history(second).size());
        assertEquals(0, QueryWindowTest.history(first).size());
        Map<String, Object> forwarded = QueryWindowTest.last(top, "sendDynamicFormAction");
        assertEquals(second.getPageId(), forwarded.get("pageId"));
        // The execute click is forwarded to the current window's page id, and the test expects
        // that forward to carry no actions.
        assertEquals(List.of(), forwarded.get("actions"));

        Tab windows = top.getControl("windowtabap");
        // With every window closed there is no current window to run in, so execute answers with a
        // message instead.
        windows.batchCloseTabs(windows.getTabKeys().toArray(new String[0]));
        top.itemClick("toolbarap", "button_execute");
        assertEquals(List.of("请新增查询窗口"), top.getMessages());
    }
}
