// Stand-in for the platform's AbstractTreeListPlugin: a plug-in of a page with a tree beside its list.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public void initTreeToolbar(EventObject e) {
    }

    public TreeModel getTreeModel() {
        return new TreeModel();
    }

    public class TreeModel {

        public String getCurrentNodeId() {
            TreeView treeView = getControl("treeviewap");
            return treeView.getTreeState().getFocusNodeId();
        }
    }
}
