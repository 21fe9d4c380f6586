// Stand-in for the platform's list view interface: a form view with selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRow getCurrentSelectedRowInfo();

    ListSelectedRowCollection getSelectedRows();
}
