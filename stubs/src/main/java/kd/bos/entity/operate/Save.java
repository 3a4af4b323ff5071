// Stand-in for the platform's Save operation: stores the page's data in its entity's table.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {

    public Save(String operateKey) {
        super(operateKey);
    }
}
