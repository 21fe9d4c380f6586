// Stand-in for the platform's parameters of a form to show: a setter bag whose getters return what was
// set (the open style is never null and the custom parameters are a mutable map).
package kd.bos.form;

import kd.bos.bill.OperationStatus;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final Map<String, Object> customParams = new HashMap<>();
    private String caption;
    private String pageId;
    private OperationStatus status;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Replaces the custom parameters by (a copy of) the given ones. */
    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setAnimationType(AnimationType animationType) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{formId=" + formId + ", customParams=" + customParams + "}";
    }
}
