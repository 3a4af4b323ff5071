// Stand-in for the platform's TreeView: the tree a page shows, its focused node, clicks and double-clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private TreeNode root;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addOnce(listeners, listener);
    }

    public TreeNode getRoot() {
        return root;
    }

    public void addNode(TreeNode node) {
        root = node;
    }

    /** Puts the node in place of the shown node with the same id (or shows it, when it is the root). */
    public void updateNode(TreeNode node) {
        if (root == null || root.getId().equals(node.getId())) {
            root = node;
            return;
        }
        TreeNode parent = parentOf(root, node.getId());
        if (parent != null) {
            List<TreeNode> children = parent.getChildren();
            for (int i = 0; i < children.size(); i++) {
                if (node.getId().equals(children.get(i).getId())) {
                    children.set(i, node);
                    break;
                }
            }
        }
    }

    /** The shown node holding a child with the given id, found by the tree's shape, not by parent ids. */
    private static TreeNode parentOf(TreeNode from, String id) {
        for (TreeNode child : from.getChildren()) {
            TreeNode found = id.equals(child.getId()) ? from : parentOf(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    public void showNode(String nodeId) {
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Host entry: a node is clicked; it is focused after. */
    public void treeNodeClick(String nodeId) {
        listeners.forEach(listener -> listener.treeNodeClick(new TreeNodeEvent(this, nodeId)));
        treeState.focusNodeId = nodeId;
    }

    /** Host entry: a node is double-clicked. */
    public void treeNodeDoubleClick(String nodeId) {
        listeners.forEach(listener -> listener.treeNodeDoubleClick(new TreeNodeEvent(this, nodeId)));
    }

    /** Host entry: a search in the tree reaches the page's plug-ins that listen for it. */
    public void search(String text) {
        ((FormView) getView()).fire(plugin -> {
            if (plugin instanceof SearchEnterListener) {
                ((SearchEnterListener) plugin).search(new SearchEnterEvent(this, text));
            }
        });
    }

    public static class TreeState {

        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
