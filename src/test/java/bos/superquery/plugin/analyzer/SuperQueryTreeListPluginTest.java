/*
 * Drives the analyzer page's tree the way a user would, then checks what its nodes show. texts(id)
 * maps a node's children to their texts, and focus() reads the id of the focused node. open() runs
 * before each test, so every test starts from the same A-Z list under node -1. It seeds one user
 * with a permit on one schema, three clouds, three apps, four business objects and one more object
 * row inserted by SQL. The tests click, double-click and search nodes and press toolbar items,
 * then assert children, focus, query text or open tabs.
 */
package bos.superquery.plugin.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

/** The entity tree of the analyzer's second top page. */
class SuperQueryTreeListPluginTest {

    private FormView view;
    private TreeView tree;

    @BeforeEach
    void open() {
        // The id 902 is also the user created next, and permit 917 gives that user access to
        // schema 916.
        Fixture.reset(902);
        Fixture.user(902, "u902", true, false);
        Fixture.database(915, "edb", "A");
        Fixture.schema(916, "es", 915, "A", "1");
        Fixture.permit(917, 916, 902, 1);
        // Cloud 953 gets no app, yet it still appears once the tree is grouped.
        Fixture.cloud(951, "cloudA");
        Fixture.cloud(952, "cloudB");
        Fixture.cloud(953, "cloudC");
        Fixture.app(961, "appA1", 951);
        Fixture.app(962, "appA2", 951);
        Fixture.app(963, "appB1", 952);
        Fixture.bizObject(971, "bos_user", 961L);
        Fixture.bizObject(972, "bos_flydb_schema", 961L);
        Fixture.bizObject(973, "bos_flydb_database", 962L);
        Fixture.bizObject(975, "bos_devportal_bizapp", 963L);
        // Object 974 belongs to app 961 but has model type DynamicFormModel, and no list asserted
        // below contains it.
        Fixture.sql("insert into t_bos_entityobject (fid, fnumber, fname, fmodeltype, fbizappid) values (974, 'bos_flydb_form', 'form', 'DynamicFormModel', 961)");
        view = Fixture.open("bos_superquery_entity_analyzer");
        tree = view.getControl("treeviewap");
    }

    private List<String> texts(String id) {
        // Reads only the direct children of the node found by id, in the order the tree holds
        // them.
        return tree.getRoot().getTreeNode(id).getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void showsObjectsAZOrGroupedWithTheirFields() {
        assertEquals(List.of("最近使用", "schema"), texts("-999"));
        // Objects are sorted by number and shown as number(name): bos_devportal sorts before
        // bos_flydb_database, which sorts before bos_flydb_schema and bos_user.
        assertEquals(List.of("bos_devportal_bizapp(bos_devportal_bizapp name)", "bos_flydb_database(bos_flydb_database name)",
                "bos_flydb_schema(bos_flydb_schema name)", "bos_user(bos_user name)"), texts("-1"));
        // Fields load on click, with ids built as object id, a dot and the field name; a reference
        // field gets its own children, such as 972.database.number.
        tree.treeNodeClick("972");
        assertEquals(List.of("id", "number(编码)", "name(名称)", "database(数据库)", "status(状态)", "type(类型)",
                "tablestype(表范围)", "tables(表)"), texts("972"));
        assertEquals("number(编码)", tree.getRoot().getTreeNode("972.database.number").getText());
        assertEquals(List.of("fbasedataid(表)"), texts("972.tables"));

        // Grouping turns -1 into one node per cloud, keyed by cloud id, with apps below it. appA1
        // counts 2, not 3, because form object 974 is left out; appA2 counts 1.
        view.itemClick("toolbarap", "button_fenzu");
        assertEquals(List.of("cloudA", "cloudB", "cloudC"), texts("-1"));
        assertEquals(List.of("appA1(2)", "appA2(1)"), texts("951"));
        // Under an app, objects are shown as name(number), the reverse of the ungrouped text.
        assertEquals(List.of("bos_devportal_bizapp name(bos_devportal_bizapp)"), texts("963"));
        // running a statement from the toolbar leaves the tree as it was
        view.itemClick("toolbarap", "button_execute");
        assertEquals(List.of("cloudA", "cloudB", "cloudC"), texts("-1"));
        tree.treeNodeClick("973");
        // Fields of an object still load after grouping and running a statement.
        assertEquals("name(名称)", texts("973").get(2));
    }

    @Test
    void doubleClickWritesIntoQueryWindowOrOpensTableList() {
        // The query window is whichever tab of windowtabap is current, and its sqlarea receives
        // the text written by double-clicks.
        CodeEdit sql = Fixture.currentTab(view, "windowtabap").getControl("sqlarea");
        tree.treeNodeClick("972");
        tree.treeNodeDoubleClick("972.number");
        assertEquals("number", sql.getText());
        // A second write is appended after a blank line, as the expected text below shows.
        tree.treeNodeDoubleClick("972.status");
        tree.treeNodeDoubleClick("972");
        // The generated SELECT lists six of the eight loaded fields; database and tables are left
        // out.
        String select = "    SELECT\n      id,\n      number,\n      name,\n      status,\n      type,\n      tablestype\n    FROM\n      bos_flydb_schema;";
        assertEquals("number\n\nstatus\n\n" + select, sql.getText());
        tree.treeNodeDoubleClick("972");
        // Node -9 holds bos_flydb_schema once, even though 972 was double-clicked twice, and its
        // child id is prefixed with temp.
        assertEquals(List.of("bos_flydb_schema(bos_flydb_schema name)"), texts("-9"));
        assertEquals("temp972", tree.getRoot().getTreeNode("-9").getChildren().get(0).getId());

        view.itemClick("toolbarap", "button_fenzu");
        Tab tab = view.getControl("windowtabap");
        // Double-clicking an app opens a tab captioned with the app's text and listing its
        // objects. Form object 974 is absent, so the list holds two objects.
        tree.treeNodeDoubleClick("961");
        assertEquals("appA1(2)", Fixture.currentTab(view, "windowtabap").getFormShowParameter().getCaption());
        assertEquals(List.of("bos_flydb_schema", "bos_user"), Fixture.listed(view));
        // A cloud lists the objects of all its apps, here 973 from appA2 together with appA1's two
        // objects.
        tree.treeNodeDoubleClick("951");
        assertEquals(List.of("bos_flydb_database", "bos_flydb_schema", "bos_user"), Fixture.listed(view));
        tree.treeNodeDoubleClick("971"); // a table list is the current tab: nothing to write into
        assertEquals(3, tab.getTabKeys().size());
        tree.treeNodeClick("971");
        // A field double-click while a table list is current opens no tab either, so the tab count
        // stays at 3.
        tree.treeNodeDoubleClick("971.number");
        assertEquals(3, tab.getTabKeys().size());
    }

    @Test
    void repeatedSearchCyclesThroughHits() {
        tree.search("user");
        assertEquals("971", focus());
        // A search keeps only the hits under -1 and focuses the first hit in list order.
        // bos_flydb_database (973) sorts before bos_flydb_schema (972).
        tree.search("flydb");
        assertEquals(List.of("bos_flydb_database(bos_flydb_database name)", "bos_flydb_schema(bos_flydb_schema name)"), texts("-1"));
        assertEquals("973", focus());
        tree.search("flydb");
        assertEquals("972", focus());
        // The same search text steps to the next hit and wraps: 973, 972, then 973 again.
        tree.search("flydb");
        assertEquals("973", focus());
        tree.treeNodeClick("-9");
        // After another node is clicked, the search focuses 973, the first hit, not 972, which
        // would come next in the cycle.
        tree.search("flydb");
        assertEquals("973", focus());
        tree.search("nothing");
        assertEquals(List.of(), texts("-1"));
        // After a search with no hits, the cycle starts over at the first hit.
        tree.search("flydb");
        assertEquals("973", focus());

        view.itemClick("toolbarap", "button_fenzu");
        tree.search("flydb");
        // Grouped, only clouds holding a hit stay. The focus order follows the tree, so 972 under
        // appA1 comes before 973 under appA2.
        assertEquals(List.of("cloudA"), texts("-1"));
        assertEquals("972", focus());
        tree.search("flydb");
        assertEquals("973", focus());
        tree.search("flydb");
        assertEquals("972", focus());
        // a hit under no cloud stands under the search root as it is
        tree.search("最近");
        assertEquals(List.of("最近使用"), texts("-1"));
        // The hit 最近使用 is node -9, which sits under no cloud.
        assertEquals("-9", focus());
    }

    private String focus() {
        return tree.getTreeState().getFocusNodeId();
    }
}
