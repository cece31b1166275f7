package cn.fentelin.udrive.preview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;

import java.util.Map;

import cn.fentelin.udrive.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Video view on a {@link TextureView} with an ijkplayer {@link IjkMediaPlayer}, like Android's
 * VideoView: {@link #setVideoPath} prepares the source, and a {@link #start()} or
 * {@link #seekTo(int)} asked before it is prepared is done once it is. A touch shows the
 * controller set by {@link #setMediaController}.
 */
public class IjkVideoViewTexture extends FrameLayout implements MediaController.MediaPlayerControl {

    private static final String TAG = "IjkVideoViewTexture";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * mCurrentState is where the player is, and mTargetState is what the caller asked for; the
     * target is applied once preparing ends.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * Milliseconds asked before prepare. 0 means none, so a seek to 0 before prepare is not
     * replayed.
     */
    private int mSeekWhenPrepared;
    /**
     * Kept across sources; every new player gets it.
     */
    private float mSpeed = 1f;

    private IjkMediaPlayer mMediaPlayer;
    private TextureView mTextureView;
    private Surface mSurface;
    private CustomVideoController mMediaController;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoViewTexture(Context context) {
        super(context);
        init(context);
    }

    public IjkVideoViewTexture(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IjkVideoViewTexture(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mTextureView = new TextureView(context);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The texture may arrive before or after the player; whichever comes second links
                // them.
                mSurface = new Surface(surface);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (mMediaPlayer != null) {
                    // The player lets go of the surface before it is released. Returning true lets
                    // the TextureView release its SurfaceTexture.
                    mMediaPlayer.setSurface(null);
                }
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public void setVideoPath(String path) {
        setVideoPath(path, null);
    }

    /** Plays {@code path} (a local path or a URL) with these HTTP headers. */
    public void setVideoPath(String path, Map<String, String> headers) {
        // release(false) keeps the target, so a start() asked before the path is set still plays
        // once prepared.
        mSeekWhenPrepared = 0;
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        // Passed as is, and setOnInfoListener also updates a live player.
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        mMediaPlayer.setSpeed(mSpeed);
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        mMediaPlayer.setDataSource(getContext(), Uri.parse(path), headers);
        mMediaPlayer.prepareAsync();
        // onPrepared moves this on to PREPARED.
        mCurrentState = STATE_PREPARING;
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // The caller's listener runs before the pending seek and start, so during it the video
            // is prepared but not yet playing.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target is completed too, so nothing restarts on its own.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.e(TAG, "error " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            // The toast shows only when there is no listener or the listener returns false.
            if (mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra)) {
                return true;
            }
            Toast.makeText(getContext(), R.string.VideoView_error_text_unknown, Toast.LENGTH_SHORT).show();
            return true;
        }
    };

    /**
     * True only with a player in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Recorded even when not ready, so a start before prepare happens in onPrepared.
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        // A pause while preparing cancels a pending start.
        mTargetState = STATE_PAUSED;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Before prepare only the last seek is kept.
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // -1 until prepared, while the position reads 0.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    /** Back to idle; the source stays with the player until a new one is set. */
    public void reset() {
        if (mMediaPlayer != null) {
            // The player object is kept, but start() only records the target until setVideoPath
            // makes a new one.
            mMediaPlayer.reset();
        }
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    public void stopPlayback() {
        // Also clears the target, so nothing starts later.
        release(true);
    }

    /** Releases the player; {@code clearTargetState} also forgets a pending start. */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    /** No player is kept for play in the background: nothing to stop. */
    public void stopBackgroundPlay() {
    }

    /** The frame on screen, or null before the texture is ready. */
    public Bitmap getCurrentFrame() {
        // TextureView.getBitmap() makes a new bitmap at the view's size on each call.
        return mTextureView.isAvailable() ? mTextureView.getBitmap() : null;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpeed(speed);
        }
    }

    public float getSpeed() {
        return mSpeed;
    }

    public ITrackInfo[] getTrackInfo() {
        // An empty array without a player, so callers can loop over it without a null check.
        return mMediaPlayer != null ? mMediaPlayer.getTrackInfo() : new IjkTrackInfo[0];
    }

    /** Index in {@link #getTrackInfo()} of the selected track of that type, or -1. */
    public int getSelectedTrack(int trackType) {
        return mMediaPlayer != null ? mMediaPlayer.getSelectedTrack(trackType) : -1;
    }

    public void selectTrack(int track) {
        if (mMediaPlayer != null) {
            mMediaPlayer.selectTrack(track);
        }
    }

    public void deselectTrack(int track) {
        if (mMediaPlayer != null) {
            mMediaPlayer.deselectTrack(track);
        }
    }

    /** Lays {@code controller} over the video, hidden until a touch. */
    public void setMediaController(CustomVideoController controller) {
        if (mMediaController != null) {
            removeView(mMediaController);
        }
        mMediaController = controller;
        // Added after the TextureView, so it draws above the video.
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller.setMediaPlayer(this);
        controller.hide();
    }

    /** Shows the controller; the touch goes on to the activity (swipes for brightness and volume). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mMediaController != null && isInPlaybackState()) {
            mMediaController.show();
        }
        // Returning false on ACTION_DOWN sends the rest of the gesture elsewhere, so only the down
        // shows the controller.
        return false;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnInfoListener(listener);
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is not tracked, so the controller always sees 100.
        return 100;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
