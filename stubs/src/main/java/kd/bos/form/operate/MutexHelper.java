// Stand-in for the platform's MutexHelper: a lock per entity, id and operation, held within this JVM.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /** Takes the lock; false, with a message in message, while it is held. */
    public static boolean require(String entityKey, Object id, String operationKey, boolean isStrict, StringBuilder message) {
        if (LOCKS.add(entityKey + "|" + id + "|" + operationKey)) {
            return true;
        }
        message.append("The data is locked by another operation.");
        return false;
    }

    public static void release(String entityKey, String operationKey, String id) {
        LOCKS.remove(entityKey + "|" + id + "|" + operationKey);
    }
}
