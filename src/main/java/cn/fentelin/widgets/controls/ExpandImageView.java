/*
 * Toggles between two drawables, read from attribute indices 1 (expanded) and 0 (collapsed), each
 * time the view is clicked. onDraw skips ImageView's own drawing and stretches the drawable
 * matching isExpanded over the whole view; onClick flips the state, reports the view id and new
 * state to any registered listener, then invalidates to redraw.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.fentelin.udrive.R;

public class ExpandImageView extends ImageView implements View.OnClickListener{
	/**
	 * Starts expanded, so the first click reports false.
	 */
	private boolean isExpanded = true;
	
	private Drawable expandDrawable, collapseDrawable;
	
	private OnExpandListener listener;

	public ExpandImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ExpandImageView); 
		expandDrawable = typedArray.getDrawable(1);
		collapseDrawable = typedArray.getDrawable(0);
		typedArray.recycle();
		setOnClickListener(this);	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isExpanded) {
			expandDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
			expandDrawable.draw(canvas);
		} else {
			collapseDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
			collapseDrawable.draw(canvas);
		}
	}

	@Override
	public void onClick(View v) {
		isExpanded = !isExpanded;
		if (null != listener)
			listener.onExpand(getId(), isExpanded);
		invalidate();
	}
	
	public void setOnExpandListener(OnExpandListener onExpandListener){
		listener = onExpandListener;
	}

	interface OnExpandListener{

		public void onExpand(int viewId, boolean isExpand);
	}
}
