// Stand-in for the platform's base class of form controls: a control with a key, attached to a view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The view the control was added to, or null. */
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + key + "}";
    }
}
