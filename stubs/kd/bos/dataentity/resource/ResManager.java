// Stand-in for the platform's resource manager: returns the default (Chinese) text, no translation.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    /** Puts the arguments in place of %1, %2, ... (highest first, so %1 does not eat %10). */
    public static String loadResFormat(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
