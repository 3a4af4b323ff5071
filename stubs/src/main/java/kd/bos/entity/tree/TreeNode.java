// Stand-in for the platform's TreeNode: a node of a tree, with its children and the data a plug-in hangs on it.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Nodes form a tree through the children list, which getChildren returns as it is and setChildren
 * replaces. getTreeNode searches depth first, checking a node before its children, and returns the
 * first id match. getTreeNodeListByText collects descendants whose text contains the search text
 * in any case, adding each child before its subtree and never this node itself. With maxLevel 1,
 * only direct children are checked. deleteChildNode removes direct children only.
 */
public class TreeNode implements Serializable {

    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private String type;
    private String icon;
    private Object data;
    private boolean isOpened;
    private boolean expend;
    private boolean checkable;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        children.addAll(nodes);
    }

    /** This node or a node below it with the given id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void deleteChildNode(String nodeId) {
        children.removeIf(child -> nodeId.equals(child.getId()));
    }

    /** Adds to result every node below this one, down to maxLevel levels, whose text holds the given text in any case. */
    public void getTreeNodeListByText(List<TreeNode> result, String searchText, int maxLevel) {
        if (maxLevel <= 0) {
            return;
        }
        for (TreeNode child : children) {
            if (child.getText() != null && child.getText().toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))) {
                result.add(child);
            }
            child.getTreeNodeListByText(result, searchText, maxLevel - 1);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
