/*
 * Fills a temporary folder with one subfolder and two files, lists it through MyLocalHostServer
 * and sorts the result with FileSorter. The grid test then binds rows to check their names and
 * which thumbnail and selection views are visible. It clicks the small selection mark and checks
 * that the shared mode and selected-files subjects change, and that rebound rows reflect them. The
 * list test checks the name and modification-date text of one row. Because those subjects are
 * process-wide singletons, reset puts them back after every test.
 */
package cn.fentelin.udrive.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/** A phone folder in the file views' grid (AdapterFile_r) and list (AdapterFile): names, icons, dates, selection. */
@RunWith(RobolectricTestRunner.class)
public class AdapterFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Without this reset, mode 1 and the selected file from the grid test would carry into later
     * tests.
     */
    @After
    public void reset() {
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
    }

    /**
     * The tests depend on the sorted order that the assertions show: docs at 0, note.txt at 1 and
     * photo.jpg at 2.
     */
    private List<AbsFile> listFolder() throws Exception {
        tmp.newFolder("docs");
        File note = tmp.newFile("note.txt");
        // A fixed timestamp, compared later through TimeUtil's own formatting, so the expected
        // text follows whatever format TimeUtil produces.
        note.setLastModified(1600000000000L);
        tmp.newFile("photo.jpg");
        SmartPath dir = new SmartPath(tmp.getRoot().getPath(), tmp.getRoot().getPath(), true);
        // The sorted list is the one the adapters receive, so positions in the tests index into it
        // directly.
        List<AbsFile> files = new ArrayList<>(Arrays.asList(MyLocalHostServer.getInstance().listFiles(dir, null, null)));
        Collections.sort(files, new FileSorter());
        return files;
    }

    /**
     * A new holder is created for each bind, so every check sees a freshly bound view, not one
     * left over from an earlier state. The cast matches the holder type that onBindViewHolder
     * accepts.
     */
    private static RecyclerView.ViewHolder bind(AdapterFile_r adapter, FrameLayout parent, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((AdapterFile_r.MyTVHolder) holder, position);
        return holder;
    }

    @Test
    public void gridShowsNamesAndIconsAndEntersSelectionFromARow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AbsFile> files = listFolder();
        AdapterFile_r adapter = new AdapterFile_r(activity, files, 1);
        FrameLayout parent = new FrameLayout(activity);
        // One item per listed entry: the folder and the two files.
        assertEquals(3, adapter.getItemCount());

        View folder = bind(adapter, parent, 0).itemView;
        assertEquals("docs", ((TextView) folder.findViewById(R.id.name)).getText().toString());
        // A folder row shows the small thumbnail and hides the big one; the photo row below is the
        // opposite.
        assertEquals(View.VISIBLE, folder.findViewById(R.id.iv_thumbnail).getVisibility());
        assertEquals(View.GONE, folder.findViewById(R.id.iv_thumbnail_big).getVisibility());
        View photo = bind(adapter, parent, 2).itemView;
        assertEquals("photo.jpg", ((TextView) photo.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.iv_thumbnail_big).getVisibility());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.iv_select_small).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.iv_select_big).getVisibility());

        // Clicking the small mark on a row both enters selection mode (mode 1) and selects that
        // row's file, and only that file.
        photo.findViewById(R.id.iv_select_small).performClick();
        assertEquals(1, MySubjects.getInstance().getModeSubject().getMode());
        assertEquals(Collections.singletonList(files.get(2)), MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        // Views bound before the click are not refreshed, so both rows are bound again to see
        // selection mode. In it the big mark is shown and its selected state follows the
        // selected-files list: true for the photo, false for the folder.
        photo = bind(adapter, parent, 2).itemView;
        folder = bind(adapter, parent, 0).itemView;
        assertEquals(View.VISIBLE, photo.findViewById(R.id.iv_select_big).getVisibility());
        assertTrue(photo.findViewById(R.id.iv_select_big).isSelected());
        assertFalse(folder.findViewById(R.id.iv_select_big).isSelected());
    }

    @Test
    public void listShowsTheModificationDate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AbsFile> files = listFolder();
        AdapterFile adapter = new AdapterFile(activity, files);
        // Position 1 is note.txt after sorting. A null convertView makes the adapter inflate a new
        // row.
        View note = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("note.txt", ((TextView) note.findViewById(R.id.tv_file_name)).getText().toString());
        assertEquals(TimeUtil.getModifyTimeFormat(1600000000000L),
                ((TextView) note.findViewById(R.id.tv_file_time)).getText().toString());
    }
}
