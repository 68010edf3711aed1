/*
 * Shared setup for tests. reset empties the static collections the platform helpers record into:
 * the store, executed operations, handlers, transaction locks, published messages, dispatch calls
 * and sent notices. save stores a new object built from name and value pairs, and isFree probes a
 * mutex lock. Tests call reset before each case so state from one case cannot leak into the next.
 */
package kd.tmc.bei;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.NoticeMsgHelper;

/**
 * Empties the platform stand-in between tests and puts data into it.
 */
public final class TestData {

    public static void reset() {
        BusinessDataServiceHelper.STORE.clear();
        OperationServiceHelper.EXECUTED.clear();
        OperationServiceHelper.HANDLERS.clear();
        TxCheckUtil.LOCKED.clear();
        MQFactory.PUBLISHED.clear();
        DispatchServiceHelper.CALLS.clear();
        NoticeMsgHelper.SENT.clear();
    }

    /**
     * An odd number of arguments throws on the missing value of the last name.
     */
    public static DynamicObject save(String entity, Object... fields) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /**
     * Whether nobody holds the lock on the id; takes it and gives it back.
     */
    public static boolean isFree(Object id, String entity, String lockName) {
        // batchRequest answers per id string whether the lock was taken, so the key must be the
        // same toString form that was sent.
        boolean free = MutexServiceHelper.batchRequest(Collections.singletonList(id.toString()), entity, lockName).get(id.toString());
        // Only a lock this call took is released. A lock held by someone else stays held, so the
        // probe leaves lock state as it found it.
        if (free) {
            MutexServiceHelper.batchRelease(Collections.singletonList(id.toString()), entity, lockName);
        }
        return free;
    }
}
