// Stand-in for the sibling tax library's emptiness checks.
package kd.taxc.bdtaxr.common.util;

import java.util.Map;

public class EmptyCheckUtils {
    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
