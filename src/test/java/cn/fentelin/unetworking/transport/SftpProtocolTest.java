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
public class SftpProtocolTest {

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

    /** Built as FragmentLoginSFTP.prepareServer builds it. */
    private static CommonProtocolServer server(String password) {
        return new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication()).setHost(ProtocolTestServers.HOST)
                .setAlias("nas").setType(1200).setPort(sftp.port).setUser(ProtocolTestServers.USER)
                .setPassword(password).setAnonymous(false).build();
    }

    @Test
    public void sftp() throws Exception {
        RemoteRoundTrip.run(server(ProtocolTestServers.PASSWORD), new SmartPath(), tmp.getRoot());
    }

    @Test
    public void wrongPasswordNeedsLogin() throws Exception {
        assertEquals(3, server("wrong").login());
    }
}
