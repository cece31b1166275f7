/*
 * Runs the app's real startup path under Robolectric, either as a JUnit test or from main. main
 * runs the one test through JUnitCore, prints each failure's trace and exits with 0 or 1, so a
 * shell can check the outcome. start loops over screens: it advances the main looper, captures the
 * screen with show, acts on the guide or login screen, then asks next for whatever activity was
 * started. The loop ends at the main screen, when login has no server address, or when nothing new
 * starts in time. The screen counter and the last toast are instance state that show shares across
 * all screens.
 */
package cn.fentelin.udrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

import cn.fentelin.udrive.activity.ActivityGuide;
import cn.fentelin.udrive.activity.ActivityLauncher;
import cn.fentelin.udrive.activity.ActivityLogin;
import cn.fentelin.udrive.activity.ActivityMain;

/**
 * The README's start command: runs the app in Robolectric from ActivityLauncher as Android would, follows each
 * activity it starts, prints each screen's visible texts and writes a PNG of it into target/screens/. Given
 * -Dudrive.url, -Dudrive.user and -Dudrive.password, it ticks the guide's consent, types the login form and logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code reflects the whole run, so a failure anywhere gives 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The counter is incremented before each name is formatted, so captures are numbered from 01
     * in the order they were shown.
     */
    private int screen = 0;
    /**
     * The latest toast text stays readable until another toast appears, so the last one printed is
     * kept here to avoid printing it again under every later screen.
     */
    private CharSequence lastToast;

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property udrive.log is "true"; it then
        // sends Robolectric's log output to standard output.
        if (Boolean.getBoolean("udrive.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        Screens.backupServiceBindable(); // the main screen binds it
        // setup takes the launcher through create, start and resume with the same ACTION_MAIN
        // intent that Android's home screen sends.
        Activity activity = Robolectric.buildActivity(ActivityLauncher.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        while (activity != null) {
            // Advancing the looper clock by 3 s runs messages the screen posted with a delay
            // before the screen is captured.
            idle(3000);
            show(activity);
            if (activity instanceof ActivityGuide) {
                ((ActivityGuide) activity).onLaunch(); // the last guide page swiped away: the privacy notice
                show(activity);
                ((CheckBox) activity.findViewById(R.id.check_box)).setChecked(true);
                activity.findViewById(R.id.btn_confirm).performClick();
            } else if (activity instanceof ActivityLogin) {
                // A false result ends the whole run at the login screen; otherwise the loop goes
                // on to whatever the login click starts.
                if (!login(activity)) return;
            } else if (activity instanceof ActivityMain) {
                return;
            }
            // A null from next ends the loop.
            activity = next(activity);
        }
    }

    private boolean login(Activity activity) throws Exception {
        String address = System.getProperty("udrive.url", "");
        if (address.isEmpty()) {
            System.out.println("No -Dudrive.url given: stopping at the login screen.");
            return false;
        }
        // A malformed address throws MalformedURLException and fails the run.
        URL url = new URL(address);
        ((EditText) activity.findViewById(R.id.edt_server_ip)).setText(url.getHost());
        ((EditText) activity.findViewById(R.id.edt_server_port)).setText(String.valueOf(url.getPort() < 0 ? url.getDefaultPort() : url.getPort()));
        ((EditText) activity.findViewById(R.id.edt_server_path)).setText(url.getPath().replaceAll("^/+|/+$", ""));
        ((EditText) activity.findViewById(R.id.edt_userName)).setText(System.getProperty("udrive.user", ""));
        ((EditText) activity.findViewById(R.id.edt_pwd)).setText(System.getProperty("udrive.password", ""));
        // The filled form is captured before the click that submits it.
        show(activity);
        activity.findViewById(R.id.btn_login).performClick();
        return true;
    }

    /** The activity the screen started, created as Android would; waits while the screen works in the background. */
    private Activity next(Activity activity) throws Exception {
        // Up to 100 rounds, each sleeping 100 ms of real time and advancing the looper by 100 ms,
        // give background threads about 10 s to start the next activity.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                // The class is looked up from the intent's component name, and the same intent is
                // passed on so the new activity receives its extras.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            Thread.sleep(100);
            idle(100);
        }
        // When nothing starts in time, the screen is captured once more to show where the run
        // stopped.
        show(activity);
        return null;
    }

    /**
     * idleFor moves the main looper's clock forward and runs every message that falls due in that
     * span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Prints the texts on screen and writes target/screens/NN-Name.png. */
    private void show(Activity activity) throws Exception {
        // The decor view covers the whole window, including any action bar.
        View root = activity.getWindow().getDecorView();
        // The third screen shown, if it is ActivityLogin, for example, becomes "03-ActivityLogin".
        String name = String.format("%02d-%s", ++screen, activity.getClass().getSimpleName());
        System.out.println("== " + name);
        printTexts(root);
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("   (toast) " + toast);
        lastToast = toast;
        // Bitmap.createBitmap rejects a zero width or height, which a view not yet laid out can
        // report, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder is relative to the working directory and is created on the first capture.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // isShown is false for a view that is hidden itself or has a hidden ancestor, so a hidden
        // subtree is skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in their order, so texts print roughly in layout
            // order.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
