/*
 * Plays a 300 ms scale animation that either grows a view from nothing to full size or shrinks it
 * away, with the pivot set where a touch point falls on the screen. Both methods turn the screen
 * coordinates x and y into fractions of the screen width and height read through
 * ChangedViewSizeUtil. They then use those fractions as pivots relative to the view's own size.
 */
package cn.fentelin.udrive.showimage;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ShowBigImageAnimation {
    /* 显示大图的动画 */
    public static void toShowBigImage(Activity activity, View view, float x, float y){
        if(activity == null) return ;
        if(view == null) return ;
        int windowsWidth = ChangedViewSizeUtil.getWindowsWidth(activity);
        int windowsHeight = ChangedViewSizeUtil.getWindowsHeight(activity);


        // The pivot falls back to the centre, 0.5, when the screen size reads 0, and to 0.2 when
        // the coordinate is exactly 0; otherwise x = 540 on a 1080-wide screen gives 0.5.
        float pivotX;
        float pivotY;
        if(windowsWidth == 0){
            pivotX = 0.5f;
        }else{
            if(x == 0){
                pivotX = 0.2f;
            }else{
                pivotX = x / windowsWidth;
            }

        }

        if(windowsHeight == 0){
            pivotY = 0.5f;
        }else{
            if(y == 0){
                pivotY = 0.2f;
            }else{
                pivotY = y / windowsHeight;
            }

        }

        if(view == null) return ;
        // Clearing first stops any running scale, so the new one starts from its own first frame.
        view.clearAnimation();
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,// 从0缩放到1
                Animation.RELATIVE_TO_SELF, pivotX, //设置scale动画基于自身节点运动
                Animation.RELATIVE_TO_SELF,  pivotY);
        anim.setDuration(300);
        view.startAnimation(anim);
    }

    /* 显示小图的动画 */
    public static void toShowSmallImage(Activity activity, View view, float x, float y){
        if(activity == null) return ;
        if(view == null) return ;

        int windowsWidth = ChangedViewSizeUtil.getWindowsWidth(activity);
        int windowsHeight = ChangedViewSizeUtil.getWindowsHeight(activity);

        float pivotX;
        float pivotY;
        if(windowsWidth == 0){
            pivotX = 0.5f;
        }else{
            if(x == 0){
                pivotX = 0.2f;
            }else{
                pivotX = x / windowsWidth;
            }

        }

        if(windowsHeight == 0){
            pivotY = 0.5f;
        }else{
            if(y == 0){
                pivotY = 0.2f;
            }else{
                pivotY = y / windowsHeight;
            }

        }
        // The view ends at scale 0 but stays laid out until the listener below hides it.
        view.clearAnimation();
        ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,// 从1缩放到0
                Animation.RELATIVE_TO_SELF, pivotX, //设置scale动画基于自身节点运动
                Animation.RELATIVE_TO_SELF,  pivotY);
        anim.setDuration(300);
        view.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the shrink completes, the view becomes GONE; toShowBigImage does not change
                // visibility, so the caller must make the view visible again before growing it.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }
}
