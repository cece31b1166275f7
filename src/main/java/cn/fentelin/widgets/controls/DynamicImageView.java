/*
 * Animates a loading indicator by cycling four drawables every 500 ms through messages on its
 * Handler. startDisplay resets to the first frame and calls changeImage, which shows a frame,
 * advances the index and posts the next message. setImageResource and setImageDrawable remove any
 * pending message, so an image set from outside stops the cycle.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.fentelin.udrive.R;

public class DynamicImageView extends ImageView {
	private static final int MSG_CHANGE_IMAGE = 284555;
	private static final int CHANGE_IMAGE_INTERVAL = 500;
	
	private final int[] IMAGE_ID_LIST = new int[]{
			R.drawable.ic_loading_01, 
			R.drawable.ic_loading_02,	
			R.drawable.ic_loading_03,
			R.drawable.ic_loading_04, 		
	};
	
	private int IMAGE_ID_INDEX = 0;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANGE_IMAGE:
				changeImage();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public DynamicImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DynamicImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DynamicImageView(Context context) {
		super(context) ;
	}
	
	/**
	 * The frame is set before posting, because setImageResource removes pending messages and would
	 * cancel a message posted earlier.
	 */
	void changeImage(){		
		setImageResource(IMAGE_ID_LIST[IMAGE_ID_INDEX]);
		// After the last frame, (3+1)%4 = 0 wraps back to the first.
		IMAGE_ID_INDEX = (IMAGE_ID_INDEX+1)%IMAGE_ID_LIST.length;
		handler.sendEmptyMessageDelayed(MSG_CHANGE_IMAGE, CHANGE_IMAGE_INTERVAL);
	}
	
	public void startDisplay(){
		IMAGE_ID_INDEX = 0;
		changeImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		handler.removeMessages(MSG_CHANGE_IMAGE);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor can set a drawable before this class's field initializers run,
		// while handler is still null.
		if (handler != null) {
			handler.removeMessages(MSG_CHANGE_IMAGE);
		}
	}
}
