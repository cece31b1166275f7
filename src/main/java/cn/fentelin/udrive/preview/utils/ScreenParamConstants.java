package cn.fentelin.udrive.preview.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, for views that place themselves on screen (grids, the floating
 * control panel). Read from the system display when the class is first used.
 */
public class ScreenParamConstants {

    public static int screenWidth;
    public static int screenHeight;

    static {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
