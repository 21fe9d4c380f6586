// Stand-in for the platform's helper that builds show parameters: only the list builder this project calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** Parameters to show the list of the given form (also its bill form) with single or multiple selection. */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
