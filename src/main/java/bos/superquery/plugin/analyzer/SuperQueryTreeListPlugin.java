/*
 * Builds and drives the navigation tree of a query workspace. The tree lists business objects from
 * platform metadata, either flat A-Z under a schema node or grouped as cloud, app and entity, and
 * answers clicks, double-clicks and keyword search. Every handler reads the tree as JSON from the
 * page cache key "root_node_key", changes it and writes it back. "originalRootNode" keeps the
 * unfiltered tree that searches start from, and "displayType" records the layout ("1" A-Z, "2"
 * grouped). Entity field subtrees are built lazily on first click. A double-click on a field or
 * entity writes text into the "sqlarea" editor of the current "windowtabap" tab and then triggers
 * that tab's auto-fill action, while a double-click on the schema, a cloud or an app opens a
 * filtered object list in a new tab.
 */
package bos.superquery.plugin.analyzer;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * The class has no per-page fields besides the logger: all page state is kept in the page cache as
 * strings, so each handler deserializes the tree on entry and serializes it again before
 * returning.
 */
public class SuperQueryTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, SearchEnterListener, SuperQueryConst{

    private static final Log log = LogFactory.getLog(SuperQueryTreeListPlugin.class);

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the panel holding the tree's default toolbar buttons; switching the layout goes
        // through the two operations handled in beforeDoOperation instead.
        this.getView().setVisible(false,"flexpanel_treebtn");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One registration delivers both treeNodeClick and treeNodeDoubleClick, since both are
        // methods of TreeNodeClickListener overridden below.
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void search(SearchEnterEvent evt){
        String displayType = this.getPageCache().get("displayType");
        TreeView treeView = this.getControl("treeviewap");
        String text = evt.getText();
        String originalRootNodeStr = this.getPageCache().get("originalRootNode");
        // afterCreateNewData writes only "root_node_key", so the first search after page creation
        // takes the current tree as the unfiltered one; layout switches later write both keys.
        if(StringUtils.isEmpty(originalRootNodeStr)){
            originalRootNodeStr = this.getPageCache().get("root_node_key");
            this.getPageCache().put("originalRootNode",originalRootNodeStr);
        }
        // Deserialized fresh on every call, so attaching hits to this copy below never alters the
        // cached unfiltered string.
        TreeNode originalRootNode = SerializationUtils.fromJsonString(originalRootNodeStr, TreeNode.class);

        if(StringUtils.isEmpty(text)){
            /**
             * 搜索内容为空时恢复原始树
             */
            treeView.updateNode(originalRootNode);
            // Clicks read "root_node_key", so it has to point at the unfiltered tree again or they
            // would keep resolving ids against the last result tree.
            this.getPageCache().put("root_node_key", originalRootNodeStr);
            return ;
        }

        //同一关键字再次搜索时，焦点移动到下一个搜索结果
        String searchCache = this.getPageCache().get("currentSearchResult:");
        if(StringUtils.isNotEmpty(searchCache)){
            // The cached value is the search text followed by the hit ids, each ending in
            // "#huylla#"; String.split drops the trailing empty entry, so idArr[0] is the text and
            // idArr[1..] are the ids in hit order, e.g. "abc#huylla#11#huylla#22#huylla#" gives
            // ["abc","11","22"].
            String[] idArr = searchCache.split("#huylla#");
            if(text.equals(idArr[0])){
                //只要展示类型不是按照云组
                if ("1".equals(displayType)) {
                    TreeNode searchRoot = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
                    TreeNode showNode = null;
                    int target = 1;
                    // Walks the hit ids until it finds the focused one and takes the next,
                    // wrapping to index 1. With ["abc","11","22"]: focus "11" matches at index 1
                    // and shows "22"; focus "22" matches at index 2, and 3 is not below the length
                    // 3, so "11" is shown.
                    if(Arrays.asList(idArr).contains(treeView.getTreeState().getFocusNodeId())){
                        do{
                            if(idArr[target].equalsIgnoreCase(treeView.getTreeState().getFocusNodeId())){
                                showNode = searchRoot.getTreeNode(idArr[ (target+1) < idArr.length ? (target+1) : 1]);
                            }
                            target = (target+1) < idArr.length ? (target+1) : 1;
                        }while(showNode == null);
                    }else{
                        // Focus is on no hit, for example after the user clicked elsewhere, so
                        // cycling restarts at the first hit.
                        showNode = searchRoot.getTreeNode(idArr[target]);
                    }

                    treeView.showNode(showNode.getId());
                    treeView.focusNode(showNode);
                    this.getPageCache().put("root_node_key", SerializationUtils.toJsonString(searchRoot));
                    return;
                }
                /**
                 * 按照云组显示的时候
                 */
                TreeNode searchRoot = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
                TreeNode showNode = null;
                int target = 1;
                // Same cycling as the A-Z branch above, with the same wrap to index 1.
                if(Arrays.asList(idArr).contains(treeView.getTreeState().getFocusNodeId())){
                    do{
                        if(idArr[target].equalsIgnoreCase(treeView.getTreeState().getFocusNodeId())){
                            showNode = searchRoot.getTreeNode(idArr[ (target+1) < idArr.length ? (target+1) : 1]);
                        }
                        target = (target+1) < idArr.length ? (target+1) : 1;
                    }while(showNode == null);
                }else{
                    showNode = searchRoot.getTreeNode(idArr[target]);
                }

                // The hit is resolved in the cached result tree, so under the grouped layout it is
                // found inside its attached cloud subtree.
                treeView.showNode(showNode.getId());
                treeView.focusNode(showNode);
                this.getPageCache().put("root_node_key", SerializationUtils.toJsonString(searchRoot));
                return;
            }
        }

        /**
         * 新的搜索
         * 流程：获取全部满足条件的节点
         * 按照不同展示类型处理并显示出来，找不到的话只显示空的schema节点
         * 搜索结果节点放入PageCache中currentSearchResult后期使用
         */
        List<TreeNode> result = new ArrayList<TreeNode>();
        // Fills result from the unfiltered tree, so the hits are that tree's own node objects and
        // carry their subtrees when attached below.
        originalRootNode.getTreeNodeListByText(result,text,5);
        String schemaText = ResManager.loadKDString("schema", "SuperQueryAnalyzerTreePlugin_0", "bos-superquery-plugin");
        // The result tree reuses the schema id "-1" so that at the end it can replace the schema
        // subtree of the unfiltered tree in place.
        TreeNode root = new TreeNode();
        root.setText(schemaText);
        root.setParentid("-999");
        root.setId("-1");
        root.setIsOpened(true);
        root.setData(TreeNodeType.root);
        TreeNode showNode = root;
        // With no hits, only the empty schema node is shown and focused, and the hit list in the
        // cache is emptied, since its ids are no longer in the cached tree.
        this.getPageCache().put("currentSearchResult:","");
        if(result.size() > 0){

            if("1".equals(displayType)){
                /**
                 * 按照A-Z排序显示-子节点就是实体节点
                 */
                final StringBuilder ids = new StringBuilder();
                ids.append(text).append("#huylla#");
                result.forEach(node->{
                    // A hit already reachable under root, such as one inside an earlier hit's
                    // subtree, is not attached twice, but its id still joins the cycle list so
                    // focus can reach it.
                    if(root.getTreeNode(node.getId()) == null){
                        root.addChild(node);
                    }
                    ids.append(node.getId()).append("#huylla#");
                });
                this.getPageCache().put("currentSearchResult:",ids.toString());
                // The first hit gets focus; repeated searches with the same text then walk on from
                // it.
                showNode = result.get(0);
            } else{
                /**
                 * 按照不同云-应用分组展示
                 * 搜索结果可能来自于不同的应用
                 * 从搜索到的节点向上追溯到所属云节点，并挂到搜索根节点下
                 */
                final StringBuilder ids = new StringBuilder();
                ids.append(text).append("#huylla#");
                result.forEach(node->{
                    TreeNode temp = node;
                    // Data is cast to String and resolved by enum name because these nodes come
                    // from the JSON page cache. The climb follows parent ids in the full tree
                    // until it reaches a cloud node. The whole cloud subtree is attached,
                    // deduplicated by cloud id. A hit under no cloud (the recent list, the schema
                    // or top node) is attached as it is, as in the A-Z layout.
                    TreeNodeType type = TreeNodeType.valueOf((String)temp.getData());
                    while (!TreeNodeType.cloud.equals(type) && originalRootNode.getTreeNode(temp.getParentid()) != null) {
                        temp = originalRootNode.getTreeNode(temp.getParentid());
                        type = TreeNodeType.valueOf((String)temp.getData());
                    }
                    if (!TreeNodeType.cloud.equals(type)) {
                        temp = node;
                    }
                    if(root.getTreeNode(temp.getId()) == null){
                        root.addChild(temp);
                    }
                    // The cycle list records the hit itself, not the attached cloud, so repeated
                    // searches focus the matching node inside the cloud subtree.
                    ids.append(node.getId()).append("#huylla#");
                });
                this.getPageCache().put("currentSearchResult:",ids.toString());
                showNode = result.get(0);
            }

        }
        // Redraws the schema subtree with the results and focuses the first hit, or the empty
        // schema node when nothing matched.
        treeView.updateNode(root);
        treeView.showNode(showNode.getId());
        treeView.focusNode(showNode);

        // The cached current tree becomes the unfiltered tree with its "-1" subtree swapped for
        // the results, so the recent list "-9" and the top node stay clickable while
        // "originalRootNode" still holds the full tree for the next search.
        originalRootNode.deleteChildNode("-1");
        originalRootNode.addChild(root);
        this.getPageCache().put("root_node_key", SerializationUtils.toJsonString(originalRootNode));

    }

    /**
     * Wraps the given nodes under an opened schema node with id "-1" and an empty parent id, the
     * same shape the A-Z layout gives its schema node.
     */
    private TreeNode buildSearchNode(List<TreeNode> children){
        TreeNode root = new TreeNode();
        String schemaText = ResManager.loadKDString("schema", "SuperQueryAnalyzerTreePlugin_0", "bos-superquery-plugin");
        root.setText(schemaText);
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        root.setData(TreeNodeType.root);
        root.addChildren(children);
        return root;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView treeView = this.getView().getControl("treeviewap");
        // The page starts in the A-Z layout; "originalRootNode" is left for the first search to
        // fill.
        TreeNode root = buildTreeNodesA_Z();
        treeView.addNode(root);
        this.getPageCache().put("root_node_key", SerializationUtils.toJsonString(root));
        this.getPageCache().put("displayType", "1");
        return;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        TreeNode root = null;
        TreeView treeView = this.getView().getControl("treeviewap");

        // Only the sort and group operations rebuild the tree; any other operation returns before
        // the tree or cache is touched.
        if(StringUtils.equals("button_paixu_code",formOperate.getOperateKey())){
            root = buildTreeNodesA_Z();
            this.getPageCache().put("displayType", "1");
        }else if(StringUtils.equals("button_fenzu_code",formOperate.getOperateKey())){
            root = buildTreeNodes();
            this.getPageCache().put("displayType", "2");
        }else{
            return;
        }
        // Both tree keys get the new layout and the hit list is cleared, so a repeated search text
        // starts a fresh search in the new layout instead of cycling through the old one.
        treeView.updateNode(root);
        String rootJsonStr = SerializationUtils.toJsonString(root);
        this.getPageCache().put("root_node_key", rootJsonStr);
        this.getPageCache().put("originalRootNode", rootJsonStr);
        this.getPageCache().put("currentSearchResult:","");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e){
        TreeView treeView = this.getView().getControl("treeviewap");
        // A null tree means the cache holds no tree for this page, so the user is asked to reload
        // instead of working on a missing tree.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        if(rootNode == null){
            this.getView().showMessage(ResManager.loadKDString("缓存已过期，请刷新页面","SuperQueryAnalyzerTreePlugin_1", "bos-superquery-plugin"));
            return;
        }
        TreeNode cur = rootNode.getTreeNode((String) e.getNodeId());
        // Ids not found in the cached tree are ignored and nothing is written back.
        if(cur == null){
            return;
        }
        // Clicking the node that already has focus while it is expanded collapses it; every other
        // click expands the node.
        if(e.getNodeId().equals(treeView.getTreeState().getFocusNodeId()) && cur.isExpend()){
            cur.setExpend(false);
            treeView.updateNode(cur);
            this.getPageCache().put("root_node_key",SerializationUtils.toJsonString(rootNode));
            return;
        }
        TreeNodeType type = TreeNodeType.valueOf((String) cur.getData());
        /**
         * 实体节点展开特殊处理
         */
        if (TreeNodeType.entity.equals(type) && (cur.getChildren() == null || cur.getChildren().size() == 0)) {
            String number = cur.getLongNumber();
            buildEntityNode(number, cur);
            treeView.updateNode(cur);
            cur.setExpend(true);
            treeView.showNode(cur.getId());
        } else if (cur.getChildren() != null) {
            //默认展开
            cur.setExpend(true);
            treeView.showNode(cur.getId());
        }
        this.getPageCache().put("root_node_key",SerializationUtils.toJsonString(rootNode));
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt){
        TreeView treeView = this.getControl("treeviewap");
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);

        TreeNode cur = rootNode.getTreeNode((String) evt.getNodeId());
        if(cur == null){
            return;
        }
        TreeNodeType type = TreeNodeType.valueOf((String) cur.getData());
        // Only the recent folder itself stops here; its entries copy the entity type in addRecent
        // and so behave like entities below.
        if(TreeNodeType.recent.equals(type)){
            return;
        }
        if(TreeNodeType.field.equals(type)){
            Tab tab = this.getView().getControl("windowtabap");
            // A list view in the current tab has no "sqlarea" editor, so nothing is written.
            if(this.getView().getView(tab.getCurrentTab()) instanceof ListView){
                return;
            }
            CodeEdit codeEdit = this.getView().getView(tab.getCurrentTab()).getControl("sqlarea");
            String sqlText = codeEdit.getText();
            if (StringUtils.isNotBlank(sqlText)) {
                // The inserted text is the node's long number, which buildFieldNode sets to the
                // bare property name, so node "123.creator.name" inserts "name".
                codeEdit.setText(sqlText + "\n\n" + cur.getLongNumber());
            } else {
                codeEdit.setText(cur.getLongNumber());
            }
            // After the text is set, the tab's dialect-SQL toolbar runs its auto-fill child item
            // on the server view of that tab.
            invokeDialectSqlAction("button_auto_fill_code");
        } else if (TreeNodeType.entity.equals(type)) {
            Tab tab = this.getView().getControl("windowtabap");
            if(this.getView().getView(tab.getCurrentTab()) instanceof ListView){
                return;
            }
            CodeEdit codeEdit = this.getView().getView(tab.getCurrentTab()).getControl("sqlarea");
            String sqlText = codeEdit.getText();
            if (StringUtils.isNotBlank(sqlText)) {
                // The generated SELECT for the entity goes after a blank line when the editor
                // already has text, otherwise it replaces the empty text.
                codeEdit.setText(sqlText + "\n\n" + buildSql(cur.getLongNumber()));
            } else {
                codeEdit.setText(buildSql(cur.getLongNumber()));
            }
            invokeDialectSqlAction("button_auto_fill_code");
            // Recent entries carry id "temp" plus the entity id; when the double-clicked node is
            // itself a recent entry its id already has the prefix, so both cases look up the same
            // entry and an entity is listed only once.
            if(rootNode.getTreeNode("-9").getTreeNode(cur.getId().startsWith("temp") ? cur.getId() : ("temp"+cur.getId())) == null){
                TreeNode recentNode = addRecent(treeView,rootNode.getTreeNode("-9"),cur);
                this.getPageCache().put("root_node_key",SerializationUtils.toJsonString(rootNode));
                // Searches start again from the full tree kept in originalRootNode, so the entry goes there too.
                String originalRootNodeStr = this.getPageCache().get("originalRootNode");
                if(StringUtils.isNotEmpty(originalRootNodeStr)){
                    TreeNode originalRootNode = SerializationUtils.fromJsonString(originalRootNodeStr, TreeNode.class);
                    originalRootNode.getTreeNode("-9").addChild(recentNode);
                    this.getPageCache().put("originalRootNode",SerializationUtils.toJsonString(originalRootNode));
                }
            }
        } else {
            // Opens the object list form as a new tab inside "windowtabap", with this form as its
            // parent form.
            ListShowParameter tableTab = new ListShowParameter();
            tableTab.setFormId("bos_superquery_table_tab");
            // 设置弹出页面标识 并以新标签页的方式打开：NewTabPage
            tableTab.getOpenStyle().setTargetKey("windowtabap");
            tableTab.getOpenStyle().setShowType(ShowType.NewTabPage);
            tableTab.setParentFormId(this.getView().getFormShowParameter().getFormId());
            // The node text is passed as the default text of the resource lookup and becomes the
            // tab caption.
            tableTab.setCaption(ResManager.loadKDString(cur.getText(), "SuperQueryAnalyzerTopPlugin_2", "bos-superquery-plugin"));
            QFilter filter;


            // Only the schema, cloud and app types reach this switch, since recent returned
            // earlier and field and entity took the branches above; the default filter "1!=1"
            // matches no rows.
            switch (type) {
                //整个schema节点
                case root: {
                    filter = new QFilter("bizappid.id", "is not null", "");
                    break;
                }
                //云节点
                case cloud: {
                    // The cloud id is turned into the ids of its apps; an empty array results when
                    // the helper returns null.
                    JSONArray units = getAppIdsByCloudId(cur.getId());
                    filter = new QFilter("bizappid.id","in",units);
                    break;
                }
                //应用节点
                case app: {
                    filter = new QFilter("bizappid.id","=",cur.getId());
                    break;
                }
                default:{
                    filter = QFilter.of("1!=1");
                    break;
                }
            }

            // Narrowed to base and bill form models, the same condition the tree builders use, so
            // the list shows the objects the tree lists and counts.
            filter.and(new QFilter("modeltype","in",Arrays.asList("BaseFormModel", "BillFormModel")));

            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setQFilters(Collections.singletonList(filter));
            tableTab.setListFilterParameter(filterParameter);
            this.getView().showForm(tableTab);

            // 记录打开的表格统计tab页标识
            this.getPageCache().put("showPageId", tableTab.getPageId());
            SuperQueryPluginUtil.addPageIdIntoCache(this.getPageCache(), tableTab.getPageId());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e){
        this.getTreeModel().getCurrentNodeId();
    }

    /**
     * Copies the entity's long number, text, type, icon and checkable flag into a new collapsed
     * node whose "temp" prefix keeps its id apart from the entity's own id in the same tree. The
     * node is appended under the recent folder and the folder is redrawn. The node is returned so
     * the caller can copy it into the unfiltered tree as well.
     */
    private TreeNode addRecent(TreeView treeView,TreeNode recent,TreeNode cur){
        TreeNode node = new TreeNode();
        node.setId("temp"+cur.getId());
        node.setLongNumber(cur.getLongNumber());
        node.setExpend(false);
        node.setText(cur.getText());
        node.setData(cur.getData());
        node.setIcon(cur.getIcon());
        node.setCheckable(cur.isCheckable());
        node.setParentid(recent.getId());
        recent.addChild(node);
        treeView.updateNode(recent);
        return node;
    }

    /**
     * Runs a toolbar item click on the server view of the current tab and replays the client
     * actions that call returns.
     */
    private void invokeDialectSqlAction(String operationKey) {

        Tab tab = this.getView().getControl("windowtabap");
        String currentTab = tab.getCurrentTab();
        SessionManager current = SessionManager.getCurrent();
        // Without a server view for the current tab, for example when no query window is open, the
        // user is asked to add one and nothing is invoked.
        if (!current.existView(currentTab)) {
            this.getView().showMessage(ResManager.loadKDString("请新增查询窗口","SuperQueryAnalyzerTopPlugin_3", "bos-superquery-plugin"));
            return;
        }

        IFormView view = this.getView();
        // The tab's own service app id routes the call to the app that hosts that view.
        String subAppID = view.getServiceAppId(currentTab);

        // A batch of one request: itemClick on "toolbarap" with item "button_dialect_sql" and the
        // child key, e.g. "button_auto_fill_code_child" for the only key used in this class.
        String requestParams = String.format(
                "[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
                "toolbarap", "button_dialect_sql", operationKey + "_child"
        );
        // FormService.batchInvokeAction runs the click against the tab's page id; a null result is
        // logged and no client action is sent.
        Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID,
                "FormService", "batchInvokeAction",
                new Object[]{currentTab, requestParams});

        if (resultObject == null) {
            log.error("调用" + operationKey + "_child，无返回值");
            return;
        }

        String result = resultObject.toString();
        // The returned JSON list of actions is handed to the client under "sendDynamicFormAction",
        // tagged with the tab's page id so they apply to that tab.
        List<?> list = SerializationUtils.fromJsonString(result, List.class);

        Map<String, Object> actionParams = new HashMap<>(2);
        actionParams.put("pageId", currentTab);
        actionParams.put("actions", list);
        ((FormView)this.getView()).getClientProxy().addAction("sendDynamicFormAction", actionParams);

    }

    /**
     * 根据云id获取应用id jsonArray
     */
    private JSONArray getAppIdsByCloudId(String bizCloudId){
        // Each design-time info string is parsed as a JSON object and its "id" value collected in
        // the order the helper returns them.
        JSONArray appIds = new JSONArray();
        List<String> lstAppInfo = BizAppServiceHelp.getAppsDesigntimeInfo(bizCloudId);
        if (lstAppInfo != null) {
            for (String info : lstAppInfo) {
                Map<String, Object> app = (Map<String, Object>) SerializationUtils.fromJsonString(info, Map.class);
                String bizAppId = (String) app.get("id");
                appIds.add(bizAppId);
            }
        }
        return appIds;
    }

    /**
     * Grouped layout: top node "-999" holds the recent folder "-9" and the schema node "-1", which
     * holds clouds, their apps labelled with entity counts, and each app's entities. Unlike the
     * A-Z layout, the top node is not set opened.
     */
    private TreeNode buildTreeNodes(){

        //构建：最近使用节点
        String recent = ResManager.loadKDString("最近使用", "SuperQueryAnalyzerTreePlugin_2", "bos-superquery-plugin");
        TreeNode recentlyUsed = new TreeNode();
        recentlyUsed.setText(recent);
        recentlyUsed.setParentid("-999");
        recentlyUsed.setId("-9");
        recentlyUsed.setData(TreeNodeType.recent);

        final String schemaText = ResManager.loadKDString("schema", "SuperQueryAnalyzerTreePlugin_0", "bos-superquery-plugin");
        TreeNode root = new TreeNode();
        root.setText(schemaText);
        root.setParentid("-999");
        root.setId("-1");
        root.setData(TreeNodeType.root);

        //构建云节点
        List<TreeNode> cloudNodes = buildNodes(null);

        //添加子节点 云-应用-实体
        root.addChildren(cloudNodes);

        String topText = ResManager.loadKDString("超级查询", "SuperQueryAnalyzerTreePlugin_3", "bos-superquery-plugin");
        TreeNode topRoot = new TreeNode();
        topRoot.setText(topText);
        topRoot.setId("-999");
        topRoot.setData(TreeNodeType.root);
        root.setIsOpened(true);
        topRoot.addChild(recentlyUsed);
        topRoot.addChild(root);
        return topRoot;
    }


    /**
     * A-Z layout: same top and recent nodes, but the schema node holds every base and bill form
     * object directly, sorted by number. The schema parent id is "" here, against "-999" in the
     * grouped layout.
     */
    private TreeNode buildTreeNodesA_Z(){
        //构建：最近使用节点
        String recent = ResManager.loadKDString("最近使用", "SuperQueryAnalyzerTreePlugin_2", "bos-superquery-plugin");
        TreeNode recentlyUsed = new TreeNode();
        recentlyUsed.setText(recent);
        recentlyUsed.setParentid("-999");
        recentlyUsed.setId("-9");
        recentlyUsed.setData(TreeNodeType.recent);

        final String schemaText = ResManager.loadKDString("schema", "SuperQueryAnalyzerTreePlugin_0", "bos-superquery-plugin");
        TreeNode root = new TreeNode();
        root.setText(schemaText);
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        root.setData(TreeNodeType.root);
        List<TreeNode> allEntityNodes = getEntityNodes(root.getId());
        //添加子节点 实体
        root.addChildren(allEntityNodes);

        String topText = ResManager.loadKDString("超级查询", "SuperQueryAnalyzerTreePlugin_3", "bos-superquery-plugin");
        TreeNode topRoot = new TreeNode();
        topRoot.setText(topText);
        topRoot.setId("-999");
        topRoot.setIsOpened(true);
        topRoot.setData(TreeNodeType.root);
        topRoot.addChild(recentlyUsed);
        topRoot.addChild(root);
        return topRoot;
    }

    /**
     * One query for all base and bill form objects ordered by number, labelled "number(name)"; the
     * long number keeps the object number that buildEntityNode and buildSql look up.
     */
    private List<TreeNode> getEntityNodes( String parentId){
        List<TreeNode> entityNodes = new ArrayList<TreeNode>(  );
        QFilter filter = new QFilter("modeltype","in",Arrays.asList("BaseFormModel", "BillFormModel"));
        DynamicObjectCollection entityObjects = QueryServiceHelper.query("bos_devpn_bizobjectlist", "id,number,name", filter.toArray(),"number");
        for (DynamicObject dynamicObject : entityObjects) {
            TreeNode node = new TreeNode();
            String nodeId = dynamicObject.getString("id");
            node.setId(nodeId);
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            node.setText(number+"("+name+")");
            node.setParentid(parentId);
            node.setData(TreeNodeType.entity);
            node.setLongNumber(number);
            entityNodes.add(node);
        }
        return entityNodes;
    }
    /**
     * 构建树结构
     */
    public List<TreeNode> buildNodes(String parentNodeId) {
        List<TreeNode> cloudNodes = getAllCloudNodes();
        for (TreeNode treeNode : cloudNodes) {
            List<TreeNode> groupNodes = getAppNodesByCloudId(treeNode.getId());
            addChildNode(treeNode, groupNodes);
        }
        return cloudNodes;
    }

    /**
     * Attaches every list entry whose parent id equals pnode's id and recurses so deeper entries
     * of the same list find their parents. With the app lists passed here every entry's parent is
     * the cloud, so cloud "c1" with apps "a1" and "a2" gets both, and the recursive calls on "a1"
     * and "a2" find no children.
     */
    private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes) {
        for (int i = 0; i < childNodes.size(); i++) {
            TreeNode cnode = childNodes.get(i);
            String parentId = cnode.getParentid();
            if (pnode.getId().equals(parentId)) {
                pnode.addChild(addChildNode(cnode, childNodes));
            }
        }
        return pnode;
    }


    /**
     * 获取全部云列表
     * @return List<TreeNode>
     */
    protected List<TreeNode> getAllCloudNodes() {
        List<TreeNode> cloudNode = new ArrayList<TreeNode>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParam("pagetype");
        // In "extend" page mode only the cloud owning the app named by custom param "refappid" is
        // listed, with its localized name; otherwise every cloud the helper returns becomes a node
        // under "-1".
        if (pageType != null && "extend".equals(pageType)) {
            String refAppId = (String)formShowParameter.getCustomParam("refappid");
            DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(refAppId);
            TreeNode node = new TreeNode("-1", cloudObject.getString("id"), cloudObject.getLocaleString("name").getLocaleValue());
            node.setData(TreeNodeType.cloud);
            cloudNode.add(node);
        } else {
            DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
            for (DynamicObject dynamicObject : dynamicObjects) {
                TreeNode node = new TreeNode();
                node.setId(dynamicObject.getString("id"));
                node.setText(dynamicObject.getString("name"));
                node.setParentid("-1");
                node.setData(TreeNodeType.cloud);
                cloudNode.add(node);

            }
        }



        return cloudNode;
    }

    /**
     * 通过云id获取应用子节点列表
     * @param cloudId
     * @return  List<TreeNode>
     */
    protected List<TreeNode> getAppNodesByCloudId(String cloudId) {
        // Each app costs a count query for its label "name(count)" and a second query for its
        // entity children, both limited to base and bill form models.
        List<TreeNode> appNodes = new ArrayList<TreeNode>();
        DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
        for (DynamicObject dynamicObject : dynamicObjects) {

            TreeNode node = new TreeNode();
            String nodeId = dynamicObject.getString("id");
            QFilter filter = new QFilter("bizappid.id","=",nodeId);
            filter.and(new QFilter("modeltype","in",Arrays.asList("BaseFormModel", "BillFormModel")));
            int entityCount = ORM.create().count(this.getClass().getName(),"bos_devpn_bizobjectlist",filter.toArray());
            node.setId(nodeId);
            node.setText(dynamicObject.getString("name")+"("+entityCount+")");
            node.setParentid(cloudId);
            node.setData(TreeNodeType.app);
            node.addChildren(getEntityNodesByAppId(node.getId()));
            appNodes.add(node);
        }
        return appNodes;
    }

    protected List<TreeNode> getEntityNodesByAppId( String appId){
        List<TreeNode> entityNodes = new ArrayList<TreeNode>(  );
        QFilter filter = new QFilter("bizappid.id","=",appId);
        filter.and(new QFilter("modeltype","in",Arrays.asList("BaseFormModel", "BillFormModel")));
        // Unordered query; the label is "name(number)", the reverse of the A-Z layout's
        // "number(name)".
        DynamicObjectCollection entityObjects = QueryServiceHelper.query("bos_devpn_bizobjectlist", "id,number,name", filter.toArray());
        for (DynamicObject dynamicObject : entityObjects) {
            TreeNode node = new TreeNode();
            String nodeId = dynamicObject.getString("id");
            node.setId(nodeId);
            String number = dynamicObject.getString("number");
            node.setText(dynamicObject.getString("name")+"("+number+")");
            node.setParentid(appId);
            node.setData(TreeNodeType.entity);
            node.setLongNumber(number);
            entityNodes.add(node);
        }
        return entityNodes;
    }

    /**
     * 构建实体字段树
     * @param number 实体
     * @param node 实体节点
     */
    private void buildEntityNode(String number, TreeNode node){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(number);
        List<TreeNode> nodes = new ArrayList<>();
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        for(IDataEntityProperty property : propertyCollection){
            TreeNode n = new TreeNode();
            buildFieldNode(property, n, node);
            nodes.add(n);
        }
        node.addChildren(nodes);
    }

    /**
     * Node ids chain the parent id and property name, so entity "123", basedata "creator" and its
     * property "name" give "123.creator" and "123.creator.name", unique per path, while the long
     * number keeps only the property name. Basedata recurses into the referenced type's
     * properties, entries and multi-basedata into their item type's properties; a property without
     * a display name is shown by bare name.
     */
    private void buildFieldNode(IDataEntityProperty property,TreeNode cur,TreeNode pnode){
        cur.setId(pnode.getId()+"."+property.getName());
        String displayNameWrapper = property.getDisplayName() == null ? "" : "("+property.getDisplayName().getLocaleValue()+")";
        String text =  property.getName()+displayNameWrapper;
        cur.setParentid(pnode.getId());
        cur.setText(text);
        cur.setLongNumber(property.getName());
        cur.setData(TreeNodeType.field);
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        if(property instanceof BasedataProp){
            BasedataProp prop = (BasedataProp)property;
            prop.getDynamicComplexPropertyType().getProperties().forEach(p->{
                TreeNode n = new TreeNode();
                buildFieldNode(p, n, cur);
                nodes.add(n);
            });
            cur.addChildren(nodes);
        }else if(property instanceof EntryProp){
            EntryProp prop = (EntryProp)property;
            prop._collectionItemPropertyType.getProperties().forEach(p->{
                TreeNode n = new TreeNode();
                buildFieldNode(p,n,cur);
                nodes.add(n);
            });
            cur.addChildren(nodes);
        }else if(property instanceof MulBasedataProp){
            MulBasedataProp prop = (MulBasedataProp)property;
            prop._collectionItemPropertyType.getProperties().forEach(p->{
                TreeNode n = new TreeNode();
                buildFieldNode(p,n,cur);
                nodes.add(n);
            });
            cur.addChildren(nodes);
        }
    }

    /**
     * Selects only properties that are none of basedata, entry or multi-basedata, each on its own
     * indented line ending in a comma.
     */
    private String buildSql(String number){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(number);
        StringBuilder sql = new StringBuilder();
        StringBuilder selectFields = new StringBuilder();

        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        for(IDataEntityProperty property : propertyCollection){
            if(property instanceof BasedataProp){
                continue;
            }else if(property instanceof EntryProp){
                continue;
            }else if(property instanceof MulBasedataProp){
                continue;
            }
            selectFields.append("      ").append(property.getName()).append(",").append("\n");
        }
        // The last ",\n" is cut by copying up to length-2, so properties "id" and "number" of
        // entity "bd_demo" give "    SELECT\n      id,\n      number\n    FROM\n      bd_demo;".
        sql.append("    SELECT\n").append(selectFields.toString(),0,selectFields.length()-2).append("\n    FROM\n").append("      ").append(number).append(";");

        return sql.toString();
    }

    /**
     * Stored as node data; after a page-cache round trip the data comes back as the constant's
     * name, which is why handlers cast it to String and call valueOf.
     */
    enum TreeNodeType{
        /** -1-最近使用 0-超级查询 1-云 2-应用 3-实体 4-字段*/
        recent("-1"),root("0"),cloud("1"),app("2"),entity("3"),field("4");

        private String value;

        TreeNodeType(String value){
            this.value = value;
        }

        public String getValue(){
            return this.value;
        }
    }
}
