/*
 * Lets a user open the user-authorization form for the schema selected in the list and reports
 * when that form finishes. Clicking the authorize toolbar item reads the current row and loads its
 * schema record. Only when that record's status is exactly "A" does it open the form modally,
 * passing the row's primary key as the schema parameter. When the form closes, closedCallBack
 * receives the same action id and shows a success notification only if the returned map flags
 * success.
 */
package bos.superquery.plugin.manager.list;

import bos.superquery.plugin.util.Constant;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SuperQuerySchemaListPlugin extends AbstractListPlugin implements Constant {

    public SuperQuerySchemaListPlugin() { super(); }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick is never called for the list toolbar's items.
        addItemClickListeners(LIST_COMMON_TOOLBAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the authorize item is handled; any other toolbar key falls through and does
        // nothing.
        switch (itemKey) {
            case LIST_SCHEMA_BAR_AUTHORIZE:
                clickAuthorize();
                break;
            default:
                break;
        }
    }

    private void clickAuthorize() {
        IFormView view = getView();
        BillList billList = view.getControl(LIST_SCHEMA_BILL_LIST);
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // With no row selected, the click is ignored and no message is shown.
        if (currentSelectedRowInfo == null) return;

        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), FORM_SCHEMA);
        String status = queryObj.getString(FORM_SCHEMA_FIELD_STATUS);
        // Any other status, including an unset one, ends here silently and the form is not opened.
        if (!"A".equals(status)) return;

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_USER_AUTH);
        fsp.setCustomParam(FORM_USER_AUTH_FIELD_SCHEMA, primaryKeyValue);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // This action id is the key closedCallBack compares against, so the two strings must stay
        // identical.
        fsp.setCloseCallBack(new CloseCallBack(this, "AUTHORIZE_CALLBACK"));
        view.showForm(fsp);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        if ("AUTHORIZE_CALLBACK".equals(actionId)) {
            // A form closed without return data produces no notification.
            if (retData == null) return;
            Map<String, String> map = (Map<String, String>) retData;
            // parseBoolean is true only for "true" in any letter case, so a missing key gives null
            // and no notification.
            if (Boolean.parseBoolean(map.get("sure_succeed"))) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功。", "SuperQuerySchemaAuthEditPlugin_0", PROJECT_PLUGIN_NAME)
                );
            }
        }
    }
}
