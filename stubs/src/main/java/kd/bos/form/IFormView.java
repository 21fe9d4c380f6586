// Stand-in for the platform's form view interface: only the members this project calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

import java.util.Map;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    String getEntityId();

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);

    void showLoading(LocaleString text);

    void hideLoading();

    void invokeOperation(String operateKey);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> props);

    void close();

    void download(String url);
}
