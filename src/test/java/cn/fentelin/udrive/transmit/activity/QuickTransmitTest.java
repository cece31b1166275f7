/*
 * Robolectric tests for the quick-transmit flow: a receiver activity registers an NSD service and
 * opens a listening socket, a sender activity discovers and lists it, a file picker returns the
 * chosen paths, and the receive socket closes finished clients and its threads. The Config
 * annotation replaces the NSD system service with ShadowNsdService, so the tests read registration
 * state through nsd() and registered(). After lifecycle steps the main looper is idled so that
 * posted callbacks and toasts have run before assertions.
 */
package cn.fentelin.udrive.transmit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.ReceiveFileSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNsdService.class)
public class QuickTransmitTest {

    /**
     * Gets the shadow behind the application's NSD system service, where the activities'
     * registrations can be inspected.
     */
    private static ShadowNsdService nsd() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
    }

    /**
     * Builds a lookup key from the name prefix plus Build.MODEL and the service type, the values
     * the receiver is expected to register under. It returns null when no listener is registered
     * for that key, which is how the tests detect unregistration.
     */
    private static NsdServiceInfo registered() {
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(ActivityQuickTransmit.SERVICE_NAME_PREFIX + Build.MODEL);
        key.setServiceType(ActivityQuickTransmit.SERVICE_TYPE);
        NsdManager.RegistrationListener listener = nsd().getRegistrationListener(key);
        return listener == null ? null : nsd().getRegisteredServiceInfo(listener);
    }

    /**
     * Runs every task queued on the main looper, so that NSD listener callbacks and toasts from
     * the previous step have happened.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverRegistersItsSocketAndUnregistersOnLeaving() throws IOException {
        ActivityController<ActivityQuickTransmitReceive> receive =
                Robolectric.buildActivity(ActivityQuickTransmitReceive.class).setup().windowFocusChanged(true);
        idle();
        NsdServiceInfo service = registered();
        assertNotNull(service);
        // The port comes from the advertised service info, so a successful connect shows the
        // socket really listens on the port that was published.
        int port = service.getPort();
        new Socket(InetAddress.getLoopbackAddress(), port).close(); // the opened socket listens there
        TextView header = receive.get().findViewById(R.id.tv_header);
        assertEquals(Build.MODEL + "\n等待连接", header.getText().toString());
        assertEquals("Service Registered", ShadowToast.getTextOfLatestToast());

        // After destroy, registered() must be null and a connect on the same port must be refused;
        // reaching fail() means the socket is still accepting.
        receive.pause().stop().destroy();
        idle();
        assertNull(registered());
        assertEquals("Service Unregistered", ShadowToast.getTextOfLatestToast());
        try {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            fail("socket still open on " + port);
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void senderListsAResolvedReceiverUntilItIsLost() {
        // Each click starts an activity, and getNextStartedActivity takes the next intent in the
        // order they were started, so the send and receive clicks must each be followed by their
        // own build.
        ActivityQuickTransmit entry = Robolectric.buildActivity(ActivityQuickTransmit.class).setup().get();
        entry.findViewById(R.id.btn_send).performClick();
        ActivityQuickTransmitSend send = Robolectric.buildActivity(ActivityQuickTransmitSend.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        entry.findViewById(R.id.btn_receive).performClick(); // as on a second phone
        ActivityController<ActivityQuickTransmitReceive> receive = Robolectric.buildActivity(ActivityQuickTransmitReceive.class,
                shadowOf(entry).getNextStartedActivity()).setup().windowFocusChanged(true);
        idle();
        ListView servers = send.findViewById(R.id.lv_servers);
        assertEquals(1, servers.getAdapter().getCount());
        View row = servers.getAdapter().getView(0, null, servers);
        assertEquals(Build.MODEL, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress() + ":" + registered().getPort(),
                ((TextView) row.findViewById(R.id.tv_address)).getText().toString());

        // Destroying the receiver unregisters the service, and the sender must then drop it from
        // its list.
        receive.pause().stop().destroy();
        idle();
        assertEquals(0, servers.getAdapter().getCount());
    }

    @Test
    public void selectTransFileListsAFolderAndReturnsTheChosenFiles() throws IOException {
        // Creates a subfolder and three files in the order b, A, c, so the expected listing can
        // only pass if the picker sorts folders first and then by name.
        File folder = new File(Environment.getExternalStorageDirectory(), "Transmit");
        assertTrue(new File(folder, "inner").mkdirs());
        for (String name : new String[] {"b.txt", "A.txt", "c.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        ActivitySelectTransFile activity = Robolectric.buildActivity(ActivitySelectTransFile.class).setup().get();
        activity.findViewById(R.id.ll_internal_storage).performClick();
        ListView files = activity.findViewById(R.id.lv_files);
        files.performItemClick(null, names(files).indexOf("Transmit"), 0);
        assertEquals(Arrays.asList("inner", "A.txt", "b.txt", "c.txt"), names(files)); // folders first, by name

        // With the list inner, A.txt, b.txt, c.txt, these taps select A.txt, select c.txt, then
        // deselect A.txt, leaving only c.txt chosen.
        files.performItemClick(null, 1, 0);
        files.performItemClick(null, 3, 0);
        files.performItemClick(null, 1, 0); // a second tap deselects
        View row = files.getAdapter().getView(3, null, files);
        assertTrue(row.findViewById(R.id.iv_select).isSelected());

        // Back moves up to the parent folder, where Transmit is listed again; confirm still
        // returns c.txt, so the selection survives navigation.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(names(files).contains("Transmit"));
        activity.findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(ActivitySelectTransFile.RESULT_CODE, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList(new File(folder, "c.txt").getAbsolutePath()),
                result.getStringArrayListExtra(ActivitySelectTransFile.INTENT_NAME));
    }

    @Test
    public void theReceiveSocketClosesEachFinishedClientAndStopsWhenClosed() throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort. Comparing thread
        // snapshots isolates the threads started by startAcceptSockets.
        ReceiveFileSocket receiver = new ReceiveFileSocket(0);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        receiver.startAcceptSockets();
        Set<Thread> accepting = new HashSet<>(Thread.getAllStackTraces().keySet());
        accepting.removeAll(before);

        Socket client = new Socket(InetAddress.getLoopbackAddress(), receiver.getLocalPort());
        // The 5000 ms timeout turns a receiver that never closes into a test failure rather than a
        // hang.
        client.setSoTimeout(5000);
        client.getOutputStream().write(1);
        client.shutdownOutput(); // the sender is done
        // Reading -1 means the receiver closed its end after the client's stream ended.
        assertEquals(-1, client.getInputStream().read()); // and the receiver closed its end
        client.close();

        receiver.close();
        // Each accepting thread must end within 5 seconds of close.
        for (Thread thread : accepting) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    /**
     * Collects the file names shown by the adapter. Every item is cast to File, so any other item
     * type would throw.
     */
    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
