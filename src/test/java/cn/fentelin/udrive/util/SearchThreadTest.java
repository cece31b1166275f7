package cn.fentelin.udrive.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import cn.fentelin.unetworking.transport.WebdavTestServer;

/** The LAN scan on a loopback "Wi-Fi" subnet (127.0.0.0/24): nothing it tries leaves this machine. */
@RunWith(RobolectricTestRunner.class)
public class SearchThreadTest {

    @Test
    public void reportsTheWebdavHostOnTheSubnetThenTheEnd() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.3"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00FFFFFF; // 255.255.255.0 as DhcpInfo stores it
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals("127.0.0.3", NetworkUtil.getIPFormat(NetworkUtil.getLANAddressValue(app)));
        assertEquals("255.255.255.0", NetworkUtil.getNetMaskAddressString(app));

        // the port ActivityDiscoverServer2 reads as WebDAV
        WebdavTestServer dav = new WebdavTestServer("127.0.0.2", 80);
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        try {
            new SearchThread(handler).startSearch();
            for (int i = 0; i < 300 && (messages.isEmpty() || messages.get(messages.size() - 1).what != 37249); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            dav.stop();
        }

        // as ActivityDiscoverServer2.handleMessageInfo reads them
        Message found = null;
        for (Message m : messages) {
            if (m.what == 2066 && "127.0.0.2".equals(m.getData().getString("KEY_HOST_ADDRESS"))) {
                found = m;
            }
        }
        assertNotNull(found);
        assertArrayEquals(new int[]{80}, found.getData().getIntArray("KEY_HOST_PORTS"));
        assertEquals(37249, messages.get(messages.size() - 1).what);
    }
}
