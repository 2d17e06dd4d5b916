// Stand-in for AndroidAutoSize's AutoSizeCompat (me.jessyan.autosize.AutoSizeCompat): rescales a
// Resources' DisplayMetrics so that the screen width (or height) measures the design size in dp.
package me.jessyan.autosize;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class AutoSizeCompat {

    private AutoSizeCompat() {
    }

    public static void autoConvertDensity(Resources resources, float sizeInDp, boolean isBaseOnWidth) {
        if (resources == null || sizeInDp <= 0) {
            return;
        }
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int screenPx = isBaseOnWidth ? metrics.widthPixels : metrics.heightPixels;
        if (screenPx <= 0) {
            return;
        }
        float density = screenPx / sizeInDp;
        float fontScale = resources.getConfiguration().fontScale;
        metrics.density = density;
        metrics.scaledDensity = density * (fontScale > 0 ? fontScale : 1f);
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
