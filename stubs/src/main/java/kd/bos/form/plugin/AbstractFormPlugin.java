// Stand-in for the platform's base class of form plugins: only the view it is attached to.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    /** Attaches the plugin to a view (done by the platform; here by a test or the launcher). */
    public void setView(IFormView view) {
        this.view = view;
    }
}
