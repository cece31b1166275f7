/*
 * Draws a word (the view's content description) to the right of its image. The constructor
 * reserves room for the word by widening the right padding, onMeasure adds that room to an exact
 * width, and onDraw paints the word into the strip.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image button that also shows its word, its content description, to the right of its image. */
public class WordImageView extends ImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mWord;
    private final int mWordWidth;
    private final float mGap;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mGap = 2 * density;
        mPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setColor(0xFF333333);
        mPaint.setShadowLayer(2 * density, 0, 0, 0xFFFFFFFF);
        mWord = getContentDescription() == null ? "" : getContentDescription().toString();
        // The strip is the text width plus a gap on each side, e.g. density 2 gives a gap of 4px,
        // so a 30px word takes 38px; an empty word takes 0.
        mWordWidth = mWord.isEmpty() ? 0 : (int) (mPaint.measureText(mWord) + 2 * mGap);
        // The extra right padding keeps the image out of the strip.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + mWordWidth, getPaddingBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only an exact width is widened, because the padding has already taken the strip out of
        // that width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth() + mWordWidth, getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ascent is negative, so this baseline puts the text's middle at half the view's height.
        float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2;
        canvas.drawText(mWord, getWidth() - mWordWidth + mGap, y, mPaint);
    }
}
