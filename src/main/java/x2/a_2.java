package x2;

import android.util.Log;

/**
 * The SDK's log.
 */
public class a_2 {
    public static void a(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }
}
