package com.prinemex.kehlani;

import android.content.Context;

/**
 * Screen size, read from the display metrics of the context's resources.
 */
final class ScreenUtils {
    static boolean isScreenWidthKnown(Context context) {
        return (getScreenWidth(context) > 0);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
