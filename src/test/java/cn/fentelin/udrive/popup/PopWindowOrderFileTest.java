/*
 * Checks that tapping the order popup's rows changes how FileSorter orders a real local listing,
 * and that observers of the shared sort subject hear each change. The sort subject is a singleton
 * shared with the rest of the app, so reset puts both its values back to 0 after the test and the
 * observer is detached in finally. listed() reads the temporary folder through LocalServer and
 * sorts it with a new FileSorter on every call, so each assertion sees the sort state at that
 * moment.
 */
package cn.fentelin.udrive.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

/** The order popup sets the sort key that FileSorter, and so every file view, orders by. */
@RunWith(RobolectricTestRunner.class)
public class PopWindowOrderFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MySubjects.SortSubject sort = MySubjects.getInstance().getSortSubject();

    /**
     * Sort key and sort number are global; both go back to 0 so later tests start from the same
     * state.
     */
    @After
    public void reset() {
        sort.setSort(0);
        sort.setSortNum(0);
    }

    private List<String> listed() {
        SmartPath dir = new SmartPath(tmp.getRoot().getPath(), tmp.getRoot().getPath(), true);
        AbsFile[] files = new LocalServer(RuntimeEnvironment.getApplication()).listFiles(dir, null, null);
        List<AbsFile> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, new FileSorter());
        List<String> names = new ArrayList<>();
        for (AbsFile f : list) names.add(f.getFileName());
        return names;
    }

    @Test
    public void choosingTimeThenNameReordersTheList() throws Exception {
        long now = System.currentTimeMillis();
        String[] names = {"b.txt", "A.txt", "c.txt"};
        for (int i = 0; i < names.length; i++) {
            File f = tmp.newFile(names[i]);
            // Times step back 100000 ms per file: b is now minus 100 s, A minus 200 s, c minus 300
            // s.
            f.setLastModified(now - 100000L * (i + 1)); // b newest, c oldest
        }
        // A folder, expected first in every order below.
        tmp.newFolder("z");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> notified = new ArrayList<>();
        // Records each id the subject notifies with.
        IObserver observer = id -> notified.add(id);
        sort.Attach(observer);
        try {
            // Name order ignores case here: A.txt comes before b.txt.
            assertEquals(Arrays.asList("z", "A.txt", "b.txt", "c.txt"), listed());

            View content = LayoutInflater.from(activity).inflate(R.layout.popup_order, null);
            PopWindowOrderFile popup = new PopWindowOrderFile(activity, new View(activity), content,
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, true);
            popup.show();
            // Choosing time closes the popup, shows the time row's mark and reorders newest first.
            content.findViewById(R.id.ll_order_time).performClick();
            assertFalse(popup.isShowing());
            assertEquals(View.VISIBLE, content.findViewById(R.id.iv_order_time_select).getVisibility());
            assertEquals(Arrays.asList("z", "b.txt", "A.txt", "c.txt"), listed());

            sort.setSortNum(1); // the file view's second tap on "time" turns the direction
            assertEquals(Arrays.asList("z", "c.txt", "A.txt", "b.txt"), listed());
            sort.setSortNum(0);

            // Back to name order; the time mark is hidden again.
            content.findViewById(R.id.ll_order_name).performClick();
            assertEquals(Arrays.asList("z", "A.txt", "b.txt", "c.txt"), listed());
            assertEquals(View.GONE, content.findViewById(R.id.iv_order_time_select).getVisibility());

            content.findViewById(R.id.ll_order_name).performClick(); // already by name: nothing to tell
            // One notification for time and one for name: the second name tap and the direct
            // setSortNum calls add none.
            assertEquals(2, notified.size());
        } finally {
            // Detached in finally so the singleton does not keep this test's observer.
            sort.Detach(observer);
        }
    }
}
