/*
 * Resizes views by editing their layout params, mostly based on the current screen width, and also
 * reads the screen size and a view's measured size. Each sizing method returns without changes
 * when the view is null, a divisor or ratio is zero, or getWindowsWidth yields 0. getWindowsWidth
 * yields 0 for a null activity or a missing window manager.
 */
package cn.fentelin.udrive.showimage;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ChangedViewSizeUtil {
    /* 根据当前的宽度，设置界面显示正方形 width / division */
    public static void reSetViewSize(Activity activity, View view, int division){
        if(view == null) return;
        if(division == 0) return ;
        int width = getWindowsWidth(activity);
        if(width == 0) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        width = width / division;
        params.width = width;
        params.height = width;
        view.setLayoutParams(params);
    }

    /* 根据当前的宽度，设置界面宽为屏幕宽度，高为 width * ratio */
    public static void reSetViewSize(Activity activity, View view, float ratio){
        if(view == null) return;
        if(ratio == 0) return ;
        int width = getWindowsWidth(activity);
        if(width == 0) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = (int) (width * ratio);
        view.setLayoutParams(params);
    }

    /* 根据当前的宽度，设置界面宽为屏幕宽度，高为宽度的 3/4 */
    public static void reSetViewSize(Activity activity, View view){
        if(view == null) return;
        if(activity == null) return;
        int width = getWindowsWidth(activity);
        if(width == 0) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = width * 3 / 4;
    }

    /* 设置界面显示边长为 viewSize 的正方形 */
    public static void reSetViewSize(View view, int viewSize){
        if(view == null) return;
        if(viewSize == 0) return ;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = viewSize;
        params.height = viewSize;
    }

    /* 设置界面的宽和高 */
    public static void reSetViewSize(View view, int width, int height){
        if(view == null) return;
        if(width <= 0) return ;
        if(height <= 0) return ;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /* 根据当前的宽度，设置界面高度 width / divisionW + width / divisionH */
    public static void reSetViewSize(Activity activity, View view, int divisionW, int divisionH){
        if(view == null) return;
        if(divisionW == 0) return ;
        int width = getWindowsWidth(activity);
        if(width == 0) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int viewSize;
        if(divisionH == 1){
            viewSize = width / divisionW;
        }else{
            viewSize = (width / divisionW) + (width /divisionH);
        }
        params.height = viewSize;
        view.setLayoutParams(params);
    }

    /* 获取View的宽度 */
    public static int getMViewWidth(View view){
        if(view == null) return 0;
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int viewWidth = view.getMeasuredWidth();
        return viewWidth;
    }

    /* 获取View的高度 */
    public static int getMViewHeight(View view){
        if(view == null) return 0;
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int viewHeight = view.getMeasuredHeight();
        return viewHeight;
    }

    /* 获取界面的宽度 */
    public static int getWindowsWidth(Activity activity){
        if(activity == null) return 0;
        //获取手机屏幕宽度
        int windowsWidth = 0;
        WindowManager wm = activity.getWindowManager();
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            windowsWidth = dm.widthPixels;//获取屏幕分辨率宽度
        }
        return windowsWidth;
    }


    /* 获取界面的高度 */
    public static int getWindowsHeight(Activity activity){
        if(activity == null) return 0;
        //获取手机屏幕高度
        int windowsHeight = 0;
        WindowManager wm = activity.getWindowManager();
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            windowsHeight = dm.heightPixels;//获取屏幕分辨率高度
        }
        return windowsHeight;
    }
}
