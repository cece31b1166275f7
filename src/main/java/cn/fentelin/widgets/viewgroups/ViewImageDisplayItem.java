/*
 * Inflates the photo page layout into itself, shows a large loading drawable until an image is
 * set, and exposes its image and caption views for callers to fill.
 */
package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;

public class ViewImageDisplayItem extends FrameLayout {
    private ImageView iv_photo;
    private TextView tv_info;

    public ViewImageDisplayItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ViewImageDisplayItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewImageDisplayItem(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes the inflated layout a child of this view, so findViewById
        // locates iv_photo and tv_info inside it.
        LayoutInflater.from(context).inflate(R.layout.view_photo, this, true);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        iv_photo.setImageResource(R.drawable.loading_big);
        tv_info = (TextView) findViewById(R.id.tv_info);
    }

    public ImageView getImageView() {
        return iv_photo;
    }

    public TextView getTextView() {
        return tv_info;
    }
}
