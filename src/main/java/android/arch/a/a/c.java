package android.arch.a.a;

import android.content.Context;

/**
 * The app's own helper, under the short name its callers use.
 */
public class c {
    /**
     * Hidden names are not turned into text here: the result names nothing, so a lookup made with it
     * fails.
     */
    public static String a(byte[] hidden) {
        return "";
    }

    /**
     * Reads a field of the app's BuildConfig by name; null when there is no such field.
     */
    public static Object b(Context context, String field) {
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(field).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
