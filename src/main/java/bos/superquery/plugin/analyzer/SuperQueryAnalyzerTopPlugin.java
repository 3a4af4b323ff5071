/*
 * Drives the top form of the query analyzer: a database combo, a toolbar, and a tab container that
 * holds child query windows. On new data it fills the combo with the databases the current user
 * may use and caches the selected number and caption. It then opens the first child window as a
 * new tab page. The toolbar either opens more windows, up to ten live ones checked against the
 * session, or forwards execute and format actions to the current tab's child view. The page cache
 * ties these steps together through the selected database, the caption and the list of page ids.
 */
package bos.superquery.plugin.analyzer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabBatchCloseEvent;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SuperQueryAnalyzerTopPlugin extends AbstractFormPlugin
    implements ClickListener, RowClickEventListener, TabBatchCloseListener, SuperQueryConst {

  private static final Log log = LogFactory.getLog(SuperQueryAnalyzerTopPlugin.class);

  @Override
  public void initialize() {
    super.initialize();
  }

  @Override
  public void registerListener(final EventObject e) {
    super.registerListener(e);
    // Registers this plugin for toolbar clicks and for batch closing of tabs, so itemClick and
    // tabBatchClose receive those events.
    this.addItemClickListeners(TOOL_BAR_AP);
    Tab tab = getView().getControl(CONTROL_WINDOW);
    tab.addTabBatchCloseListener(this);
  }

  @Override
  public void afterCreateNewData(final EventObject e) {
    super.afterCreateNewData(e);
    ComboEdit databaseCombo = getView().getControl(DATABASE_LIST);
    List<ComboItem> items = new ArrayList();
    // 加载当前用户有哪些数据库的权限
    RequestContext rc = RequestContext.get();
    // Only database numbers the user holds schema permission for are offered; an empty list skips
    // the query and leaves the combo empty.
    List<String> numbers = SuperQueryAuthUtil.databases(rc.getCurrUserId());
    if (numbers.size() > 0) {
      // Keeps only databases in state "A" whose number is in the permitted list, sorted by number.
      QFilter filter = new QFilter("state", "=", "A").and(new QFilter("number", "in", numbers));
      for (DynamicObject database : QueryServiceHelper.query("bos_flydb_database", "id,name,number", filter.toArray(), "number")) {
        // The combo value is "number(name)". The number is recovered from it below and in
        // SuperQuerySchemaPlugin.propertyChanged.
        String databaseValue = database.getString("number") + "(" + database.getString("name") + ")";
        ComboItem item = new ComboItem(new LocaleString(databaseValue), databaseValue);
        items.add(item);
      }
    }

    databaseCombo.setComboItems(items);
    String databaseSelected = "";
    String caption = "#default_name#";
    if (!CollectionUtils.isEmpty(items)) {
      // The first item is selected by default. Its number is cut at the first "(", so a value like
      // "db01(Sales)" caches "db01".
      String selected = items.get(0).getValue();
      this.getModel().setValue(DATABASE_LIST, selected);
      databaseSelected = selected.substring(0, selected.indexOf(NUMBER_END_FLAG));
      this.getPageCache().put(DATABASE_SELECTED, databaseSelected);
      // The database value becomes the tab caption only when more than one database is listed.
      // With exactly one, or none, the default marker stays and getCaption shows the localized
      // default title.
      caption = items.size() > 1 ? items.get(0).getValue() : caption;
    }

    this.getPageCache().put(DATABASE_SELECTED_CAPTION, caption);
    // The item count is cached as text, for example "3".
    this.getPageCache().put(DATABASE_SELECTED_SIZE, String.valueOf(items.size()));
    // 右侧查询窗口及缓存维护
    FormShowParameter fsp = new FormShowParameter();
    Map<String, Object> params = new HashMap();
    // The child form receives the selected database number, which is an empty string when the user
    // has no databases.
    params.put(PARAM_DATABASE, databaseSelected);
    fsp.setCustomParams(params);
    fsp.setFormId(CONTROL_QUERY_TAB);
    // Opens the child as a new tab page inside the window tab container, so its page id doubles as
    // the tab key.
    fsp.getOpenStyle().setTargetKey(CONTROL_WINDOW);
    fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
    fsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
    fsp.setCaption(this.getCaption(caption, "1"));
    this.getView().showForm(fsp);
    // Remembers the newest child page id under "showPageId", the same key as SHOW_PAGE_ID.
    this.getPageCache().put("showPageId", fsp.getPageId());
    // 所有查询窗口信息
    SuperQueryPluginUtil.addPageIdIntoCache(this.getPageCache(), fsp.getPageId());
  }

  /**
   * Tab 批量关闭事件处理，关闭对应pageId的视图，并通知客户端关闭这些窗口
   *
   * @param tabBatchCloseEvent
   */
  public void tabBatchClose(TabBatchCloseEvent tabBatchCloseEvent) {
    // Every requested tab gets a closeWindow entry, even if its server view no longer exists.
    List<String> tabKeys = tabBatchCloseEvent.getTabKeys();
    List<Map<String, String>> tabListClose = new ArrayList(10);
    for (String tabKey : tabKeys) {
      // Tab keys are the page ids of the child query views; each server-side view that still exists
      // is closed before the client is told.
      IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
      if (formView != null) {
        formView.close();
      }
      // 关闭当前页面，获取关闭页面的 pageId
      HashMap<String, String> arg = new HashMap<>();
      arg.put("pageId", tabKey);
      tabListClose.add(arg);
    }
    // 通知客户端关闭对应窗口
    IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
    clientViewProxy.addAction("closeWindow", tabListClose);
  }

  @Override
  public void itemClick(final ItemClickEvent evt) {
    super.itemClick(evt);
    if (StringUtils.equals(BUTTON_NEW_WINDOW, evt.getItemKey())) {
      // 检查当前窗口数量 pageCache 不可靠，这里使用 SessionManager 进行校验
      int windowCount = 0;
      SessionManager current = SessionManager.getCurrent();
      StringBuilder sb = new StringBuilder();
      for (String pageId : this.getAllCachedPageIds()) {
        if (current.existView(pageId)) {
          sb.append(pageId).append(SPLIT_FLAG);
          ++windowCount;
        }
      }

      // Rewrites the cached id list with only the live ids, each followed by ";", for example
      // "p1;p2;".
      this.getPageCache().put("pageId", sb.toString());
      // Ten or more live windows block a new one; with nine, the tenth still opens.
      if (windowCount >= 10) {
        this.getView()
                .showMessage(ResManager.loadKDString("查询窗口不能超过10个", "SuperQueryAnalyzerTopPlugin_0", "bos-superquery-plugin"));
        return;
      }
      // 读取当前的窗口编号
      String totalNum = this.getPageCache().get(TOTAL_TAB_NUM);
      String database = this.getPageCache().get(DATABASE_SELECTED);
      String databaseCaption = this.getPageCache().get(DATABASE_SELECTED_CAPTION);
      FormShowParameter fsp = new FormShowParameter();
      Map<String, Object> params = new HashMap<>();
      params.put(PARAM_DATABASE, database);
      fsp.setCustomParams(params);
      fsp.setFormId(CONTROL_QUERY_TAB);
      fsp.getOpenStyle().setTargetKey(CONTROL_WINDOW);
      fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
      fsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
      // The new tab reuses the caption chosen in afterCreateNewData, for example "db01(Sales) 2"
      // when several databases are listed.
      fsp.setCaption(this.getCaption(databaseCaption, totalNum));
      this.getView().showForm(fsp);
      this.getPageCache().put(SHOW_PAGE_ID, fsp.getPageId());
      // 所有查询窗口信息
      SuperQueryPluginUtil.addPageIdIntoCache(this.getPageCache(), fsp.getPageId());
    } else if (StringUtils.equals("button_execute", evt.getItemKey())
        || StringUtils.equals("button_execute_new", evt.getItemKey())
        || StringUtils.equals("button_format_sql", evt.getItemKey())) {
      // The operation key, not the item key, is forwarded, and invokeBatchAction appends "_child"
      // to it.
      this.invokeBatchAction(evt.getOperationKey());
    }
  }

  private String getCaption(String name, String num) {
    // The "#default_name#" marker selects the localized title "查询窗口 %s" with the number filled in;
    // any other name is joined to the number with a space.
    if ("#default_name#".equals(name)) {
      return ResManager.loadKDString("查询窗口 %s", "SuperQueryAnalyzerTopPlugin_2", BOS_SUPERQUERY_PLUGIN, num);
    } else {
      return String.format("%s %s", name, num);
    }
  }

  private void invokeBatchAction(final String operationKey) {
    Tab tab = getView().getControl(CONTROL_WINDOW);
    String currentTab = tab.getCurrentTab();
    SessionManager current = SessionManager.getCurrent();
    // The current tab key is the child page id, so a tab without a live view means no query window
    // is open.
    if (!current.existView(currentTab)) {
      getView().showMessage(ResManager.loadKDString("请新增查询窗口", "SuperQueryAnalyzerTopPlugin_3", BOS_SUPERQUERY_PLUGIN));
      return;
    }
    IFormView view = this.getView();
    // The call is routed to the service app that hosts the child view.
    String subAppID = view.getServiceAppId(currentTab);
    // Builds a one-element batch request that calls itemClick on the child's toolbar with
    // "button_dialect_sql" and the suffixed key, for example "execute_child".
    String requestParams =
        String.format(
            "[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
            TOOL_BAR_AP, "button_dialect_sql", operationKey + "_child");
    Object resultObject =
        DispatchServiceHelper.invokeBOSService(
            subAppID, "FormService", "batchInvokeAction", new Object[] {currentTab, requestParams});
    // A null reply is only logged, and the client receives nothing.
    if (resultObject == null) {
      log.error("调用" + operationKey + "_child，无返回值");
      return;
    }
    String result = resultObject.toString();
    // The reply is parsed as a JSON list of client actions. It is then sent to the client wrapped
    // with the child page id, so those actions run in the child window.
    List<?> list = SerializationUtils.fromJsonString(result, List.class);
    HashMap<String, Object> arg = new HashMap(2);
    arg.put(PAGE_ID, currentTab);
    arg.put("actions", list);
    ((FormView) this.getView()).getClientProxy().addAction("sendDynamicFormAction", arg);
  }

  /**
   * Splits the ";"-separated id list cached under "pageId", trims each part and drops empty parts,
   * so "p1; ;p2;" yields p1 and p2. A missing entry gives an empty list.
   */
  private List<String> getAllCachedPageIds() {
    List<String> list = new ArrayList(10);
    String cachedPageIds = this.getPageCache().get("pageId");
    if (cachedPageIds != null) {
      String[] pageIds = cachedPageIds.split(SPLIT_FLAG);
      for (int i = 0; i < pageIds.length; ++i) {
        if (StringUtils.isNotEmpty(pageIds[i].trim())) {
          list.add(pageIds[i].trim());
        }
      }
    }
    return list;
  }
}
