/*
 * Checks that the server-history screen lists saved servers with the newest first and hands the
 * tapped one back as its result. The test fills the shared ServerContainer history, opens the
 * screen, lays out its list by hand so rows exist, then reads the result the tap sets.
 */
package cn.fentelin.udrive.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySeverHistoryTest {

    /**
     * The application context is needed both to build servers and to save the history.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // host as ActivityLogin.getServerAddress() builds it
    private CommonProtocolServer webdav(String host) {
        return new CommonProtocolServer.Builder(app).setHost(host).setAlias("nas").setType(1400)
                .setPort(8080).setUser("alice").setPassword("secret").setAnonymous(false).build();
    }

    @Test
    public void listsTheSavedHistoryAndReturnsThePickedServer() {
        ServerContainer container = ServerContainer.getInstance();
        // ServerContainer is a singleton that may hold entries saved earlier in the same run, and
        // those would spoil the count of 2.
        container.getServerHistory().clear();
        container.saveServerHistory(app, webdav("http://nas-a.example/"));
        CommonProtocolServer recent = webdav("http://nas-b.example/");
        container.saveServerHistory(app, recent);

        // started for a result, as ActivityDiscoverServer2 starts it
        ActivitySeverHistory screen = Robolectric.buildActivity(ActivitySeverHistory.class,
                new Intent(app, ActivitySeverHistory.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_server_history);
        // Measuring and laying out the list by hand makes it create row holders; without a layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("http://nas-b.example:8080/",
                ((TextView) first.itemView.findViewById(R.id.tv_host_name)).getText().toString());

        first.itemView.performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The result code and extra key are the values the screen sets; the picked server comes
        // back as its identifier string.
        assertEquals(3334, shadow.getResultCode());
        assertEquals(recent.getServerIdentifier(), shadow.getResultIntent().getStringExtra("SEVER_INDEX"));
    }
}
