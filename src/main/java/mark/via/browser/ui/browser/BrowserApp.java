/*
 * Application class that runs app-wide setup in a fixed order when the process starts and owns two
 * shared executors for background work. onCreate initializes AppSetup, registers an
 * uncaught-exception callback, installs CrashUtils and then initializes AppUtils.
 */
package mark.via.browser.ui.browser;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mark.via.browser.util.AppSetup;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.CrashUtils;
import mark.via.browser.util.UncaughtHandler;

public class BrowserApp extends Application {

    /**
     * One worker thread, so tasks given here run one at a time in the order they were submitted;
     * HostBlocker reads its hosts lists on the cached pool instead.
     */
    private static final Executor singleExecutor = Executors.newSingleThreadExecutor();
    private static final Executor cachedExecutor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        AppSetup.init();
        UncaughtHandler.register(new UncaughtHandler.ExceptionCallback() {
            @Override
            public void onException(Thread thread, Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
        CrashUtils.install(this);
        AppUtils.init();
    }

    public static BrowserApp from(Context context) {
        Context appContext = context.getApplicationContext();
        // Fails fast when the application object is not this class.
        if(!(appContext instanceof BrowserApp)) throw new IllegalArgumentException("context must be from BrowserApp");
        return (BrowserApp) appContext;
    }

    public static Executor getSingleExecutor() {
        return singleExecutor;
    }

    public static Executor getCachedExecutor() {
        return cachedExecutor;
    }
}
