package cn.fentelin.udrive.activity;

import static cn.fentelin.udrive.activity.StartTest.logIn;
import static cn.fentelin.udrive.activity.StartTest.names;
import static cn.fentelin.udrive.activity.StartTest.open;
import static cn.fentelin.udrive.activity.StartTest.type;
import static cn.fentelin.udrive.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.fragment.FragmentFiles;
import cn.fentelin.udrive.service.TaskIntentService;
import cn.fentelin.udrive.service.UpLoadIntentService;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/** The main screen after a login: its tabs, the work on selected files, the pickers, the task tab and its links back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static WebdavTestServer nas;
    private static File share;
    private ActivityMain main;

    @BeforeClass
    public static void startServer() throws Exception {
        nas = new WebdavTestServer("127.0.0.2", 80, true);
        share = new File(nas.root, "share");
        for (String dir : new String[]{"", "/sub", "/new"}) {
            new File(share + dir).mkdirs();
            new File(share + dir).setWritable(true, false);
        }
        Files.write(new File(share, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(share, "b.txt").toPath(), "b".getBytes());
        Files.write(new File(share, "d.txt").toPath(), "downloaded".getBytes());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        nas.stop();
    }

    @After
    public void closeScreens() {
        new StartTest().closeScreens();
    }

    @Before
    public void logInToTheNas() throws Exception {
        TaskUtil.getInstance().getRunningTaskList(1).clear(); // other tests' downloads
        TaskUtil.getInstance().getFinishedTaskList(1).clear();
        Screens.onWifi();
        main = logIn(type(open(ActivityLogin.class, new Intent()), "127.0.0.2",
                WebdavTestServer.USER, WebdavTestServer.PASSWORD));
    }

    private FragmentFiles tab(int index) {
        return (FragmentFiles) main.getSupportFragmentManager().getFragments().get(index);
    }

    private static AbsFile file(FragmentFiles files, String name) {
        for (AbsFile f : files.getCurrentFiles()) if (f.getFileName().equals(name)) return f;
        throw new AssertionError(name + " not in " + names(files));
    }

    /** A tap on a row of the file list. */
    private void tap(FragmentFiles files, String name) {
        ListView list = files.getView().findViewById(R.id.lv_files);
        AbsFile target = file(files, name);
        for (int pos = 0; pos < list.getCount(); pos++) {
            if (list.getItemAtPosition(pos) == target) list.performItemClick(null, pos, pos);
        }
    }

    /** Ticks a file's box: the select mode of the file views. */
    private void select(FragmentFiles files, String name) {
        ListView list = files.getView().findViewById(R.id.lv_files);
        for (int pos = 0; pos < list.getCount(); pos++) {
            if (list.getItemAtPosition(pos) == file(files, name)) {
                list.getAdapter().getView(pos, null, list).findViewById(R.id.iv_select_small).performClick();
            }
        }
    }

    private void back(FragmentFiles files, String expected) throws Exception {
        main.onBackPressed();
        waitFor(() -> names(files).equals(expected));
        assertEquals(expected, names(files));
    }

    /** Waits for the operation's message and for the list it reloads. */
    private void done(String message) throws Exception {
        View loading = tab(1).getView().findViewById(R.id.layout_loading);
        waitFor(() -> message.equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && !loading.isShown());
        assertEquals(message, String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private static void confirmText(int okId, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_text)).setText(text);
        dialog.findViewById(okId).performClick();
    }

    /** Picks {@code folder} in the server picker the main screen started and confirms with {@code button}. */
    private void pick(Intent intent, String folder, int button) throws Exception {
        Activity picker = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ListView folders = picker.findViewById(R.id.lv_folders);
        for (String step : new String[]{"share", folder}) {
            waitFor(() -> indexOf(folders, step) >= 0);
            int pos = indexOf(folders, step);
            folders.performItemClick(null, pos, pos);
        }
        picker.findViewById(button).performClick();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AbsFile && ((AbsFile) item).getFileName().equals(name)) return i;
        }
        return -1;
    }

    @Test
    public void serverTabOpensFoldersAndWorksOnTheSelectedFiles() throws Exception {
        FragmentFiles server = tab(1);
        tap(server, "share");
        waitFor(() -> names(server).contains("a.txt"));
        assertEquals("new sub a.txt b.txt d.txt", names(server));

        server.getView().findViewById(R.id.iv_create_folder).performClick();
        confirmText(R.id.btn_comfirm, "made");
        done("Folder created");
        assertTrue(new File(share, "made").isDirectory());

        select(server, "a.txt");
        assertTrue(main.findViewById(R.id.ll_operation).isShown());
        main.findViewById(R.id.tv_operate_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rename).performClick();
        confirmText(R.id.btn_comfirm, "c.txt");
        done("Renamed");
        assertTrue(new File(share, "c.txt").exists());
        assertFalse(new File(share, "a.txt").exists());

        select(server, "c.txt");
        main.findViewById(R.id.tv_operate_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copy_to).performClick();
        pick(shadowOf(main).getNextStartedActivity(), "sub", R.id.btn_copy);
        done("Copied");
        assertTrue(new File(share, "sub/c.txt").exists() && new File(share, "c.txt").exists());
        assertEquals("c.txt", names(server)); // the copy is shown where it went
        back(server, "made new sub b.txt c.txt d.txt");

        select(server, "c.txt");
        main.findViewById(R.id.tv_operate_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.move_to).performClick();
        pick(shadowOf(main).getNextStartedActivity(), "new", R.id.btn_move);
        done("Moved");
        assertTrue(new File(share, "new/c.txt").exists());
        assertFalse(new File(share, "c.txt").exists());
        back(server, "made new sub b.txt d.txt");

        select(server, "b.txt");
        main.findViewById(R.id.tv_operate_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        done("File deleted");
        assertFalse(new File(share, "b.txt").exists());

        back(server, "share");
    }

    @Test
    public void aDownloadFinishesOnTheTaskTabAndItsFolderLinkOpensThePhoneTab() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        Files.write(new File(docs, "note.txt").toPath(), "note".getBytes());
        ((RadioButton) main.findViewById(R.id.rb_local)).performClick();
        FragmentFiles local = tab(2);
        local.getView().findViewById(R.id.ll_internal_storage).performClick();
        waitFor(() -> names(local).contains("Docs"));
        tap(local, "Docs");
        waitFor(() -> names(local).equals("note.txt"));
        assertEquals("note.txt", names(local));

        ((RadioButton) main.findViewById(R.id.rb_server)).performClick();
        FragmentFiles server = tab(1);
        tap(server, "share");
        waitFor(() -> names(server).contains("d.txt"));
        select(server, "d.txt");
        main.findViewById(R.id.tv_operate_transmit).performClick();
        Intent pickerIntent = shadowOf(main).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ActivityDownloadDir.class, pickerIntent).setup().get();
        ListView dirs = picker.findViewById(R.id.lv_download_dir);
        picker.findViewById(R.id.ll_internal_storage).performClick();
        waitFor(() -> indexOf(dirs, "Docs") >= 0);
        dirs.performItemClick(null, indexOf(dirs, "Docs"), 0);
        picker.findViewById(R.id.btn_download).performClick();
        shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
        Intent download = shadowOf(main).getNextStartedService();
        if (download.getComponent().getClassName().equals(TaskIntentService.class.getName())) { // started with the screen
            download = shadowOf(main).getNextStartedService();
        }
        assertEquals(UpLoadIntentService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildIntentService(UpLoadIntentService.class, download).create().handleIntent();
        waitFor(() -> new File(docs, "d.txt").length() == 10);
        assertArrayEquals("downloaded".getBytes(), Files.readAllBytes(new File(docs, "d.txt").toPath()));

        ((RadioButton) main.findViewById(R.id.rb_task)).performClick();
        ExpandableListView downloads = main.findViewById(R.id.lv_download_task);
        waitFor(() -> TaskUtil.getInstance().getRunningTaskList(1).isEmpty()
                || TaskUtil.getInstance().getRunningTaskList(1).get(0).isSuccess());
        ((android.widget.BaseExpandableListAdapter) downloads.getExpandableListAdapter()).notifyDataSetChanged();
        assertEquals(1, downloads.getExpandableListAdapter().getChildrenCount(1));
        View row = downloads.getExpandableListAdapter().getChildView(1, 0, true, null, downloads);
        assertEquals("d.txt", ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
        row.findViewById(R.id.tv_folder).performClick();
        waitFor(() -> names(local).equals("d.txt note.txt"));
        assertTrue(((RadioButton) main.findViewById(R.id.rb_local)).isChecked());
        main.onBackPressed(); // came from the task tab: back returns there
        assertTrue(((RadioButton) main.findViewById(R.id.rb_task)).isChecked());
    }

    @Test
    public void choosingAnotherLanguageRestartsTheMainScreen() throws Exception {
        ((RadioButton) main.findViewById(R.id.rb_settings)).performClick();
        main.findViewById(R.id.item_language).performClick();
        ActivityLanguage language = Robolectric.buildActivity(ActivityLanguage.class, shadowOf(main).getNextStartedActivity()).setup().get();
        int before = Configurations.getLanguage();
        language.findViewById(before == Configurations.LANGUAGE_ENGLISH ? R.id.setting_item_simple_chinese : R.id.setting_item_english).performClick();
        language.getActionBar().getCustomView().findViewById(R.id.tv_save).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());
        assertTrue(language.isFinishing());
        assertTrue(before != Configurations.getLanguage());
    }

    /** Settings, Language, the given language, Save: the main screen the app restarts. */
    private static ActivityMain chooseLanguage(ActivityMain main, int item) {
        ((RadioButton) main.findViewById(R.id.rb_settings)).performClick();
        main.findViewById(R.id.item_language).performClick();
        ActivityLanguage language = open(ActivityLanguage.class, shadowOf(main).getNextStartedActivity());
        language.findViewById(item).performClick();
        language.getActionBar().getCustomView().findViewById(R.id.tv_save).performClick();
        return open(ActivityMain.class, shadowOf(language).getNextStartedActivity());
    }

    private static String title(Activity screen, int item) {
        return ((TextView) screen.findViewById(item).findViewById(R.id.tv_item_title)).getText().toString();
    }

    @Test
    public void theScreensReadInTheChosenLanguage() throws Exception {
        ActivityMain chinese = chooseLanguage(main, R.id.setting_item_simple_chinese);
        assertEquals("设置", ((TextView) chinese.findViewById(R.id.rb_settings)).getText().toString());
        assertEquals("语言", title(chinese, R.id.item_language));
        ActivityMain english = chooseLanguage(chinese, R.id.setting_item_english);
        assertEquals("Settings", ((TextView) english.findViewById(R.id.rb_settings)).getText().toString());
        assertEquals("Language", title(english, R.id.item_language));
    }
}
