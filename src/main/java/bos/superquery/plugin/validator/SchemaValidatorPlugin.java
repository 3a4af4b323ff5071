/*
 * Applies the same number format check as the database form on every field change. It also checks,
 * before a Save runs, that no other schema record already uses the number. The format check clears
 * an invalid value at once. The uniqueness check compares numbers case-insensitively and cancels
 * the save when a clash is found, leaving the entered value in place.
 */
package bos.superquery.plugin.validator;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SchemaValidatorPlugin extends AbstractBillPlugIn {

    private static final String NUMBER = "number";
    // 必须以字母开头，后面只能是字母、数字、下划线
    private static final String REG_EX = "^[a-zA-Z][a-zA-Z0-9_]*$";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String number = (String)model.getValue(NUMBER);
        // An empty value is exempt, so the empty value written back after a failed check is not
        // rejected again.
        if(number == null || "".equals(number)) {
            return;
        }
        Pattern p = Pattern.compile(REG_EX);
        Matcher m = p.matcher(number);
        // Example: "Sales_2" matches; "2Sales" fails the leading letter and "Sales-2" fails on the
        // hyphen.
        if(!m.find()) {
            TextEdit textEdit = this.getControl(NUMBER);
            this.getView().showTipNotification(ResManager.loadKDString("编码只支持字母开头，字母、数字、下划线组合",
                    "SchemaValidatorPlugin_0", "bos-superquery-plugin"), 3000);
            textEdit.getModel().setValue(NUMBER, "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base handling runs first; the uniqueness check then applies only when the operation
        // source is a Save.
        super.beforeDoOperation(args);

        if (args.getSource() instanceof Save) {
            this.checkNumber(args);
        }
    }

    // 编码唯一性校验
    private void checkNumber(BeforeDoOperationEventArgs args) {
        String number = (String) this.getModel().getValue(NUMBER);
        if (number == null) {
            // An empty string is not stopped here and goes on to the count query.
            throw new IllegalArgumentException("Number can not be null");
        }
        // Counts schema records whose lower-cased number equals this one lower-cased, excluding
        // the record's own id. Editing an existing schema therefore never matches itself. Entering
        // "Sales" when another record has "sales" gives a count of 1.
        int count = ORM.create().count(
                this.getClass().getName(),
                "bos_flydb_schema",
                new QFilter[] {
                        new QFilter("lcase(number)", "=", number.toLowerCase(Locale.ROOT)),
                        new QFilter("id", "!=", this.getModel().getValue("id"))
                }
        );
        if (count > 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("编码已存在。", "DatabaseValidatorPlugin_1", "bos-superquery-plugin"),
                    3000
            );
            // Cancelling stops the Save, and the record stays unsaved until the number is changed.
            args.setCancel(true);
        }
    }

}
