/*
 * Drives the start of the app under Robolectric: the launcher and the guide, the login form, the
 * LAN scan and the server history, each ending on the main screen against local WebDAV test
 * servers. Its package-level helpers are shared with MainScreenTest. open records each screen's
 * controller; logIn clicks login, waits through started for the main screen's intent, and opens
 * that screen once the root is listed. After each test, every recorded screen is destroyed and the
 * remembered login and the language are reset, since both would otherwise carry into the next
 * test.
 */
package cn.fentelin.udrive.activity;

import static cn.fentelin.udrive.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.owncloud.android.lib.common.utils.SharedPreferencesUtils;

import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.fragment.FragmentFiles;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.unetworking.transport.WebdavTestServer;

/** The start: launcher, guide, login (typed, remembered, automatic, from the LAN scan and the history) and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A NAS on 127.0.0.2:80, the port the LAN scan reads as WebDAV. */
    private static WebdavTestServer nas;

    @BeforeClass
    public static void startServer() throws Exception {
        nas = new WebdavTestServer("127.0.0.2", 80, true);
        // The root lists only share, which the login tests expect to see first.
        new File(nas.root, "share").mkdir();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        nas.stop();
    }

    /**
     * Controllers of every screen opened through open. The list is static, so MainScreenTest's
     * helpers and its cleanup work on the same list.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume, so it is visible when it is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Destroys the screens a test opened, so that none of them still listens to the app's subjects, and forgets a
     * remembered login (the settings helper outlives a test), which would log the next test's login screen in by itself,
     * and a chosen language (kept in a static of Configurations), which the next test's screens would read in.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        opened.clear();
        SharedPreferencesUtils.getinstance(RuntimeEnvironment.getApplication()).setBooleanValue("remember_login_check", false);
        Configurations.setLanguage(Configurations.LANGUAGE_ENGLISH, RuntimeEnvironment.getApplication());
    }

    /** The intent of the next activity the screen starts, waiting while it works in the background. */
    static Intent started(Activity activity) throws InterruptedException {
        // idleFor moves the main looper's clock 100 ms ahead and runs whatever falls due, and the
        // 50 ms sleep lets background threads progress. When nothing starts, the wait lasts at
        // least 20 s of real time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        // null means no activity started; callers assert on that, as the empty login does.
        return null;
    }

    static ActivityLogin type(ActivityLogin login, String host, String user, String password) {
        ((EditText) login.findViewById(R.id.edt_server_ip)).setText(host);
        ((EditText) login.findViewById(R.id.edt_server_port)).setText("80");
        ((EditText) login.findViewById(R.id.edt_userName)).setText(user);
        ((EditText) login.findViewById(R.id.edt_pwd)).setText(password);
        return login;
    }

    static ActivityLogin type(ActivityLogin login, WebdavTestServer server) {
        type(login, server.host, WebdavTestServer.USER, WebdavTestServer.PASSWORD);
        ((EditText) login.findViewById(R.id.edt_server_port)).setText(String.valueOf(server.port));
        return login;
    }

    /** Logs in as a user would and returns the main screen it opens, once it lists the server's root. */
    static ActivityMain logIn(ActivityLogin login) throws Exception {
        login.findViewById(R.id.btn_login).performClick();
        Intent main = started(login);
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        Screens.backupServiceBindable();
        ActivityMain activity = open(ActivityMain.class, main);
        // Fragment 1 is the server tab; the wait ends once it lists the root.
        FragmentFiles files = (FragmentFiles) activity.getSupportFragmentManager().getFragments().get(1);
        waitFor(() -> !files.getCurrentFiles().isEmpty());
        return activity;
    }


    static String names(FragmentFiles files) {
        StringBuilder names = new StringBuilder();
        // Each name is followed by a space and the trailing one is trimmed, so an empty list gives
        // an empty string.
        for (int i = 0; i < files.getCurrentFiles().size(); i++) names.append(files.getCurrentFiles().get(i).getFileName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void firstRunShowsTheGuideAndLaterStartsGoStraightToTheLogin() throws Exception {
        ActivityLauncher launcher = open(ActivityLauncher.class, new Intent(Intent.ACTION_MAIN));
        Intent guideIntent = started(launcher);
        assertEquals(ActivityGuide.class.getName(), guideIntent.getComponent().getClassName());
        ActivityGuide guide = open(ActivityGuide.class, guideIntent);
        guide.onLaunch();
        guide.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请阅读，勾选用户隐私协议", ShadowToast.getTextOfLatestToast());
        // Confirming without ticking the box only shows the toast and starts nothing.
        assertNull(shadowOf(guide).getNextStartedActivity());
        ((CheckBox) guide.findViewById(R.id.check_box)).setChecked(true);
        guide.findViewById(R.id.btn_confirm).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // A second launch skips the guide and asks the login screen to log in on its own.
        Intent again = started(open(ActivityLauncher.class, new Intent(Intent.ACTION_MAIN)));
        assertEquals(ActivityLogin.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("AUTO_LOGIN", false));
    }

    @Test
    public void loginOpensTheServerRootAndARememberedAccountLogsInByItself() throws Exception {
        ActivityLogin login = open(ActivityLogin.class, new Intent());
        login.findViewById(R.id.btn_login).performClick(); // no host: nothing happens
        assertNull(started(login));
        // a wrong password still opens the NAS, whose root anyone may list; its shares refuse the account
        ActivityMain refused = logIn(type(login, "127.0.0.2", WebdavTestServer.USER, "wrong"));
        FragmentFiles locked = (FragmentFiles) refused.getSupportFragmentManager().getFragments().get(1);
        assertEquals("share", names(locked));
        // The listed share is opened directly, with the account it refuses.
        locked.openFolder(locked.getCurrentFiles().get(0));
        waitFor(() -> refused.findViewById(R.id.iv_empty_text).isShown());
        assertEquals("You may not open this folder", ((TextView) refused.findViewById(R.id.iv_empty_text)).getText().toString());

        login = open(ActivityLogin.class, new Intent());
        ((CheckBox) login.findViewById(R.id.remember_login)).setChecked(true);
        // With remember ticked, this login is the one that the next login screen started with
        // AUTO_LOGIN uses by itself.
        ActivityMain main = logIn(type(login, "127.0.0.2", WebdavTestServer.USER, WebdavTestServer.PASSWORD));
        assertEquals("share", names((FragmentFiles) main.getSupportFragmentManager().getFragments().get(1)));

        ActivityLogin next = open(ActivityLogin.class, new Intent().putExtra("AUTO_LOGIN", true));
        assertEquals(WebdavTestServer.USER, ((TextView) next.findViewById(R.id.edt_userName)).getText().toString());
        // The remembered account fills the form and goes on to the main screen with no click.
        assertEquals(ActivityMain.class.getName(), started(next).getComponent().getClassName());
    }

    @Test
    public void aPortLongerThanAnIntIsClampedToTheHighestPort() {
        ActivityLogin login = open(ActivityLogin.class, new Intent());
        EditText port = login.findViewById(R.id.edt_server_port);
        // 99999999999 is beyond the int range of 2,147,483,647; the field clamps it to 65535 and
        // shows a toast.
        port.setText("99999999999");
        assertEquals("65535", port.getText().toString());
        assertEquals("The port must be between 0 and 65535", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProtocolLabelOffersHttpAndHttps() {
        ActivityLogin login = open(ActivityLogin.class, new Intent());
        login.findViewById(R.id.tv_protocol).performClick();
        PopupWindow selector = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf((ListView) selector.getContentView().findViewById(R.id.lv_items)).performItemClick(1);
        assertEquals("https://", ((TextView) login.findViewById(R.id.tv_protocol)).getText().toString());
        assertFalse(selector.isShowing());
    }

    @Test
    public void theLanScanAndTheHistoryFindTheNasToLogInTo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Screens.onWifi();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.3"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00FFFFFF; // 255.255.255.0: only 127.0.0.0/24 is scanned
        shadowOf(wifi).setDhcpInfo(dhcp);

        ActivityLogin login = open(ActivityLogin.class, new Intent());
        login.findViewById(R.id.find_sever).performClick();
        Intent scan = shadowOf(login).getNextStartedActivity();
        ActivityDiscoverServer2 discover = open(ActivityDiscoverServer2.class, scan);
        discover.findViewById(R.id.btn_start).performClick();
        ListView hosts = discover.findViewById(R.id.lv_search_result);
        // Up to 300 rounds of a 50 ms sleep and a looper idle, about 15 s, for the first host to
        // show up.
        for (int i = 0; i < 300 && hosts.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, hosts.getAdapter().getCount());
        shadowOf(hosts).performItemClick(0);
        // The scan's result is handed back by hand, and the login form takes the host from it.
        shadowOf(login).receiveResult(scan, shadowOf(discover).getResultCode(), shadowOf(discover).getResultIntent());
        assertEquals("127.0.0.2", ((TextView) login.findViewById(R.id.edt_server_ip)).getText().toString());
        ((EditText) login.findViewById(R.id.edt_userName)).setText(WebdavTestServer.USER);
        ((EditText) login.findViewById(R.id.edt_pwd)).setText(WebdavTestServer.PASSWORD);
        logIn(login);

        ActivityLogin again = open(ActivityLogin.class, new Intent());
        // The history now holds the last login, and its first entry logs in without any further
        // typing.
        pickFromHistory(again, 0);
        assertEquals(ActivityMain.class.getName(), started(again).getComponent().getClassName());

        // the scan of every protocol, opened with no request, lists the NAS on the tab it starts on
        ActivityDiscoverServer2 everyProtocol = open(ActivityDiscoverServer2.class, new Intent());
        everyProtocol.findViewById(R.id.btn_start).performClick();
        ListView found = everyProtocol.findViewById(R.id.lv_search_result);
        waitFor(() -> found.getAdapter().getCount() > 0);
        assertEquals(1, found.getAdapter().getCount());
    }

    /** Find servers, history, a tap on the entry at {@code position}: the results go back to the login form. The entry. */
    private static android.view.View pickFromHistory(ActivityLogin login, int position) {
        login.findViewById(R.id.find_sever).performClick();
        Intent scan = shadowOf(login).getNextStartedActivity();
        ActivityDiscoverServer2 discover = open(ActivityDiscoverServer2.class, scan);
        discover.findViewById(R.id.sever_history).performClick();
        Intent historyIntent = shadowOf(discover).getNextStartedActivity();
        ActivitySeverHistory history = open(ActivitySeverHistory.class, historyIntent);
        androidx.recyclerview.widget.RecyclerView list = history.findViewById(R.id.rv_server_history);
        // The recycler is measured and laid out by hand so that it binds its rows and
        // findViewHolderForAdapterPosition finds one.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        android.view.View entry = list.findViewHolderForAdapterPosition(position).itemView;
        entry.performClick();
        // Results go back in order: the history to the scan, then the scan to the login form.
        Screens.returnResult(history, discover, historyIntent);
        Screens.returnResult(discover, login, scan);
        return entry;
    }

    @Test
    public void aHistoryEntryLogsInToItsOwnServer() throws Exception {
        WebdavTestServer a = new WebdavTestServer("127.0.0.1", WebdavTestServer.freePort(), true);
        WebdavTestServer b = new WebdavTestServer("127.0.0.1", WebdavTestServer.freePort(), true);
        try {
            new File(a.root, "a").mkdir();
            new File(b.root, "b").mkdir();
            // A remembered, then B and A again: B, logged in while a login is remembered, is in the history only
            ActivityLogin login = open(ActivityLogin.class, new Intent());
            ((CheckBox) login.findViewById(R.id.remember_login)).setChecked(true);
            logIn(type(login, a));
            // AUTO_LOGIN false keeps the remembered account from logging in on its own, so the
            // form can be typed.
            logIn(type(open(ActivityLogin.class, new Intent().putExtra("AUTO_LOGIN", false)), b));
            logIn(type(open(ActivityLogin.class, new Intent().putExtra("AUTO_LOGIN", false)), a));

            ActivityLogin again = open(ActivityLogin.class, new Intent().putExtra("AUTO_LOGIN", false));
            // The remembered account, A, fills the form.
            assertEquals(String.valueOf(a.port), ((TextView) again.findViewById(R.id.edt_server_port)).getText().toString());
            android.view.View entryB = pickFromHistory(again, 1); // history: A, B
            // The entry shows the server's URL with its port and the webdav path.
            assertEquals(b.url() + ":" + b.port + "/webdav", ((TextView) entryB.findViewById(R.id.tv_host_name)).getText().toString());
            // The login started by the entry opens the main screen, which must list B's root.
            ActivityMain main = open(ActivityMain.class, started(again));
            FragmentFiles files = (FragmentFiles) main.getSupportFragmentManager().getFragments().get(1);
            waitFor(() -> !files.getCurrentFiles().isEmpty());
            assertEquals("b", names(files));
        } finally {
            // Both servers are stopped even when an assertion fails.
            a.stop();
            b.stop();
        }
    }

    @Test
    public void editingAHistoryEntryFillsTheFormAndWaits() throws Exception {
        ActivityLogin login = open(ActivityLogin.class, new Intent());
        ((CheckBox) login.findViewById(R.id.remember_login)).setChecked(true);
        logIn(type(login, "127.0.0.2", WebdavTestServer.USER, WebdavTestServer.PASSWORD));

        ActivityLogin again = open(ActivityLogin.class, new Intent().putExtra("AUTO_LOGIN", false));
        again.findViewById(R.id.find_sever).performClick();
        ActivityDiscoverServer2 discover = open(ActivityDiscoverServer2.class, shadowOf(again).getNextStartedActivity());
        discover.findViewById(R.id.sever_history).performClick();
        ActivitySeverHistory history = open(ActivitySeverHistory.class, shadowOf(discover).getNextStartedActivity());
        androidx.recyclerview.widget.RecyclerView list = history.findViewById(R.id.rv_server_history);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // The modify button of the first entry opens a login screen for editing.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sever_modify).performClick();
        ActivityLogin edit = open(ActivityLogin.class, shadowOf(history).getNextStartedActivity());
        assertEquals("127.0.0.2", ((TextView) edit.findViewById(R.id.edt_server_ip)).getText().toString());
        assertEquals(WebdavTestServer.USER, ((TextView) edit.findViewById(R.id.edt_userName)).getText().toString());
        assertTrue(edit.findViewById(R.id.btn_login).isEnabled()); // not logging in
        // The edit form starts no screen; it waits for the user.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }
}
