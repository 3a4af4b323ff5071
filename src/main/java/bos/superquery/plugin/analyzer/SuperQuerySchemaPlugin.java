/*
 * Drives a schema browser tree on the treeviewap control, holding the tree's state in the page
 * cache between requests. Choosing a database, creating new data or pressing the refresh button
 * calls initTree, which builds root, schema and table nodes and caches the tree as JSON under
 * root_node_key, with a copy under originalRootNode. Each click or search reads root_node_key
 * back, changes the tree, updates the view and writes the tree back, so the cached JSON and the
 * view stay in step. A schema click also records tree_selected_schema_number, which later narrows
 * the search to that schema.
 */
package bos.superquery.plugin.analyzer;

import bos.superquery.plugin.analyzer.node.PageOffsetNodeShadow;
import bos.superquery.plugin.analyzer.node.RootShadow;
import bos.superquery.plugin.analyzer.node.SchemaShadow;
import bos.superquery.plugin.analyzer.node.TableShadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 浏览schema相关
 *
 */
public class SuperQuerySchemaPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener,
        SearchEnterListener, SuperQueryConst {

    private static final Log log = LogFactory.getLog(SuperQuerySchemaPlugin.class);

    /**
     * Read once when the class loads; a non-numeric property value makes parseInt throw, so the
     * class fails to initialise. treeNodeClick uses it to tell whether a loaded page was full and
     * another page tip is needed.
     */
    public static final int PAGE_SIZE =
            Integer.parseInt(System.getProperty("superquery.tree.pageSize", "200"));

    //搜索内容为空时原始树展开的层级
    private static final int TREE_OPEN_LEVEL =
            Integer.parseInt(System.getProperty("superquery.tree.openLevel", "3"));

    /**
     * Only the exact value "whole" is tested in search; any other value, including the default,
     * searches just the clicked schema once one has been selected.
     */
    private static final String TREE_SEARCH_MODEL =
            //whole.整库搜索, single.单库搜索
            System.getProperty("superquery.tree.searchModel", "single");

    private static final String TREE_SEARCH_MODEL_WHOLE = "whole", TREE_SEARCH_MODEL_SINGLE = "single";

    /**
     * Registering the click listener here is what routes clicks and double clicks on treeviewap to
     * treeNodeClick and treeNodeDoubleClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tView = this.getControl("treeviewap");
        tView.addTreeNodeClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if ("databaselist".equalsIgnoreCase(name)) {
            IDataModel model = this.getModel();
            String databaseSelected = (String) model.getValue("databaselist");
            if(!StringUtils.isEmpty(databaseSelected)){
                // Keeps only the text before the first "(" as the database key, so a selected
                // value "db1(Main)" is cached as "db1" and used by RootShadow when the tree is
                // built.
                getPageCache().put("database_selected", databaseSelected.substring(0, databaseSelected.indexOf("(")));
                //下拉参数大于一个时, 多个数据源,需要在tab显示出当前的数据源
                int databaseSize = Integer.parseInt(getPageCache().get("database_selected_size"));
                if(databaseSize > 1){
                    // The full caption, including the bracketed part, is cached only when there is
                    // more than one source to tell apart.
                    getPageCache().put("database_selected_caption", databaseSelected);
                }
                // A new database replaces the whole tree and both cached copies.
                initTree();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // The refresh button rebuilds the tree from scratch, throwing away lazily loaded children
        // and any search result.
        if (StringUtils.equals("button_refresh_schema", formOperate.getOperateKey())) {
            this.initTree();
        }
    }

    //新增后初始化树
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initTree();
    }


    /**
     * An empty search text restores the unfiltered tree; any other text builds a fresh tree
     * holding only the tables that match.
     */
    @Override
    //实现树的搜索
    public void search(SearchEnterEvent evt) {
        TreeView treeView = this.getControl("treeviewap");
        String text = evt.getText();
        // 缓存原始树,搜索内容为空时恢复原始树

        String originalRootNodeStr = getPageCache().get("originalRootNode");
        // If originalRootNode is not cached yet, the current tree is taken as the unfiltered
        // snapshot before it is replaced.
        if(StringUtils.isEmpty(originalRootNodeStr)){
            originalRootNodeStr = this.getPageCache().get("root_node_key");
            getPageCache().put("originalRootNode", originalRootNodeStr);
        }
        TreeNode originalRootNode = SerializationUtils.fromJsonString(originalRootNodeStr, TreeNode.class);


        // text为空的时候
        if (StringUtils.isEmpty(text)) {
            // 原始树只展开首个节点路径上的前几层
            openFirstNodeLevel(originalRootNode, TREE_OPEN_LEVEL);
            treeView.updateNode(originalRootNode);
            // The restored JSON becomes the current tree again, so later clicks and paging resolve
            // node ids against the unfiltered tree.
            getPageCache().put("root_node_key", originalRootNodeStr);
            return;
        }

        String database = this.getPageCache().get("database_selected");
        RootShadow rootShadow = new RootShadow(database);
        TreeNode rootNode = rootShadow.createRootNode();
        // The number is set only by a schema click and cleared at the start of every click, so it
        // reflects the last node clicked.
        String number = this.getPageCache().get("tree_selected_schema_number");
        // 如果是整库搜索模式 或者 还没选择模型(在整库中搜索)
        if(TREE_SEARCH_MODEL_WHOLE.equals(TREE_SEARCH_MODEL) || StringUtils.isEmpty(number)){
            rootShadow.buildSchemas(rootNode);
            rootNode.getChildren().forEach(it -> {
                SchemaShadow schemaShadow = SchemaShadow.parse(it.getData());
                schemaShadow.buildTables(it, text);
            });
        }
        // 否则就是在指定的schema中搜索
        else{
            // Only the schema whose number matches the last clicked schema is built, so the result
            // has at most that one schema branch.
            rootShadow.buildSchemas(rootNode, number);
            rootNode.getChildren().forEach(it -> {
                SchemaShadow schemaShadow = SchemaShadow.parse(it.getData());
                schemaShadow.buildTables(it, text);
            });
        }
        // Depth 3 opens the root, every schema and every child one level below the schemas, so
        // matches are visible without further clicks.
        openAllNodeLevel(rootNode, 3);
        treeView.updateNode(rootNode);
        // The filtered tree replaces root_node_key but not originalRootNode, so paging and lazy
        // loading act on the search result and an empty search can still return.
        getPageCache().put("root_node_key",
                SerializationUtils.toJsonString(rootNode));
    }


    /**
     * Follows only the first child at each level; with depth 3 it opens the root, its first schema
     * and that schema's first child, and stops early at a node with no children.
     */
    private void openFirstNodeLevel(TreeNode node, int depth) {
        if(depth <= 0){
            return;
        }
        node.setIsOpened(true);
        if(node.getChildren().size() > 0){
            openFirstNodeLevel(node.getChildren().get(0), depth - 1);
        }
    }

    /**
     * Unlike openFirstNodeLevel, this opens every node whose distance from the starting node is
     * less than depth.
     */
    private void openAllNodeLevel(TreeNode node, int depth) {
        if(depth <= 0){
            return;
        }
        node.setIsOpened(true);
        for (TreeNode child : node.getChildren()) {
            openAllNodeLevel(child, depth - 1);
        }
    }

    //树节点点击: 表分页节点加载及schema、表节点的懒加载
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clearing first means any click on a node other than a schema leaves no selection, so the
        // next search covers every schema.
        getPageCache().remove("tree_selected_schema_number");
        TreeView treeView = this.getView().getControl("treeviewap");
        // 构建树时就放到缓存
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        // A missing cached tree means the cached state is gone, so the user is told to refresh and
        // nothing else changes.
        if (rootNode == null) {
            this.getView().showMessage(ResManager.loadKDString("缓存已过期，请刷新页面",
                    "SuperQuerySchemaPlugin_1", "bos-superquery-plugin", new Object[0]));
            return;
        }
        TreeNode cur = rootNode.getTreeNode((String) evt.getNodeId());
        if (cur == null) {
            return;
        }
        String type = cur.getType();
        // A page tip sits under a table category node, which in turn sits under the schema node;
        // both ancestors are looked up by parent id.
        if (TreeNodeType.page_tip.value.equals(type)) {
            TreeNode tableCateNode = rootNode.getTreeNode(cur.getParentid());
            TreeNode schemaNode = rootNode.getTreeNode(tableCateNode.getParentid());
            List<TreeNode> tableNodes = new ArrayList<>();
            // The tip's data carries the offset of the next page, the search keyword it came from
            // and the total table count.
            PageOffsetNodeShadow pageOffsetNodeShadow = PageOffsetNodeShadow.parse(cur.getData());
            int offset = pageOffsetNodeShadow.getOffset();
            String keyword = pageOffsetNodeShadow.getKeyword();
            // Fills tableNodes with the next page of tables for the category, starting at offset
            // and filtered by the same keyword as the first page.
            SchemaShadow.parse(schemaNode.getData()).composeTablesNode(tableCateNode, tableNodes, offset, keyword);
            // The clicked tip is removed before the new tables are added, so any new tip ends up
            // after them as the last child.
            tableCateNode.deleteChildNode(cur.getId());
            if (tableNodes.size() > 0) {
                tableCateNode.addChildren(tableNodes);
                // A full page with more rows in the stored count gets a new tip. With PAGE_SIZE 200
                // and offset 0 the new tip gets id "<category id>##200" and shows 200 of the stored
                // count.
                if (tableNodes.size() == PAGE_SIZE && offset + PAGE_SIZE < pageOffsetNodeShadow.getCount()) {
                    TreeNode pageOffsetNode = new TreeNode();
                    pageOffsetNode.setParentid(tableCateNode.getId());
                    pageOffsetNode.setId(tableCateNode.getId() + "##" + (offset + PAGE_SIZE));
                    pageOffsetNode.setText(ResManager.loadKDString("更多...(%1$s/%2$s)",
                            "SuperQueryAnalyzerTreePlugin_4", "bos-superquery-plugin", offset + PAGE_SIZE, pageOffsetNodeShadow.getCount()));
                    pageOffsetNode.setType(TreeNodeType.page_tip.value);
                    pageOffsetNode.setLongNumber(cur.getLongNumber());
                    // The same shadow is reused with its offset moved on by one page, so the
                    // keyword and count carry over to the next tip.
                    pageOffsetNodeShadow.setOffset(offset + PAGE_SIZE);
                    pageOffsetNode.setData(pageOffsetNodeShadow);
                    pageOffsetNode.setIcon("kdfont kdfont-shuaxin");
                    tableCateNode.addChild(pageOffsetNode);
                }
            }
            treeView.updateNode(tableCateNode);
            tableCateNode.setExpend(true);
            if (tableNodes.size() > 0) {
                // Focusing the first table of the new page shows where the newly loaded rows
                // begin.
                treeView.focusNode(tableNodes.get(0));
            }
            // The grown tree must be cached again, or the next click would not find the new tables
            // or the new tip.
            this.getPageCache().put("root_node_key",
                    SerializationUtils.toJsonString(rootNode));
            return;
        } else {
            if (TreeNodeType.schema.value.equals(type)) {
                //记录选中的模型
                getPageCache().put("tree_selected_schema_number", cur.getLongNumber());
                // Tables are built only when the schema has no children yet, so repeated clicks do
                // not reload or duplicate them.
                if (cur.getChildren() == null || cur.getChildren().size() == 0) {
                    SchemaShadow.parse(cur.getData()).buildTables(cur);
                    refreshCur(treeView, cur);
                    this.getPageCache().put("root_node_key",
                            SerializationUtils.toJsonString(rootNode));
                }
            }
            if (TreeNodeType.table.value.equals(type)) {
                if (cur.getChildren() == null || cur.getChildren().size() == 0) {
                    // Table nodes load their entity children lazily in the same way, on the first
                    // click only.
                    TableShadow.parse(cur.getData()).buildEntityNode(cur);
                    refreshCur(treeView, cur);
                    this.getPageCache().put("root_node_key",
                            SerializationUtils.toJsonString(rootNode));
                }
            }
        }
    }

    /**
     * Redraws the node with its new children, marks it expanded and scrolls the view to it.
     */
    private static void refreshCur(TreeView treeView, TreeNode cur) {
        treeView.updateNode(cur);
        cur.setExpend(true);
        treeView.showNode(cur.getId());
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        if (rootNode == null) {
            return;
        }
        TreeNode cur = rootNode.getTreeNode((String) evt.getNodeId());
        if (cur == null) {
            return;
        }
        // Only schema nodes open a tab; a double click on any other node type does nothing.
        if (!cur.getType().equals(TreeNodeType.schema.value)) {
            return;
        }

        ListShowParameter tableTab = new ListShowParameter();
        tableTab.setFormId("bos_superquery_table_tab");
        tableTab.getOpenStyle().setTargetKey("windowtabap");
        tableTab.getOpenStyle().setShowType(ShowType.NewTabPage);
        tableTab.setParentFormId(getView().getFormShowParameter().getFormId());
        tableTab.setCaption(ResManager.loadKDString("%s", "SuperQuerySchemaPlugin_2", "bos-superquery-plugin", cur.getText()));

        QFilter qFilter = new QFilter("number", "=", cur.getLongNumber());
        // The schema record is looked up by the node's long number, which serves as the schema
        // number here.
        DynamicObject schemaObject = QueryServiceHelper.queryOne("bos_flydb_schema", "id,type,tablestype", qFilter.toArray());
        String tablesType = schemaObject.getString("tablestype");
        QFilter filter = new QFilter("modeltype", "in",
                Arrays.asList("BaseFormModel", "BillFormModel"));
        // 类型不为1的时候按表过滤
        if (!"1".equals(tablesType)) {
            // Besides the model type filter, the list is limited to the table ids the helper
            // returns for this schema number.
            filter.and(new QFilter("id", "in",
                    SuperQueryPluginUtil.queryTableIds(cur.getLongNumber())));
        }
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setQFilters(Collections.singletonList(filter));
        tableTab.setListFilterParameter(filterParameter);
        getView().showForm(tableTab);
        // The new tab's page id is cached under showPageId and also handed to the helper together
        // with the page cache.
        getPageCache().put("showPageId", tableTab.getPageId());
        SuperQueryPluginUtil.addPageIdIntoCache(getPageCache(), tableTab.getPageId());
    }


    /**
     * Builds the complete unfiltered tree and stores the same JSON under both keys, so an empty
     * search restores exactly this tree.
     */
    private void initTree() {
        TreeView treeView = this.getView().getControl("treeviewap");
        String database = this.getPageCache().get("database_selected");
        RootShadow rootShadow = new RootShadow(database);
        TreeNode rootNode = rootShadow.createRootNode();
        rootShadow.buildSchemas(rootNode);

        // 为每个schema生成表节点
        rootNode.getChildren().forEach(it -> {
            SchemaShadow schemaShadow = SchemaShadow.parse(it.getData());
            // A null keyword builds each schema's tables with no text filter.
            schemaShadow.buildTables(it, null);
        });

        // The node is added and then updated so the control holds the new root and shows its
        // children.
        treeView.addNode(rootNode);
        treeView.updateNode(rootNode);

        String rootJsonStr = SerializationUtils.toJsonString(rootNode);
        this.getPageCache().put("root_node_key", rootJsonStr);
        this.getPageCache().put("originalRootNode", rootJsonStr);
    }


    private void buildFieldNode(IDataEntityProperty property, TreeNode cur, TreeNode pnode) {
        cur.setId(pnode.getId() + "." + property.getName());
        String displayNameWrapper = property.getDisplayName() == null ? "" : "(" + property.getDisplayName().getLocaleValue() + ")";
        String text = property.getName() + displayNameWrapper;
        cur.setParentid(pnode.getId());
        cur.setText(text);
        cur.setLongNumber(property.getName());
        cur.setType(TreeNodeType.field.value);
        List<TreeNode> nodes = new ArrayList<>();
        if (property instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) property;
            prop.getDynamicComplexPropertyType().getProperties().forEach(p -> {
                TreeNode n = new TreeNode();
                buildFieldNode(p, n, cur);
                nodes.add(n);
            });
            cur.addChildren(nodes);

        } else if (property instanceof EntryProp) {
            EntryProp prop = (EntryProp) property;
            prop._collectionItemPropertyType.getProperties().forEach(p -> {
                TreeNode n = new TreeNode();
                buildFieldNode(p, n, cur);
                nodes.add(n);
            });
            cur.addChildren(nodes);
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) property;
            prop._collectionItemPropertyType.getProperties().forEach(p -> {
                TreeNode n = new TreeNode();
                buildFieldNode(p, n, cur);
                nodes.add(n);
            });
            cur.addChildren(nodes);
        }
    }


    /**
     * Each constant's value is the string stored as a node's type and compared against in the
     * click and double click handlers.
     */
    public enum TreeNodeType {
        table_plain("-1"),
        root("0"),
        schema("1"),
        table("2"),
        field("3"),
        page_tip("4");
        private String value;

        TreeNodeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
