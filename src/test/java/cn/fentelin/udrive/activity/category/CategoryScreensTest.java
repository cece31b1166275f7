/*
 * Writes one file of each kind (a JPEG, an MP4, an MP3 and a text file) under the emulated
 * external storage and points the shared server subject at the phone itself. It then opens the
 * photo, video and music screens one at a time and checks that each lists exactly its one matching
 * file. The screens fill their lists after setup returns, so the test keeps running the main
 * looper until an entry appears. It then waits once more, so entries that arrive late would show
 * up as extras and fail the check.
 */
package cn.fentelin.udrive.activity.category;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.fentelin.udrive.model.ClassifiedPhoto;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/** Each category screen lists only the phone's files of its type. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {

    /**
     * The photo screen keeps ClassifiedPhoto wrappers and every other screen is cast to
     * ActivityCategoryFiles, so a new category screen outside those two types would make this cast
     * throw.
     */
    private static List<String> found(ActivityCategoryBase screen) {
        List<String> names = new ArrayList<>();
        if (screen instanceof ActivityCategoryPhotos) {
            for (ClassifiedPhoto p : ((ActivityCategoryPhotos) screen).photos) names.add(p.getAbsFile().getFileName());
        } else {
            for (AbsFile f : ((ActivityCategoryFiles) screen).fileList) names.add(f.getFileName());
        }
        return names;
    }

    @Test
    public void eachCategoryListsOnlyItsType() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The MP3 sits one folder deeper to show that nested files are found. The text file
        // belongs to none of the three screens, so it must never be listed.
        for (String path : new String[]{"DCIM/p.jpg", "Movies/v.mp4", "Music/deep/m.mp3", "Documents/d.txt"}) {
            File f = new File(root, path);
            // Files.write does not create parent folders, so DCIM, Movies, Music/deep and
            // Documents are made first.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), path.getBytes());
        }
        // Set before any screen is built, so each screen lists the phone's storage.
        MySubjects.getInstance().getServerSubject().setCurrentLocal(true);
        Object[][] cases = {{ActivityCategoryPhotos.class, "p.jpg"}, {ActivityCategoryVideos.class, "v.mp4"},
                {ActivityCategoryMusics.class, "m.mp3"}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            ActivityCategoryBase screen = Robolectric.buildActivity((Class<ActivityCategoryBase>) c[0])
                    .setup().windowFocusChanged(true).get();
            // Polls at most 100 times at 50 ms, about 5 seconds, and stops as soon as anything is
            // listed.
            for (int i = 0; i < 100 && found(screen).isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more 200 ms pause and looper run lets late or duplicate entries land before the
            // exact comparison.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // c[1] is typed Object, so Arrays.asList wraps it as a one-element list; the screen
            // must list that name and nothing else.
            assertEquals(Arrays.asList(c[1]), found(screen));
        }
    }
}
