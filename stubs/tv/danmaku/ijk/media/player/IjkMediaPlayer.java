// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media, native code for Android only, not
// served). It decodes nothing: it plays on a clock so that the previews can run.
// - prepareAsync() answers on the next turn of the player's looper: an existing local file, or any
//   http(s)/content/... source, is prepared; a local path (or file: URI) that does not exist gives
//   onError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO).
// - No media is parsed, so every source lasts DURATION_MS (five minutes).
// - While started the position runs with SystemClock.uptimeMillis(), times the speed; at the
//   duration the player stops and onCompletion is called.
// - It reports one video and one audio track; it never buffers (no info or buffering callbacks).
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final long DURATION_MS = 5 * 60 * 1000;

    private final Handler handler;
    private final IjkTrackInfo[] tracks = {
            new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
            new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, "und")};
    private final boolean[] selected = {true, true};

    private String source;
    private boolean prepared;
    private boolean playing;
    private long position;
    private long startedAt;
    private float speed = 1f;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            playing = false;
            position = DURATION_MS;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Nothing native to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /** Nothing native to profile. */
    public static void native_profileBegin(String libName) {
    }

    /**
     * Does nothing, unlike ijkplayer, which ends its native profiling here.
     */
    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) {
        source = path;
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        source = uri.toString();
    }

    /** Draws nothing: there are no frames to show. */
    public void setSurface(Surface surface) {
    }

    @Override
    public void prepareAsync() {
        final String preparing = source;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (preparing == null || !preparing.equals(source)) {
                    return; // reset or another source meanwhile
                }
                if (isMissingLocalFile(preparing)) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                    }
                    return;
                }
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    private static boolean isMissingLocalFile(String source) {
        Uri uri = Uri.parse(source);
        if (uri.getScheme() == null) {
            return !new File(source).exists();
        }
        return "file".equals(uri.getScheme()) && !new File(uri.getPath()).exists();
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (position >= DURATION_MS) {
            position = 0;
        }
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        scheduleCompletion();
    }

    @Override
    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completion);
        }
    }

    @Override
    public void seekTo(long msec) {
        position = Math.max(0, Math.min(msec, DURATION_MS));
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    public void setSpeed(float speed) {
        if (playing) {
            position = getCurrentPosition();
            startedAt = SystemClock.uptimeMillis();
        }
        this.speed = speed;
        if (playing) {
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, (long) ((DURATION_MS - position) / speed));
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        long run = (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        return Math.min(DURATION_MS, position + run);
    }

    @Override
    public long getDuration() {
        return prepared ? DURATION_MS : 0;
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        source = null;
        prepared = false;
        playing = false;
        position = 0;
    }

    @Override
    public void release() {
        reset();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        return tracks;
    }

    /** Index of the selected track of that type, or -1. */
    public int getSelectedTrack(int trackType) {
        for (int i = 0; i < tracks.length; i++) {
            if (selected[i] && tracks[i].getTrackType() == trackType) {
                return i;
            }
        }
        return -1;
    }

    public void selectTrack(int track) {
        if (track >= 0 && track < tracks.length) {
            selected[track] = true;
        }
    }

    public void deselectTrack(int track) {
        if (track >= 0 && track < tracks.length) {
            selected[track] = false;
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Never buffers: nothing to report. */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    /** Never buffers: nothing to report. */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }
}
