// Stand-in for the platform's BizAppServiceHelp: the apps of a cloud, from their table.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** The cloud's apps (id, number, name) by number. */
    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name", new QFilter("bizcloud", "=", cloudId).toArray(), "number");
    }

    /** The cloud's apps as JSON objects, "id" as a string. */
    public static List<String> getAppsDesigntimeInfo(String cloudId) {
        List<String> infos = new ArrayList<>();
        for (DynamicObject app : getAllBizAppsByCloudID(cloudId)) {
            Map<String, Object> info = new HashMap<>(app.getValues());
            info.put("id", app.getString("id"));
            infos.add(SerializationUtils.toJsonString(info));
        }
        return infos;
    }
}
