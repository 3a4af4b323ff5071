package bos.superquery.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Test data put in through SQL, as the platform's own pages would have stored it, and pages opened as the
 * browser opens them. The tree page size is 2 in the tests (see the pom).
 */
public final class Fixture {

    private static final String[] TABLES = {"t_flydb_database", "t_flydb_schema", "t_flydb_schema_tables",
            "t_flydb_schema_perm", "t_bos_user", "t_bos_entityobject", "t_bos_bizcloud", "t_bos_bizapp"};

    private Fixture() {
    }

    /** Empties every table and signs the given user in. */
    public static void reset(long signedInUser) {
        for (String table : TABLES) {
            sql("delete from " + table);
        }
        RequestContext.setUserId(signedInUser);
    }

    public static void sql(String sql, Object... params) {
        DB.executeBatch(DBRoute.base, sql, Collections.singletonList(params));
    }

    public static void user(long id, String number, boolean enabled, boolean admin) {
        sql("insert into t_bos_user (fid, fnumber, fname, fenable, fisadmin) values (?, ?, ?, ?, ?)",
                id, number, number + " name", enabled ? "1" : "0", admin ? "1" : "0");
    }

    public static void database(long id, String number, String state) {
        sql("insert into t_flydb_database (fid, fnumber, fname, fstate) values (?, ?, ?, ?)", id, number, number + " name", state);
    }

    /** A schema of type cosmic over the given business objects (tables type "0"), or over all of them with "1". */
    public static void schema(long id, String number, long databaseId, String status, String tablesType, long... tables) {
        sql("insert into t_flydb_schema (fid, fnumber, fname, fdatabaseid, fstatus, ftype, ftablestype) values (?, ?, ?, ?, ?, ?, ?)",
                id, number, number + " name", databaseId, status, "cosmic", tablesType);
        for (long table : tables) {
            sql("insert into t_flydb_schema_tables (fid, fbasedataid) values (?, ?)", id, table);
        }
    }

    public static void permit(long id, long schemaId, long userId, int authItem) {
        sql("insert into t_flydb_schema_perm (fid, fschemaid, fuserid, fauthitem) values (?, ?, ?, ?)", id, schemaId, userId, authItem);
    }

    public static void cloud(long id, String name) {
        sql("insert into t_bos_bizcloud (fid, fnumber, fname) values (?, ?, ?)", id, name, name);
    }

    public static void app(long id, String name, long cloudId) {
        sql("insert into t_bos_bizapp (fid, fnumber, fname, fbizcloudid) values (?, ?, ?, ?)", id, name, name, cloudId);
    }

    /** A business object (a bill) whose number names an entity with metadata, such as bos_user. */
    public static void bizObject(long id, String number, Long appId) {
        sql("insert into t_bos_entityobject (fid, fnumber, fname, fmodeltype, fbizappid) values (?, ?, ?, ?, ?)",
                id, number, number + " name", "BillFormModel", appId);
    }

    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    public static FormView openList(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    /** The page shown as the current tab page of the given tab. */
    public static FormView currentTab(FormView view, String tabKey) {
        return (FormView) view.getView(((Tab) view.getControl(tabKey)).getCurrentTab());
    }

    /** The numbers of the rows in the table list shown as the current window tab. */
    public static List<String> listed(FormView view) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : ((ListView) currentTab(view, "windowtabap")).getListRows()) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }
}
