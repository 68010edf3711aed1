// Replacement for the treasury common module, which no registry serves: helpers over data entities.
package kd.tmc.fbp.common.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class StringUtils {
    public static Object[] getPks(DynamicObject[] objects) {
        return Arrays.stream(objects).map(DynamicObject::getPkValue).toArray();
    }
}
