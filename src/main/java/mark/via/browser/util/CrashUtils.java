/*
 * Registers a callback with UncaughtHandler that writes the thread's name and the stack trace of
 * each uncaught exception to a log file in the app's private files directory.
 */
package mark.via.browser.util;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import mark.via.browser.constants.Constants;

public final class CrashUtils {

    /** Appends the stack trace of every uncaught exception to crash.log in the app's files. */
    public static void install(final Application app) {
        UncaughtHandler.register(new UncaughtHandler.ExceptionCallback() {
            @Override
            public void onException(Thread thread, Throwable throwable) {
                File log = new File(app.getFilesDir(), "crash.log");
                // The stream opens with append set to true, so the reports from successive crashes
                // pile up in the same file.
                try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(log, true), Constants.UTF8_CHARSET))) {
                    writer.println("Thread: " + thread.getName());
                    throwable.printStackTrace(writer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
