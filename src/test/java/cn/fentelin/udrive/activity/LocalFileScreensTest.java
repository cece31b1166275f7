/*
 * Drives the local-storage pickers, the share target and the default-folder setting against
 * Robolectric's external storage directory. setUp creates docs/sub there and clears the local
 * server's download folder setting. The folder-list helpers names and open come from
 * RemoteFileScreensTest. Each test reads the outcome from wherever the screen leaves it: the
 * MySubjects singletons, files on disk, or Configurations.
 */
package cn.fentelin.udrive.activity;

import static cn.fentelin.udrive.activity.RemoteFileScreensTest.names;
import static cn.fentelin.udrive.activity.RemoteFileScreensTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;

/** The file screens that work on the phone's storage, each started with the intent its starter sends. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileScreensTest {

    private Application app;
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        root = Environment.getExternalStorageDirectory();
        // One mkdirs call creates both docs and docs/sub.
        new File(root, "docs/sub").mkdirs();
        MyLocalHostServer.getInstance().setDownloadDir(null);
    }

    @Test
    public void localPickersReportTheChosenFolderAndRefuseTheFileOwnFolder() throws Exception {
        File file = new File(root, "docs/a.txt");
        Files.write(file.toPath(), "a".getBytes());
        // The selection subject is a shared singleton, so it is emptied first to make a.txt the
        // only selected file.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()
                .add(new LocalFileAdapter(MyLocalHostServer.getInstance(), file));
        // Both pickers go through the same steps; only the confirm button and the subject that
        // receives the chosen path differ.
        for (Class<? extends Activity> type : Arrays.asList(ActivityCopyToLocal.class, ActivityMoveToLocal.class)) {
            Activity picker = Robolectric.buildActivity(type).setup().get();
            ListView lv = picker.findViewById(R.id.lv_folders);
            assertTrue(names(lv).contains("sub")); // opens at the file's folder
            int button = type == ActivityCopyToLocal.class ? R.id.btn_copy : R.id.btn_move;
            // Confirming in the folder that already holds the file is refused with a toast, and
            // the picker stays open for the next step.
            picker.findViewById(button).performClick();
            assertEquals("The file is already in this folder", ShadowToast.getTextOfLatestToast());
            open(lv, "sub");
            // After moving into sub, the same button is accepted and finishes the picker.
            picker.findViewById(button).performClick();
            assertTrue(picker.isFinishing());
            SmartPath chosen = type == ActivityCopyToLocal.class ? MySubjects.getInstance().getCopyToSubject().getPath()
                    : MySubjects.getInstance().getMoveToSubject().getPath();
            // The chosen path reads back as the absolute path of docs/sub.
            assertEquals(new File(root, "docs/sub").getPath(), chosen.namePath());
        }
    }

    @Test
    public void sharedStreamIsSavedIntoTheChosenFolder() throws Exception {
        File shared = new File(root, "note.txt");
        Files.write(shared.toPath(), "shared from another app".getBytes());
        // The intent has the form another app sends when it shares a file: ACTION_SEND, a
        // text/plain type and the file Uri as the stream extra.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // Resolving through the package manager checks that the manifest routes this intent to
        // ActivityShare, not just that the screen works when started directly.
        ResolveInfo handler = app.getPackageManager().resolveActivity(send, 0);
        assertEquals(ActivityShare.class.getName(), handler.activityInfo.name);

        Activity share = Robolectric.buildActivity(ActivityShare.class, send).setup().get();
        // Choosing internal storage first lists the storage root, where docs can be opened.
        share.findViewById(R.id.ll_internal_storage).performClick();
        open((ListView) share.findViewById(R.id.lv_download_dir), "docs");
        share.findViewById(R.id.btn_download).performClick();
        // The copy must match the shared file byte for byte.
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(new File(root, "docs/note.txt").toPath()));
    }

    @Test
    public void chosenDefaultFolderIsSavedAndListedNextTime() {
        // Clearing the saved default first gives the first screen a known starting point.
        Configurations.setDefaultLocalRootPath("", app);
        Activity first = Robolectric.buildActivity(ActivitySetDefaultShowingDir.class).setup().get();
        open((ListView) first.findViewById(R.id.lv_local_dir), "docs");
        first.findViewById(R.id.btn_confirm).performClick();
        assertTrue(first.isFinishing());
        // The choice is saved as an absolute path.
        assertEquals(new File(root, "docs").getPath(), Configurations.getDefaultLocalRootPath());

        Activity next = Robolectric.buildActivity(ActivitySetDefaultShowingDir.class).setup().get();
        // The next screen shows the saved folder relative to the storage root, "/docs", although
        // the stored value is absolute.
        assertEquals("/docs", ((TextView) next.findViewById(R.id.tv_dir)).getText().toString());
        // The next screen also opens inside docs, so its list shows sub.
        assertTrue(names((ListView) next.findViewById(R.id.lv_local_dir)).contains("sub"));
    }
}
