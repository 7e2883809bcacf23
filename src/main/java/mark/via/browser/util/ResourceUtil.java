/*
 * Thin wrappers that read strings, drawables, dimensions and colours from the context's resources.
 */
package mark.via.browser.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceUtil {

    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        // The drawable is resolved against the context's theme, so theme attributes inside it take
        // the current theme's values.
        return context.getResources().getDrawable(id, context.getTheme());
    }

    public static float getDimension(Context context, int id) {
        // The dimension comes back in pixels for the current display. ThemeUtils casts it to int
        // for the toolbar height.
        return context.getResources().getDimension(id);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) {
        // The form that every API level from the manifest's minimum on has
        return context.getResources().getColor(id);
    }
}
