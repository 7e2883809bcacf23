/*
 * Puts an exception callback in front of whatever default uncaught-exception handler was installed
 * before. register wraps the current default and installs the wrapper. Each uncaught throwable
 * then goes to the callback first and to the earlier handler second.
 */
package mark.via.browser.util;

/**
 * The default uncaught-exception handler: calls the callback, then hands the throwable to the
 * handler that was there before.
 */
public final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    private final ExceptionCallback callback;
    private final Thread.UncaughtExceptionHandler previous;

    private UncaughtHandler(ExceptionCallback callback, Thread.UncaughtExceptionHandler previous) {
        this.callback = callback;
        this.previous = previous;
    }

    public static void register(ExceptionCallback callback) {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(callback, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            callback.onException(thread, throwable);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }

    public interface ExceptionCallback {
        void onException(Thread thread, Throwable throwable);
    }
}
