/*
 * Starts a WebDAV test server once for the class, with a.txt in its root. Before each test it
 * makes that server the only saved server and empties both task directions. The tests then drive
 * ExpandableAdapterDownloadTask and ExpandableAdapterUploadTask through real transfers. Group 0
 * holds running tasks and group 1 finished ones. The tests click row menus to pause, resume and
 * delete tasks, and check the OPEN_FOLDER_ACTION broadcast and its extras, the toast shown once
 * the server is gone, and the confirmation popups for deleting and clearing. The last two tests
 * also read TaskDBHelper's store to see which running downloads stay saved.
 */
package cn.fentelin.udrive.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskDBHelper;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

/** The task pages' lists over the real task store and a WebDAV server: rows, their menus and the open-folder broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableAdapterTaskTest {

    /**
     * Shared by every test: created in startServer and stopped in stopServer, so files written to
     * its root stay there for the rest of the class.
     */
    private static WebdavTestServer dav;
    /**
     * Used both as a.txt on the server and as the uploaded file, so byte comparisons prove each
     * transfer carried the content through.
     */
    private static final byte[] DATA = "a row in the task list".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TaskUtil tasks = TaskUtil.getInstance();
    private Application app;
    private Activity activity;
    private CommonProtocolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        dav = new WebdavTestServer();
        Files.write(new File(dav.root, "a.txt").toPath(), DATA);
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
        ServerContainer.getInstance().getServerList().clear();
        ServerContainer.getInstance().getServerList().add(server);
        // In these tests direction 1 holds downloads and direction 0 uploads. Each direction is
        // resumed, then its running and finished lists are emptied, so group titles and child
        // counts start at zero.
        for (int direction = 0; direction < 2; direction++) {
            tasks.resume(direction);
            tasks.getRunningTaskList(direction).clear();
            tasks.getFinishedTaskList(direction).clear();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Waits at most 200 times 50 ms, about 10 seconds, while the status is below 8. It then runs
     * the main looper so callbacks the task posted have run before the caller checks it.
     */
    private static MyAbsTask await(MyAbsTask task) throws InterruptedException {
        for (int i = 0; i < 200 && task.getStatus() < 8; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when nothing was sent. Comparing the result with an earlier intent shows
     * whether a new broadcast went out.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void downloadRowPausesResumesAndOpensItsFolder() throws Exception {
        AbsFile remote = server.listFiles(new SmartPath("/", "/", true), null)[0];
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        MyAbsTask task = NormalTask.create(remote, local, local.getDownloadPath(), 1, 0);
        tasks.insertTask2(task); // queued, not started yet

        ExpandableAdapterDownloadTask adapter = new ExpandableAdapterDownloadTask(activity);
        // The group title carries the running count, here the one queued task.
        assertEquals("Downloading (1)", text(adapter.getGroupView(0, true, null, null), R.id.tv_title));
        View row = adapter.getChildView(0, 0, true, null, null);
        // Clicking the row opens its menu; the function item then pauses the task.
        row.findViewById(R.id.ll_running_task).performClick();
        row.findViewById(R.id.tv_menu_function).performClick();
        assertTrue(task.isPaused());
        // Passing the old row as convertView makes the adapter rebind it with the paused state.
        row = adapter.getChildView(0, 0, true, row, null);
        assertEquals("Paused", text(row, R.id.tv_speed));

        row.findViewById(R.id.ll_running_task).performClick();
        row.findViewById(R.id.tv_menu_function).performClick(); // resumes as a PausedTask that runs to the end
        // The resumed task is read from the end of the running list, so it is the last entry
        // there, which may not be the original object.
        List<MyAbsTask> running = tasks.getRunningTaskList(1);
        assertTrue(await(running.get(running.size() - 1)).isSuccess());
        // The download lands under the download path with its remote name.
        assertArrayEquals(DATA, Files.readAllBytes(new File(local.getDownloadPath().appendPath("a.txt")).toPath()));

        // After success the task has moved from the running group to the finished group, which the
        // adapter shows only after notifyDataSetChanged.
        adapter.notifyDataSetChanged();
        assertEquals(0, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("Downloaded (1)", text(adapter.getGroupView(1, true, null, null), R.id.tv_title));
        View done = adapter.getChildView(1, 0, true, null, null);
        assertEquals("a.txt", text(done, R.id.tv_file_name));
        // The menu is shown on the next bind of the same row, not on the clicked view.
        done.findViewById(R.id.iv_menu).performClick();
        done = adapter.getChildView(1, 0, true, done, null);
        assertEquals(View.VISIBLE, done.findViewById(R.id.ll_task_menu).getVisibility());

        done.findViewById(R.id.tv_folder).performClick();
        Intent open = lastBroadcast();
        assertEquals("OPEN_FOLDER_ACTION", open.getAction());
        // The broadcast carries the download folder's name path and the file name to open.
        assertEquals(local.getDownloadPath().namePath(), open.getStringExtra("KEY_FOLDER_NAME_PATH"));
        assertEquals("a.txt", open.getStringExtra("KEY_FILE_NAME"));
    }

    @Test
    public void uploadRowOpensTheServerFolderWhileTheServerIsSavedAndIsCleared() throws Exception {
        // The temporary folder holds only up.txt, so the first listed entry is that file.
        Files.write(tmp.newFile("up.txt").toPath(), DATA);
        SmartPath dir = new SmartPath(tmp.getRoot().getPath(), tmp.getRoot().getPath(), true);
        AbsFile file = MyLocalHostServer.getInstance().listFiles(dir, null, null)[0];
        MyAbsTask task = NormalTask.create(file, server, new SmartPath("/", "/", true), 0, 0);
        tasks.insertTask2(task);
        // insertTask2 only queues the task; insertTask is what makes it run here, so await can see
        // it finish.
        tasks.insertTask(task);
        assertTrue(await(task).isSuccess());
        assertArrayEquals(DATA, Files.readAllBytes(new File(dav.root, "up.txt").toPath()));

        ExpandableAdapterUploadTask adapter = new ExpandableAdapterUploadTask(activity);
        adapter.notifyDataSetChanged();
        assertEquals("Uploaded (1)", text(adapter.getGroupView(1, true, null, null), R.id.tv_title));
        View done = adapter.getChildView(1, 0, true, null, null);
        done.findViewById(R.id.tv_folder).performClick();
        Intent open = lastBroadcast();
        assertEquals("OPEN_FOLDER_ACTION", open.getAction());
        // A finished upload names its server by its index in ServerContainer, not by the server
        // object.
        assertEquals(ServerContainer.getInstance().findServerIndex(server.getServerIdentifier()),
                open.getIntExtra("KEY_SERVER_INDEX", -1));
        assertEquals(task.getDesFolder().namePath(), open.getStringExtra("KEY_FOLDER_NAME_PATH"));

        // Once the server is unsaved, the same click only shows a toast, and the last broadcast is
        // still the earlier one.
        ServerContainer.getInstance().getServerList().remove(server);
        done.findViewById(R.id.tv_folder).performClick();
        assertEquals("The server no longer exists", ShadowToast.getTextOfLatestToast());
        assertEquals(open, lastBroadcast());

        // Clearing asks first in a popup window; only confirming empties the finished group.
        adapter.getGroupView(1, true, null, null).findViewById(R.id.tv_clear).performClick();
        View prompt = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("Clear all finished uploads?", text(prompt, R.id.tv_title));
        prompt.findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, adapter.getChildrenCount(1));
    }

    /** The running downloads in the store, as TaskIntentService loads them at the next start. */
    /** A download of a.txt, stored and queued as UpLoadIntentService queues one. */
    private MyAbsTask runningDownload() throws Exception {
        AbsFile remote = null;
        // Found by name, not by position, because the class-wide server root may also hold up.txt
        // from the upload test.
        for (AbsFile f : server.listFiles(new SmartPath("/", "/", true), null)) if (f.getFileName().equals("a.txt")) remote = f;
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        // The user passed here is the same one storedDownloads filters on, so the stored row is
        // found again.
        MyAbsTask task = NormalTask.create(remote, local, local.getDownloadPath(), 1, 0, Contracts.BASIC_URL, WebdavTestServer.USER);
        // Kept both in the store and in the in-memory running list, as the two later tests check
        // each.
        TaskDBHelper.getInstance(app).insertRunningTask(task);
        tasks.insertTask2(task);
        return task;
    }

    /**
     * Uses getInstance(null) and depends on runningDownload having already created the helper with
     * the application. Names are joined with spaces and checked with contains.
     */
    private static String storedDownloads() {
        StringBuilder names = new StringBuilder();
        for (MyAbsTask t : TaskDBHelper.getInstance(null).fetchRunningTasks(1, 5000, 0, WebdavTestServer.USER)) {
            names.append(t.getFileName()).append(' ');
        }
        return names.toString();
    }

    @Test
    public void aRunningTaskDeletedFromItsRowMenuLeavesTheStore() throws Exception {
        MyAbsTask task = runningDownload();
        assertTrue(storedDownloads().contains("a.txt"));

        ExpandableAdapterDownloadTask adapter = new ExpandableAdapterDownloadTask(activity);
        View row = adapter.getChildView(0, 0, true, null, null);
        row.findViewById(R.id.ll_running_task).performClick();
        // Deleting also asks in a popup; confirming removes the row from group 0 and the task from
        // the store.
        row.findViewById(R.id.tv_menu_delete).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, adapter.getChildrenCount(0));
        assertFalse(storedDownloads().contains("a.txt"));
    }

    @Test
    public void clearingFinishedDownloadsKeepsTheRunningOnesInTheStore() throws Exception {
        MyAbsTask task = runningDownload();

        ExpandableAdapterDownloadTask adapter = new ExpandableAdapterDownloadTask(activity);
        adapter.getGroupView(1, true, null, null).findViewById(R.id.tv_clear).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm).performClick();
        // Clearing the finished group leaves the running download both in the adapter and in the
        // store.
        assertEquals(1, adapter.getChildrenCount(0));
        assertTrue(storedDownloads().contains("a.txt"));
        // Removes the stored row this test added, which the clear left in place.
        TaskDBHelper.getInstance(app).deleteTask(task);
    }
}
