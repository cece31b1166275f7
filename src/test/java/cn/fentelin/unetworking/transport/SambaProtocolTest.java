package cn.fentelin.unetworking.transport;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

@RunWith(RobolectricTestRunner.class)
public class SambaProtocolTest {

    private static ProtocolTestServers.Samba smb;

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

    /** Built as FragmentLoginSAMBA.prepareServer builds it. */
    private static CommonProtocolServer server(String password) {
        return new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication()).setHost(ProtocolTestServers.HOST)
                .setAlias("nas").setType(1300).setPort(445).setUser(smb.user)
                .setPassword(password).setAnonymous(false).build();
    }

    @Test
    public void samba() throws Exception {
        RemoteRoundTrip.run(server(ProtocolTestServers.PASSWORD), new SmartPath("/" + ProtocolTestServers.Samba.SHARE, "/" + ProtocolTestServers.Samba.SHARE, true), tmp.getRoot());
    }

    @Test
    public void wrongPasswordNeedsLogin() throws Exception {
        assertEquals(3, server("wrong").login());
    }
}
