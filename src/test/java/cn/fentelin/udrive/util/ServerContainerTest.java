/*
 * Checks that ServerContainer stores its server list, per-server upload paths and login history
 * through the application context, so that a second container built on the same context reads them
 * back. The WebDAV servers are built with CommonProtocolServer.Builder and never contacted. The
 * assertions go by server identifiers, which are also what the container uses to find, order and
 * remove servers.
 */
package cn.fentelin.udrive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

@RunWith(RobolectricTestRunner.class)
public class ServerContainerTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    // built as FragmentLoginWEBDAV.prepareServer does; building does not connect
    private CommonProtocolServer webdav(String user) {
        // Every field except the user is fixed, so two servers built for the same user get the
        // same identifier, and the history test relies on that.
        return new CommonProtocolServer.Builder(ctx).setHost("http://127.0.0.1").setAlias("nas").setType(1400)
                .setPort(8080).setUser(user).setPassword("secret").setAnonymous(false).build();
    }

    /**
     * Maps servers to their identifiers so that lists can be compared by value and order.
     */
    private static List<String> ids(List<AbsRemoteServer> servers) {
        List<String> ids = new ArrayList<>();
        for (AbsRemoteServer s : servers) ids.add(s.getServerIdentifier());
        return ids;
    }

    @Test
    public void savedServerLoadsBackInANewContainer() {
        ServerContainer container = new ServerContainer(ctx);
        CommonProtocolServer server = webdav("alice");
        // The list is changed in place through its getter; save then writes it together with the
        // upload path set on the next line.
        container.getServerList().add(server);
        container.setServerUploadPath(server.getServerIdentifier(), new SmartPath("/photos/2024", "/photos/2024", true));
        container.save(ctx);

        // The assertions on this second container pass only if save stored the server and its
        // upload path.
        ServerContainer loaded = new ServerContainer(ctx);
        assertEquals(1, loaded.getServerList().size());
        CommonProtocolServer back = (CommonProtocolServer) loaded.getServerList().get(0);
        assertEquals(server.getServerIdentifier(), back.getServerIdentifier());
        assertEquals("http://127.0.0.1", back.getHost());
        assertEquals("alice", back.getAccountInfo().getUser());
        // findServer returns the list element itself, and the local host server is found by a
        // fixed identifier even though it is not in the saved list of one.
        assertSame(back, loaded.findServer(server.getServerIdentifier()));
        assertSame(MyLocalHostServer.getInstance(), loaded.findServer("LOCAL_SERVER"));
        // The upload path is keyed by server identifier and is still there after the reload.
        assertEquals("/photos/2024", loaded.getServerUploadPath(server.getServerIdentifier()).namePath());
    }

    @Test
    public void historyKeepsMostRecentFirstAndRemovesAServer() {
        ServerContainer container = new ServerContainer(ctx);
        CommonProtocolServer alice = webdav("alice");
        CommonProtocolServer bob = webdav("bob");
        // Each call stores the history at once through ctx, so no save is called before the reload
        // below.
        container.saveServerHistory(ctx, alice);
        container.saveServerHistory(ctx, bob);
        container.saveServerHistory(ctx, webdav("alice")); // logging in again moves it to the head, once

        ServerContainer loaded = new ServerContainer(ctx);
        // Expected: the server that logged in again is at the head and appears once, and the other
        // server follows it.
        assertEquals(Arrays.asList(alice.getServerIdentifier(), bob.getServerIdentifier()),
                ids(loaded.getServerHistory()));

        // Removal returns true only when it removed something, so the second call returns false; a
        // third container confirms the removal was stored.
        assertTrue(loaded.removeServer(bob, ctx));
        assertFalse(loaded.removeServer(bob, ctx));
        assertEquals(Arrays.asList(alice.getServerIdentifier()), ids(new ServerContainer(ctx).getServerHistory()));
    }
}
