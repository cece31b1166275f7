package cn.fentelin.udrive.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;

import cn.fentelin.udrive.application.BaseApplication;

/**
 * Network state and Wi-Fi LAN addresses.
 */
public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    private static final int STATE_WIFI = 0;
    private static final int STATE_MOBILE = 1;
    private static final int STATE_NONE = 2;

    /** 0 wifi, 1 mobile, 2 disconnected; kept up to date by BackupService's connectivity receiver. */
    public static int networkState = STATE_NONE;

    private static final int DEFAULT_PREFIX_LENGTH = 24;

    /** Reads the current connection into {@link #networkState}. */
    public static void getNetworkState(Context context) {
        networkState = readState(context);
    }

    /** Whether any network is connected. */
    public static boolean networkAvailable() {
        Context context = BaseApplication.getThis();
        if (context != null) {
            networkState = readState(context);
        }
        return networkState != STATE_NONE;
    }

    /** Transfers may run: on Wi-Fi, or on any network when the user allows mobile data. */
    public static boolean shouldAllowTransmit() {
        return networkAvailable() && (networkState == STATE_WIFI || !Configurations.isWifiOnly());
    }

    /** Backups may run: on Wi-Fi, or on any network when backups are not Wi-Fi only. */
    public static boolean shouldAllowTransmitBackUp() {
        return networkAvailable() && (networkState == STATE_WIFI || !Configurations.isWifiOnlyBackUp());
    }

    public static boolean isWifiAvailable(Context context) {
        return readState(context) == STATE_WIFI;
    }

    /** SSID of the connected Wi-Fi without quotes, "" when unknown. */
    public static String getWifiName(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info == null || info.getSSID() == null) {
            return "";
        }
        String ssid = info.getSSID();
        if (WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Wi-Fi IPv4 address as a number in address order (192.168.1.5 = 0xC0A80105), so that
     * masking its low bits gives the LAN range. 0 when not connected.
     */
    public static int getLANAddressValue(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info == null) {
            return 0;
        }
        return Integer.reverseBytes(info.getIpAddress());
    }

    /** Formats an address value of {@link #getLANAddressValue} as "a.b.c.d". */
    public static String getIPFormat(int address) {
        return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "."
                + ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
    }

    /**
     * The Wi-Fi netmask with its network bits counted from bit 0: (1 << prefixLength) - 1,
     * which is how DhcpInfo stores a byte-aligned mask (255.255.255.0 = 0x00FFFFFF).
     * The number of host bits is 32 minus the highest set bit.
     */
    public static int getNetMask(Context context) {
        int prefix = getPrefixLength(context);
        return prefix >= 32 ? -1 : (1 << prefix) - 1;
    }

    /** The Wi-Fi netmask as "255.255.255.0". */
    public static String getNetMaskAddressString(Context context) {
        int prefix = getPrefixLength(context);
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        return getIPFormat(mask);
    }

    /** The Wi-Fi gateway as "a.b.c.d", "" when unknown. */
    public static String getGatewayAddressString(Context context) {
        DhcpInfo dhcp = getDhcpInfo(context);
        if (dhcp == null || dhcp.gateway == 0) {
            return "";
        }
        return getIPFormat(Integer.reverseBytes(dhcp.gateway));
    }

    private static int readState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return STATE_NONE;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return STATE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return STATE_WIFI;
            default:
                return STATE_MOBILE;
        }
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    private static DhcpInfo getDhcpInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getDhcpInfo();
    }

    // prefix length of the Wi-Fi IPv4 address: from the link, else from DHCP, else /24
    private static int getPrefixLength(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network network : cm.getAllNetworks()) {
                    NetworkInfo info = cm.getNetworkInfo(network);
                    if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
                        continue;
                    }
                    LinkProperties lp = cm.getLinkProperties(network);
                    if (lp == null) {
                        continue;
                    }
                    for (LinkAddress la : lp.getLinkAddresses()) {
                        if (la.getAddress() instanceof Inet4Address) {
                            return la.getPrefixLength();
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "link properties: " + e.getMessage());
        }
        DhcpInfo dhcp = getDhcpInfo(context);
        if (dhcp != null && dhcp.netmask != 0) {
            // DhcpInfo keeps the mask in network byte order read as little-endian
            return Integer.bitCount(dhcp.netmask);
        }
        return DEFAULT_PREFIX_LENGTH;
    }
}
