/*
 * Draws a line of text centered over the seek bar's thumb, taken from a callback: the position
 * text while the user drags, the callback's normal text otherwise. onTouchEvent records whether a
 * drag is going on, and onDraw picks the text from that each time the bar is redrawn.
 */
package cn.fentelin.udrive.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar that writes a text above its thumb: the callback's {@code getDrawText()} (such as
 * "00:01:02/0:03:00"), or {@code getSongTime(progress)} while the thumb is dragged. Give the bar a
 * top padding for the text.
 */
public class SeekBarAndText extends AppCompatSeekBar {

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SongTimeCallBack mSongTimeCallBack;
    private boolean mTracking;

    public interface SongTimeCallBack {
        /** Text while the thumb is dragged to {@code positon}. */
        String getSongTime(int positon);

        /** Text otherwise. */
        String getDrawText();
    }

    public SeekBarAndText(Context context) {
        this(context, null);
    }

    public SeekBarAndText(Context context, AttributeSet attrs) {
        // Passing seekBarStyle keeps the platform seek bar look; the paint is white, centered on
        // x, with 12sp converted to pixels.
        super(context, attrs, android.R.attr.seekBarStyle);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
    }

    public void setSongTimeCallBack(SongTimeCallBack songTimeCallBack) {
        mSongTimeCallBack = songTimeCallBack;
        // Redraws so the new callback's text shows at once.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // A drag lasts from down until up or cancel; the event still goes to the seek bar so the
        // progress moves.
        if (action == MotionEvent.ACTION_DOWN) {
            mTracking = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTracking = false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSongTimeCallBack == null) {
            return;
        }
        String text = mTracking ? mSongTimeCallBack.getSongTime(getProgress()) : mSongTimeCallBack.getDrawText();
        if (text == null || getThumb() == null) {
            return;
        }
        // The thumb is drawn shifted by the left padding minus the thumb offset, so the same shift
        // puts x on its center; a baseline one text size from the top keeps the text in the top
        // padding.
        float x = getPaddingLeft() - getThumbOffset() + getThumb().getBounds().centerX();
        canvas.drawText(text, x, mTextPaint.getTextSize(), mTextPaint);
    }
}
