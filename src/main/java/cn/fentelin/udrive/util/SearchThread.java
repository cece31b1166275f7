/*
 * Scans the Wi-Fi subnet for hosts that accept a TCP connection on port 80 and reports them to a
 * Handler. run() works out the address range from NetworkUtil's address and netmask and queues one
 * probe per host address on a 32-thread pool. Each probe that connects sends a found-host message,
 * and one end message follows after every probe has finished. stopSearch() sets a volatile flag
 * shared by all these threads and interrupts this thread, which ends the scan without the end
 * message.
 */
package cn.fentelin.udrive.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cn.fentelin.udrive.application.BaseApplication;

/**
 * Finds WebDAV hosts on the Wi-Fi subnet that NetworkUtil reports: tries the WebDAV port of each
 * address, tells the handler of every host that answers, then that the scan has ended. The
 * messages are those ActivityDiscoverServer2.handleMessageInfo reads.
 */
public class SearchThread extends Thread {

    private static final String TAG = "SearchThread";

    // ActivityDiscoverServer2's message codes and keys (private there)
    private static final int WHAT_SCANNED_ADDRESS = 2066;
    private static final int WHAT_END_SCANNING_PORTS = 37249;
    private static final String KEY_HOST_ADDRESS = "KEY_HOST_ADDRESS";
    private static final String KEY_HOST_NAME = "KEY_HOST_NAME";
    private static final String KEY_HOST_PORTS = "KEY_HOST_PORTS";

    private static final int WEBDAV_PORT = 80;
    /**
     * Connect timeout per probe in ms. With 32 probes at once, a /24 of 254 silent addresses takes
     * about eight rounds of one second.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 1000;
    private static final int POOL_SIZE = 32;

    private final Handler mHandler;
    /**
     * Volatile because the scanning thread and every pool thread read it, while the caller of
     * stopSearch() writes it.
     */
    private volatile boolean mStopped = false;

    public SearchThread(Handler handler) {
        super(TAG);
        mHandler = handler;
    }

    public void startSearch() {
        start();
    }

    /**
     * The flag stops queuing and makes waiting probes return without connecting; the interrupt
     * wakes run() out of awaitTermination.
     */
    public void stopSearch() {
        mStopped = true;
        interrupt();
    }

    @Override
    public void run() {
        Context context = BaseApplication.getThis();
        int address = NetworkUtil.getLANAddressValue(context);
        // getNetMask sets prefix-length low bits, so its bit count is the prefix: /24 gives
        // 0x00FFFFFF, 24 bits, hostBits 8.
        int hostBits = 32 - Integer.bitCount(NetworkUtil.getNetMask(context));
        long first = ((address & 0xFFFFFFFFL) >> hostBits) << hostBits;
        long count = 1L << hostBits;
        Log.i(TAG, "scanning " + NetworkUtil.getIPFormat((int) first) + "/" + (32 - hostBits));

        ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);
        // the subnet's own address and its broadcast address are left out
        for (long i = 1; i < count - 1 && !mStopped; i++) {
            final String ip = NetworkUtil.getIPFormat((int) (first + i));
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!mStopped && isPortOpen(ip, WEBDAV_PORT)) {
                        onHostFound(ip);
                    }
                }
            });
        }
        executor.shutdown();
        try {
            // Waits for every queued probe; an interrupt cancels running probes through
            // shutdownNow and returns with no end message.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            executor.shutdownNow();
            return;
        }
        // Every found-host message was sent before the pool terminated, so this one reaches the
        // handler after all of them.
        if (!mStopped) {
            mHandler.sendEmptyMessage(WHAT_END_SCANNING_PORTS);
        }
    }

    private static boolean isPortOpen(String ip, int port) {
        Socket socket = new Socket();
        // Any IOException, whether refused, timed out or unreachable, counts as closed; the socket
        // is closed in every case.
        try {
            socket.connect(new InetSocketAddress(ip, port), SOCKET_CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onHostFound(String ip) {
        Log.i(TAG, "WebDAV port open on " + ip);
        Message message = mHandler.obtainMessage(WHAT_SCANNED_ADDRESS);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_HOST_ADDRESS, ip);
        // No name lookup is done, so the address doubles as the host name.
        bundle.putString(KEY_HOST_NAME, ip);
        bundle.putIntArray(KEY_HOST_PORTS, new int[]{WEBDAV_PORT});
        message.setData(bundle);
        message.sendToTarget();
    }
}
