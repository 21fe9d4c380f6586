// Stand-in for the platform's list view class: the form double, used as a list (selected rows and the
// current row are set with setSelectedRows / setCurrentSelectedRow).
package kd.bos.mvc.list;

import standin.FormDouble;

public class ListView extends FormDouble {

    public ListView(String entityId) {
        super(entityId);
    }
}
