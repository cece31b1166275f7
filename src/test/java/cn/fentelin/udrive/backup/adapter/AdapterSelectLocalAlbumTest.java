/*
 * Builds AdapterSelectLocalAlbum with one local album and a path map that already sends a
 * different local folder to the server name Holiday, so choosing the album clashes with that name.
 * Toggling position 1 shows the clash alert. Confirming maps the album to the existing name, while
 * cancelling opens a name editor whose accepted value becomes the mapping. The adapter writes its
 * choices into the same pathMap the test holds, so each result is read from there. Every click is
 * followed by a main-looper run, so the next dialog is showing before ShadowDialog.getLatestDialog
 * fetches it.
 */
package cn.fentelin.udrive.backup.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.fentelin.udrive.R;

/** Choosing an album whose name already stands on the server: DialogAlert merges or asks DialogEditText for a new name. */
@RunWith(RobolectricTestRunner.class)
public class AdapterSelectLocalAlbumTest {

    private static final String HOLIDAY = "/storage/Pictures/Holiday";
    /**
     * Handed to the adapter and filled by it; a key is present only while that album is chosen.
     */
    private final HashMap<String, String> pathMap = new HashMap<>();
    private AdapterSelectLocalAlbum adapter;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, List<String>> album = new HashMap<>();
        album.put(HOLIDAY, new ArrayList<String>());
        // Only the value "Holiday" causes the clash; this entry must survive any rename of the new
        // album.
        pathMap.put("/storage/Other/Holiday", "Holiday");
        adapter = new AdapterSelectLocalAlbum(activity, album, pathMap);
        adapter.generateKeyList(); // the camera folder first, then Holiday
    }

    private Dialog toggleHoliday() {
        // Position 1 is the Holiday album in the generated key order.
        adapter.toggleSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names the folder {@code refused} (a space is not allowed: a toast, nothing chosen), then {@code accepted}. */
    private String rename(String refused, String accepted) {
        for (String value : new String[]{refused, accepted}) {
            // A refused name leaves the album unchosen, so each round toggles again and cancels
            // the alert to reach the editor.
            click(toggleHoliday(), R.id.btn_cancel);
            Dialog edit = ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.edt_text)).setText(value);
            click(edit, R.id.btn_comfirm);
            if (value.equals(refused)) assertFalse(pathMap.containsKey(HOLIDAY));
        }
        return pathMap.get(HOLIDAY);
    }

    @Test
    public void confirmMergesIntoTheExistingFolder() {
        Dialog alert = toggleHoliday();
        assertEquals("The folder \"Holiday\" already exists on the server",
                ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        // Confirming closes the alert and maps the album to the server name that already exists,
        // so both local folders share one server folder.
        click(alert, R.id.btn_confirm);
        assertFalse(alert.isShowing());
        assertEquals("Holiday", pathMap.get(HOLIDAY));

        toggleHoliday(); // selected: a second toggle removes it without asking
        // The second toggle neither shows the alert nor leaves the key in the map.
        assertFalse(pathMap.containsKey(HOLIDAY));
    }

    @Test
    public void cancelAsksForANewNameAndRefusesAnEmptyOne() {
        click(toggleHoliday(), R.id.btn_cancel);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.edt_text);
        // The editor starts filled with the clashing name.
        assertEquals("Holiday", name.getText().toString());

        // The delete button empties the field; confirming an empty name shows a toast and chooses
        // nothing.
        click(edit, R.id.edt_delete);
        click(edit, R.id.btn_comfirm);
        assertEquals("The folder name is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(pathMap.containsKey(HOLIDAY));

        assertEquals("Holiday2", rename("Holiday 2", "Holiday2"));
        // Renaming the new album leaves the existing mapping for the other folder unchanged.
        assertTrue(pathMap.containsKey("/storage/Other/Holiday"));
    }
}
