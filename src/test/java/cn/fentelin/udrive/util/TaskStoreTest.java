/*
 * Runs real downloads and a backup upload against a loopback WebDAV test server through TaskUtil,
 * and checks where each task ends up. A successful download lands in the finished list and
 * TaskDBHelper's database, a paused task becomes a PausedTask in the running list after pause and
 * resume, and a failed task is gone once failures are cleared. Tasks are built with
 * NormalTask.create between the WebDAV server and MyLocalHostServer, registered with insertTask2
 * and started with insertTask. await polls the task status because transfers run on the pool's
 * threads. The list number 1 is used for downloads and 2 for backups.
 */
package cn.fentelin.udrive.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.model.transmitting.PausedTask;
import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

/** Download tasks as FragmentServer.download() queues them, through TaskUtil and TaskDBHelper. */
@RunWith(RobolectricTestRunner.class)
public class TaskStoreTest {

    /**
     * One server for the whole class, started before any test and serving a.txt with DATA.
     */
    private static WebdavTestServer dav;
    private static final byte[] DATA = "downloaded through the task pool".getBytes();
    private CommonProtocolServer server;
    /**
     * TaskUtil is a shared instance, so tasks from earlier tests can remain in its lists; the
     * checks use contains or the last element, never whole lists.
     */
    private final TaskUtil tasks = TaskUtil.getInstance();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        Context ctx = RuntimeEnvironment.getApplication();
        Screens.onWifi();
        server = dav.server(ctx, WebdavTestServer.PASSWORD);
    }

    /**
     * Finds name in the server's root listing and builds a download into the local download path;
     * insertTask2 registers the task and, when run is true, insertTask starts it. If names repeat,
     * the last match is used.
     */
    private MyAbsTask queue(String name, boolean run) {
        AbsFile file = null;
        for (AbsFile f : server.listFiles(new SmartPath("/", "/", true), null)) {
            if (f.getFileName().equals(name)) file = f;
        }
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        NormalTask task = NormalTask.create(file, local, local.getDownloadPath(), 1, 0);
        // The host and user are set so that the finished task can later be fetched from the
        // database by exactly these two values.
        task.setIp("127.0.0.1");
        task.setUserName(server.getDisplayUser());
        tasks.insertTask2(task);
        if (run) tasks.insertTask(task);
        return task;
    }

    private static void await(MyAbsTask task) throws InterruptedException {
        // Polls every 50 ms for up to 200 rounds, about ten seconds, until the status reaches 8;
        // on timeout it returns quietly and the assertions that follow report the failure.
        for (int i = 0; i < 200 && task.getStatus() < 8; i++) Thread.sleep(50);
    }

    @Test
    public void completedTaskMovesToTheFinishedListAndTheDatabase() throws Exception {
        MyAbsTask task = queue("a.txt", true);
        await(task);
        assertTrue(task.isSuccess());
        assertArrayEquals(DATA, Files.readAllBytes(
                new File(MyLocalHostServer.getInstance().getDownloadPath().appendPath("a.txt")).toPath()));

        // The list checks come after sortTasks(1), which the test relies on to move the finished
        // download out of the running list.
        tasks.sortTasks(1);
        assertTrue(tasks.getFinishedTaskList(1).contains(task));
        assertFalse(tasks.getRunningTaskList(1).contains(task));
        // Arguments as given: list 1, a limit of 5000 and an offset of 0, then host and user
        // matching what queue set.
        List<MyAbsTask> stored = TaskDBHelper.getInstance(RuntimeEnvironment.getApplication())
                .fetchFinishedTasks(1, 5000, 0, "127.0.0.1", WebdavTestServer.USER);
        assertEquals("a.txt", stored.get(0).getFileName());
    }

    @Test
    public void pausedTaskResumesAndFailedTaskIsCleared() throws Exception {
        MyAbsTask paused = queue("a.txt", false);
        // The task was only registered, not started, so pausing list 1 marks it paused with no
        // running transfer to stop.
        tasks.pause(1);
        assertTrue(tasks.isPaused(1) && paused.isPaused());
        tasks.resume(1);
        // resumeTask does not restart the same object: the original leaves the running list and a
        // new PausedTask is appended at its end, so the test follows the last element.
        tasks.resumeTask(paused);
        List<MyAbsTask> running = tasks.getRunningTaskList(1);
        assertFalse(running.contains(paused));
        MyAbsTask resumed = running.get(running.size() - 1);
        assertTrue(resumed instanceof PausedTask);
        await(resumed);
        assertTrue(resumed.isSuccess());

        // The file exists while queue lists the folder and is deleted before the task starts, so
        // the download has to fail; deleteOnExit removes it if the test stops early.
        File gone = new File(dav.root, "gone.txt");
        Files.write(gone.toPath(), DATA);
        gone.deleteOnExit();
        MyAbsTask failed = queue("gone.txt", false);
        gone.delete();
        tasks.insertTask(failed);
        await(failed);
        assertTrue(failed.isFailed());
        // After clearFailTaskList the failed task must be gone from the running list.
        tasks.clearFailTaskList(1);
        assertFalse(tasks.getRunningTaskList(1).contains(failed));
    }

    @Test
    public void pausedBackupResumesAndRuns() throws Exception {
        // The backup source is a local file in the temporary folder; it is uploaded to the WebDAV
        // root, where its bytes are compared.
        Files.write(tmp.newFile("photo.jpg").toPath(), DATA);
        SmartPath dir = new SmartPath(tmp.getRoot().getPath(), tmp.getRoot().getPath(), true);
        AbsFile photo = MyLocalHostServer.getInstance().listFiles(dir, null, null)[0];
        MyAbsTask backup = NormalTask.create(photo, server, new SmartPath("/", "/", true), 2, 0); // as AbsAutoBackupService queues it
        tasks.insertTask2(backup);
        // Registered but not started, so pause(2) leaves it paused; resume and resumeTask then run
        // it as a new PausedTask.
        tasks.pause(2);
        assertTrue(backup.isPaused());
        tasks.resume(2);
        tasks.resumeTask(backup);
        List<MyAbsTask> running = tasks.getRunningTaskList(2);
        MyAbsTask resumed = running.get(running.size() - 1);
        assertTrue(resumed instanceof PausedTask);
        await(resumed);
        assertArrayEquals(DATA, Files.readAllBytes(new File(dav.root, "photo.jpg").toPath()));
    }

    @Test
    public void pausingUploadsLeavesDownloadsRunning() throws Exception {
        MyAbsTask download = queue("a.txt", false);
        // Pausing list 0 must leave list 1 and its task unpaused, so the download can still run to
        // success afterwards.
        tasks.pause(0);
        assertFalse(tasks.isPaused(1));
        assertFalse(download.isPaused());
        tasks.resume(0);
        tasks.insertTask(download);
        await(download);
        assertTrue(download.isSuccess());
    }
}
