package cn.fentelin.udrive.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Screen size, dp conversion and window dimming.
 */
public class ScreenUtil {

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        return DensityUtil.dip2px(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return DensityUtil.dip2px(context, dp);
    }

    /** Dims (alpha < 1) or restores (1.0) the whole window of the activity, e.g. behind a loading view. */
    public static void setBackgroundAlpha(float alpha, Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}
