package app.signal.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /**
     * Runs the task on the main looper.
     */
    public static void post(Runnable runnable) {
        // A new Handler is made on each call. The task runs later and never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
