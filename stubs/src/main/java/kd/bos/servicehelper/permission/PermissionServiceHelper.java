// Stand-in for the platform's permission service: the open-API permission is the
// "openapipermission" flag of the user's bos_user row; nothing is granted by default.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    public static boolean hasOpenApiPermission(long userId) {
        try {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            return user != null && user.getBoolean("openapipermission");
        } catch (KDException e) {
            return false;
        }
    }
}
