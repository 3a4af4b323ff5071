// Stand-in for the platform's FormView: an open page. It opens pages as the platform would (plug-ins, events,
// model, controls, tabs, close callbacks), keeps what the page showed so that it can be read back, and holds
// the host entry points through which a user's action reaches the page.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private final FormView parent;
    protected final JSONObject meta;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> customControls = new HashSet<>();
    private final FormDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private Object returnData;

    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }

        public String getBigObject(String key) {
            return cache.get(key);
        }

        public void putBigObject(String key, String value) {
            cache.put(key, value);
        }
    };

    private final IClientViewProxy clientProxy = new IClientViewProxy() {
        public void addAction(String actionName, Object param) {
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("a", actionName);
            action.put("p", param);
            actions.add(action);
        }

        public void invokeControlMethod(String key, String methodName, Object... args) {
            Map<String, Object> param = new LinkedHashMap<>();
            param.put("key", key);
            param.put("methodname", methodName);
            param.put("args", args);
            addAction("InvokeControlMethod", param);
        }

        public void setEntryProperty(String key, String property, Object value) {
            Map<String, Object> param = new LinkedHashMap<>();
            param.put("key", key);
            param.put("property", property);
            param.put("value", value);
            addAction("setEntryProperty", param);
        }
    };

    protected FormView(FormShowParameter parameter, FormView parent, JSONObject meta) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta;
        JSONObject fields = meta.containsKey("fields") ? meta.getJSONObject("fields") : new JSONObject();
        JSONObject entries = meta.containsKey("entries") ? meta.getJSONObject("entries") : new JSONObject();
        this.model = new FormDataModel(this, fields, entries);
        fields.keySet().forEach(key -> addControl(key, model.getFieldType(key)));
        entries.forEach((key, entry) -> {
            addControl(key, "EntryGrid");
            ((JSONObject) entry).keySet().forEach(field -> addControl(field, model.getFieldType(field)));
        });
        if (meta.containsKey("controls")) {
            meta.getJSONObject("controls").forEach((key, type) -> addControl(key, (String) type));
        }
    }

    private void addControl(String key, String type) {
        Control control;
        if (type.startsWith("basedata:")) {
            control = new BasedataEdit();
            ((BasedataEdit) control).setEntity(type.substring("basedata:".length()));
        } else {
            switch (type) {
                case "text": control = new TextEdit(); break;
                case "combo": control = new ComboEdit(); break;
                case "EntryGrid": control = new EntryGrid(); break;
                case "TreeView": control = new TreeView(); break;
                case "Tab": control = new Tab(); break;
                case "CodeEdit": control = new CodeEdit(); break;
                case "BillList": control = new BillList(); break;
                default: control = new Control(); break;
            }
        }
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    /** Host entry: opens a page the way the platform does; a page whose opening was cancelled is not registered. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject meta = loadMeta(parameter.getFormId());
        if (parameter instanceof ListShowParameter && meta.containsKey("list")) {
            meta = meta.getJSONObject("list");
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView(parameter, parent, meta) : new FormView(parameter, parent, meta);
        JSONArray pluginClasses = meta.containsKey("plugins") ? meta.getJSONArray("plugins") : new JSONArray();
        for (Object pluginClass : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) pluginClass).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + pluginClass, e);
            }
        }
        EventObject event = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(plugin -> plugin.loadCustomControlMetas(new LoadCustomControlMetasArgs(view)));
        view.fire(plugin -> plugin.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            (parent == null ? view : parent).showMessage(preOpen.getCancelMessage());
            return view;
        }
        SessionManager.getCurrent().register(view);
        String targetKey = parameter.getOpenStyle().getTargetKey();
        if (parent != null && targetKey != null) {
            ((Tab) parent.getControl(targetKey)).addTabPage(view.getPageId());
        }
        view.fire(plugin -> {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).initTreeToolbar(event);
            }
        });
        view.model.silent = true;
        try {
            view.fire(plugin -> plugin.afterCreateNewData(event));
        } finally {
            view.model.silent = false;
        }
        view.fire(plugin -> plugin.beforeBindData(event));
        view.fire(plugin -> plugin.afterBindData(event));
        return view;
    }

    private static JSONObject loadMeta(String formId) {
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No form metadata for " + formId);
            }
            return JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Host entry: a toolbar item is clicked, with the operation the form's metadata gives it. */
    public void itemClick(String toolbarKey, String itemKey) {
        JSONObject operations = meta.getJSONObject("operations");
        itemClick(toolbarKey, itemKey, operations == null ? null : operations.getString(itemKey));
    }

    /** A toolbar item is clicked with its operation: the item click reaches the listeners, then the operation runs. */
    public void itemClick(String toolbarKey, String itemKey, String operationKey) {
        getControl(toolbarKey).itemClick(itemKey, operationKey);
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /** Host entry: an operation runs; "save" stores the page's data in its entity unless a plug-in cancels it. */
    public boolean invokeOperation(String operationKey) {
        FormOperate operate = "save".equals(operationKey) ? new Save(operationKey) : new FormOperate(operationKey);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(args));
        if (args.isCancel()) {
            return false;
        }
        if (operate instanceof Save) {
            BusinessDataServiceHelper.save(meta.getString("entity"), model.getDataEntity());
        }
        return true;
    }

    /** FormService.batchInvokeAction: replays the listed item clicks and returns, as JSON, the client actions they produced. */
    public String batchInvokeAction(String requestParams) {
        int from = actions.size();
        for (Object item : JSON.parseArray(requestParams)) {
            JSONObject action = (JSONObject) item;
            // Only entries whose methodName is itemClick are replayed, and any other entry is
            // skipped, whereas the platform's batchInvokeAction dispatches other control methods
            // too.
            if ("itemClick".equals(action.getString("methodName"))) {
                JSONArray args = action.getJSONArray("args");
                itemClick(action.getString("key"), args.getString(0), args.getString(1));
            }
        }
        return JSON.toJSONString(new ArrayList<>(actions.subList(from, actions.size())));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        // A key added with addCustomControls is offered to the plug-ins once; the layout's control stays when none is set.
        if (customControls.remove(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(plugin -> plugin.onGetControl(args));
            if (args.getControl() != null) {
                controls.put(key, args.getControl());
            }
        }
        return (T) controls.get(key);
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(List.of(keys));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        // Any type other than IClientViewProxy gives null here, unlike the platform's view, which
        // also offers its other services through getService.
        return type == IClientViewProxy.class ? (T) clientProxy : null;
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        shownForms.add(showParameter);
        open(showParameter, this);
    }

    /** The pages this page asked to show, in order (a modal page has no tab to find it by). */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public String getServiceAppId(String pageId) {
        // Every page id gives the fixed app id "bos" in this stub, whereas the platform answers
        // with the app the page belongs to.
        return "bos";
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Also the host entry for closing a page. */
    @Override
    public void close() {
        if (!SessionManager.getCurrent().existView(getPageId())) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        SessionManager.getCurrent().remove(getPageId());
        if (parent != null) {
            String targetKey = parameter.getOpenStyle().getTargetKey();
            if (targetKey != null) {
                ((Tab) parent.getControl(targetKey)).removeTabPage(getPageId());
            }
            CloseCallBack callBack = parameter.getCloseCallBack();
            if (callBack != null) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
            }
        }
        fire(plugin -> plugin.pageRelease(new EventObject(this)));
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored here and the message is only recorded, unlike the platform,
        // which shows the tip for that long.
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void download(String url) {
        // The url is only recorded for getDownloads; no file reaches a client, as the platform's
        // download would send it.
        downloads.add(url);
    }

    public boolean isEnable(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }
}
