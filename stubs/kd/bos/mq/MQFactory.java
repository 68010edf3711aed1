// Stand-in for the host platform: its message queue. Each topic's messages are kept, as JSON, in PUBLISHED.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MQFactory {
    public static final Map<String, List<String>> PUBLISHED = new HashMap<>();
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String topic) {
        return new MessagePublisher(PUBLISHED.computeIfAbsent(topic, k -> new ArrayList<>()));
    }
}
