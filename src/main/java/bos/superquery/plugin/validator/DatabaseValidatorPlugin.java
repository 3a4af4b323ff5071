/*
 * Checks the "number" field whenever a property changes. A non-empty value must start with a
 * letter followed only by letters, digits or underscores. Otherwise it shows a three-second tip
 * and clears the field. For example "db_01" is kept, while "1db" or "db-1" is rejected and
 * emptied.
 */
package bos.superquery.plugin.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DatabaseValidatorPlugin extends AbstractFormPlugin {

    private static final String NUMBER = "number";
    // 必须以字母开头，后面只能是字母、数字、下划线
    private static final String REG_EX = "^[a-zA-Z][a-zA-Z0-9_]*$";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String number = (String)model.getValue(NUMBER);
        // An unset or empty number is accepted, so a value cleared below passes without another tip.
        if(number == null || "".equals(number)) {
            return;
        }
        Pattern p = Pattern.compile(REG_EX);
        Matcher m = p.matcher(number);
        // With ^ and $ anchoring both ends, find succeeds only when the whole string matches.
        if(!m.find()) {
            TextEdit textEdit = this.getControl(NUMBER);
            this.getView().showTipNotification(ResManager.loadKDString("编码只支持字母开头，字母、数字、下划线组合",
                    "DatabaseValidatorPlugin_0", "bos-superquery-plugin"), 3000);
            textEdit.getModel().setValue(NUMBER, "");
        }

    }

}
