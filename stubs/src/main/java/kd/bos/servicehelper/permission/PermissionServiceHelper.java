// Stand-in for the platform's PermissionServiceHelper: answers from the user's administrator flag.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /**
     * This stub ignores adminType, so a user whose isadmin is "1" counts as an administrator of
     * every type, unlike the platform, which checks the given type.
     */
    public static boolean isAdminUser(long userId, AdminType adminType) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "isadmin", new QFilter("id", "=", userId).toArray());
        return user != null && "1".equals(user.getString("isadmin"));
    }
}
