package cn.fentelin.udrive.util;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays an animation-list drawable frame by frame, loading each frame only when it is shown
 * (an AnimationDrawable would hold all its frames in memory at once).
 */
public class MyAnimationDrawable {

    private static final String TAG = "MyAnimationDrawable";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    // the pass running on each view: a new call on the same view stops the older pass
    private static final Map<ImageView, Object> sRunning = new WeakHashMap<>();

    /**
     * Shows once the frames of the animation-list {@code resourceId} in {@code imageView},
     * each for its android:duration; runs {@code onStart} before the first frame and
     * {@code onComplete} after the last (both may be null). A drawable that is not an
     * animation-list of frame resources is simply shown.
     */
    public static void animateRawManuallyFromXML(int resourceId, ImageView imageView,
                                                 Runnable onStart, Runnable onComplete) {
        if (imageView == null) {
            return;
        }
        List<int[]> frames = loadFrames(imageView.getResources(), resourceId);
        Object token = new Object();
        sRunning.put(imageView, token);
        if (onStart != null) {
            onStart.run();
        }
        if (frames.isEmpty()) {
            imageView.setImageResource(resourceId);
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        showFrame(imageView, frames, 0, token, onComplete);
    }

    private static void showFrame(final ImageView imageView, final List<int[]> frames, final int index,
                                  final Object token, final Runnable onComplete) {
        int[] frame = frames.get(index);
        imageView.setImageResource(frame[0]);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sRunning.get(imageView) != token) {
                    return;
                }
                if (index + 1 < frames.size()) {
                    showFrame(imageView, frames, index + 1, token, onComplete);
                } else {
                    sRunning.remove(imageView);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }
        }, frame[1]);
    }

    // {drawable res id, duration ms} of each <item> of the animation-list
    private static List<int[]> loadFrames(Resources res, int resourceId) {
        List<int[]> frames = new ArrayList<>();
        XmlResourceParser parser = null;
        try {
            parser = res.getXml(resourceId);
            int event = parser.getEventType();
            boolean inList = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("animation-list".equals(parser.getName())) {
                        inList = true;
                    } else if (inList && "item".equals(parser.getName())) {
                        int drawable = parser.getAttributeResourceValue(ANDROID_NS, "drawable", 0);
                        int duration = parser.getAttributeIntValue(ANDROID_NS, "duration", 0);
                        if (drawable != 0) {
                            frames.add(new int[]{drawable, Math.max(0, duration)});
                        }
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // not an XML drawable (e.g. a bitmap), or unreadable: shown as it is
            Log.w(TAG, "no frames in resource " + resourceId + ": " + e.getMessage());
            frames.clear();
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return frames;
    }
}
