// Stand-in for the host platform: saves data entities into the in-memory store, giving each object and
// entry row without an id a new one.
package kd.bos.servicehelper.operation;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            BusinessDataServiceHelper.STORE.computeIfAbsent(object.getEntityName(), k -> new LinkedHashMap<>())
                    .put(object.getPkValue(), object);
        }
        return objects;
    }

    private static void assignIds(DynamicObject object) {
        if (object.getPkValue() == null) {
            object.set("id", DB.genGlobalLongId());
        }
        for (Object value : object.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::assignIds);
            }
        }
    }
}
