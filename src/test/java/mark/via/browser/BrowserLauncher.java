/*
 * Picks an intent the way the platform would and resolves it to an activity class through the
 * package manager. It builds and shows that activity, then runs the main looper until queued work
 * is done. After that it walks the decor view tree twice: once for the first WebView's URL and
 * once for the visible texts. Finally it draws the whole window into a bitmap.
 */
package mark.via.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric, its host here, as Android does: through the manifest's
 * launcher intent, or a VIEW intent for -Durl=... Prints the loaded url and the texts the window
 * shows, and writes a picture of the window to target/browser.png. Not part of the test run:
 * mvn -B test -Dtest=BrowserLauncher [-Durl=https://example.com/]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserLauncher {

    @Test
    public void launch() throws Exception {
        // Storage is reported as mounted before the activity exists, so startup code that checks
        // the storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = System.getProperty("url", "");
        // An empty or absent url property chooses the launcher intent; setPackage keeps a VIEW
        // intent resolving inside this app instead of to another browser.
        Intent intent = url.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("mark.via.browser")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("mark.via.browser");
        // The class name comes from resolution rather than being written here, so whichever
        // activity the manifest maps the intent to is the one started; an intent with no match
        // makes resolveActivity return null and this line throw.
        String activityName = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activityName);
        // setup runs create, start and resume; visible attaches the window so the decor view gets
        // a real size for drawing.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Runs tasks the activity posted during startup, so the URL and texts printed below
        // reflect the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        System.out.println("started: " + activityName);
        // Throws if the window holds no WebView, since findWebView then returns null.
        System.out.println("loaded url: " + findWebView(window).getUrl());
        printTexts(window);
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap fail.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/browser.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/browser.png");
    }

    /**
     * Depth-first, in child order, returning the first WebView found or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with all of its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, marked "(hint)", so empty inputs still show
            // what they ask for.
            System.out.println("text: " + (text.getText().length() > 0 ? text.getText() : "(hint) " + text.getHint()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
