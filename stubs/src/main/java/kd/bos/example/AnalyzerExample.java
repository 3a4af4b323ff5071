// Example host for the stand-in: it plays the browser and the platform's part. It makes a little data, opens
// the analyzer's top page, runs a statement from the query window through the execute button and prints what
// the result tab shows and the query window's info text. All of the work is done by the project's plug-ins.
package kd.bos.example;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;

/**
 * Each statement goes through DB.executeBatch as one batch. When no rows are given, a single empty
 * parameter row is used, so plain DDL still runs once. The user id seeded in t_bos_user and
 * t_flydb_schema_perm is set on RequestContext before the page opens. Printing reads the result
 * page's recorded actions: createGridColumns supplies the headers of columns not marked invisible,
 * and each data row is printed without its first cell.
 */
public class AnalyzerExample {

    public static void main(String[] args) {
        long userId = 1001L;
        execute("insert into t_bos_user (fid, fnumber, fname, fenable, fisadmin) values (?, ?, ?, ?, ?)",
                new Object[] {userId, "demo", "Demo user", "1", "0"});
        execute("create table t_demo_order (fid bigint primary key, fbillno varchar(50), famount decimal(10, 2))");
        execute("insert into t_demo_order (fid, fbillno, famount) values (?, ?, ?)",
                new Object[] {1L, "SO-001", 120.5}, new Object[] {2L, "SO-002", 80}, new Object[] {3L, "SO-003", 1000});
        execute("insert into t_bos_entityobject (fid, fnumber, fname, fmodeltype) values (?, ?, ?, ?)",
                new Object[] {2001L, "demo_order", "Demo order", "BillFormModel"});
        execute("insert into t_flydb_database (fid, fnumber, fname, fstate) values (?, ?, ?, ?)",
                new Object[] {3001L, "demo_db", "Demo database", "A"});
        execute("insert into t_flydb_schema (fid, fnumber, fname, fdatabaseid, fstatus, ftype, ftablestype) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {4001L, "demo_schema", "Demo schema", 3001L, "A", "cosmic", "0"});
        execute("insert into t_flydb_schema_tables (fid, fbasedataid) values (?, ?)", new Object[] {4001L, 2001L});
        execute("insert into t_flydb_schema_perm (fid, fschemaid, fuserid, fauthitem) values (?, ?, ?, ?)",
                new Object[] {5001L, 4001L, userId, 1});
        RequestContext.setUserId(userId);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_superquery_analyzer");
        FormView top = FormView.open(parameter);
        FormView window = (FormView) top.getView(((Tab) top.getControl("windowtabap")).getCurrentTab());
        String sql = "select fbillno, famount from t_demo_order order by fbillno";
        ((CodeEdit) window.getControl("sqlarea")).setText(sql);
        top.itemClick("toolbarap", "button_execute");

        FormView result = (FormView) window.getView(((Tab) window.getControl("resulttab")).getCurrentTab());
        System.out.println("Query window " + window.getFormShowParameter().getCaption() + ", schema "
                + window.getModel().getValue("schemalist") + ": " + sql);
        System.out.println("Result tab " + result.getFormShowParameter().getCaption() + ":");
        for (Map<String, Object> action : result.getActions()) {
            Map<?, ?> param = (Map<?, ?>) action.get("p");
            if ("createGridColumns".equals(param.get("methodname"))) {
                StringBuilder header = new StringBuilder();
                for (Object column : (List<?>) ((Map<?, ?>) ((Object[]) param.get("args"))[0]).get("columns")) {
                    Map<?, ?> col = (Map<?, ?>) column;
                    if (!Boolean.FALSE.equals(col.get("visible"))) {
                        header.append(((LocaleString) col.get("header")).getLocaleValue()).append('\t');
                    }
                }
                System.out.println(header.toString().trim());
            } else if ("data".equals(param.get("property"))) {
                for (Object row : (List<?>) ((Map<?, ?>) param.get("value")).get("rows")) {
                    List<?> cells = (List<?>) row;
                    System.out.println(String.join("\t", cells.subList(1, cells.size()).stream().map(String::valueOf).toArray(String[]::new)));
                }
            }
        }
        System.out.println("Info:");
        System.out.println(window.getModel().getValue("resultarea"));
    }

    private static void execute(String sql, Object[]... rows) {
        DB.executeBatch(DBRoute.base, sql, rows.length == 0 ? Collections.singletonList(new Object[0]) : List.of(rows));
    }
}
