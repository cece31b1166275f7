/*
 * Runs the settings screens under Robolectric, each built from a plain intent to its own class:
 * speed limits, cache clearing, about, declaration, policy and identifier. The speed test puts one
 * running task in each direction into the shared TaskUtil lists to check that the typed limits
 * reach running tasks. tearDown empties both lists because TaskUtil is a singleton that outlives a
 * test. Steps that go through a dialog are completed by finding the latest dialog and clicking its
 * confirm button.
 */
package cn.fentelin.udrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.TaskUtil;

/** The settings screens, started as FragmentSettings and ActivityAbout start them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared task singleton; tests add to its running lists directly.
     */
    private final TaskUtil tasks = TaskUtil.getInstance();

    @After
    public void tearDown() {
        // Both running lists are emptied, so the tasks added by the speed test do not remain in
        // later tests.
        tasks.getRunningTaskList(0).clear();
        tasks.getRunningTaskList(1).clear();
    }

    private <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    /**
     * Each setting row is an included item view, and its shown value is the tv_item_content text
     * inside that row.
     */
    private static String content(Activity screen, int row) {
        return ((TextView) screen.findViewById(row).findViewById(R.id.tv_item_content)).getText().toString();
    }

    /**
     * Builds an anonymous NormalTask subclass for f.txt in the given direction. It serves only to
     * read back the speed limit the screen assigns.
     */
    private static MyAbsTask runningTask(int direction) {
        return new NormalTask("LOCAL_SERVER", "LOCAL_SERVER", "", "nas", "/a", "/a", "/b", "/b",
                "f.txt", "f.txt", 10, false, direction, 0f) {
        };
    }

    /**
     * The setting row opens an input dialog; the value is typed into its text field and confirmed.
     */
    private static void typeSpeed(String value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_text)).setText(value);
        dialog.findViewById(R.id.btn_comfirm).performClick();
    }

    @Test
    public void speedLimitsAreSavedAndAppliedToRunningTasks() {
        MyAbsTask upload = runningTask(0);
        MyAbsTask download = runningTask(1);
        tasks.getRunningTaskList(0).add(upload);
        tasks.getRunningTaskList(1).add(download);
        ActivitySetSpeed screen = start(ActivitySetSpeed.class);
        // With no limit saved, the row reads "Unlimited".
        assertEquals("Unlimited", content(screen, R.id.setting_item_upload_speed));

        screen.findViewById(R.id.setting_item_upload_speed).performClick();
        typeSpeed("512");
        screen.findViewById(R.id.setting_item_download_speed).performClick();
        typeSpeed("256");

        // Configurations keeps the typed values in KB/s.
        assertEquals(512f, Configurations.getUploadSpeedShow(app), 0f);
        assertEquals(256f, Configurations.getDownloadSpeedShow(app), 0f);
        // KB/s shared among the running tasks of each direction, in bytes/s
        assertEquals(512f * 1024, upload.getSpeedLimited(), 0f);
        assertEquals(256f * 1024, download.getSpeedLimited(), 0f);
        // Shown with one decimal place, so the typed 512 reads "512.0 KB/s".
        assertEquals("512.0 KB/s", content(screen, R.id.setting_item_upload_speed));
        assertEquals("256.0 KB/s", content(screen, R.id.setting_item_download_speed));

        screen.findViewById(R.id.setting_item_upload_speed).performClick();
        // A value that is not a number is ignored, and the saved 512 stays.
        typeSpeed("fast");
        assertEquals(512f, Configurations.getUploadSpeedShow(app), 0f);
    }

    @Test
    public void clearAllEmptiesImageFileAndVideoHistoryCaches() throws IOException {
        // Puts a 2048-byte entry named "thumb" into the image disk cache; the writer reports
        // success by returning true and failure by returning false.
        ImageLoader.getInstance().getImageDiskLRUCache().put("thumb", os -> {
            try {
                os.write(new byte[2048]);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // Files are placed under UCloud on external storage and under videohistory in the app's
        // files directory, the locations whose emptying is checked below.
        File files = new File(Environment.getExternalStorageDirectory(), "UCloud");
        File history = new File(app.getFilesDir(), "videohistory");
        files.mkdirs();
        history.mkdirs();
        Files.write(new File(files, "opened.pdf").toPath(), new byte[4096]);
        Files.write(new File(history, "frame.jpg").toPath(), new byte[16]);
        ActivityClearCache screen = start(ActivityClearCache.class);
        // The 4096-byte file shows as "4.0 KB" in the file-cache row.
        assertEquals("4.0 KB", content(screen, R.id.setting_item_file_cache));

        // Clear all first asks for confirmation. Only after the dialog's confirm is clicked are
        // the image cache, both folders and both rows expected to be empty.
        screen.findViewById(R.id.btn_clear_all).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_comfirm).performClick();

        assertEquals(0, ImageLoader.getInstance().getCachedImageSize());
        assertEquals(0, files.list().length);
        assertEquals(0, history.list().length);
        assertEquals("0 B", content(screen, R.id.setting_item_image_cache));
        assertEquals("0 B", content(screen, R.id.setting_item_file_cache));
    }

    @Test
    public void aboutDeclarePolicyAndIdentifierOpen() {
        ActivityAbout about = start(ActivityAbout.class);
        // The shown version string is expected to be "1.0".
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // Each about row starts a screen, which the test builds from the recorded intent.
        about.findViewById(R.id.vsi_functions).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        ActivityDeclare declare = Robolectric.buildActivity(ActivityDeclare.class, next).setup().get();
        assertTrue(((TextView) declare.findViewById(R.id.tv_declare)).getText().toString().startsWith("UDrive"));

        about.findViewById(R.id.vsi_policy).performClick();
        next = shadowOf(about).getNextStartedActivity();
        ActivityPolicy policy = Robolectric.buildActivity(ActivityPolicy.class, next).setup().get();
        // The policy screen loads a page bundled in the app's assets into its WebView.
        assertEquals("file:///android_asset/unascloud_privacy.html",
                shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());

        // The IP row is marked as selected at first. Choosing the alias row stores identifier 1
        // and hides the IP mark.
        ActivityIdentifier identifier = start(ActivityIdentifier.class);
        View ipMark = identifier.findViewById(R.id.setting_item_ip).findViewById(R.id.iv_item_selected);
        assertEquals(View.VISIBLE, ipMark.getVisibility());
        identifier.findViewById(R.id.setting_item_alias).performClick();
        assertEquals(1, Configurations.getServerIdentifier());
        assertEquals(View.INVISIBLE, ipMark.getVisibility());
    }
}
