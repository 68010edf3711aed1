// Stand-in for the host platform: which ids the transactions in progress hold (kept in LOCKED).
package kd.bos.kdtx.sdk.check;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TxCheckUtil {
    public static final Set<String> LOCKED = new HashSet<>();

    public static List<String> getLocked(List<String> ids) {
        return ids.stream().filter(LOCKED::contains).collect(Collectors.toList());
    }
}
