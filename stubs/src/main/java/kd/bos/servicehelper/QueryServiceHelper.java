// Stand-in for the platform's QueryServiceHelper: entity queries whose rows are keyed by the field paths asked for.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try (DataSet dataSet = ORM.create().queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, orderBy, 0, -1)) {
            Field[] fields = dataSet.getRowMeta().getFields();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                DynamicObject obj = new DynamicObject();
                for (int i = 0; i < fields.length; i++) {
                    obj.set(fields[i].getName(), row.get(i));
                }
                rows.add(obj);
            }
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
