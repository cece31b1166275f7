/*
 * A floating playback control panel, drawn over other apps through the WindowManager and kept as
 * one shared instance. The constructor inflates the layout, registers a single receiver for
 * playback broadcasts and binds ClingUpnpService; that service's local binder carries every button
 * action and seek. showDesk adds the window and slides the panel up from the bottom, then moves it
 * to the right edge and collapses it to the small panel image, and tapping that image expands it
 * again. Touch listeners drag the window within bounds that are measured after the first layout,
 * and the receiver keeps the seek bar, time labels and play icon in step with the renderer.
 */
package cn.fentelin.udrive.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.preview.dmc.DMCControl;
import cn.fentelin.udrive.preview.dmp.ContentItem;
import cn.fentelin.udrive.preview.dmp.DeviceItem;
import cn.fentelin.udrive.preview.utils.ScreenParamConstants;
import cn.fentelin.udrive.preview.utils.Utils;
import cn.fentelin.upnp.service.ClingUpnpService;

import java.util.ArrayList;
import java.util.Timer;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * Extends FrameLayout so the whole panel can be added to the WindowManager as one view, and acts
 * as the click listener for the five buttons itself.
 */
public class CtrlPanelLayout extends FrameLayout implements View.OnClickListener {
    /**
     * The two values only need to differ; startHideAnimation acts on HIDE_DIRECTION_RIGHT alone
     * and does nothing for any other value.
     */
    public static final int HIDE_DIRECTION_LEFT = 6788;
    public static final int HIDE_DIRECTION_RIGHT = 6789;

    /**
     * Shared instance handed out by getInstance; onDestroy sets it back to null so the next call
     * builds a fresh panel with its own receiver and service binding.
     */
    private static CtrlPanelLayout instance;

    private final String TAG = "VideoControl";

    private WindowManager mWindowManager;
    /**
     * Reused for every addView and updateViewLayout call; because gravity is LEFT|TOP, x and y are
     * the window's top-left corner in screen pixels.
     */
    private WindowManager.LayoutParams mLayout;

    private AnimatorSet animHidePanel;
    private AnimatorSet animShowPanel;
    private Timer timer;

    /**
     * Drag range for the window position, filled in by showDesk once the content has been
     * measured; all four stay 0 until then.
     */
    private int layoutParamXMin;
    private int layoutParamXMax;
    private int layoutParamYMin;
    private int layoutParamYMax;

    private ImageView iv_panel;
    private TextView tv_title;
    private ImageView iv_play;
    private ImageView iv_volumeUp;
    private ImageView iv_volumeDown;
    private ImageView iv_volumeMute;
    private ImageView iv_delete;

    /**
     * Set in onServiceConnected, which arrives after bindService returns, so every control path
     * checks it for null first.
     */
    private ClingUpnpService.LocalBinder localBinder;
    public String name;
    private SeekBar sb_progress = null;
    private TextView tv_currentTime;
    private TextView tv_totalTime;

    private RelativeLayout rl_control;

    private String currentContentFormatMimeType = "";
    private DMCControl dmcControl = null;
    private DeviceItem dmrDeviceItem = null;
    public static boolean isplay;
    private boolean isToMute = true;
    private boolean isUpdatePlaySeek = true;
    private String path;
    private String metaData;

    private AndroidUpnpService upnpService = null;
    private ProgressDialog progDialog = null;
    private boolean mute = false;
    private int position;
    public ArrayList<ContentItem> listcontent;

    private Context context;


    /**
     * Creates the panel on the first call only; later calls return the same object and ignore
     * their context, so the first context is the one used for the receiver, the binding and the
     * toasts.
     */
    public static CtrlPanelLayout getInstance(Context context) {

        if (instance == null) {
            instance = new CtrlPanelLayout(context);
        }

        return instance;
    }

    /**
     * View fields are found by initControls before the receiver is registered, because onReceive
     * writes to those views on the main thread as soon as a matching broadcast arrives.
     */
    private CtrlPanelLayout(Context context) {

        super(context);
        this.context = context;
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        contentView = LayoutInflater.from(context)
                .inflate(R.layout.desktop_layout, null);
        addView(contentView);
        initControls();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zxt.droiddlna.action.play.update");
        intentFilter.addAction("com.zxt.droiddlna.action.pause");
        intentFilter.addAction("com.zxt.droiddlna.action.play");
        intentFilter.addAction("com.zxt.droiddlna.action.stop");
        intentFilter.addAction("com.video.play.error");
        intentFilter.addAction("com.connection.failed");
        intentFilter.addAction("com.transport.info");
        intentFilter.addAction("com.zxt.droiddlna.action.video.play.error");
        intentFilter.addAction("com.zxt.droiddlna.action.audio.play.error");
        // One receiver handles all nine actions; onDestroy unregisters it.
        context.registerReceiver(updatePlayTime, intentFilter);

        createWindowManager(context);

        bindServices();

    }

    /**
     * Window x plus half the view width, e.g. x 500 and width 200 give 600; before the first
     * layout getWidth is 0, so this returns the corner itself.
     */
    public int getCenterX() {
        return mLayout.x + getWidth() / 2;
    }

    public int getCenterY() {
        return mLayout.y + getHeight() / 2;
    }

    private View contentView;

    /**
     * Stops showDesk from adding the window twice and hide from removing a window that was never
     * added.
     */
    private volatile boolean isShowing = false;

    /**
     * The window is added at once, but positioning is posted so it runs after layout, when
     * contentView has its measured size. Example: a 1080x1920 screen and 600x300 content give XMax
     * 480 and YMax 1620, so the window starts at x 240, y 1620. isShowing is set synchronously, so
     * a second call made before the posted work runs still returns early.
     */
    public void showDesk() {
        if (isShowing) {
            return;
        }
        mWindowManager.addView(this, mLayout);
        post(new Runnable() {

            @Override
            public void run() {
                int contentHeight = contentView.getHeight();//获取内容高度
                int contentWidth = contentView.getWidth();//获取内容宽度
                layoutParamXMin = 0;
                layoutParamXMax = ScreenParamConstants.screenWidth - contentWidth;
                layoutParamYMin = 0;
                layoutParamYMax = ScreenParamConstants.screenHeight - contentHeight;

                mLayout.x = (ScreenParamConstants.screenWidth - contentWidth) / 2;
                mLayout.y = layoutParamYMax;
                // Kept invisible until the animation starts, so the panel does not flash at its
                // final position before sliding up.
                contentView.setVisibility(View.INVISIBLE);
                mWindowManager.updateViewLayout(CtrlPanelLayout.this, mLayout);
                // Starts one content height below its place; with y at YMax, that is just off the
                // bottom edge of the screen.
                ObjectAnimator animShowContent = ObjectAnimator.ofFloat(contentView, "translationY", contentHeight, 0);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(animShowContent);
                animatorSet.setDuration(750);
                animatorSet.setInterpolator(new AccelerateInterpolator());

                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        contentView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        super.onAnimationEnd(animation);
                        // If hide ran during the 750 ms slide, the window is already detached, and
                        // updateViewLayout on a detached view throws; returning here skips that.
                        if (!isShowing) {
                            return;
                        }
                        // Snaps the window to the right-most allowed x before collapsing it toward
                        // the right edge.
                        mLayout.x = layoutParamXMax;
                        mWindowManager.updateViewLayout(CtrlPanelLayout.this, mLayout);
                        startHideAnimation(HIDE_DIRECTION_RIGHT);
                    }
                });
                animatorSet.start();
            }
        });
        isShowing = true;
    }

    /**
     * Removes the window without touching isShowing; hide is the path that also clears that flag.
     */
    public void closeDesk() {
        mWindowManager.removeView(this);
    }

    /**
     * FLAG_NOT_FOCUSABLE leaves key input and the keyboard with the app below. The window type
     * depends on the API level, because Android O and later require TYPE_APPLICATION_OVERLAY for
     * overlays, while TYPE_SYSTEM_ALERT is used before that.
     */
    private void createWindowManager(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayout = new WindowManager.LayoutParams();
        mLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayout.format = PixelFormat.RGBA_8888;
        mLayout.gravity = Gravity.LEFT | Gravity.TOP;
        mLayout.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayout.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the binder is delivered later
     * through mUpnpServiceConnection.
     */
    private void bindServices() {
        Intent upnpServiceIntent = new Intent(context,
                ClingUpnpService.class);
        context.bindService(upnpServiceIntent, mUpnpServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only when the service runs in this process and returns its
            // LocalBinder from onBind.
            localBinder = (ClingUpnpService.LocalBinder) service;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    };

    /**
     * Dragging the control area moves the window on both axes, while dragging the panel image
     * moves it only vertically. The image's click listener is not set here; startHideAnimation
     * attaches it.
     */
    private void initControls() {

        rl_control = (RelativeLayout) findViewById(R.id.layout_control);
        rl_control.setOnTouchListener(new CtrlPanelOnTouchListener());
        iv_panel = (ImageView) findViewById(R.id.iv_panel);
        iv_panel.setOnTouchListener(new CtrlImageOnTouchListener());

        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        iv_volumeUp = (ImageView) findViewById(R.id.iv_volume_up);
        iv_volumeDown = (ImageView) findViewById(R.id.iv_volume_down);
        iv_volumeMute = (ImageView) findViewById(R.id.iv_volume_mute);
        iv_delete = (ImageView) findViewById(R.id.desktop_img_delete);

        iv_play.setOnClickListener(this);
        iv_volumeUp.setOnClickListener(this);
        iv_volumeDown.setOnClickListener(this);
        iv_volumeMute.setOnClickListener(this);
        iv_delete.setOnClickListener(this);

        // seekBar
        tv_currentTime = (TextView) findViewById(R.id.current_time);
        tv_totalTime = (TextView) findViewById(R.id.total_time);

        sb_progress = (SeekBar) findViewById(R.id.seekBar_progress);
        // The seek is sent only when the thumb is released; see onStopTrackingTouch.
        sb_progress.setOnSeekBarChangeListener(new PlaySeekBarListener());
    }

    /**
     * 初始化界面数据
     *
     * @param intent
     */
    private void initData(Intent intent) {
        // The receiver always passes a non-null intent, so a call from there goes to the else
        // branch: the title is set from the name extra and the times reset to 00:00.
        if (intent == null) {
            Toast.makeText(context, context.getString(R.string.not_select_dev),
                    Toast.LENGTH_SHORT).show();

        } else {
            path = intent.getStringExtra("playURI");
            name = intent.getStringExtra("name");
            tv_title.setText(name);
            reset();
        }
    }

    /**
     * Runs on the main thread, so it updates the views directly. Each action is tested separately,
     * and only one matches any given intent.
     */
    private BroadcastReceiver updatePlayTime = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both time strings pass through Utils.getRealTime into the seek bar's integer units,
            // while the labels show the raw strings. The max is set before the progress because
            // SeekBar clamps progress to the current max.
            if (intent.getAction().equals("com.zxt.droiddlna.action.play.update") && isUpdatePlaySeek) { //更新播放进度
                Bundle bundle = intent.getExtras();
                String duration = bundle.getString("TrackDuration");
                String currentTime = bundle.getString("RelTime");

                int totalTime = Utils.getRealTime(duration);
                int currentPosition = Utils.getRealTime(currentTime);

                sb_progress.setMax(totalTime);
                sb_progress.setProgress(currentPosition);
                tv_totalTime.setText(duration);
                tv_currentTime.setText(currentTime);

            }

            // Pause and stop both restore the play icon, and play shows the pause icon, so the
            // icon follows the renderer's reported state rather than the taps.
            if (intent.getAction().equals("com.zxt.droiddlna.action.pause")) {
                iv_play.setImageResource(R.drawable.media_play);
            }

            if (intent.getAction().equals("com.zxt.droiddlna.action.stop")) {
                iv_play.setImageResource(R.drawable.media_play);
            }

            if (intent.getAction().equals("com.zxt.droiddlna.action.play")) {
                iv_play.setImageResource(R.drawable.media_pause);
            }

            if (intent.getAction().equals("com.transport.info")) {
                initData(intent);
            }

            // The parameter named context shadows the field, so the toast uses the panel's own
            // context through CtrlPanelLayout.this.
            if (intent.getAction().equals("com.zxt.droiddlna.action.video.play.error") || intent.getAction().equals(
                    "com.zxt.droiddlna.action.audio.play.error")) {
                Toast.makeText(CtrlPanelLayout.this.context, R.string.media_play_err,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 播放进度监听事件
     */
    class PlaySeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is in the units set through setMax from Utils.getRealTime; it is ignored
            // while the service is unbound.
            int progress = seekBar.getProgress();
            if (localBinder != null) {
                localBinder.seek(progress);
            }
        }
    }

    /**
     * 重置 播放信息
     */
    private void reset() {

        // Clears the labels and the bar, but the max is kept until the next progress broadcast
        // sets it again.
        tv_currentTime.setText("00:00");
        tv_totalTime.setText("00:00");
        sb_progress.setProgress(0);
    }

    /**
     * Toggles the static isplay flag and calls pause or play to match; nothing happens, not even
     * the icon change, while dmcControl is null.
     */
    private void playPause() {

        if (dmcControl != null) {
            if (isplay) {
                isplay = false;
                dmcControl.pause();
                iv_play.setImageResource(R.drawable.media_play);
            } else {
                isplay = true;
                iv_play.setImageResource(R.drawable.media_pause);
                dmcControl.play();
            }
        }
    }

    private void soundUp() {
        if (dmcControl != null) {
            dmcControl.getVolume(1);
        }

    }

    private void soundDown() {
        if (dmcControl != null) {
            dmcControl.getVolume(0);
        }
    }

    /**
     * The early return avoids calling removeView on a view that is not attached, which throws; the
     * flag is cleared after removal so showDesk can add the window again.
     */
    public void hide() {
        if (!isShowing) {
            return;
        }
        closeDesk();
        isShowing = false;
    }

    private void soundMute() {
        if (dmcControl != null) {
            dmcControl.getMute();
        }
    }

    /**
     * Bounces contentView right by the panel's width over 1500 ms. When that ends, the control
     * area is hidden, and after the next layout the window is moved so the image alone sits flush
     * at the right screen edge. The image then spins 360 degrees and grows from 0.1 scale while
     * sliding in. Its click listener is set only when this second animation ends, so before the
     * first collapse finishes a tap on the image does nothing.
     */
    public void startHideAnimation(int direction) {
        float moveDistance;
        if (direction == HIDE_DIRECTION_RIGHT) {
            // Uses the frame's own translationX as the start value, but the animation moves
            // contentView.
            float startTranslationX = getTranslationX();
            moveDistance = getWidth();
            ObjectAnimator animHideContainer = ObjectAnimator.ofFloat(contentView, "translationX", startTranslationX, startTranslationX + moveDistance);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(animHideContainer);
            animatorSet.setDuration(1500);
            animatorSet.setInterpolator(new BounceInterpolator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setTranslationX(0);
                    rl_control.setVisibility(View.GONE);
                    iv_panel.setVisibility(View.INVISIBLE);
                    // Posted so the layout after rl_control goes GONE has run, and
                    // iv_panel.getWidth and the window size reflect the image alone.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            contentView.setTranslationX(0);
                            // Example: a screen width of 1080 and an image width of 120 put the
                            // window at x 960.
                            mLayout.x = ScreenParamConstants.screenWidth - iv_panel.getWidth();
                            mWindowManager.updateViewLayout(CtrlPanelLayout.this, mLayout);
                            iv_panel.setVisibility(View.VISIBLE);
                            ObjectAnimator animShowContainer = ObjectAnimator.ofFloat(contentView, "translationX", iv_panel.getWidth(), 0);
                            ObjectAnimator animRotation = ObjectAnimator.ofFloat(contentView, "rotation", 0, 360);
                            ObjectAnimator animScaleX = ObjectAnimator.ofFloat(contentView, "scaleX", 0.1f, 1.0f);
                            ObjectAnimator animScaleY = ObjectAnimator.ofFloat(contentView, "scaleY", 0.1f, 1.0f);
                            AnimatorSet animatorSet2 = new AnimatorSet();
                            // The four animators run together over 1000 ms: slide from the image
                            // width to 0, a full turn, and growth from 0.1 to 1 on both axes.
                            animatorSet2.play(animShowContainer).with(animRotation).with(animScaleX).with(animScaleY);
                            animatorSet2.setDuration(1000);
                            animatorSet2.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    iv_panel.setOnClickListener(new CtrlImageRightOnClickListener());
                                }
                            });
                            animatorSet2.start();
                        }
                    });

                }

            });
            animatorSet.start();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button sends a command through the binder and is ignored while unbound; the delete
        // button stops playback and then hides the window. Play calls localBinder.play on every
        // tap, and the icon changes only when a broadcast reports the new state.
        switch (v.getId()) {

            case R.id.desktop_img_delete:
                if (localBinder != null) {
                    localBinder.stop();
                }
                hide();
                break;
            case R.id.iv_play:
                if (localBinder != null) {
                    localBinder.play();
                }
                break;
            case R.id.iv_volume_up:
                if (localBinder != null) {
                    localBinder.addVolume();
                }
                break;
            case R.id.iv_volume_down:
                if (localBinder != null) {
                    localBinder.subVolume();
                }
                break;
            case R.id.iv_volume_mute:
                if (localBinder != null) {
                    // The flag flips only when the command is sent, so it and the icon stay
                    // matched with what the service was told.
                    mute = !mute;
                    localBinder.mute(mute);
                    if (mute) {
                        iv_volumeMute.setImageResource(R.drawable.media_control_volume_mute_pressed);
                    } else {
                        iv_volumeMute.setImageResource(R.drawable.media_control_volume_mute_unpressed);
                    }
                }
                break;
        }

    }

    /**
     * Unbinds and unregisters only when a binder was received; instance is cleared either way, so
     * the next getInstance builds a new panel.
     */
    public void onDestroy() {
        if (localBinder != null) {
            context.unbindService(mUpnpServiceConnection);
            context.unregisterReceiver(updatePlayTime);
            localBinder = null;
        }
        instance = null;
    }

    /**
     * Shows the panel only when the service is bound, the panel is not already shown, and getState
     * returns 0, 1, 2 or 4; this is the same test as shouldShow.
     */
    public void resume() {
        if (localBinder != null && !isShowing) {
            int state = localBinder.getState();
            if (state == 0 || state == 1
                    || state == 2 || state == 4) {
                showDesk();
            }
        }
    }

    /**
     * Same condition as resume, but it reports the result instead of showing the panel.
     */
    public boolean shouldShow() {
        if (localBinder != null && !isShowing) {
            int state = localBinder.getState();
            if (state == 0 || state == 1
                    || state == 2 || state == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drags the collapsed image vertically. The new position is the window origin at touch-down
     * plus the finger's raw-screen travel, so moving the window under the finger does not feed
     * back into the delta.
     */
    class CtrlImageOnTouchListener implements OnTouchListener {
        float touchDownX;
        float touchDownY;
        float disX;
        float disY;
        float mLayoutStartX;
        float mLayoutStartY;
        int layoutX;
        int layoutY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mLayoutStartX = mLayout.x;
                    mLayoutStartY = mLayout.y;
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    //计算触摸位移
                    disX = event.getRawX() - touchDownX;
                    disY = event.getRawY() - touchDownY;
                    //计算手指位移后窗口的位置
                    layoutX = (int) (disX + mLayoutStartX);
                    layoutY = (int) (disY + mLayoutStartY);
                    // Only y is written, so x stays at the right edge where startHideAnimation
                    // placed it.
                    mLayout.y = Utils.getValueInSection(layoutY, layoutParamYMin, layoutParamYMax);
                    mWindowManager.updateViewLayout(CtrlPanelLayout.this, mLayout);

                    break;
                // onTouch returns true and so consumes every event; a click is fired by hand when
                // vertical travel is under 10 px, which reaches CtrlImageRightOnClickListener once
                // that listener is attached.
                case MotionEvent.ACTION_UP:
                    //计算手指抬起时偏移位置
                    disY = event.getRawY() - touchDownY;

                    //移动距离很小时视为点击
                    if (Math.abs(disY) < 10) {
                        v.performClick();
                    }

                    break;
            }
            return true;
        }
    }

    /**
     * Drags the expanded panel on both axes within the bounds from showDesk. Example: down at raw
     * (300, 800) with the window at (200, 1000), then a move to (350, 700), gives a target of
     * (250, 900) before the bounds are applied.
     */
    class CtrlPanelOnTouchListener implements OnTouchListener {
        float touchDownX;
        float touchDownY;
        float disX;
        float disY;
        float mLayoutStartX;
        float mLayoutStartY;
        int layoutX;
        int layoutY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mLayoutStartX = mLayout.x;
                    mLayoutStartY = mLayout.y;
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    //计算触摸位移
                    disX = event.getRawX() - touchDownX;
                    disY = event.getRawY() - touchDownY;
                    //计算手指位移后窗口的位置
                    layoutX = (int) (disX + mLayoutStartX);
                    layoutY = (int) (disY + mLayoutStartY);
                    mLayout.x = Utils.getValueInSection(layoutX, layoutParamXMin, layoutParamXMax);
                    mLayout.y = Utils.getValueInSection(layoutY, layoutParamYMin, layoutParamYMax);
                    mWindowManager.updateViewLayout(CtrlPanelLayout.this, mLayout);

                    break;
                case MotionEvent.ACTION_UP:
                    // The panel collapses only when the window ends exactly at XMax after a drag;
                    // stopping short keeps it open. If the window already sits at XMax, a tap
                    // alone collapses it.
                    if (mLayout.x == layoutParamXMax) {
                        startHideAnimation(HIDE_DIRECTION_RIGHT);
                    }

                    break;
            }
            return true;
        }
    }

    /**
     * Reverses the collapse: the image spins and shrinks to 0.1 while sliding out by its width,
     * and then the full control area slides in from the right edge.
     */
    class CtrlImageRightOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            ObjectAnimator animShowContainer = ObjectAnimator.ofFloat(contentView, "translationX", 0, iv_panel.getWidth());
            ObjectAnimator animRotation = ObjectAnimator.ofFloat(contentView, "rotation", 0, 360);
            ObjectAnimator animScaleX = ObjectAnimator.ofFloat(contentView, "scaleX", 1, 0.1f);
            ObjectAnimator animScaleY = ObjectAnimator.ofFloat(contentView, "scaleY", 1, 0.1f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(animShowContainer).with(animRotation).with(animScaleX).with(animScaleY);
            animatorSet.setDuration(1000);
            animatorSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Scale and translation are reset before the next layout so the measured
                    // widths and the new slide-in start from a clean state.
                    contentView.setScaleX(1);
                    contentView.setScaleY(1);
                    contentView.setTranslationX(0);
                    // INVISIBLE rather than GONE keeps rl_control in the layout, so its width is
                    // measured when the posted runnable reads it.
                    rl_control.setVisibility(View.INVISIBLE);
                    iv_panel.setVisibility(View.GONE);
                    post(new Runnable() {
                        @Override
                        public void run() {

                            // Example: a screen width of 1080 and a control width of 600 put the
                            // window at x 480, so the control area ends at the right edge.
                            mLayout.x = ScreenParamConstants.screenWidth - rl_control.getWidth();
                            mWindowManager.updateViewLayout(CtrlPanelLayout.this, mLayout);
                            rl_control.setVisibility(View.VISIBLE);
                            ObjectAnimator animShowContainer = ObjectAnimator.ofFloat(contentView, "translationX", rl_control.getWidth(), 0);
                            AnimatorSet animatorSet2 = new AnimatorSet();
                            animatorSet2.play(animShowContainer);
                            animatorSet2.setDuration(1000);
                            animatorSet2.setInterpolator(new AccelerateDecelerateInterpolator());
                            animatorSet2.start();
                        }
                    });
                }
            });
            animatorSet.start();
        }
    }

}
