// Stand-in for the host platform: runs operations. The handler registered for an entity and key plays the
// platform's metadata and operation plug-ins: it may add errors for some pks, or throw to fail the whole
// operation. Then "save" stores the objects that passed; any other key succeeds for each pk that passed.
// Every operation run is kept in EXECUTED.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public class OperationServiceHelper {
    public static final Map<String, BiConsumer<List<Object>, OperationResult>> HANDLERS = new HashMap<>();
    public static final List<Executed> EXECUTED = new ArrayList<>();

    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        return run(key, entity, pks, null, option);
    }

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objects, OperateOption option) {
        return run(key, entity, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray(), objects, option);
    }

    private static OperationResult run(String key, String entity, Object[] pks, DynamicObject[] objects, OperateOption option) {
        EXECUTED.add(new Executed(key, entity, Arrays.asList(pks), option));
        OperationResult result = new OperationResult();
        result.setSponsor(key);
        // The handler is looked up as entity + "." + key, so entity "x" and key "save" use the
        // handler registered under "x.save"; with no handler every pk passes.
        BiConsumer<List<Object>, OperationResult> handler = HANDLERS.get(entity + "." + key);
        if (handler != null) {
            try {
                handler.accept(Arrays.asList(pks), result);
            } catch (KDException e) {
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
        }
        // Pks are matched to errors with equals, so a Long pk and a String error pk don't match;
        // pks [1, 2, 3] with an error on 2 give successPkIds [1, 3].
        Set<Object> failed = result.getAllErrorInfo().stream().map(IOperateInfo::getPkValue).collect(Collectors.toSet());
        List<Object> passed = new ArrayList<>();
        for (int i = 0; i < pks.length; i++) {
            if (failed.contains(pks[i])) {
                continue;
            }
            if (objects != null && "save".equals(key)) {
                SaveServiceHelper.save(new DynamicObject[]{objects[i]});
            }
            // With objects, the pk is read after the save, so a new object reports the id
            // SaveServiceHelper just gave it.
            passed.add(objects != null ? objects[i].getPkValue() : pks[i]);
        }
        result.setSuccessPkIds(passed);
        return result;
    }

    public static final class Executed {
        public final String key;
        public final String entity;
        public final List<Object> pks;
        public final OperateOption option;

        Executed(String key, String entity, List<Object> pks, OperateOption option) {
            this.key = key;
            this.entity = entity;
            this.pks = pks;
            this.option = option;
        }

        @Override
        public String toString() {
            return key + " on " + entity + " " + pks + " " + option;
        }
    }
}
