// Replacement for the treasury common module, which no registry serves: in-memory locks per entity and lock name.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Locks live only in this process, in HELD, keyed as entity + "/" + name, and stay until
 * batchRelease; they have no timeout.
 */
public class MutexServiceHelper {
    private static final Map<String, Set<String>> HELD = new HashMap<>();

    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entity, String name) {
        Set<String> held = HELD.computeIfAbsent(entity + "/" + name, k -> new HashSet<>());
        Map<String, Boolean> request = new LinkedHashMap<>();
        for (String id : ids) {
            // Set.add gives false for an id already held, so that id is refused.
            request.put(id, held.add(id));
        }
        return request;
    }

    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        return granted(ids, errors, request);
    }

    public static List<String> getRequestResultList(DynamicObject[] bills, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        return granted(Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList()), errors, request);
    }

    public static synchronized void batchRelease(List<String> ids, String entity, String name) {
        Set<String> held = HELD.get(entity + "/" + name);
        if (held != null) {
            held.removeAll(ids);
        }
    }

    private static List<String> granted(List<?> pks, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        List<String> granted = new ArrayList<>();
        for (Object pk : pks) {
            // Pks are matched as strings, so a Long pk 5 finds the entry "5"; each refused pk gets
            // an Error carrying its original pk value.
            String id = String.valueOf(pk);
            if (Boolean.TRUE.equals(request.get(id))) {
                granted.add(id);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setLevel(ErrorLevel.Error);
                error.setPkValue(pk);
                error.setMessage(ResManager.loadKDString("数据正被其他操作锁定，请稍后重试。", "MutexServiceHelper_0", "tmc-fbp-common"));
                errors.add(error);
            }
        }
        return granted;
    }
}
