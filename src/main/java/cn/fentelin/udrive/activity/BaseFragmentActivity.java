package cn.fentelin.udrive.activity;

import androidx.fragment.app.FragmentActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.githang.statusbar.StatusBarCompat;

import java.lang.ref.WeakReference;

import cn.fentelin.udrive.R;

/**
 * Base of the screens that host androidx fragments: status-bar colour and a handler that hands messages back to the screen.
 */
public class BaseFragmentActivity extends FragmentActivity {

    // screens that colour the bar themselves set this false before super.onCreate()
    protected boolean isinitStatusBar = true;
    public Handler commHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isinitStatusBar) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        }
    }

    protected void initHandler() {
        commHandler = new MyHandler(this);
    }

    public void handleMessageInfo(Message msg) {
    }

    public static class MyHandler extends Handler {
        private final WeakReference<BaseFragmentActivity> mActivity;

        public MyHandler(BaseFragmentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseFragmentActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.handleMessageInfo(msg);
            }
        }
    }
}
