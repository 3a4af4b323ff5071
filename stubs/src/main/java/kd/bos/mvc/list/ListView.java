// Stand-in for the platform's ListView: a list page showing its entity's rows under the list's filters.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView {

    public ListView(FormShowParameter parameter, FormView parent, JSONObject meta) {
        super(parameter, parent, meta);
    }

    /** The rows the list shows. */
    public DynamicObjectCollection getListRows() {
        return rowsOf(meta.getString("entity"), (ListShowParameter) getFormShowParameter());
    }

    /** The rows a list of the entity shows under the parameter's filters (a picker's list too). */
    public static DynamicObjectCollection rowsOf(String entity, ListShowParameter parameter) {
        return QueryServiceHelper.query(entity, "id,number,name",
                parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "number");
    }
}
