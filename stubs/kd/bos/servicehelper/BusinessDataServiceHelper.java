// Stand-in for the host platform: the data service over its in-memory store, entity -> pk -> object.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /**
     * selectProperties is ignored here and whole stored objects come back, whereas the platform
     * loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return find(entity, filters).toArray(new DynamicObject[0]);
    }

    static List<DynamicObject> find(String entity, QFilter[] filters) {
        return STORE.getOrDefault(entity, new LinkedHashMap<>()).values().stream()
                .filter(o -> Arrays.stream(filters).allMatch(f -> f.test(o)))
                .collect(Collectors.toList());
    }
}
