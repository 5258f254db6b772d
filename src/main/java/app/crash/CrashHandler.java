/*
 * Logs the crashing thread's ID, runs the crash callback once, then hands the exception to the
 * default handler captured when the class loaded.
 */
package app.crash;

import android.content.Context;

import app.util.AppLog;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = AppLog.formatTag("MyUncaughtExceptionHandler");
    /**
     * Read during class initialization, so it holds the handler set before this class was first
     * used, not any handler installed later.
     */
    public final static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    public CrashCallback callback;

    public CrashHandler(Context context, CrashCallback callback) {
        this.callback = callback;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AppLog.logWarn(TAG, "uncaughtException thread ID=>" + thread.getId());
        if (callback != null) {
            callback.onCrash();
            callback = null;
        }
        defaultHandler.uncaughtException(thread, ex);
    }

    public interface CrashCallback {
        void onCrash();
    }
}
