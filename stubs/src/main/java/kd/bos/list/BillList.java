// Stand-in for the platform's BillList: a list control and its selected row.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private ListSelectedRow currentSelectedRowInfo;

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    /** Host entry: a row of the list is selected by its primary key. */
    public void selectRow(Object primaryKeyValue) {
        currentSelectedRowInfo = new ListSelectedRow(primaryKeyValue);
    }
}
