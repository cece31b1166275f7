/*
 * Runs RemoteRoundTrip against nfs-ganesha over NFSv3, and checks that an unknown export path
 * yields no server and a "Login failed" toast. The export is given as part of the host string,
 * after the address and a slash.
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
public class NfsProtocolTest {

    private static ProtocolTestServers.Nfs nfs;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        nfs = new ProtocolTestServers.Nfs();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        nfs.stop();
    }

    /** The server the app is on: host is address "/" path, the port the portmapper's, no account; its login fragment logs in again. */
    private static CommonProtocolServer server(String path) throws Exception {
        // Type 1500 with port 111, the portmapper port that ProtocolTestServers.Nfs waits on, and
        // empty credentials; switchUser then gets null for both user and password.
        CommonProtocolServer current = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost(ProtocolTestServers.HOST + "/" + path).setAlias("nas").setType(1500).setPort(111)
                .setUser("").setPassword("").setAnonymous(false).build();
        return RemoteRoundTrip.switchUser(current, null, null);
    }

    @Test
    public void nfs() throws Exception {
        // The export path is absolute, so its leading slash is cut; server() adds the slash back
        // after the host.
        RemoteRoundTrip.run(server(nfs.export.substring(1)), new SmartPath(), tmp.getRoot());
    }

    @Test
    public void unknownExportIsRefused() throws Exception {
        assertNull(server("no/such/export"));
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
    }
}
