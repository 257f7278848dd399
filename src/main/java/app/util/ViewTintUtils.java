package app.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class ViewTintUtils {

    /**
     * Filters the drawable with color. mode is the blend mode's position in PorterDuff.Mode
     * counted from 1: 3 (DST) leaves the drawable as it is, 6 (SRC_IN) paints its shape in color.
     */
    public static void applyTint(Drawable drawable, int color, int mode) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.values()[mode - 1]));
    }
}
