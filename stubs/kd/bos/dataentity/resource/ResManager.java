// Stand-in for the host platform's resource lookup: there are no translations, so the default text is given back.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project) {
        return text;
    }
}
