/*
 * Tests the user-auth page of one schema. The page loads the schema's rows from
 * t_flydb_schema_perm as entry rows with three ticks, and OK writes additions, changes and
 * removals back as one number per user. The ticks map to bits: data_query is 1, dictionary_query
 * is 2 and allow_jdbc is 4. The helpers open the page with the schema as a custom parameter, find
 * a user's row, read its ticks, add a row and read what is stored. Other tests cover the lock that
 * one page holds per schema, the rule on who may open the page, the rollback of a failed save and
 * the refusal of a duplicate user.
 */
package bos.superquery.plugin.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import bos.superquery.plugin.analyzer.SuperQueryAuthUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class UserAuthEditTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(9L);
        // User 9 is the only one created with true as the fourth argument; the open test refuses
        // user 21, who has false there.
        Fixture.user(9, "adm", true, true);
        Fixture.user(21, "u21", true, false);
        Fixture.user(22, "u22", true, false);
        Fixture.user(23, "u23", true, false);
        // User 24 is the only one created with false as the third argument, and it is the one
        // missing from the picker list.
        Fixture.user(24, "u24", false, false);
        Fixture.database(201, "db1", "A");
    }

    /** Opens the page as the schema list does. */
    private static FormView open(long schema) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_flydb_user_auth");
        parameter.setCustomParam("schema", schema);
        return FormView.open(parameter);
    }

    /**
     * Gives -1 when no row holds the user.
     */
    private static int row(FormView view, long user) {
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (((DynamicObject) rows.get(i).get("user")).getPkValue().equals(user)) {
                return i;
            }
        }
        return -1;
    }

    private static String ticks(FormView view, long user) {
        IDataModel model = view.getModel();
        int row = row(view, user);
        // Joins the three ticks in bit order, so stored value 5 (1+4) reads truefalsetrue.
        return "" + model.getValue("data_query", row) + model.getValue("dictionary_query", row) + model.getValue("allow_jdbc", row);
    }

    private static int add(FormView view, long user, String... ticks) {
        // The new row is clicked before its values are set, and the user is set before any tick.
        int row = view.getModel().createNewEntryRow("entryentity");
        ((EntryGrid) view.getControl("entryentity")).entryRowClick(row);
        view.getModel().setValue("user", user, row);
        for (String tick : ticks) {
            view.getModel().setValue(tick, true, row);
        }
        return row;
    }

    private static String stored(long schema) {
        // Rows are sorted by user id and written as user:authitem, separated by spaces; a schema
        // with no rows gives an empty string.
        return DB.query(DBRoute.base, "select fuserid, fauthitem from t_flydb_schema_perm where fschemaid = ? order by fuserid",
                new Object[] {schema}, rs -> {
                    StringBuilder text = new StringBuilder();
                    while (rs.next()) {
                        text.append(rs.getLong(1)).append(':').append(rs.getInt(2)).append(' ');
                    }
                    return text.toString().trim();
                });
    }

    private static void ok(FormView view) {
        ((Control) view.getControl("btnok")).click();
    }

    @Test
    void showsStoredPermitsAndOkSavesAdditionsChangesAndRemovals() {
        Fixture.schema(211, "s1", 201, "A", "1");
        Fixture.permit(2101, 211, 21, 5);
        Fixture.permit(2102, 211, 22, 1);
        Fixture.permit(2103, 211, 23, 1);
        FormView view = open(211);
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("truefalsetrue", ticks(view, 21));

        view.getModel().setValue("allow_jdbc", true, row(view, 22));
        view.getModel().getEntryEntity("entryentity").remove(row(view, 23));
        add(view, 9, "data_query");
        ok(view);

        // User 22 goes from 1 to 5 once allow_jdbc (4) is added, user 23 is deleted and user 9 is
        // inserted with data_query alone (1).
        assertEquals("9:1 21:5 22:5", stored(211));
        assertFalse(SessionManager.getCurrent().existView(view.getPageId()));
        FormView again = open(211);
        // An enabled OK on a new page shows that the successful save released the lock.
        assertTrue(again.isEnable("btnok"));
        again.close();
        // the removed user has no permits left; the added one has
        assertTrue(SuperQueryAuthUtil.databases(23L).isEmpty());
        assertTrue(SuperQueryAuthUtil.schemas(23L).isEmpty());
        // User 9 now reaches db1 and s1 through the permit just saved.
        assertEquals(List.of("db1"), SuperQueryAuthUtil.databases(9L));
        assertEquals(List.of("s1"), SuperQueryAuthUtil.schemas(9L));
    }

    @Test
    void authItemBitsShownAndStored() {
        Fixture.schema(221, "s2", 201, "A", "1");
        Fixture.permit(2201, 221, 21, 2);
        Fixture.permit(2202, 221, 22, 6);
        FormView view = open(221);
        // Stored value 2 is the dictionary_query bit alone.
        assertEquals("falsetruefalse", ticks(view, 21));

        view.getModel().setValue("data_query", true, row(view, 21));
        view.getModel().setValue("allow_jdbc", false, row(view, 22));
        add(view, 23, "dictionary_query", "allow_jdbc");
        ok(view);
        // Expected values: 21 is 2+1=3, 22 is 6-4=2 and 23 is 2+4=6.
        assertEquals("21:3 22:2 23:6", stored(221));
    }

    @Test
    void failedSaveRollsEverythingBackAndKeepsThePageAndLock() {
        Fixture.schema(231, "s3", 201, "A", "1");
        Fixture.permit(2301, 231, 21, 1);
        Fixture.permit(2302, 231, 22, 1);
        // The check rejects only the value 7, which is all three bits together.
        Fixture.sql("alter table t_flydb_schema_perm add constraint ck_test_authitem check (fauthitem <> 7)");
        try {
            FormView view = open(231);
            view.getModel().getEntryEntity("entryentity").remove(row(view, 22));
            add(view, 23, "data_query");
            // Row 0 is user 21, stored as 1. Ticking the other two bits makes 7, so its update is
            // the statement that fails.
            view.getModel().setValue("dictionary_query", true, 0);
            view.getModel().setValue("allow_jdbc", true, 0);
            ok(view); // insert and delete run, then the update to 7 fails
            // The insert and delete that ran before the failure are undone too.
            assertEquals("21:1 22:1", stored(231));
            assertTrue(view.getNotifications().get(0).startsWith("保存数据出错："));
            assertTrue(SessionManager.getCurrent().existView(view.getPageId()));
            FormView second = open(231);
            // The failed page still holds the lock, so a second page opens with OK disabled.
            assertFalse(second.isEnable("btnok"));
            second.close();
            view.close();
        } finally {
            Fixture.sql("alter table t_flydb_schema_perm drop constraint ck_test_authitem");
        }
    }

    @Test
    void onlyAdministratorsOrUserOneMayOpen() {
        Fixture.schema(241, "s4", 201, "A", "1");
        // User 21 is not an administrator, so the page is refused and never stays in the session.
        RequestContext.setUserId(21L);
        FormView refused = open(241);
        assertFalse(SessionManager.getCurrent().existView(refused.getPageId()));
        assertEquals(List.of("只有管理员才能使用该功能。"), refused.getMessages());

        // User 1 is let in without ever being created by Fixture.user.
        RequestContext.setUserId(1L);
        FormView userOne = open(241);
        assertTrue(SessionManager.getCurrent().existView(userOne.getPageId()));
        userOne.close();
    }

    @Test
    void heldLockDisablesOtherPagesUntilItsHolderCloses() {
        Fixture.schema(251, "s5", 201, "A", "1");
        FormView holder = open(251);
        assertTrue(holder.isEnable("contentpanel") && holder.isEnable("btnok"));
        FormView locked = open(251);
        assertFalse(locked.isEnable("contentpanel"));
        assertFalse(locked.isEnable("btnok"));
        locked.close(); // a page without the lock frees nothing
        FormView stillLocked = open(251);
        assertFalse(stillLocked.isEnable("btnok"));
        stillLocked.close();

        holder.close();
        FormView next = open(251);
        assertTrue(next.isEnable("contentpanel") && next.isEnable("btnok"));
        next.close();
    }

    @Test
    void pickerListsEnabledUsersAndAUserHeldByAnotherRowIsRefused() {
        Fixture.schema(261, "s6", 201, "A", "1");
        Fixture.permit(2601, 261, 21, 1);
        FormView view = open(261);
        List<DynamicObject> users = ((BasedataEdit) view.getControl("user")).openPicker();
        // User 24 is absent from the list.
        assertEquals("[9, 21, 22, 23]", users.stream().map(DynamicObject::getPkValue).sorted().toList().toString());
        // Row 0 is the stored row of user 21.
        view.getModel().setValue("user", null, 0);
        ok(view); // a stored row emptied of its user: nothing is saved and the page stays
        assertEquals("21:1", stored(261));
        assertTrue(SessionManager.getCurrent().existView(view.getPageId()));
        view.getModel().setValue("user", 21L, 0);

        view.getModel().setValue("allow_jdbc", true, 0);
        int row = add(view, 21);
        // Picking a user already held by another row gives this notification and clears the user
        // of the new row.
        assertEquals(List.of("用户u21 name已存在，请重新选择。"), view.getNotifications());
        assertNull(view.getModel().getValue("user", row));
        ok(view); // a new row without a user: nothing is saved and the page stays
        assertEquals("21:1", stored(261));
        assertTrue(SessionManager.getCurrent().existView(view.getPageId()));

        view.getModel().setValue("user", 22L, row);
        // Picking a free user adds no notification.
        assertEquals(1, view.getNotifications().size());
        ok(view);
        // User 22 is stored as 0 because the row was added without ticks; user 21 has 1+4=5.
        assertEquals("21:5 22:0", stored(261));
    }
}
