// Stand-in for the host platform: calls into other apps. The apps are not here; each call is kept in CALLS.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DispatchServiceHelper {
    public static final List<String> CALLS = new ArrayList<>();

    public static void invokeBizService(String app, String cloud, String service, String method, Object... args) {
        CALLS.add(app + "/" + cloud + "/" + service + "." + method + " " + Arrays.toString(args));
    }
}
