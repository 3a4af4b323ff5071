/*
 * Expands a table node into one child node for each property of the entity named by the node's
 * long number, read from EntityMetadataCache. parse restores the shadow from itself or from a map
 * with a number key.
 */
package bos.superquery.plugin.analyzer.node;

import bos.superquery.plugin.analyzer.SuperQuerySchemaPlugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 用于表达Entity的节点数据对象。其上接Schema，下接Column列表
 * 该类中的每个属性都必须是基本类型或者String类型
 */
public class TableShadow implements Serializable
{
    private String number;

    public TableShadow(String number)
    {
        this.number = number;
    }

    public static TableShadow parse(Object data)
    {
        if(data instanceof TableShadow)
        {
            return (TableShadow) data;
        }
        Map<String, Object> map = (Map<String, Object>) data;
        String number = (String) map.get("number");
        return new TableShadow(number);
    }

    public void buildEntityNode(TreeNode node)
    {
        // The lookup uses the tree node's long number, not the number field; composeTablesNode
        // sets both to the same value.
        MainEntityType entityType =  EntityMetadataCache.getDataEntityType(node.getLongNumber());
        List<TreeNode> nodes = new ArrayList<>();

        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        for(IDataEntityProperty property : propertyCollection)
        {
            TreeNode n = new TreeNode();
            buildFieldNode(property, n, node);
            nodes.add(n);
        }
        node.addChildren(nodes);
    }

    private void buildFieldNode(IDataEntityProperty property, TreeNode cur, TreeNode pnode)
    {
        // The field id appends a dot and the property name to the parent id, for example
        // "1001#huylla#42.billno". The text adds the display name in parentheses, as "billno(Bill
        // No)", or is the bare name when there is no display name.
        cur.setId(pnode.getId() + "." + property.getName());
        String displayNameWrapper = property.getDisplayName() == null ? "" : "(" + property.getDisplayName().getLocaleValue() + ")";
        String text =property.getName() + displayNameWrapper;
        cur.setParentid(pnode.getId());
        cur.setText(text);
        cur.setLongNumber(property.getName());
        // Field nodes get no data object and no icon.
        cur.setType(SuperQuerySchemaPlugin.TreeNodeType.field.getValue());
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
