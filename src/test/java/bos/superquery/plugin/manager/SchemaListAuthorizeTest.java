/*
 * Tests the authorize toolbar item of the schema list. setUp stores one database with two schemas
 * that differ only in the fourth argument, A for 111 and B for 112. authorize() opens the list,
 * optionally selects a row and presses bar_authorize. The tests check when a modal user-auth page
 * is shown, that it receives the schema id, and what the list is told after OK or after a plain
 * close.
 */
package bos.superquery.plugin.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class SchemaListAuthorizeTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L);
        Fixture.database(101, "db1", "A");
        Fixture.schema(111, "s_a", 101, "A", "1");
        Fixture.schema(112, "s_b", 101, "B", "1");
    }

    private static FormView authorize(Long selected) {
        FormView list = Fixture.openList("bos_flydb_schema");
        // A null argument presses the item with no row selected.
        if (selected != null) {
            ((BillList) list.getControl("billlistap")).selectRow(selected);
        }
        list.itemClick("_toolbar_", "bar_authorize");
        return list;
    }

    @Test
    void authorizeOpensModalUserAuthAndNotifiesAfterSave() {
        FormView list = authorize(111L);
        assertEquals(1, list.getShownForms().size());
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("bos_flydb_user_auth", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The shown page is looked up in the current session by its page id, so its custom
        // parameter can be read.
        FormView auth = (FormView) SessionManager.getCurrent().getView(shown.getPageId());
        assertEquals(111L, auth.getFormShowParameter().getCustomParam("schema"));

        ((Control) auth.getControl("btnok")).click();
        // OK closes the page and removes it from the session.
        assertTrue(!SessionManager.getCurrent().existView(shown.getPageId()));
        assertEquals("[操作成功。]", list.getNotifications().toString());
    }

    @Test
    void otherStatusOrNoSelectionOpensNothingAndCloseWithoutSaveIsSilent() {
        // Schema 112, which has B, opens nothing. No selection opens nothing either.
        assertTrue(authorize(112L).getShownForms().isEmpty());
        assertTrue(authorize(null).getShownForms().isEmpty());

        FormView list = authorize(111L);
        SessionManager.getCurrent().getView(list.getShownForms().get(0).getPageId()).close();
        // Closing without OK leaves the list with no notification.
        assertTrue(list.getNotifications().isEmpty());
    }
}
