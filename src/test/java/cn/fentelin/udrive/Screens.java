package cn.fentelin.udrive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/** What the screen tests do as a user and as Android would: open a folder in a picker, hand a result back, wait. */
public final class Screens {

    private Screens() {
    }

    /** The phone is on Wi-Fi, as the transfers and the LAN scan require. */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Android hands a screen that binds the backup service (the main screen does) the service's binder: here, a real one's. */
    public static void backupServiceBindable() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BackupService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, BackupService.class),
                Robolectric.buildService(BackupService.class).create().get().onBind(intent));
    }

    /** Waits for the folder list of a picker and opens the named folder. */
    public static void openFolder(final ListView list, String name) throws Exception {
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((AbsFile) list.getAdapter().getItem(i)).getFileName())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** No server logged in, as when Android brings a screen back in a new process (setCurrentServer(null) fails in its log line). */
    public static void noCurrentServer() throws Exception {
        Field current = MySubjects.CurrentServerSubject.class.getDeclaredField("currentServer");
        current.setAccessible(true);
        current.set(MySubjects.getInstance().getServerSubject(), null);
    }

    /** Hands the result of a finished screen to the screen that started it. */
    public static void returnResult(Activity child, Activity parent, Intent request) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code done}, for up to 20 s of the work the screens do in the background. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }
}
