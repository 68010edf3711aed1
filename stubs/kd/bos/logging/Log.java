// Stand-in for the host platform: a logger that prints to standard output, {} placeholders filled.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        print("INFO", message, args);
    }

    public void error(String message, Throwable e) {
        print("ERROR", message + " " + e, new Object[0]);
    }

    public void error(Throwable e) {
        print("ERROR", String.valueOf(e), new Object[0]);
    }

    /**
     * Each {} takes the next argument in order; extra arguments are dropped, and a {} left without
     * an argument prints as is.
     */
    private void print(String level, String message, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(arg);
            from = at + 2;
        }
        System.out.println(level + " [" + name + "] " + sb.append(message.substring(from)));
    }
}
