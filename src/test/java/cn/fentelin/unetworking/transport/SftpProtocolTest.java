/*
 * Runs the shared remote round trip against an SFTP server started once for the class. The login
 * goes through the switch-user screen, from a guest account to the test user, so the server under
 * test is the one the login fragment builds.
 */
package cn.fentelin.unetworking.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

@RunWith(RobolectricTestRunner.class)
public class SftpProtocolTest {

    /**
     * One server process for both tests, on a port chosen when it starts and read back through
     * sftp.port.
     */
    private static ProtocolTestServers.Sftp sftp;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        sftp = new ProtocolTestServers.Sftp();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sftp.stop();
    }

    /** The server the app is on, with another account; its login fragment logs in the user. */
    private static CommonProtocolServer server(String password) throws Exception {
        CommonProtocolServer current = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication()).setHost(ProtocolTestServers.HOST)
                .setAlias("nas").setType(1200).setPort(sftp.port).setUser("guest").setPassword("guest").setAnonymous(false).build();
        return RemoteRoundTrip.switchUser(current, ProtocolTestServers.USER, password);
    }

    @Test
    public void sftp() throws Exception {
        // An empty SmartPath is the starting folder for creating, listing and deleting.
        RemoteRoundTrip.run(server(ProtocolTestServers.PASSWORD), new SmartPath(), tmp.getRoot());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A refused login makes switchUser return null, and the screen's latest toast holds the
        // failure text.
        assertNull(server("wrong"));
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
    }
}
