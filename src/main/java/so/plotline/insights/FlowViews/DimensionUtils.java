package so.plotline.insights.FlowViews;

import android.content.res.Resources;

/**
 * Converts between dp and px with the system display density.
 */
public class DimensionUtils {
    public static float dpToPx(double dp) {
        return (float) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float pxToDp(double px) {
        return (float) (px / Resources.getSystem().getDisplayMetrics().density);
    }
}
