/*
 * Checks the app's WebDAV server against a local apache2 WebDAV server started once for the class:
 * a wrong password is refused at login, and a file is uploaded, listed, downloaded, renamed and
 * deleted. Transfers use TestTask with the server's saved string as one end and LocalServer as the
 * other.
 */
package cn.fentelin.unetworking.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class WebdavServerTest {

    /**
     * Shared by both tests; its files live in a temporary folder that stop() removes.
     */
    private static WebdavTestServer dav;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        dav = new WebdavTestServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        dav.stop();
    }

    /** Built as the WebDAV login fragment builds it. */
    private static CommonProtocolServer server(String password) {
        Context ctx = RuntimeEnvironment.getApplication();
        return dav.server(ctx, password);
    }

    private static SmartPath remote(String path) {
        return new SmartPath(path, path, true);
    }

    @Test
    public void loginFailsWithAWrongPassword() throws Exception {
        // login() gives 3 when Basic auth rejects the password, against 1 on success in
        // fileRoundTrip.
        assertEquals(3, server("wrong").login());
    }

    @Test
    public void fileRoundTrip() throws Exception {
        CommonProtocolServer server = server(WebdavTestServer.PASSWORD);
        assertEquals(1, server.login());
        assertNotNull(server.createFolder(remote("/"), "docs", null));

        byte[] data = new byte[200_000];
        // Each byte is the low eight bits of i * 7; for example, i = 40 gives 280, stored as 24,
        // so a shifted or truncated copy fails the array comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File local = tmp.newFolder("local");
        Files.write(new File(local, "a.bin").toPath(), data);
        LocalServer localServer = new LocalServer(RuntimeEnvironment.getApplication());

        // Direction 0 with LocalServer as the source sends a.bin up into /docs.
        TestTask upload = new TestTask(LocalServer.SERVER_STR, server.saveToString(),
                local.getPath(), "/docs", "a.bin", data.length, false, 0);
        assertEquals(8, localServer.transmit(upload, false));
        // The task counts every byte sent, so a finished upload reports all 200,000.
        assertEquals(data.length, upload.getTotalTransmittedSize());

        AbsFile[] files = server.listFiles(remote("/docs"), null);
        assertEquals(1, files.length);
        assertEquals("a.bin", files[0].getFileName());
        assertEquals(data.length, files[0].getFileSize());

        File back = tmp.newFolder("back");
        TestTask download = new TestTask(server.saveToString(), LocalServer.SERVER_STR,
                "/docs", back.getPath(), "a.bin", data.length, false, 1);
        // Here the remote server transmits, with direction 1, into the local temporary folder.
        assertEquals(8, server.transmit(download, false));
        assertArrayEquals(data, Files.readAllBytes(new File(back, "a.bin").toPath()));

        // files[0] comes from the listing made before the download and is renamed in place; the
        // next listing's first entry must carry the new name.
        assertEquals(1, files[0].renameTo("b.bin"));
        files = server.listFiles(remote("/docs"), null);
        assertEquals("b.bin", files[0].getFileName());
        assertEquals(1, files[0].delete());
        assertEquals(0, server.listFiles(remote("/docs"), null).length);
    }
}
