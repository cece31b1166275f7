/*
 * Drives the remote-file activities under Robolectric against one WebDAV test server, which is
 * started once for the class. The server's root holds an "up" folder for uploads. It also holds a
 * "docs" and "other" tree whose names differ in case, spacing and file-or-folder kind, so each
 * search rule gives a different result. Before every test, setUp points the app's static contracts
 * and the MySubjects singletons at that server and clears the selection, because those statics
 * outlive a test. Each test builds a screen from the intent its starter would send, clicks through
 * it, and builds the started screens and services itself. It then checks the server's files, the
 * task lists or the listed names, using waitUntil and awaitTasks to wait for background work.
 */
package cn.fentelin.udrive.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.ExpandableAdapterUploadTask;
import cn.fentelin.udrive.controls.MySearchBar;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.search.ActivitySearchRule;
import cn.fentelin.udrive.service.TaskIntentService;
import cn.fentelin.udrive.service.UpLoadIntentService;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.widgets.controls.MyToggleButton;

/** The file screens that work on the current WebDAV server, each started with the intent its starter sends. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileScreensTest {

    /**
     * Shared by all tests in the class: created in startServer and stopped in stopServer after the
     * last test.
     */
    private static WebdavTestServer dav;
    /**
     * Rebuilt for each test from dav with the test password, then made the current server in
     * setUp.
     */
    private CommonProtocolServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        dav = new WebdavTestServer();
        // Uploads land in "up"; setWritable(true, false) grants write permission to every user
        // rather than only the owner, so file permissions do not refuse the server's writes there.
        File up = new File(dav.root, "up");
        up.mkdir();
        up.setWritable(true, false);
        // "docs/report" is a folder whose name equals the search key, "docs/sub" is the folder the
        // pickers choose, and "other" lies outside docs so only a search from the root reaches it.
        for (String dir : new String[]{"docs/report", "docs/sub", "other"}) new File(dav.root, dir).mkdirs();
        // Each file holds "content of " followed by its relative path, so the byte comparisons
        // after a transfer also tell the files apart.
        for (String f : new String[]{"docs/Report.txt", "docs/old report.txt", "other/report.txt", "docs/a.txt"}) {
            Files.write(new File(dav.root, f).toPath(), ("content of " + f).getBytes());
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        dav.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.onWifi();
        server = dav.server(app, WebdavTestServer.PASSWORD);
        // These are statics, so every test sets them again to the loopback host and to the port
        // the test server listens on.
        Contracts.BASIC_URL = "127.0.0.1";
        Contracts.PORT = String.valueOf(dav.port);
        // Makes the WebDAV server current and marks it as not local, so the screens below work on
        // the remote tree.
        MySubjects.getInstance().getServerSubject().setCurrentServer(server);
        MySubjects.getInstance().getServerSubject().setCurrentLocal(false);
        // The selection is a shared set, so clearing it keeps a file selected in one test from
        // being copied or downloaded in the next.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
    }

    /**
     * Polls up to 200 times. Each round first runs all queued main-looper work, so results posted
     * back from background threads are delivered, then checks done, then sleeps 50 ms. After about
     * 10 s of sleeping it fails with "timed out".
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Collects the file names of the adapter items that are AbsFile, in adapter order, and skips
     * any other kind of item.
     */
    static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof AbsFile) names.add(((AbsFile) adapter.getItem(i)).getFileName());
        }
        return names;
    }

    /**
     * Clicks the row at the position of that name in names(lv), passing no view and an id of 0.
     */
    static void open(ListView lv, String name) {
        lv.performItemClick(null, names(lv).indexOf(name), 0);
    }

    /**
     * Lists the folder directly on the server, using the folder as both name path and id path, and
     * returns the entry with exactly that name. It fails with the name as its message if there is
     * none. Tests use it to obtain real AbsFile objects to select.
     */
    private AbsFile remote(String folder, String name) {
        for (AbsFile f : server.listFiles(new SmartPath(folder, folder, true), null)) {
            if (f.getFileName().equals(name)) return f;
        }
        throw new AssertionError(name);
    }

    /**
     * Waits on each task in turn and then asserts that it succeeded; the assertion message is the
     * task's file name.
     */
    private static void awaitTasks(List<MyAbsTask> tasks) throws InterruptedException {
        for (MyAbsTask task : tasks) {
            // Polls every 50 ms until the status reaches 8, for at most 200 rounds (about 10 s); a
            // task that has not finished by then fails the assertion that follows.
            for (int i = 0; i < 200 && task.getStatus() < 8; i++) Thread.sleep(50);
            assertTrue(task.getFileName(), task.isSuccess());
        }
    }

    @Test
    public void albumImagesUploadFromTheUploadEntryAndReachTheFinishedList() throws Exception {
        // A camera-album folder on external storage holds the two images to upload.
        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        album.mkdirs();
        // MediaStoreStandIn is installed before any file is scanned, and each image is passed to
        // scan so that the upload screen's grid has entries to list.
        MediaStoreStandIn.install();
        List<File> images = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.png"}) {
            File f = new File(album, name);
            Files.write(f.toPath(), ("image " + name).getBytes());
            MediaStoreStandIn.scan(f);
            images.add(f);
        }

        // These are the extras the file view sends: "/up" is the upload target, as both its name
        // path and its id path.
        Intent fromFileView = new Intent(app, ActivityUploadServer.class).putExtra("namepath", "/up").putExtra("idpath", "/up");
        Activity entry = Robolectric.buildActivity(ActivityUploadServer.class, fromFileView).setup().get();
        entry.findViewById(R.id.tv_upload_images).performClick();
        // Robolectric records a started activity instead of launching it, so the test reads the
        // intent back, checks its class and builds the screen itself.
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(ActivityUploadImages.class.getName(), next.getComponent().getClassName());
        ActivityController<ActivityUploadImages> controller = Robolectric.buildActivity(ActivityUploadImages.class, next).setup();
        ActivityUploadImages upload = controller.get();
        RecyclerView grid = upload.findViewById(R.id.recycler_all);
        // The grid fills in the background; waiting for a nonzero count keeps the select-all click
        // from acting on an empty grid.
        waitUntil(() -> grid.getAdapter().getItemCount() > 0);

        // Select all in the action bar, then upload. The screen must finish and start the upload
        // service, which the test then runs in-line with handleIntent.
        upload.getActionBar().getCustomView().findViewById(R.id.tv_all).performClick();
        upload.findViewById(R.id.btn_upload).performClick();
        assertTrue(upload.isFinishing());
        Intent service = shadowOf(upload).getNextStartedService();
        Robolectric.buildIntentService(UpLoadIntentService.class, service).create().handleIntent();
        // Direction 0 is the upload list. It is copied before waiting because its contents can
        // change while the tasks run.
        awaitTasks(new ArrayList<>(TaskUtil.getInstance().getRunningTaskList(0)));
        new ExpandableAdapterUploadTask(upload).notifyDataSetChanged(); // the task page refreshes
        // Each uploaded file on the server must hold exactly the local image's bytes.
        for (File f : images) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(dav.root, "up/" + f.getName()).toPath()));
        }

        // TaskIntentService handles an empty intent before the finished list is read. containsAll
        // tolerates other finished tasks already in the shared list.
        Robolectric.buildIntentService(TaskIntentService.class, new Intent()).create().handleIntent();
        Set<String> finished = new HashSet<>();
        for (MyAbsTask t : TaskUtil.getInstance().getFinishedTaskList(0)) finished.add(t.getFileName());
        assertTrue(finished.containsAll(Arrays.asList("a.jpg", "b.png")));
        // Takes the upload screen through its full lifecycle to destruction.
        controller.destroy();
    }

    @Test
    public void downloadGoesIntoTheFolderChosenInTheDownloadPicker() throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(), "Saved");
        saved.mkdirs();
        // Clears any download folder set earlier, so only the picker's choice is in effect.
        MyLocalHostServer.getInstance().setDownloadDir(null);
        Activity picker = Robolectric.buildActivity(ActivityDownloadDir.class).setup().get();
        ListView lv = picker.findViewById(R.id.lv_download_dir);
        // The picker lists folders in the background; "Saved" must be listed before it can be
        // opened.
        waitUntil(() -> names(lv).contains("Saved"));
        // Choose internal storage, open Saved, then confirm; a confirmed download gives the result
        // code RESULT_DODWNLOAD.
        picker.findViewById(R.id.ll_internal_storage).performClick();
        open(lv, "Saved");
        picker.findViewById(R.id.btn_download).performClick();
        assertEquals(ActivityDownloadDir.RESULT_DODWNLOAD, shadowOf(picker).getResultCode());

        // the file view then queues the selected files for download
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(remote("/docs", "a.txt"));
        // Direction 1 asks the service for downloads. The only selected file is docs/a.txt,
        // because setUp cleared the selection.
        Robolectric.buildIntentService(UpLoadIntentService.class, new Intent().putExtra("direction", 1)).create().handleIntent();
        awaitTasks(new ArrayList<>(TaskUtil.getInstance().getRunningTaskList(1)));
        // The saved copy in the chosen folder must match the server's bytes.
        assertArrayEquals(Files.readAllBytes(new File(dav.root, "docs/a.txt").toPath()),
                Files.readAllBytes(new File(saved, "a.txt").toPath()));
    }

    @Test
    public void serverPickersReportTheChosenFolderAndRefuseTheFileOwnFolder() throws Exception {
        // a.txt is the selected file, so "docs" is its own folder, which both pickers must refuse.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(remote("/docs", "a.txt"));
        // The copy and move pickers go through the same steps; they differ only in the confirm
        // button and in the subject that receives the chosen path.
        for (Class<? extends Activity> type : Arrays.asList(ActivityCopyToServer.class, ActivityMoveToServer.class)) {
            Activity picker = Robolectric.buildActivity(type).setup().get();
            ListView lv = picker.findViewById(R.id.lv_folders);
            // The root listing must show "docs" before it is opened, and docs' listing must show
            // "sub", because each folder loads in the background.
            waitUntil(() -> names(lv).contains("docs"));
            open(lv, "docs");
            waitUntil(() -> names(lv).contains("sub"));
            int button = type == ActivityCopyToServer.class ? R.id.btn_copy : R.id.btn_move;
            picker.findViewById(button).performClick();
            // Confirming inside the file's own folder only shows this toast, and the picker stays
            // open.
            assertEquals("The file is already in this folder", ShadowToast.getTextOfLatestToast());
            open(lv, "sub");
            picker.findViewById(button).performClick();
            // Confirming in /docs/sub finishes the picker and stores the chosen path in the
            // copy-to or move-to subject.
            assertTrue(picker.isFinishing());
            SmartPath chosen = type == ActivityCopyToServer.class ? MySubjects.getInstance().getCopyToSubject().getPath()
                    : MySubjects.getInstance().getMoveToSubject().getPath();
            assertEquals("/docs/sub", chosen.namePath());
        }
    }

    /** Sets the rules on the rule screen the search screen opens and hands its result back. */
    private static void rules(Activity search, boolean caseSensitive, boolean wholeWord, boolean filesOnly, boolean fromRoot) {
        search.findViewById(R.id.vsi_rules).performClick();
        // The rule screen is started for a result. The test builds it from the recorded intent,
        // sets both toggles and both radio groups, and confirms. It then hands the rule screen's
        // result code and intent back to the search screen itself.
        Intent started = shadowOf(search).getNextStartedActivity();
        Activity rule = Robolectric.buildActivity(ActivitySearchRule.class, started).setup().get();
        ((MyToggleButton) rule.findViewById(R.id.tg_case_sensitive)).toggleValue(caseSensitive);
        ((MyToggleButton) rule.findViewById(R.id.tg_whole_word_matching)).toggleValue(wholeWord);
        ((RadioButton) rule.findViewById(filesOnly ? R.id.rb_files : R.id.rb_folders)).performClick();
        ((RadioButton) rule.findViewById(fromRoot ? R.id.rb_root : R.id.rb_current)).performClick();
        rule.findViewById(R.id.btn_confirm).performClick();
        shadowOf(search).receiveResult(started, shadowOf(rule).getResultCode(), shadowOf(rule).getResultIntent());
    }

    /**
     * Types the key into the action bar's search bar and taps search. On ActivitySearchResult with
     * a nonempty key, it waits until the result-count view turns visible before reading the
     * results. The category screen and an empty key are read at once. The names are returned as a
     * set, so their order does not matter.
     */
    private static Set<String> search(Activity search, String key) throws InterruptedException {
        ((MySearchBar) search.getActionBar().getCustomView().findViewById(R.id.sb)).setText(key);
        search.getActionBar().getCustomView().findViewById(R.id.tv_search).performClick();
        if (search instanceof ActivitySearchResult && !key.isEmpty()) {
            waitUntil(() -> search.findViewById(R.id.vsi_num).getVisibility() == View.VISIBLE);
        }
        return new HashSet<>(names((ListView) search.findViewById(R.id.lv_search_result)));
    }

    @Test
    public void searchFollowsEachRuleOfTheRuleScreen() throws Exception {
        // The search starts in /docs, with the name path and id path the file view would pass.
        AbsFile docs = remote("/", "docs");
        Intent fromFileView = new Intent().putExtra(ActivitySearchResult.KEY_NAME_PATH, docs.getFullPath().namePath())
                .putExtra(ActivitySearchResult.KEY_ID_PATH, docs.getFullPath().idPath());
        Activity search = Robolectric.buildActivity(ActivitySearchResult.class, fromFileView).setup().get();
        // An empty key lists nothing and shows a toast.
        assertTrue(search(search, "").isEmpty());
        assertEquals("Type something to search for", ShadowToast.getTextOfLatestToast());

        // Case-sensitive, from the current folder: "Report.txt" drops out because of its capital
        // R, which leaves "old report.txt" and the folder "report".
        rules(search, true, false, false, false);
        assertEquals(new HashSet<>(Arrays.asList("old report.txt", "report")), search(search, "report"));
        // Whole-word matching, ignoring case: only the folder "report" is kept; neither
        // "Report.txt" nor "old report.txt" is kept.
        rules(search, false, true, false, false);
        assertEquals(new HashSet<>(Arrays.asList("report")), search(search, "report"));
        // Files only: the folder "report" drops out, and both case variants among the .txt files
        // remain.
        rules(search, false, false, true, false);
        assertEquals(new HashSet<>(Arrays.asList("Report.txt", "old report.txt")), search(search, "report"));
        // Files only, from the root: "other/report.txt" is now reached as well, in addition to the
        // two files in docs.
        rules(search, false, false, true, true);
        assertEquals(new HashSet<>(Arrays.asList("Report.txt", "old report.txt", "report.txt")), search(search, "report"));

        // the category search filters the category's files with the same rules
        ActivitySearchCategory.CATEGORY_DATA = Arrays.asList(server.listFiles(docs.getFullPath(), null));
        Activity category = Robolectric.buildActivity(ActivitySearchCategory.class).setup().get();
        // The same case-sensitive rule over the category data gives the same two names as the
        // folder search did.
        rules(category, true, false, false, false);
        assertEquals(new HashSet<>(Arrays.asList("old report.txt", "report")), search(category, "report"));
    }
}
