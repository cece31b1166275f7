/*
 * Overlays playback controls on a video and starts hidden, since the constructor ends by setting
 * GONE. show(timeout) makes the controls visible, restarts a progress loop that runs every 500 ms
 * and schedules hide() after the timeout. hide() cancels both of those and sets GONE. The seek bar
 * works on a fixed 0..1000 scale that is mapped to milliseconds through the player's duration.
 * Until setMediaPlayer supplies a player, play/pause, progress updates and seeking all do nothing.
 */
package cn.fentelin.udrive.preview.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.TimeUtil;

/**
 * Playback controls laid over a video view (which adds it, see
 * {@link IjkVideoViewTexture#setMediaController}): title, play/pause, previous/next, a seek bar
 * with the times. Shown by a touch on the video, hidden after a few seconds or by a tap on it;
 * touches on it are also handed to an {@link OnTouchEventCallback}.
 */
public class CustomVideoController extends FrameLayout {

    /**
     * Milliseconds the controls stay up after show() with no argument or setShowing(false).
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Seek bar resolution, whatever the video length; progress p maps to duration * p / 1000 ms.
     */
    private static final int SEEK_MAX = 1000;

    protected MediaController.MediaPlayerControl mPlayer;
    private boolean mShowing;
    /**
     * True while the thumb is held; it stops the progress loop so the loop does not move the thumb
     * out from under the finger.
     */
    private boolean mDragging;
    /**
     * Where the last ACTION_DOWN landed, so ACTION_UP can tell a tap from a swipe.
     */
    private float mDownX;
    private float mDownY;
    private OnTouchEventCallback mTouchEventCallback;
    private View.OnClickListener mNextListener;
    private View.OnClickListener mPrevListener;

    private final TextView mTitleText;
    private final ImageView mPlayButton;
    private final SeekBar mProgress;
    private final TextView mCurrentTime;
    private final TextView mEndTime;

    public interface OnTouchEventCallback {
        void onTouchEvent(MotionEvent event);
    }

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself every 500 ms while the controls are showing and not dragged; once either
     * condition fails the loop ends, and only show() starts it again.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            if (!mDragging && mShowing) {
                updateProgress();
                postDelayed(this, 500);
            }
        }
    };

    public CustomVideoController(Context context, int layoutRes) {
        super(context);
        LayoutInflater.from(context).inflate(layoutRes, this);
        mTitleText = findViewById(R.id.controller_title);
        mPlayButton = findViewById(R.id.controller_play);
        mProgress = findViewById(R.id.controller_progress);
        mCurrentTime = findViewById(R.id.controller_time_current);
        mEndTime = findViewById(R.id.controller_time_total);
        mProgress.setMax(SEEK_MAX);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                show();
            }
        });
        findViewById(R.id.controller_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNextListener != null) {
                    mNextListener.onClick(v);
                }
            }
        });
        findViewById(R.id.controller_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPrevListener != null) {
                    mPrevListener.onClick(v);
                }
            }
        });
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // The multiplication is done in long because 7,200,000 ms (2 h) * 1000
                    // overflows int; progress 500 of that duration gives 3,600,000. Only user
                    // drags set the label here, while updateProgress sets it during playback.
                    mCurrentTime.setText(TimeUtil.mm2hsm((int) ((long) mPlayer.getDuration() * progress / SEEK_MAX)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                // A timeout of 0 keeps the controls up for the whole drag and drops any pending
                // fade-out.
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                if (mPlayer != null) {
                    // The player seeks once, on release, not on every progress change during the
                    // drag.
                    seekTo((int) ((long) mPlayer.getDuration() * seekBar.getProgress() / SEEK_MAX));
                }
                show();
            }
        });
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mPlayer = player;
        // Refreshes the icon to match the new player's state.
        updatePausePlay();
    }

    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        mNextListener = next;
        mPrevListener = prev;
    }

    public void setTitleText(String title) {
        mTitleText.setText(title);
    }

    public void setTouchEventCallback(OnTouchEventCallback callback) {
        mTouchEventCallback = callback;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /** Shows the controls for {@code timeout} ms, 0 until {@link #hide()}. */
    public void show(int timeout) {
        // Only the first call changes visibility; later calls just restart the timers.
        if (!mShowing) {
            setVisibility(VISIBLE);
            mShowing = true;
        }
        updatePausePlay();
        // Removing before posting keeps a single progress loop; the post runs an update on the
        // next pass of the message queue.
        removeCallbacks(mShowProgress);
        post(mShowProgress);
        // Drops the earlier fade-out so the new timeout counts from now.
        removeCallbacks(mFadeOut);
        if (timeout != 0) {
            postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        // Cancelling here stops a queued fade or progress tick from running after the controls are
        // gone.
        removeCallbacks(mFadeOut);
        removeCallbacks(mShowProgress);
        setVisibility(GONE);
        mShowing = false;
    }

    /** Keeps the controls on screen (while a popup covers them), or lets them hide again. */
    public void setShowing(boolean showing) {
        // true gives show(0), which stays up until hide(); false gives show(3000), which fades
        // again.
        show(showing ? 0 : DEFAULT_TIMEOUT);
    }

    /** Play/pause button. */
    protected void doPauseResume() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        // Flips the icon at once rather than on the next progress tick.
        updatePausePlay();
    }

    /** Seek bar released at {@code msec}. */
    protected void seekTo(int msec) {
        // Called only from the seek bar release, after mPlayer has been checked for null.
        mPlayer.seekTo(msec);
    }

    protected void updatePausePlay() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        if (mPlayer == null) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // A duration of 0 or less (not yet known) leaves the bar at 0; position 90,000 of 360,000
        // gives 1000 * 90,000 / 360,000 = 250.
        mProgress.setProgress(duration > 0 ? (int) ((long) SEEK_MAX * position / duration) : 0);
        mCurrentTime.setText(TimeUtil.mm2hsm(position));
        mEndTime.setText(TimeUtil.mm2hsm(Math.max(duration, 0)));
        updatePausePlay();
    }

    /** Hands every touch to the callback (brightness and volume swipes); a tap hides the controls. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The callback sees every event, including moves, before the tap check.
        if (mTouchEventCallback != null) {
            mTouchEventCallback.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // The controls cannot fade while a finger is down.
                removeCallbacks(mFadeOut);
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Movement under the touch slop on both axes counts as a tap and hides the
                // controls; a swipe shows them again with the default timeout.
                if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop) {
                    hide();
                } else {
                    show();
                }
                break;
            default:
                break;
        }
        // Consuming the DOWN event is what keeps the MOVE and UP events coming here.
        return true;
    }
}
