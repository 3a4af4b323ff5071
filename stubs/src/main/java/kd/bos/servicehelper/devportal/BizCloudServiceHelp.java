// Stand-in for the platform's BizCloudServiceHelp: the clouds, from their table.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {

    private static final String CLOUD = "bos_devportal_bizcloud";

    /** Every cloud (id, number, name) by number. */
    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query(CLOUD, "id,number,name", null, "number");
    }

    /** The cloud (id, number, name) that holds the app, or null. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", new QFilter("id", "=", appId).toArray());
        return app == null ? null : QueryServiceHelper.queryOne(CLOUD, "id,number,name", new QFilter("id", "=", app.get("bizcloud")).toArray());
    }
}
