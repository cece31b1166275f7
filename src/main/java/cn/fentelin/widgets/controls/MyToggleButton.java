/*
 * A drawn switch whose state lives in mValue. setValue changes the state quietly, while
 * toggleValue and clicks also call the listener; each change invalidates the view, and onDraw
 * paints the track colour and the thumb position from that state.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A drawn on/off switch. A click flips it and tells the listener;
 * setValue changes it quietly. A disabled switch ignores clicks.
 */
public class MyToggleButton extends View {

    public interface onToggleListener {
        void onToggle(MyToggleButton v, boolean on);
    }

    private static final int COLOR_ON = Color.rgb(54, 134, 255);
    private static final int COLOR_OFF = Color.rgb(204, 204, 204);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private boolean mValue;
    private onToggleListener mListener;

    public MyToggleButton(Context context) {
        this(context, null);
    }

    public MyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickability is needed so taps reach performClick.
        setClickable(true);
    }

    public void setOnToggleListener(onToggleListener listener) {
        mListener = listener;
    }

    public boolean getToggleValue() {
        return mValue;
    }

    /** Sets the state without telling the listener. */
    public void setValue(boolean value) {
        mValue = value;
        invalidate();
    }

    /** Sets the state and tells the listener. */
    public void toggleValue(boolean value) {
        setValue(value);
        if (mListener != null) {
            mListener.onToggle(this, value);
        }
    }

    @Override
    public boolean performClick() {
        // When disabled the state stays the same, but super.performClick still runs.
        if (isEnabled()) {
            toggleValue(!mValue);
        }
        return super.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 48 by 28 dp, and resolveSize lets exact or at-most specs from the
        // parent override it.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a radius of half the height, the track's ends are semicircles and the thumb fits
        // inside them.
        float w = getWidth(), h = getHeight(), r = h / 2;
        // track
        mPaint.setColor(mValue ? COLOR_ON : COLOR_OFF);
        // Only the track is dimmed; the later setColor to white makes the thumb opaque again.
        mPaint.setAlpha(isEnabled() ? 255 : 110);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        // thumb
        mPaint.setColor(Color.WHITE);
        // The thumb sits at the right end when on and the left end when off, 2px smaller than the
        // track so an edge of track shows around it.
        canvas.drawCircle(mValue ? w - r : r, r, r - 2, mPaint);
    }
}
