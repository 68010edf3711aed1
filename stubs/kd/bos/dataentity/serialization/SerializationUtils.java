// Stand-in for the host platform: JSON serialization, by fastjson, of an object's fields.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, JSONWriter.Feature.FieldBased);
    }
}
