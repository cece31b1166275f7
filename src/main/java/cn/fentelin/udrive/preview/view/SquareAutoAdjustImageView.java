/*
 * Measures as an ordinary image view, then sets the height to the measured width, so the view is
 * always square.
 */
package cn.fentelin.udrive.preview.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view as high as it is wide (the album cover of the audio player).
 */
public class SquareAutoAdjustImageView extends AppCompatImageView {

    public SquareAutoAdjustImageView(Context context) {
        super(context);
    }

    public SquareAutoAdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareAutoAdjustImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width comes from the parent's constraints through super; the height spec passed in
        // has no effect on the result.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
