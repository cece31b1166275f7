/*
 * Opens the preview screens from a FragmentFiles subclass over a listed WebDAV folder and steers
 * them under Robolectric. One WebdavTestServer for the class is seeded with six files whose
 * contents are their own names, plus one subtitle file. setUp makes that server current, attaches
 * FileView to a bare FragmentActivity and fills getCurrentFiles with the sorted listing that the
 * preview methods read. Each test starts a preview through FileView, builds the started screen
 * from the captured intent, and waits with a polling waitFor that also runs the main looper's
 * tasks. The casting tests bind ClingUpnpService by hand and register Renderer, whose Transport
 * and Volume services record every command so the test can assert on them.
 */
package cn.fentelin.udrive.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityPhotoSlide;
import cn.fentelin.udrive.activity.ActivityVideoHistory;
import cn.fentelin.udrive.activity.DesktopContorl;
import cn.fentelin.udrive.fragment.FragmentFiles;
import cn.fentelin.udrive.model.VideoHistoryItem;
import cn.fentelin.udrive.preview.view.IjkVideoViewTexture;
import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.widgets.viewgroups.ViewImageDisplay;
import cn.fentelin.widgets.viewgroups.ViewSlidePhotos;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The previews the file views open, on a WebDAV folder: photo viewer, video player with history and subtitles, audio player. */
@RunWith(RobolectricTestRunner.class)
public class PreviewsTest {

    /**
     * Started once for the class and stopped once after it, so every test sees the same seeded
     * files.
     */
    private static WebdavTestServer dav;

    /**
     * Gives the missing-video test a folder of its own for a path that is never created.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CommonProtocolServer server;
    private FragmentActivity host;
    private FileView files;
    /**
     * Set only by bindCling; each test runs on a new instance, so it is null unless that test
     * bound the service.
     */
    private ServiceController<ClingUpnpService> cling;

    /** The smallest file view: FragmentFiles' own preview methods over a listed folder. */
    public static class FileView extends FragmentFiles {
        @Override
        public void openFolder(AbsFile folder) {
        }

        void setServer(AbsServer server) {
            // mServer is the inherited field the preview methods read, set here without building
            // the fragment's usual screen.
            mServer = server;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        dav = new WebdavTestServer();
        // Each file holds its own name in UTF-8, so a.jpg is 5 bytes; the previews are driven by
        // name and listing, not by decodable media.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg", "movie.mp4", "one.mp3", "two.mp3"}) {
            Files.write(new File(dav.root, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        // One SRT cue showing "Hello" from 1.000 s to 2.500 s; the subtitle test reads it at about
        // 1.5 s and again after 2.5 s.
        Files.write(new File(dav.root, "movie.srt").toPath(),
                "1\n00:00:01,000 --> 00:00:02,500\nHello\n".getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        dav.stop();
    }

    @Before
    public void setUp() throws Exception {
        Contracts.BASIC_URL = "127.0.0.1"; // the NAS-type query of setCurrentServer goes to this machine
        Contracts.PORT = String.valueOf(dav.port);
        // Built after Contracts is set, so its requests go to the local server.
        server = dav.server(RuntimeEnvironment.getApplication(), WebdavTestServer.PASSWORD);
        MySubjects.getInstance().getServerSubject().setCurrentServer(server);
        // A bare host; the previews start their screens from it, so started(host) captures their
        // intents.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        files = new FileView();
        // commitNow attaches the fragment synchronously, before setServer and the listing below
        // use it.
        host.getSupportFragmentManager().beginTransaction().add(files, "files").commitNow();
        files.setServer(server);
        AbsFile[] listed = server.listFiles(new SmartPath("/", "/", true), null);
        // Sorted by name so the order is fixed: a.jpg, b.jpg, c.jpg, movie.mp4, movie.srt,
        // one.mp3, two.mp3; b.jpg is the second of three photos and two.mp3 follows one.mp3.
        Arrays.sort(listed, (x, y) -> x.getFileName().compareTo(y.getFileName()));
        files.getCurrentFiles().addAll(Arrays.asList(listed));
    }

    @After
    public void tearDown() {
        // Destroying the service ends the UPnP work started for this test before the next test
        // begins.
        if (cling != null) {
            cling.destroy();
        }
    }

    private AbsFile file(String name) {
        for (AbsFile f : files.getCurrentFiles()) {
            if (f.getFileName().equals(name)) {
                return f;
            }
        }
        // A missing name fails the test with that name as the message.
        throw new AssertionError(name);
    }

    private Intent started(Activity activity) {
        // Returns null when nothing was started; each call takes the intent off the shadow's
        // queue, so it can be read only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, so timers
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for up to 20 s of real time, running the main looper's pending tasks each round and
     * sleeping 20 ms so background threads can move on; on timeout the test fails with what it was
     * waiting for.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Binds ClingUpnpService for the screens, as Android would. */
    private ClingUpnpService.LocalBinder bindCling() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created but not started; tearDown destroys it.
        cling = Robolectric.buildService(ClingUpnpService.class).create();
        Intent intent = new Intent(app, ClingUpnpService.class);
        ClingUpnpService.LocalBinder binder = (ClingUpnpService.LocalBinder) cling.get().onBind(intent);
        // Registers the binder for this intent, so any bindService for ClingUpnpService connects
        // to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ClingUpnpService.class), binder);
        return binder;
    }

    /** A renderer found by the bound service. */
    private Renderer renderer(ClingUpnpService.LocalBinder binder) throws Exception {
        Renderer renderer = new Renderer();
        // Adding the device to the service's own registry is how the renderer becomes found; the
        // wait ends once the binder lists exactly one device.
        binder.getRegistry().addDevice(renderer.device);
        waitFor("the renderer found", () -> binder.getDevices().size() == 1);
        // Makes Settings.canDrawOverlays report true for the screens that follow.
        ShadowSettings.setCanDrawOverlays(true);
        return renderer;
    }

    /** The cast button of a playing video, then the renderer in the list it offers. */
    private static void castTo(VideoPreview preview) throws Exception {
        IjkVideoViewTexture video = preview.findViewById(R.id.video_view);
        // The cast button is used only once local playback has started.
        waitFor("playing here", video::isPlaying);
        preview.findViewById(R.id.controller_push).performClick();
        ListView devices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_device);
        // Row 0 is built through the adapter and must name the test renderer before it is clicked.
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals(Renderer.NAME, ((TextView) row.findViewById(R.id.tv_dmr)).getText().toString());
        devices.performItemClick(row, 0, 0);
    }

    /** The remote control the preview opens once the renderer plays. */
    private DesktopContorl remote(VideoPreview preview) throws Exception {
        // A one-element array lets the lambda store the intent it finds; each poll advances the
        // looper by 100 ms, so delayed starts can fire.
        Intent[] remote = new Intent[1];
        waitFor("the remote control", () -> {
            idleFor(100);
            return (remote[0] = started(preview)) != null;
        });
        return Robolectric.buildActivity(DesktopContorl.class, remote[0]).setup().get();
    }

    @Test
    public void photoViewerOpensOnTheChosenPhotoAndSwipesToTheNext() throws Exception {
        files.previewImage(file("b.jpg"), 0);
        ActivityPhotoSlide slide = Robolectric.buildActivity(ActivityPhotoSlide.class, started(host)).setup().get();
        TextView title = slide.getActionBar().getCustomView().findViewById(R.id.tv_title);
        // b.jpg is the second of the three photos in the sorted listing; the video, subtitle and
        // audio files are not counted.
        assertEquals("[2/3] b.jpg", title.getText().toString());

        // the strip below shows the chosen photo in its middle, and a swipe on it moves on by one
        ViewSlidePhotos strip = slide.findViewById(R.id.vg_slide_photos);
        // A scroll of one width shows the middle child, index 1, so the strip keeps the current
        // photo between its neighbours.
        assertEquals(strip.getWidth(), strip.getScrollX());
        assertEquals("b.jpg", ((TextView) strip.getChildAt(1).findViewById(R.id.tv_info)).getText().toString());
        swipeLeft(strip);
        // After the swipe the strip has moved on by one photo and is centred again, so scrollX is
        // one width once more and the middle child is c.jpg.
        assertEquals(strip.getWidth(), strip.getScrollX());
        assertEquals("c.jpg", ((TextView) strip.getChildAt(1).findViewById(R.id.tv_info)).getText().toString());

        ViewImageDisplay display = slide.findViewById(R.id.vg_image_display);
        swipeLeft(display);
        assertEquals("[3/3] c.jpg", title.getText().toString());
        // Zero-based: position 2 is c.jpg, shown as [3/3] in the title.
        assertEquals(2, display.getCurPosition());
    }

    /** A quick swipe from the right edge to the left one, then the time its scroll takes. */
    private static void swipeLeft(ViewGroup view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Down 10 px from the right edge, a move to x = 10 after 100 ms, and up after 200 ms: a
        // quick leftward swipe across the width.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() - 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y, 0));
        // Lets 500 ms of animation time pass so the scroller can run.
        idleFor(500);
        view.computeScroll(); // the scroll reaches its end
        view.computeScroll(); // and is over
    }

    @Test
    public void photoViewerReopenedWithoutItsPhotosIgnoresATouch() throws Exception {
        files.previewImage(file("b.jpg"), 0);
        Intent intent = started(host);
        Contracts.thumbnailList.clear(); // the static lists are gone when Android recreates the screen in a new process
        Contracts.imageShowModels.clear();
        ActivityPhotoSlide slide = Robolectric.buildActivity(ActivityPhotoSlide.class, intent).setup().get();
        ViewImageDisplay display = slide.findViewById(R.id.vg_image_display);
        long t = SystemClock.uptimeMillis();
        // A touch on a display with no photos must not throw; the count stays 0.
        display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(0, display.getCount());
    }

    @Test
    public void videoPlaysPausesSeeksAndReopensFromTheHistoryWhereItWasLeft() throws Exception {
        files.previewVideo(file("movie.mp4"), 0);
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<VideoPreview> controller = Robolectric.buildActivity(VideoPreview.class, started(host)).setup();
        IjkVideoViewTexture video = controller.get().findViewById(R.id.video_view);
        waitFor("playing", video::isPlaying);
        // Ten seconds of looper time pass, so playback should be at least 10000 ms in.
        idleFor(10000);
        assertTrue(video.getCurrentPosition() >= 10000);

        // controller_play toggles; the video was playing, so this click pauses it.
        controller.get().findViewById(R.id.controller_play).performClick();
        assertFalse(video.isPlaying());
        SeekBar progress = controller.get().findViewById(R.id.controller_progress);
        // Half the bar must land at 150000 ms, half of a 300000 ms video.
        progress.setProgress(progress.getMax() / 2);
        // setProgress alone is not a user action, so the listener's stop-tracking callback is
        // called as a finger lift would call it.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        assertEquals(150000, video.getCurrentPosition());

        // Closing the screen records its place in the video history.
        controller.pause().stop().destroy();
        // The history key: the server's saveToString, then the name path and id path of an empty
        // SmartPath, joined by single spaces.
        String cookie = server.saveToString() + " " + new SmartPath().namePath() + " " + new SmartPath().idPath();
        VideoHistoryItem item = VideoHistoryContainer.getInstance().findhistory("/movie.mp4", cookie);
        assertEquals(150000, item.getCurrPosition());

        ActivityVideoHistory history = Robolectric.buildActivity(ActivityVideoHistory.class).setup().get();
        RecyclerView list = history.findViewById(R.id.video_history_list);
        View row = list.getChildAt(0);
        assertEquals("movie.mp4", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        Intent reopen = started(history);
        // The history row hands the saved position to the player in its intent.
        assertEquals(150000, reopen.getIntExtra(VideoPreview.TAG_VIDEO_POSITION, 0));
        VideoPreview again = Robolectric.buildActivity(VideoPreview.class, reopen).setup().get();
        IjkVideoViewTexture video2 = again.findViewById(R.id.video_view);
        waitFor("playing again", video2::isPlaying);
        // Within 100 ms of the saved position, since playback may have moved on slightly.
        assertEquals(150000, video2.getCurrentPosition(), 100); // playing on from there
    }

    @Test
    public void subtitleBesideTheVideoIsOfferedAndShownInTime() throws Exception {
        // Read by reflection because the field is private and static; the existing note says its
        // value comes from the first test's storage.
        Field folder = VideoPreview.class.getDeclaredField("SUBTITLE_FOLDER"); // set in the storage of the first test
        folder.setAccessible(true);
        File fetched = new File((String) folder.get(null), "movie.srt");
        fetched.getParentFile().getParentFile().mkdirs();
        files.previewVideo(file("movie.mp4"), 0);
        VideoPreview preview = Robolectric.buildActivity(VideoPreview.class, started(host)).setup().get();
        IjkVideoViewTexture video = preview.findViewById(R.id.video_view);
        // Waits for both playback and the fetched subtitle file to be non-empty before the
        // subtitle menu is opened.
        waitFor("playing and the subtitle fetched", () -> video.isPlaying() && fetched.length() > 0);
        // Runs the tasks due now, so the player's state is settled before the click.
        idleFor(0);

        preview.findViewById(R.id.controller_subtitle).performClick();
        ListView offered = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_subtitles);
        // The only offer is the subtitle file lying beside the video on the server.
        assertEquals(1, offered.getAdapter().getCount());
        assertEquals("movie.srt", ((File) offered.getAdapter().getItem(0)).getName());
        offered.performItemClick(null, 0, 0);
        // About 1.5 s into the video, inside the 1.000 to 2.500 s cue, so "Hello" shows.
        idleFor(1500);
        assertEquals("Hello", text(preview, R.id.tv_subtitles));
        // About 3.0 s, past the cue's end at 2.500 s, so the text is cleared.
        idleFor(1500);
        assertEquals("", text(preview, R.id.tv_subtitles));
    }

    @Test
    public void missingLocalVideoFromTheHistoryEndsInTheErrorAndKeepsItsPlace() throws Exception {
        // A path in the temporary folder that is never written, so opening it must fail.
        String gone = new File(tmp.getRoot(), "gone.mp4").getPath();
        // A history item for that missing file saved at 30000 ms, which the end of the test
        // expects to remain.
        VideoHistoryContainer.getInstance().addVideoHistoryItem(new VideoHistoryItem(gone, gone + ".jpg", "0.1", "30000",
                "gone.mp4", false, "gone.mp4", 30000, 1, null, 0, 0), RuntimeEnvironment.getApplication());
        ActivityVideoHistory history = Robolectric.buildActivity(ActivityVideoHistory.class).setup().get();
        ((RecyclerView) history.findViewById(R.id.video_history_list)).getChildAt(0).performClick();
        ActivityController<VideoPreview> controller = Robolectric.buildActivity(VideoPreview.class, started(history)).setup();
        // Runs due tasks so the failed open has been handled before the checks.
        idleFor(0);
        IjkVideoViewTexture video = controller.get().findViewById(R.id.video_view);
        assertFalse(video.isPlaying());
        assertEquals(View.GONE, controller.get().findViewById(R.id.video_loading).getVisibility());
        assertEquals(history.getString(R.string.VideoView_error_text_unknown), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // The failure leaves the saved place at 30000 ms.
        assertEquals(30000, VideoHistoryContainer.getInstance().findhistory(gone).getCurrPosition());
    }

    @Test
    public void videoOpenedWithNoServerCurrentClosesCleanly() throws Exception {
        files.previewVideo(file("movie.mp4"), 0);
        // Cleared after the intent is captured but before the screen is built, so the player opens
        // with no current server.
        Screens.noCurrentServer();
        ActivityController<VideoPreview> controller = Robolectric.buildActivity(VideoPreview.class, started(host)).setup();
        assertEquals(controller.get().getString(R.string.unsupported_video_preview), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertNull(VideoHistoryContainer.getInstance().findhistory("/movie.mp4")); // no entry that could not be reopened
    }

    @Test
    public void audioPlaysAServerSongAndMovesToTheNext() throws Exception {
        // Bound before the audio screen is built, so its bind to ClingUpnpService connects to the
        // instance bound here.
        bindCling();
        files.previewAudio(file("one.mp3"), 0);
        AudioPreview audio = Robolectric.buildActivity(AudioPreview.class, started(host)).setup().get();
        waitFor("the song", () -> "one.mp3".equals(text(audio, R.id.audio_preview_tv_title)));
        idleFor(2500);
        // After 2.5 s the progress shows whole seconds, 00:02, against a shown length of 05:00.
        assertEquals("00:02", text(audio, R.id.audio_tv_progress));
        assertEquals("05:00", text(audio, R.id.audio_tv_duration));

        audio.findViewById(R.id.audio_iv_next).performClick();
        waitFor("the next song", () -> "two.mp3".equals(text(audio, R.id.audio_tv_name)));
        idleFor(1500);
        // Progress restarted for the new song: 1.5 s later it shows 00:01.
        assertEquals("00:01", text(audio, R.id.audio_tv_progress));
    }

    @Test
    public void audioReopenedWithNoSongSelectedIgnoresNext() throws Exception {
        bindCling();
        files.previewAudio(file("one.mp3"), 0);
        Intent intent = started(host);
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear(); // the selection is gone in a new process
        AudioPreview audio = Robolectric.buildActivity(AudioPreview.class, intent).setup().get();
        audio.findViewById(R.id.audio_iv_next).performClick();
        // With the selection cleared, next finds no song and the name stays empty.
        assertEquals("", text(audio, R.id.audio_tv_name));
    }

    @Test
    public void castsTheVideoToALocalRendererAndSteersItFromTheRemoteControl() throws Exception {
        // The renderer must be registered before the preview is built, so the cast list offers it.
        Renderer renderer = renderer(bindCling());
        files.previewVideo(file("movie.mp4"), 0);
        VideoPreview preview = Robolectric.buildActivity(VideoPreview.class, started(host)).setup().get();
        IjkVideoViewTexture video = preview.findViewById(R.id.video_view);
        castTo(preview);
        waitFor("playing there", () -> renderer.transport.state == TransportState.PLAYING);
        // The renderer is handed the file's address on the local WebDAV server.
        assertEquals("http://127.0.0.1:" + dav.port + "/movie.mp4", renderer.transport.uri);

        // The remote control opens only after the renderer reports playing.
        DesktopContorl desk = remote(preview);
        assertEquals(Renderer.NAME, text(desk, R.id.action_bar_title));
        desk.findViewById(R.id.control_play).performClick();
        waitFor("paused there", () -> renderer.transport.state == TransportState.PAUSED_PLAYBACK);
        desk.findViewById(R.id.control_play).performClick();
        waitFor("playing there again", () -> renderer.transport.state == TransportState.PLAYING);
        SeekBar bar = desk.findViewById(R.id.seekBarAndText);
        // The bar's maximum matches the renderer's 300 s duration, so its progress counts seconds.
        waitFor("the duration from the updates", () -> bar.getMax() == Renderer.DURATION_SECONDS);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // A point 20 % along the bar, vertically centred, in window coordinates.
        float x = at[0] + bar.getWidth() * 0.2f, y = at[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Touches go through the window's decor view, as a real finger's would, rather than to the
        // bar directly.
        View window = desk.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // The progress is read from the bar rather than computed, since the touch is mapped to a
        // value by the bar itself.
        int target = bar.getProgress(); // a finger on the bar
        assertTrue(target > 0);
        // The renderer parses the seek target back to seconds, which must equal the bar's
        // progress.
        waitFor("the seek there", () -> renderer.transport.position == target);
        // Set as if the renderer had played on to 90 s; the control's position updates carry it to
        // the bar as 90 and to the local player as 90000 ms.
        renderer.transport.position = 90; // the renderer plays on
        waitFor("its position in the updates", () -> bar.getProgress() == 90);
        waitFor("and in the paused player here", () -> video.getCurrentPosition() == 90000);
        desk.findViewById(R.id.control_menu).performClick();
        idleFor(0);
        RecyclerView playlist = ShadowDialog.getLatestDialog().findViewById(R.id.recycle);
        // Clicks the playlist row for the file now playing on the renderer.
        for (int i = 0; i < playlist.getChildCount(); i++) {
            View item = playlist.getChildAt(i);
            if ("movie.mp4".equals(((TextView) item.findViewById(R.id.item_name)).getText().toString())) {
                item.performClick(); // the file playing there
            }
        }
        waitFor("paused there from the list", () -> renderer.transport.state == TransportState.PAUSED_PLAYBACK);
        desk.findViewById(R.id.control_volumup).performClick();
        // One step up from the renderer's starting 50 gives 55.
        waitFor("louder there", () -> renderer.volume.volume == 55);
        desk.findViewById(R.id.iv_silence).performClick();
        waitFor("muted there", () -> renderer.volume.mute);
        desk.findViewById(R.id.iv_close).performClick();
        // Closing the control stops the renderer and finishes the screen.
        waitFor("stopped there", () -> renderer.transport.state == TransportState.STOPPED);
        assertTrue(desk.isFinishing());
    }

    @Test
    public void aRendererThatRefusesTheVideoIsReportedAndOpensNoRemote() throws Exception {
        ClingUpnpService.LocalBinder binder = bindCling();
        // Makes setAVTransportURI throw, as a renderer refusing the file would.
        renderer(binder).transport.refuses = true;
        files.previewVideo(file("movie.mp4"), 0);
        VideoPreview preview = Robolectric.buildActivity(VideoPreview.class, started(host)).setup().get();
        castTo(preview);
        waitFor("the failure told", () -> preview.getString(R.string.media_play_err).equals(ShadowToast.getTextOfLatestToast()));
        idleFor(1000); // the check of the cast's state
        // The refused cast starts no remote control.
        assertNull(started(preview));
    }

    @Test
    public void castsAVideoOpenedFromTheHistory() throws Exception {
        Renderer renderer = renderer(bindCling());
        // The same history key the video test builds, so this item opens against the current
        // server.
        String cookie = server.saveToString() + " " + new SmartPath().namePath() + " " + new SmartPath().idPath();
        // A history item for movie.mp4 on this server, added directly.
        VideoHistoryContainer.getInstance().addVideoHistoryItem(new VideoHistoryItem("/movie.mp4", "", "0.1", "30000",
                "movie.mp4", false, "movie.mp4", 30000, 0, cookie, System.currentTimeMillis(), 9), RuntimeEnvironment.getApplication());
        ActivityVideoHistory history = Robolectric.buildActivity(ActivityVideoHistory.class).setup().get();
        RecyclerView list = history.findViewById(R.id.video_history_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("movie.mp4".equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        VideoPreview preview = Robolectric.buildActivity(VideoPreview.class, started(history)).setup().get();
        castTo(preview);
        waitFor("playing there", () -> renderer.transport.state == TransportState.PLAYING);
        // The remote control names the file played from the history.
        assertEquals("movie.mp4", text(remote(preview), R.id.control_name));
    }

    /** A MediaRenderer that only holds what it is told. */
    @SuppressWarnings("unchecked")
    static class Renderer {
        /**
         * The name the cast list and the remote control's title must show.
         */
        static final String NAME = "UDrive Test Renderer";
        /**
         * The duration getPositionInfo reports; the control's bar takes it as its maximum.
         */
        static final int DURATION_SECONDS = 300;

        final LocalDevice device;
        final Transport transport;
        final Volume volume;

        Renderer() throws Exception {
            // The annotation binder reads the service description from AbstractAVTransportService;
            // DefaultServiceManager creates the implementation and setManager links it, so actions
            // reach that instance.
            LocalService<Transport> avTransport = new AnnotationLocalServiceBinder().read(Transport.class);
            DefaultServiceManager<Transport> transportManager = new DefaultServiceManager<>(avTransport, Transport.class);
            avTransport.setManager(transportManager);
            LocalService<Volume> renderingControl = new AnnotationLocalServiceBinder().read(Volume.class);
            DefaultServiceManager<Volume> volumeManager = new DefaultServiceManager<>(renderingControl, Volume.class);
            renderingControl.setManager(volumeManager);
            // The test keeps the same instances the device serves, so it can read and set their
            // fields.
            transport = transportManager.getImplementation();
            volume = volumeManager.getImplementation();
            // A random UDN makes each Renderer a separate device.
            device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                    new UDADeviceType("MediaRenderer", 1), new DeviceDetails(NAME),
                    new LocalService[]{avTransport, renderingControl});
        }
    }

    public static class Transport extends AbstractAVTransportService {
        /**
         * Volatile because UPnP action threads write these fields while the test thread polls
         * them.
         */
        volatile String uri;
        volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
        volatile long position;
        /**
         * When true, setAVTransportURI refuses every URI.
         */
        volatile boolean refuses;

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String metaData) throws AVTransportException {
            // A refusal leaves uri, state and position as they were.
            if (refuses) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_MIME_TYPE);
            }
            uri = currentURI;
            // A new URI is loaded but not playing until play is called, and starts from 0 s.
            state = TransportState.STOPPED;
            position = 0;
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            // Position is in seconds, formatted as a time string and used for both the relative
            // and absolute time of track 1.
            String time = ModelUtil.toTimeString(position);
            return new PositionInfo(1, ModelUtil.toTimeString(Renderer.DURATION_SECONDS), uri, time, time);
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            state = TransportState.PLAYING;
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            state = TransportState.STOPPED;
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            // The target time string is parsed back to seconds, the unit position holds.
            position = ModelUtil.fromTimeString(target);
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(uri, "");
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            // The actions the remote control can offer for this renderer.
            return new TransportAction[]{TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            // A single transport instance, the default one.
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String metaData) {
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) {
        }
    }

    public static class Volume extends AbstractAudioRenderingControl {
        /**
         * Starts at 50, so one volume-up step is expected to reach 55.
         */
        volatile int volume = 50;
        volatile boolean mute;

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channelName) {
            return mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channelName, boolean desiredMute) {
            mute = desiredMute;
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channelName) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            // The unsigned value is stored as an int for the test to compare.
            volume = desiredVolume.getValue().intValue();
        }

        @Override
        protected Channel[] getCurrentChannels() {
            // Only the master channel is offered.
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }
}
