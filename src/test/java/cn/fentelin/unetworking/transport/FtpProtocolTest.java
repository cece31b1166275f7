/*
 * Runs the shared RemoteRoundTrip against an in-JVM Apache FtpServer over plain FTP, explicit TLS
 * and implicit TLS, each on its own listener port. It also checks that a wrong password yields no
 * server and a "Login failed" toast. The server is started once for the class, and its temporary
 * directory is removed at the end.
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
import org.robolectric.annotation.ConscryptMode;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

/** The in-JVM FTPS server needs the JDK's TLS: Conscrypt, which Robolectric installs, cannot set up its engine. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FtpProtocolTest {

    /**
     * Shared by all tests; it holds the three listener ports.
     */
    private static ProtocolTestServers.Ftp ftp;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        ftp = new ProtocolTestServers.Ftp();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ftp.stop();
    }

    /** The server the app is on, with another account; its login fragment, whose security selector shows the type, logs in the user. */
    private static CommonProtocolServer server(int type, int port, String password) throws Exception {
        // Built first with a different account, so switchUser has an existing server to log in
        // again from; it returns null when the login fails, as the last test shows.
        CommonProtocolServer current = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost(ProtocolTestServers.HOST).setAlias("nas").setType(type).setPort(port)
                .setUser("guest").setPassword("guest").setAnonymous(false).build();
        return RemoteRoundTrip.switchUser(current, ProtocolTestServers.USER, password);
    }

    @Test
    public void ftp() throws Exception {
        // The three round trips differ only in protocol type and port, each type paired with the
        // listener it expects.
        RemoteRoundTrip.run(server(IProtocol.FTP, ftp.port, ProtocolTestServers.PASSWORD), new SmartPath(), tmp.getRoot());
    }

    @Test
    public void ftpes() throws Exception {
        RemoteRoundTrip.run(server(IProtocol.FTPES, ftp.explicitPort, ProtocolTestServers.PASSWORD), new SmartPath(), tmp.getRoot());
    }

    @Test
    public void ftpis() throws Exception {
        RemoteRoundTrip.run(server(IProtocol.FTPIS, ftp.implicitPort, ProtocolTestServers.PASSWORD), new SmartPath(), tmp.getRoot());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertNull(server(IProtocol.FTP, ftp.port, "wrong"));
        // ShadowToast records the latest toast, so the refusal is checked through the message the
        // user would see.
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
    }
}
