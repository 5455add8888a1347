// Stand-in for the sibling tax library's string checks.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {
    public static boolean isNotBlank(String s) {
        return s != null && !s.isBlank();
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
