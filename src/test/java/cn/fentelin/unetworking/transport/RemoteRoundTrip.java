package cn.fentelin.unetworking.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivitySwitchUser;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

/** The job every remote protocol does, on the server its login fragment builds, kept and loaded back as the app does. */
final class RemoteRoundTrip {

    /**
     * Not meant to be instantiated; only the static helpers are used.
     */
    private RemoteRoundTrip() {
    }

    /**
     * Switches the account of the current server {@code current} in ActivitySwitchUser, typing {@code user} and
     * {@code password} into its login fragment (left as they are when null); returns the server the fragment built
     * once the screen says so, or null with the screen's failure message in {@code ShadowToast}.
     */
    static CommonProtocolServer switchUser(CommonProtocolServer current, String user, String password) throws Exception {
        ServerContainer.getInstance().getServerList().clear(); // the servers of the other tests
        MySubjects.getInstance().getServerSubject().setCurrentServer(current);
        ActivitySwitchUser screen = Robolectric.buildActivity(ActivitySwitchUser.class).setup().get();
        View form = screen.getSupportFragmentManager().findFragmentByTag("fragment").getView();
        if (user != null) {
            ((EditText) form.findViewById(R.id.edt_userName)).setText(user);
            ((EditText) form.findViewById(R.id.edt_pwd)).setText(password);
        }
        // The toast count before the click; a toast shown after it is the screen's answer.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btn_login).performClick();
        // Waits up to 200 rounds of 50 ms (about 10 s) for a new toast, idling the main looper
        // each round so the login's posted callbacks run.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the exact text "Account switched" counts as success; any other toast, or none
        // before the wait ends, gives null.
        return "Account switched".equals(ShadowToast.getTextOfLatestToast())
                ? (CommonProtocolServer) MySubjects.getInstance().getServerSubject().getCurrentRemoteServer() : null;
    }

    static void run(CommonProtocolServer built, SmartPath top, File tmp) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNotNull(built);
        // Goes through saveToString and loadFromString so the job runs on the server as the app
        // keeps it, not on the built object.
        CommonProtocolServer server = (CommonProtocolServer) AbsServer.loadFromString(ctx, built.saveToString());
        assertEquals(built.getProtocol().getType(), server.getProtocol().getType());
        // A successful login returns 1; WebdavServerTest sees 3 for a wrong password.
        assertEquals(1, server.login());
        // Saved after login; the tasks name the remote server by this string.
        String remote = server.saveToString();

        // create and list a folder, named after the protocol (the FTP ones share a server)
        String name = server.getProtocol().getTypeString();
        assertNotNull(server.createFolder(top, name, null));
        AbsFile folder = find(server.listFiles(top, null), name);
        assertTrue(folder.isDirectory());
        // Both path forms of the new folder are its name.
        SmartPath docs = top.appendBy(name, name, false);

        // upload a file and download it back
        byte[] data = new byte[200_000];
        // Cast to byte, i * 7 repeats every 256 bytes (i = 37 gives 259, stored as 3), so a
        // shifted or misplaced chunk fails the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File local = new File(tmp, "local");
        File back = new File(tmp, "back");
        local.mkdirs();
        back.mkdirs();
        Files.write(new File(local, "a.bin").toPath(), data);
        LocalServer localServer = new LocalServer(ctx);
        // Direction 0 is sent from the local server, 1 from the remote one. Transmit returns 8
        // when the task finishes.
        TestTask upload = new TestTask(LocalServer.SERVER_STR, remote, local.getPath(), docs.namePath(), "a.bin", data.length, false, 0);
        assertEquals(8, localServer.transmit(upload, false));
        AbsFile[] files = server.listFiles(docs, null);
        assertEquals(1, files.length);
        assertEquals("a.bin", files[0].getFileName());
        assertEquals(data.length, files[0].getFileSize());
        TestTask download = new TestTask(remote, LocalServer.SERVER_STR, docs.namePath(), back.getPath(), "a.bin", data.length, false, 1);
        assertEquals(8, server.transmit(download, false));
        assertArrayEquals(data, Files.readAllBytes(new File(back, "a.bin").toPath()));

        // rename
        assertEquals(1, files[0].renameTo("b.bin"));
        // Listed again because files[0] still holds the old name.
        files = server.listFiles(docs, null);
        assertEquals(1, files.length);
        assertEquals("b.bin", files[0].getFileName());

        // a folder with two files to the server and back: the servers' stream writers and readers
        File tree = new File(local, "tree");
        tree.mkdirs();
        byte[] one = "hello".getBytes();
        Files.write(new File(tree, "one.txt").toPath(), one);
        Files.write(new File(tree, "two.bin").toPath(), data);
        // A folder task gets size 0; the total is counted from its files.
        TestTask out = new TestTask(LocalServer.SERVER_STR, remote, local.getPath(), docs.namePath(), "tree", 0, true, 0);
        assertEquals(8, localServer.transmit(out, false));
        TestTask in = new TestTask(remote, LocalServer.SERVER_STR, docs.namePath(), back.getPath(), "tree", 0, true, 1);
        assertEquals(8, server.transmit(in, false));
        assertArrayEquals(one, Files.readAllBytes(new File(back, "tree/one.txt").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(back, "tree/two.bin").toPath()));
        // 5 bytes for one.txt plus 200000 for two.bin: 200005.
        assertEquals(one.length + data.length, in.getTotalTransmittedSize());

        // delete the file and the folder
        files = server.listFiles(docs, null);
        // b.bin and the tree folder.
        assertEquals(2, files.length);
        for (AbsFile f : files) {
            // The file name is the message, so a failure says which delete failed.
            assertEquals(f.getFileName(), 1, f.delete());
        }
        assertEquals(0, server.listFiles(docs, null).length);
        assertEquals(1, folder.delete());
        // find returns null once the folder is gone.
        assertNull(find(server.listFiles(top, null), name));
    }

    private static AbsFile find(AbsFile[] files, String name) {
        for (AbsFile f : files) {
            if (f.getFileName().equals(name)) {
                return f;
            }
        }
        return null;
    }
}
