/*
 * Shows a fixed screen for the initial directory, where the action bar's back icon closes the
 * activity and the path strip starts scrolled to its right end. It uses no server and returns no
 * result.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.fentelin.udrive.R;

public class ActivitySetInitialDir extends BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_initial_dir);

        initActionBar();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup parent = new LinearLayout(this);

            View actionBarView = inflater.inflate(R.layout.action_bar_initial_dir, parent, false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);

            ImageView iv_back = (ImageView) actionBarView.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivitySetInitialDir.this.finish();
                }
            });
        }
    }

    private void initView() {
        final HorizontalScrollView hs = (HorizontalScrollView) findViewById(R.id.hs_dir);
        // Posted so fullScroll runs after the first layout, when the strip's content width is
        // known, leaving the end of the path in view.
        hs.post(new Runnable() {
            @Override
            public void run() {
                hs.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }
}
