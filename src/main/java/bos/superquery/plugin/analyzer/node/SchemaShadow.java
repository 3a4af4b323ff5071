/*
 * Expands one schema node into a table category node holding a page of table child nodes, plus a
 * "more" node when further rows remain. buildTables chooses by type, and only "cosmic" schemas
 * reach the paged build. countTables and composeTablesNode choose their source the same way, by
 * tablesType: either entity objects of base or bill form models, or the tables listed under this
 * schema record. The count sets the total shown on the "more" node, and each built table adds a
 * TableShadow to tableShadows.
 */
package bos.superquery.plugin.analyzer.node;

import bos.superquery.plugin.analyzer.SuperQuerySchemaPlugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 用于表达Schema的节点数据对象。其上接Root，下接Entity列表
 */
public class SchemaShadow implements Serializable
{
    private String schemaNumber;

    private String type;

    private String tablesType;

    /**
     * Collects one TableShadow for every table node built, across every page and call, and nothing
     * here clears it.
     */
    private List<TableShadow> tableShadows;

    public SchemaShadow(String schemaNumber, String type, String tablesType)
    {
       tableShadows = new ArrayList<>();
       this.schemaNumber = schemaNumber;
       this.type = type;
       this.tablesType = tablesType;
    }

    public void buildTables(TreeNode schemaNode)
    {
        // The comparison is case-sensitive, and a null type takes the other branch.
        if ("cosmic".equals(type)) {
            buildTablesCosmic(schemaNode);
        } else {
            buildTablesOther();
        }

    }

    /**
     * Keyword variant: the keyword narrows both the count and the page, and it is stored on the
     * "more" node.
     */
    public void buildTables(TreeNode schemaNode, String keyword)
    {
        if ("cosmic".equals(type)) {
            buildTablesCosmic(schemaNode, keyword);
        } else {
            buildTablesOther();
        }

    }

    private void buildTablesCosmic(TreeNode schemaNode)
    {
        // A fresh category node is created and attached to the schema node on every call.
        TreeNode tableCateNode = accessTableCateNode(schemaNode);

        List<TreeNode> tableNodes = new ArrayList<>();
        // The count is taken before the page is read, and with a null keyword both cover all
        // tables of the source.
        int count = countTables(null);
        composeTablesNode(tableCateNode, tableNodes, 0, null);
        tableCateNode.addChildren(tableNodes);

        // A full page offers a "more" node only when the total holds further rows.
        if(tableNodes.size() == SuperQuerySchemaPlugin.PAGE_SIZE && count > SuperQuerySchemaPlugin.PAGE_SIZE)
        {
            TreeNode pageOffsetNode = new TreeNode();
            pageOffsetNode.setParentid(tableCateNode.getId());
            // The id is the category id, two hashes and the page size, for example
            // "tableCate:42##50" when the schema node id is 42 and PAGE_SIZE is 50.
            pageOffsetNode.setId(tableCateNode.getId() + "##" + SuperQuerySchemaPlugin.PAGE_SIZE);
            // The text shows loaded versus total, for example 50/120 with a page size of 50 and
            // 120 tables.
            pageOffsetNode.setText(ResManager.loadKDString("更多...(%1$s/%2$s)", "SuperQueryAnalyzerTreePlugin_4", "bos-superquery-plugin", SuperQuerySchemaPlugin.PAGE_SIZE, count));
            pageOffsetNode.setType(SuperQuerySchemaPlugin.TreeNodeType.page_tip.getValue());
            // The offset equals PAGE_SIZE because exactly one page has been loaded, so it marks
            // where the next page starts, and count holds the full total.
            PageOffsetNodeShadow pageOffsetNodeShadow = new PageOffsetNodeShadow(SuperQuerySchemaPlugin.PAGE_SIZE, count);
            pageOffsetNode.setData(pageOffsetNodeShadow);
            pageOffsetNode.setIcon("kdfont kdfont-shuaxin");
            tableCateNode.addChild(pageOffsetNode);
        }
    }

    private void buildTablesCosmic(TreeNode schemaNode, String keyword) {
        TreeNode tableCateNode = accessTableCateNode(schemaNode);

        List<TreeNode> tableNodes = new ArrayList<>();
        int count = countTables(keyword);
        composeTablesNode(tableCateNode, tableNodes, 0, keyword);
        tableCateNode.addChildren(tableNodes);

        if(tableNodes.size() == SuperQuerySchemaPlugin.PAGE_SIZE && count > SuperQuerySchemaPlugin.PAGE_SIZE)
        {
            TreeNode pageOffsetNode = new TreeNode();
            pageOffsetNode.setParentid(tableCateNode.getId());
            pageOffsetNode.setId(tableCateNode.getId() + "##" + SuperQuerySchemaPlugin.PAGE_SIZE);
            pageOffsetNode.setText(ResManager.loadKDString("更多...(%1$s/%2$s)", "SuperQueryAnalyzerTreePlugin_4", "bos-superquery-plugin", SuperQuerySchemaPlugin.PAGE_SIZE, count));
            pageOffsetNode.setType(SuperQuerySchemaPlugin.TreeNodeType.page_tip.getValue());
            // Storing the keyword makes the node carry the filter that produced this page.
            PageOffsetNodeShadow pageOffsetNodeShadow = new PageOffsetNodeShadow(SuperQuerySchemaPlugin.PAGE_SIZE, count, keyword);
            pageOffsetNode.setData(pageOffsetNodeShadow);
            pageOffsetNode.setIcon("kdfont kdfont-shuaxin");
            tableCateNode.addChild(pageOffsetNode);
        }
    }

    private void buildTablesOther()
    {

    }

    /**
     * Always builds a new node whose id is "tableCate:" plus the schema node id, for example
     * "tableCate:42".
     */
    private TreeNode accessTableCateNode(TreeNode schemaNode)
    {
        TreeNode tableCateNode = new TreeNode();
        tableCateNode.setText(ResManager.loadKDString("表", "SuperQuerySchemaPlugin_3", "bos-superquery-plugin"));
        tableCateNode.setParentid(schemaNode.getId());
        tableCateNode.setId("tableCate:" + schemaNode.getId());
        tableCateNode.setType(SuperQuerySchemaPlugin.TreeNodeType.table_plain.getValue());
        tableCateNode.setIcon("kdfont kdfont-biaodan2");
        schemaNode.addChild(tableCateNode);
        return tableCateNode;
    }

    /**
     * Returns the total used for the "more" label. When tablesType is "1" it counts entity objects
     * whose model type is BaseFormModel or BillFormModel. Any other value, including null, counts
     * rows of this schema record joined to its tables. A non-empty keyword adds a like filter on
     * the table number, and a null or empty one adds none.
     */
    public int countTables(String keyword)
    {
        ORM orm = ORM.create();
        if ("1".equals(tablesType)) {
            QFilter filter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel"));
            if (StringUtils.isNotEmpty(keyword)) {
                filter.and(QFilter.like("number", keyword));
            }
            return orm.count(SuperQuerySchemaPlugin.class.toString(), "bos_entityobject", "id,number,name", filter.toArray());
        } else {
            QFilter filter = new QFilter("number", "=", schemaNumber);
            if (StringUtils.isNotEmpty(keyword)) {
                filter.and(QFilter.like("tables.fbasedataid.number", keyword));
            }
            return orm.count(SuperQuerySchemaPlugin.class.toString(), "bos_flydb_schema","id, tables.fbasedataid.id, tables.fbasedataid.name, tables.fbasedataid.number", filter.toArray());
        }
    }

    /**
     * Appends up to PAGE_SIZE table nodes to tableNodes, starting offset rows into the
     * number-ordered result, so offset 0 gives the first page. The caller adds the nodes to the
     * tree, and the branch by tablesType matches countTables.
     */
    public void composeTablesNode(TreeNode tableCateNode, List<TreeNode> tableNodes, int offset, String keyword) {
        if ("1".equals(tablesType)) {

            QFilter filter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel","BillFormModel"));
            if (StringUtils.isNotEmpty(keyword)) {
                filter.and(QFilter.like("number", keyword));
            }
            ORM orm = ORM.create();

            // try-with-resources closes the DataSet even if building a node throws.
            try (DataSet dataSet = orm.queryDataSet(SuperQuerySchemaPlugin.class.toString(), "bos_entityobject", "id,number,name",
                filter.toArray(), "number", offset, SuperQuerySchemaPlugin.PAGE_SIZE)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // The id joins the row id, the literal "#huylla#" and the schema node id,
                    // which is the category's parent, for example "1001#huylla#42". The same
                    // entity under two schema nodes therefore gets two different ids.
                    String nodeId = row.getString("id") + "#huylla#" + tableCateNode.getParentid();
                    String name = row.getString("name");
                    String number = row.getString("number");

                    TreeNode node = new TreeNode();
                    // The shadow keeps only the number. TableShadow later looks up fields by the
                    // node's long number, which is set to the same value.
                    TableShadow tableShadow = new TableShadow(number);
                    node.setParentid(tableCateNode.getId());
                    node.setId(nodeId);
                    node.setText(number + "(" + (name == null ? "" : name) + ")");
                    node.setType(SuperQuerySchemaPlugin.TreeNodeType.table.getValue());
                    node.setLongNumber(number);
                    node.setIcon("kdfont kdfont-biaodan2");
                    node.setData(tableShadow);

                    tableShadows.add(tableShadow);
                    tableNodes.add(node);
                }
            }
        } else {
            QFilter filter = new QFilter("number", "=", schemaNumber);
            if (StringUtils.isNotEmpty(keyword)) {
                filter.and(QFilter.like("tables.fbasedataid.number", keyword));
            }
            // Rows of the schema whose table link has no number are dropped from the page.
            filter.and(new QFilter("tables.fbasedataid.number", "is not null", null));
            ORM orm = ORM.create();

            try (DataSet dataSet = orm.queryDataSet(SuperQuerySchemaPlugin.class.toString(), "bos_flydb_schema", "id, tables.fbasedataid.id, " +
                    "tables.fbasedataid.name, tables.fbasedataid.number", filter.toArray(), "tables.fbasedataid.number", offset, SuperQuerySchemaPlugin.PAGE_SIZE)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String nodeId = row.getString("tables.fbasedataid.id") + "#huylla#" + tableCateNode.getParentid();
                    String name = row.getString("tables.fbasedataid.name");
                    String number = row.getString("tables.fbasedataid.number");

                    TableShadow tableShadow = new TableShadow(number);
                    TreeNode node = new TreeNode();
                    node.setParentid(tableCateNode.getId());
                    node.setId(nodeId);
                    node.setText(number + "(" + (name == null ? "" : name) + ")");
                    node.setType(SuperQuerySchemaPlugin.TreeNodeType.table.getValue());
                    node.setLongNumber(number);
                    node.setIcon("kdfont kdfont-biaodan2");
                    node.setData(tableShadow);

                    tableShadows.add(tableShadow);
                    tableNodes.add(node);
                }
            }

        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTablesType() {
        return tablesType;
    }

    public void setTablesType(String tablesType) {
        this.tablesType = tablesType;
    }

    public List<TableShadow> getTableShadows() {
        return tableShadows;
    }

    public void setTableShadows(List<TableShadow> tableShadows) {
        this.tableShadows = tableShadows;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    /**
     * Returns the argument when it already is a SchemaShadow. Otherwise it reads the map, leaves
     * missing strings null and takes tableShadows as is, which may be null.
     */
    public static SchemaShadow parse(Object data)
    {
        if(data instanceof SchemaShadow)
        {
            return (SchemaShadow) data;
        }
        Map<String, Object> map = (Map<String, Object>) data;

        String schemaNumber = map.get("schemaNumber") == null ? null : (String) map.get("schemaNumber");
        String type = map.get("type") == null ? null : (String) map.get("type");
        String tablesType = map.get("tablesType") == null ? null : (String) map.get("tablesType");
        SchemaShadow schemaShadow = new SchemaShadow(schemaNumber, type, tablesType);
        schemaShadow.setTableShadows((List<TableShadow>) map.get("tableShadows"));
        return schemaShadow;
    }
}
