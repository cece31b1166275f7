package cn.fentelin.udrive.preview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The previews call setVideoPath, seekTo(saved position) and start() at once, before the player is
 * prepared: the view must do them once it is; a missing file must reach the preview's error listener.
 */
@RunWith(RobolectricTestRunner.class)
public class IjkVideoViewTextureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void seeksAndStartsOncePreparedAndReportsAMissingFile() throws Exception {
        IjkVideoViewTexture view = new IjkVideoViewTexture(RuntimeEnvironment.getApplication());
        // A one-element array, so the error listener lambda can count calls.
        final int[] errors = {0};
        view.setOnErrorListener((mp, what, extra) -> {
            errors[0]++;
            return true;
        });

        File video = folder.newFile("movie.mp4");
        view.setVideoPath(video.getPath());
        view.seekTo(90000);
        view.start();
        // Nothing is prepared before the main looper runs, so start() must not report playing yet.
        assertFalse(view.isPlaying());
        // Idling the main looper runs the prepare callbacks; the queued seek and start must take
        // effect there.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isPlaying());
        assertEquals(90000, view.getCurrentPosition());

        // This file is never created, so preparing it fails and must reach the error listener
        // exactly once.
        view.setVideoPath(new File(folder.getRoot(), "gone.mp4").getPath());
        view.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors[0]);
        assertFalse(view.isPlaying());
    }
}
