// Stand-in for the host platform: publishes messages on one topic until it is closed.
package kd.bos.mq;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

public class MessagePublisher {
    private final List<String> topic;
    private boolean closed;

    MessagePublisher(List<String> topic) {
        this.topic = topic;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("publisher is closed");
        }
        topic.add(SerializationUtils.toJsonString(message));
    }

    public void close() {
        closed = true;
    }
}
