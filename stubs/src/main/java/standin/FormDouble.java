// Stand-in (not platform code): a form view, usable as a list view too, for tests and the launcher. It holds a
// data model over a DynamicObject of the form's entity, its show parameters (custom params), a page cache, a
// parent view, the controls registered by key and the list selection; and it records what the code did:
// visibility, messages and notifications, forms shown, operations invoked, downloads, views updated, control
// metadata, form actions sent, loading and closing. Messages, notifications, forms shown, operations and
// downloads also go to the Journal.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FormDouble implements IListView {

    private static final AtomicLong PAGES = new AtomicLong();

    private final String entityId;
    private final AbstractFormDataModel model;
    private FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private String pageId = nextPageId();
    private IFormView parentView;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Map<String, String>> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<IFormView> formActionsSent = new ArrayList<>();
    private final List<String> loadingTexts = new ArrayList<>();
    private boolean closed;

    /** A view of a new, empty object of the entity. */
    public FormDouble(String entityId) {
        this(entityId, new DynamicObject(entityId));
    }

    /** A view whose model works over the given object. */
    public FormDouble(String entityId, DynamicObject dataEntity) {
        this.entityId = entityId;
        this.model = new AbstractFormDataModel(dataEntity);
        formShowParameter.setFormId(entityId);
    }

    private static String nextPageId() {
        return "page" + PAGES.incrementAndGet();
    }

    // ---- what the view holds ----

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** Registers a control under its key (replacing any other) and attaches it to this view. */
    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        return control;
    }

    /** The control registered under the key, or else a new plain Control with that key (not registered). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = new Control(key);
            control.setView(this);
        }
        return (T) control;
    }

    // ---- list selection ----

    /** Selects the rows of these primary keys (the first becomes the current row unless one is set). */
    public void setSelectedRows(Object... primaryKeys) {
        selectedRows.clear();
        for (Object key : primaryKeys) {
            selectedRows.add(new ListSelectedRow(key));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    // ---- what the code did ----

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** The visibility last set on a control, or null if none was set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
        Journal.record("message", message);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    private void notify(String type, String text) {
        Map<String, String> notification = new LinkedHashMap<>();
        notification.put("type", type);
        notification.put("text", text);
        notifications.add(notification);
        Journal.record("notification", notification);
    }

    /** The notifications shown, each a map of "type" (error, tip or success) and "text". */
    public List<Map<String, String>> getNotifications() {
        return notifications;
    }

    /** The texts of the notifications of one type (error, tip or success). */
    public List<String> getNotifications(String type) {
        List<String> texts = new ArrayList<>();
        for (Map<String, String> notification : notifications) {
            if (type.equals(notification.get("type"))) {
                texts.add(notification.get("text"));
            }
        }
        return texts;
    }

    /** Records the form shown; a parameter without a page id is given one. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(nextPageId());
        }
        shownForms.add(parameter);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("formId", parameter.getFormId());
        entry.put("params", new LinkedHashMap<>(parameter.getCustomParams()));
        Journal.record("showForm", entry);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void invokeOperation(String operateKey) {
        operations.add(operateKey);
        Journal.record("operation", operateKey);
    }

    public List<String> getOperations() {
        return operations;
    }

    @Override
    public void download(String url) {
        downloads.add(url);
        Journal.record("download", url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        Map<String, Object> metadata = controlMetadata.get(key);
        if (metadata == null) {
            metadata = new LinkedHashMap<>();
            controlMetadata.put(key, metadata);
        }
        metadata.putAll(props);
    }

    /** The metadata set on a control (merged over calls), or null. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActionsSent.add(view);
    }

    public List<IFormView> getFormActionsSent() {
        return formActionsSent;
    }

    @Override
    public void showLoading(LocaleString text) {
        loadingTexts.add(text == null ? "" : text.toString());
    }

    @Override
    public void hideLoading() {
    }

    /** The texts of every loading tip shown. */
    public List<String> getLoadingTexts() {
        return loadingTexts;
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
