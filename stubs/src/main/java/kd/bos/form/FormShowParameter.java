// Stand-in for the platform's FormShowParameter: which page to open, with what, and where.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each instance gets its own random page id, a UUID with the dashes removed, at construction.
 * setCustomParams replaces the map that getCustomParam and setCustomParam read and write.
 */
public class FormShowParameter {

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();
    private String formId;
    private String caption;
    private CloseCallBack closeCallBack;

    public String getPageId() {
        return pageId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** Nothing in the stand-in reads the parent form's id, so it is not kept. */
    public void setParentFormId(String parentFormId) {
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
