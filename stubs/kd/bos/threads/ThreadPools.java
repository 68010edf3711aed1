// Stand-in for the host platform: its thread pools; the task runs in the caller's thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
