// Stand-in for the platform's IFormView: an open page as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Declares page access, child pages by page id, messages, control state and downloads, with no
 * behavior of its own.
 */
public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void addCustomControls(String... keys);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    IFormView getView(String pageId);

    String getServiceAppId(String pageId);

    void returnDataToParent(Object data);

    void close();

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void download(String url);
}
