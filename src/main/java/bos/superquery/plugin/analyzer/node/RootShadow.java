/*
 * Builds the top of a schema tree for one database. createRootNode makes the root node, which
 * carries this object, and buildSchemas hangs one child under it for each schema the current user
 * may see. Each child carries a SchemaShadow, which is also kept in schemaShadows so the built
 * schemas stay reachable from the root's data. parse restores a root from itself or from a map
 * with database and schemaShadows keys.
 */
package bos.superquery.plugin.analyzer.node;

import bos.superquery.plugin.analyzer.SuperQueryAuthUtil;
import bos.superquery.plugin.analyzer.SuperQuerySchemaPlugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用于表达根节点，第一个数据库下的数据分层，所有的数据均从这里开始
 */
public class RootShadow implements Serializable
{
    private String database;

    // 缓存已构建的Schema节点数据
    private List<SchemaShadow> schemaShadows;

    public RootShadow(String database)
    {
        schemaShadows = new ArrayList<>();
        this.database = database;
    }

    public TreeNode createRootNode() {
        TreeNode rootNode = new TreeNode();
        rootNode.setText(ResManager.loadKDString("Schemas", "SuperQuerySchemaPlugin_0", "bos-superquery-plugin"));
        rootNode.setParentid("");
        // The root uses the fixed id "-1" and an empty parent id, and schema children copy this id
        // as their parent id.
        rootNode.setId("-1");
        rootNode.setIsOpened(true);
        rootNode.setType(SuperQuerySchemaPlugin.TreeNodeType.root.getValue());
        rootNode.setData(this);

        return rootNode;
    }

    public void buildSchemas(TreeNode rootNode)
    {
        RequestContext rc = RequestContext.get();
        // Only the schema numbers returned for the current user are queried. An empty list skips
        // the query, but addChildren still runs, with an empty list.
        List<String> numbers = SuperQueryAuthUtil.schemas(rc.getCurrUserId());
        List<TreeNode> nodeList = new ArrayList<>();
        if (numbers.size() > 0)
        {
            // Keeps schemas with status A in this database whose number is one the user may see,
            // and the results come back ordered by number.
            QFilter qFilter = new QFilter("status", "=", "A").and("database.number","=",database).and("number", "in", numbers);

            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_flydb_schema", "id,number,name,type,tablestype", qFilter.toArray(), "number");

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String nodeId = dynamicObject.getString("id");
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                String type = dynamicObject.getString("type");
                String tablesType = dynamicObject.getString("tablestype");

                TreeNode node = new TreeNode();
                SchemaShadow schemaShadow = new SchemaShadow(number, type, tablesType);
                node.setParentid(rootNode.getId());
                node.setId(nodeId);
                // The text is the number followed by the name in parentheses, so number sales with
                // a null name shows as "sales()".
                node.setText(number + "(" + (name == null ? "" : name) + ")");
                node.setType(SuperQuerySchemaPlugin.TreeNodeType.schema.getValue());
                node.setLongNumber(number);
                node.setIcon("kdfont kdfont-wenjianjia");
                node.setData(schemaShadow);

                // Each call appends to schemaShadows and never clears the earlier entries, so
                // building twice lists a schema twice.
                schemaShadows.add(schemaShadow);
                nodeList.add(node);
            }
        }
        rootNode.addChildren(nodeList);
    }

    /**
     * Works like the single-argument form but is narrowed to one schema. Nothing is queried unless
     * the user's list contains schemaNumber, and then only the exact number match is loaded.
     */
    public void buildSchemas(TreeNode rootNode, String schemaNumber)
    {
        RequestContext rc = RequestContext.get();
        List<String> numbers = SuperQueryAuthUtil.schemas(rc.getCurrUserId());
        List<TreeNode> nodeList = new ArrayList<>();
        if (numbers.size() > 0 && numbers.contains(schemaNumber))
        {
            QFilter qFilter = new QFilter("status", "=", "A").and("database.number","=",database).and("number", "=", schemaNumber);

            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_flydb_schema", "id,number,name,type,tablestype", qFilter.toArray(), "number");

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String nodeId = dynamicObject.getString("id");
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                String type = dynamicObject.getString("type");
                String tablesType = dynamicObject.getString("tablestype");

                TreeNode node = new TreeNode();
                SchemaShadow schemaShadow = new SchemaShadow(number, type, tablesType);
                node.setParentid(rootNode.getId());
                node.setId(nodeId);
                node.setText(number + "(" + (name == null ? "" : name) + ")");
                node.setType(SuperQuerySchemaPlugin.TreeNodeType.schema.getValue());
                node.setLongNumber(number);
                node.setIcon("kdfont kdfont-wenjianjia");
                node.setData(schemaShadow);

                schemaShadows.add(schemaShadow);
                nodeList.add(node);
            }
        }
        rootNode.addChildren(nodeList);
    }

    public List<SchemaShadow> getSchemaShadows() {
        return schemaShadows;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setSchemaShadows(List<SchemaShadow> schemaShadows) {
        this.schemaShadows = schemaShadows;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Returns the argument unchanged when it already is a RootShadow. Otherwise it reads a map,
     * leaves a missing database null and takes schemaShadows as is, which may be null.
     */
    public RootShadow parse(Object data)
    {
        if(data instanceof RootShadow)
        {
            return (RootShadow) data;
        }
        Map<String, Object> map = (Map<String, Object>) data;
        String database = map.get("database") == null ? null : (String) map.get("database");
        RootShadow rootShadow = new RootShadow(database);

        rootShadow.setSchemaShadows((List<SchemaShadow>) map.get("schemaShadows"));
        return rootShadow;
    }
}
