/*
 * Tests the Samba protocol against one test server, started before the first test and stopped
 * after the last, and shared through a static field. One test runs a full remote round trip on the
 * server's share, one checks that an account whose user and password contain '@', '#' and '%'
 * reaches jcifs unchanged, and one expects a wrong password to give no server and a "Login failed"
 * toast.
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

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.protocol.SAMBAProtocol;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

@RunWith(RobolectricTestRunner.class)
public class SambaProtocolTest {

    /**
     * Static so the class-level start and stop methods can reach it; every test uses this same
     * server.
     */
    private static ProtocolTestServers.Samba smb;

    /**
     * Gives each test a fresh temporary folder that is deleted after the test; the round trip uses
     * it as local storage.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        smb = new ProtocolTestServers.Samba();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        smb.stop();
    }

    /** The server the app is on, with another account; its login fragment logs in the user. */
    private static CommonProtocolServer server(String password) throws Exception {
        CommonProtocolServer current = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost(ProtocolTestServers.HOST).setAlias("nas").setType(1300).setPort(445)
                .setUser("guest").setPassword("guest").setAnonymous(false).build();
        // Starts from a guest account and switches to the test user with the given password;
        // wrongPasswordIsRefused expects null here when the login is refused.
        return RemoteRoundTrip.switchUser(current, smb.user, password);
    }

    @Test
    public void samba() throws Exception {
        RemoteRoundTrip.run(server(ProtocolTestServers.PASSWORD), new SmartPath("/" + ProtocolTestServers.Samba.SHARE, "/" + ProtocolTestServers.Samba.SHARE, true), tmp.getRoot());
    }

    @Test
    public void anAccountWithUrlCharactersReachesJcifsAsTyped() throws Exception {
        CommonProtocolServer server = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost(ProtocolTestServers.HOST).setAlias("nas").setType(1300).setPort(445)
                .setUser("al@ce").setPassword("p@ss#1%").setAnonymous(false).build();
        // jcifs parses the URL from createSMBPath, so the checks below show that '@', '#' and '%'
        // came through without changing the user, password or host.
        SmbFile share = new SmbFile(((SAMBAProtocol) server.getProtocol()).createSMBPath("/share/"));
        NtlmPasswordAuthentication account = (NtlmPasswordAuthentication) share.getPrincipal();
        assertEquals("al@ce", account.getUsername());
        assertEquals("p@ss#1%", account.getPassword());
        assertEquals(ProtocolTestServers.HOST, share.getServer());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertNull(server("wrong"));
        // ShadowToast records the most recent toast, so this checks which message the failed login
        // showed.
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
    }
}
