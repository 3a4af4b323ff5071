/*
 * Tests the schema tree on the analyzer's top page and the SchemaShadow paging behind it. Only
 * enabled schemas of the selected database that the user holds a permit on appear under the root
 * "-1". Each one has a table category, "tableCate:<schema id>", which shows 2 business objects at
 * a time, sorted by number. A "更多...(shown/total)" node is clicked to load the next page from an
 * offset. Searches, clicks and double clicks all act on this tree, and switching database or
 * refreshing rebuilds it.
 */
package bos.superquery.plugin.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import bos.superquery.plugin.analyzer.node.SchemaShadow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

/** The schema tree of the analyzer's top page (tree page size 2). */
class SuperQuerySchemaPluginTest {

    /**
     * A table node's text is "number(name)", matching the names Fixture gives business objects.
     */
    private static final String APP = "bos_devportal_bizapp(bos_devportal_bizapp name)", DB = "bos_flydb_database(bos_flydb_database name)",
            SCHEMA = "bos_flydb_schema(bos_flydb_schema name)", PERM = "bos_flydb_schema_perm(bos_flydb_schema_perm name)",
            USER = "bos_user(bos_user name)";

    @BeforeEach
    void data() {
        // User 901 is signed in. The data gives db1 four schemas and db2 one.
        Fixture.reset(901);
        Fixture.user(901, "u901", true, false);
        Fixture.database(910, "db1", "A");
        Fixture.database(920, "db2", "A");
        Fixture.bizObject(931, "bos_user", null);
        Fixture.bizObject(932, "bos_flydb_schema", null);
        Fixture.bizObject(933, "bos_flydb_database", null);
        Fixture.bizObject(934, "bos_flydb_schema_perm", null);
        Fixture.bizObject(935, "bos_devportal_bizapp", null);
        // This object is a DynamicFormModel, not a bill, and the counts below show it is never
        // listed as a table: s_all has 5 tables, not 6.
        Fixture.sql("insert into t_bos_entityobject (fid, fnumber, fname, fmodeltype) values (936, 'bos_flydb_form', 'form', 'DynamicFormModel')");
        Fixture.schema(911, "s_all", 910, "A", "1");
        // s_some covers only bos_user, bos_flydb_database and bos_devportal_bizapp, while s_all
        // (tables type "1") covers every bill.
        Fixture.schema(912, "s_some", 910, "A", "0", 931, 933, 935);
        Fixture.schema(913, "s_off", 910, "B", "1");
        Fixture.schema(914, "s_noperm", 910, "A", "1");
        Fixture.schema(921, "s_two", 920, "A", "1");
        long permit = 941;
        // s_noperm gets no permit and s_off is disabled, so neither reaches the tree.
        for (long schema : new long[] {911, 912, 913, 921}) {
            Fixture.permit(permit++, schema, 901, 1);
        }
    }

    private static List<String> texts(TreeView tree, String id) {
        return tree.getRoot().getTreeNode(id).getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void showsSchemasTablesPagesAndFields() {
        FormView view = Fixture.open("bos_superquery_analyzer");
        TreeView tree = view.getControl("treeviewap");
        // Only s_all and s_some qualify in db1.
        assertEquals(List.of("s_all(s_all name)", "s_some(s_some name)"), texts(tree, "-1"));
        assertEquals(List.of("表"), texts(tree, "911"));
        // The first page shows 2 of the 5 tables of s_all and 2 of the 3 of s_some. The more node
        // gives the shown count over the total.
        assertEquals(List.of(APP, DB, "更多...(2/5)"), texts(tree, "tableCate:911"));
        assertEquals(List.of(APP, DB, "更多...(2/3)"), texts(tree, "tableCate:912"));

        // The id suffix "##2" is the offset to load from. The next 2 tables are appended and the
        // count becomes 4/5.
        tree.treeNodeClick("tableCate:911##2");
        assertEquals(List.of(APP, DB, SCHEMA, PERM, "更多...(4/5)"), texts(tree, "tableCate:911"));
        // Loading from offset 4 adds the last table, and the more node goes away.
        tree.treeNodeClick("tableCate:911##4");
        assertEquals(List.of(APP, DB, SCHEMA, PERM, USER), texts(tree, "tableCate:911"));

        // Clicking a table node lists its fields as "key(caption)". The id field has no caption.
        tree.treeNodeClick("931#huylla#911");
        // The fields of bos_user are listed in the order shown here.
        assertEquals(List.of("id", "number(工号)", "name(姓名)", "enable(使用状态)", "isadmin(管理员)"), texts(tree, "931#huylla#911"));
    }

    @Test
    void searchKeepsMatchingTablesAndEmptySearchRestores() {
        FormView view = Fixture.open("bos_superquery_analyzer");
        TreeView tree = view.getControl("treeviewap");
        tree.search("flydb");
        // "flydb" matches 3 of the tables in s_all, so a more node still follows the first 2.
        assertEquals(List.of(DB, SCHEMA, "更多...(2/3)"), texts(tree, "tableCate:911"));
        // s_some has only one matching table, so no more node is shown.
        assertEquals(List.of(DB), texts(tree, "tableCate:912"));
        tree.treeNodeClick("tableCate:911##2");
        assertEquals(List.of(DB, SCHEMA, PERM), texts(tree, "tableCate:911"));

        // after a schema is clicked, a search looks in that schema only
        tree.treeNodeClick("912");
        // The search is limited to the clicked schema s_some, so the root keeps only that schema.
        tree.search("user");
        assertEquals(List.of("s_some(s_some name)"), texts(tree, "-1"));
        assertEquals(List.of(USER), texts(tree, "tableCate:912"));

        // An empty search restores both schemas and the unfiltered paging, which starts again at 2
        // of 5.
        tree.search("");
        assertEquals(List.of("s_all(s_all name)", "s_some(s_some name)"), texts(tree, "-1"));
        assertEquals(List.of(APP, DB, "更多...(2/5)"), texts(tree, "tableCate:911"));
        tree.treeNodeClick("tableCate:911##2");
        assertEquals(List.of(APP, DB, SCHEMA, PERM, "更多...(4/5)"), texts(tree, "tableCate:911"));
    }

    @Test
    void doubleClickOpensSchemaTableList() {
        FormView view = Fixture.open("bos_superquery_analyzer");
        TreeView tree = view.getControl("treeviewap");
        Tab tab = view.getControl("windowtabap");
        // Double-clicking a table node opens no new tab, so the tab count stays at 1.
        tree.treeNodeDoubleClick("931#huylla#912");
        assertEquals(1, tab.getTabKeys().size());

        // Double-clicking a schema opens a table list tab captioned with the schema, and it lists
        // the schema's tables by number.
        tree.treeNodeDoubleClick("912");
        assertEquals(2, tab.getTabKeys().size());
        assertEquals(List.of("bos_devportal_bizapp", "bos_flydb_database", "bos_user"), Fixture.listed(view));
        assertEquals("s_some(s_some name)", Fixture.currentTab(view, "windowtabap").getFormShowParameter().getCaption());
        tree.treeNodeDoubleClick("911");
        // After s_all is double-clicked, the current tab lists all five of its tables.
        assertEquals(List.of("bos_devportal_bizapp", "bos_flydb_database", "bos_flydb_schema", "bos_flydb_schema_perm", "bos_user"), Fixture.listed(view));
    }

    @Test
    void switchingDatabaseOrRefreshRebuildsTree() {
        FormView view = Fixture.open("bos_superquery_analyzer");
        TreeView tree = view.getControl("treeviewap");
        // Selecting db2 rebuilds the root with db2's only permitted schema.
        view.getModel().setValue("databaselist", "db2(db2 name)");
        assertEquals(List.of("s_two(s_two name)"), texts(tree, "-1"));
        assertEquals(List.of(APP, DB, "更多...(2/5)"), texts(tree, "tableCate:921"));

        Fixture.schema(922, "s_new", 920, "A", "0", 932);
        Fixture.permit(949, 922, 901, 1);
        // Refresh re-reads the data, so the schema and permit added after opening appear. Schemas
        // are sorted by number.
        view.itemClick("toolbarap", "button_refresh_schema");
        assertEquals(List.of("s_new(s_new name)", "s_two(s_two name)"), texts(tree, "-1"));
        assertEquals(List.of(SCHEMA), texts(tree, "tableCate:922"));
    }

    @Test
    void tablePagesFilterByKeywordFromOffset() {
        SchemaShadow all = new SchemaShadow("s_all", "cosmic", "1");
        assertEquals(5, all.countTables(null));
        assertEquals(3, all.countTables("flydb"));
        assertEquals(List.of("bos_flydb_schema", "bos_flydb_schema_perm"), page(all, 1, "flydb"));
        // Offset 4 of 5 leaves only the last table, bos_user.
        assertEquals(List.of("bos_user"), page(all, 4, ""));

        SchemaShadow some = new SchemaShadow("s_some", "cosmic", "0");
        assertEquals(3, some.countTables(""));
        assertEquals(1, some.countTables("flydb"));
        assertEquals(List.of("bos_flydb_database"), page(some, 0, "flydb"));
        // Offset 1 of s_some's 3 tables gives the second and third tables.
        assertEquals(List.of("bos_flydb_database", "bos_user"), page(some, 1, null));
    }

    /**
     * This builds a category node like the tree's own and has composeTablesNode append one page of
     * table nodes at the offset.
     */
    private static List<String> page(SchemaShadow shadow, int offset, String keyword) {
        TreeNode category = new TreeNode("912", "tableCate:912", "表");
        List<TreeNode> nodes = new ArrayList<>();
        shadow.composeTablesNode(category, nodes, offset, keyword);
        // Every table node's id ends with the separator and the category's id, 912.
        assertTrue(nodes.stream().allMatch(n -> n.getId().endsWith("#huylla#912")));
        return nodes.stream().map(TreeNode::getLongNumber).collect(Collectors.toList());
    }
}
