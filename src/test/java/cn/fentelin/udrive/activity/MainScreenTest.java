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
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.database.ShareLinkDb;
import cn.fentelin.udrive.dialog.DialogContactSuccess;
import cn.fentelin.udrive.fragment.FragmentCategoryBase;
import cn.fentelin.udrive.fragment.FragmentFiles;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.service.UpLoadIntentService;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/** The main screen after a login: its tabs, the work on selected files, the pickers, the task tab and its links back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Started once for the class, so whatever a test changes under its root stays there for the
     * tests that run after it.
     */
    private static WebdavTestServer nas;
    /**
     * The share folder as it sits on the server's disk: tests open it from the root listing and
     * check the files in it.
     */
    private static File share;
    /**
     * The main screen, logged in afresh before each test.
     */
    private ActivityMain main;

    @BeforeClass
    public static void startServer() throws Exception {
        nas = new WebdavTestServer("127.0.0.2", 80, true);
        share = new File(nas.root, "share");
        // The empty suffix makes share itself. Each folder is made writable for all users, not
        // only the owner, so the server can create, rename and delete in it.
        for (String dir : new String[]{"", "/sub", "/new"}) {
            new File(share + dir).mkdirs();
            new File(share + dir).setWritable(true, false);
        }
        Files.write(new File(share, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(share, "b.txt").toPath(), "b".getBytes());
        // d.txt holds 10 bytes, the length that the download test waits for.
        Files.write(new File(share, "d.txt").toPath(), "downloaded".getBytes());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        nas.stop();
    }

    @After
    public void closeScreens() {
        // Reuses StartTest's cleanup, which destroys every screen opened through its open helper
        // and resets the remembered login and the language.
        new StartTest().closeScreens();
    }

    @Before
    public void logInToTheNas() throws Exception {
        // TaskUtil is a singleton whose lists outlive a test. The download tests read entry 0 of
        // the running list and count the finished rows, so leftover tasks would be picked up
        // instead.
        TaskUtil.getInstance().getRunningTaskList(1).clear(); // other tests' downloads
        TaskUtil.getInstance().getFinishedTaskList(1).clear();
        Screens.onWifi();
        // logIn returns only once the server tab lists the root, so every test starts with the
        // root shown in tab(1).
        main = logIn(type(open(ActivityLogin.class, new Intent()), "127.0.0.2",
                WebdavTestServer.USER, WebdavTestServer.PASSWORD));
    }

    /**
     * Fragments are taken by position in the fragment manager. The tests use 1 for the server tab
     * and 2 for the phone tab; a category, once opened, is the last one.
     */
    private FragmentFiles tab(int index) {
        return (FragmentFiles) main.getSupportFragmentManager().getFragments().get(index);
    }

    private static AbsFile file(FragmentFiles files, String name) {
        // Matches by name in the fragment's current list and fails with the names shown, so a
        // missing file reads as an assertion rather than as a null.
        for (AbsFile f : files.getCurrentFiles()) if (f.getFileName().equals(name)) return f;
        throw new AssertionError(name + " not in " + names(files));
    }

    /** A tap on a row of the file list. */
    private void tap(FragmentFiles files, String name) {
        ListView list = files.getView().findViewById(R.id.lv_files);
        AbsFile target = file(files, name);
        for (int pos = 0; pos < list.getCount(); pos++) {
            // Compared by reference, not by name: the adapter item at that position must be the
            // same AbsFile object that the fragment lists.
            if (list.getItemAtPosition(pos) == target) list.performItemClick(null, pos, pos);
        }
    }

    /** Ticks a file's box: the select mode of the file views. */
    private void select(FragmentFiles files, String name) {
        ListView list = files.getView().findViewById(R.id.lv_files);
        for (int pos = 0; pos < list.getCount(); pos++) {
            if (list.getItemAtPosition(pos) == file(files, name)) {
                // getView with a null convertView builds a new row for that position. Clicking its
                // small select icon ticks the file without the list having to be laid out.
                list.getAdapter().getView(pos, null, list).findViewById(R.id.iv_select_small).performClick();
            }
        }
    }

    private void back(FragmentFiles files, String expected) throws Exception {
        // Back inside a folder climbs one level. waitFor polls until the reloaded names match, and
        // the assert then reports both strings if they still differ.
        main.onBackPressed();
        waitFor(() -> names(files).equals(expected));
        assertEquals(expected, names(files));
    }

    /** Waits for the operation's message and for the list it reloads. */
    private void done(String message) throws Exception {
        // The loading view always comes from the server tab, so this helper only fits operations
        // started there.
        View loading = tab(1).getView().findViewById(R.id.layout_loading);
        // String.valueOf turns the absence of any toast into "null", which matches no message.
        // Waiting for the loading view to hide as well means the next select sees the reloaded
        // list, not the one from before the change.
        waitFor(() -> message.equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && !loading.isShown());
        assertEquals(message, String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private static void confirmText(int okId, String text) {
        // Takes the most recently shown dialog, so this must be called right after the click that
        // opens the text dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_text)).setText(text);
        dialog.findViewById(okId).performClick();
    }

    /** Picks {@code folder} in the server picker the main screen started and confirms with {@code button}. */
    private void pick(Intent intent, String folder, int button) throws Exception {
        // The activity class is read from the intent the main screen started, and the picker named
        // there is built and set up with that same intent.
        Activity picker = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ListView folders = picker.findViewById(R.id.lv_folders);
        // The picker starts at the server root, so share is entered first and then the target
        // folder. Each name is polled for until its listing has loaded.
        for (String step : new String[]{"share", folder}) {
            waitFor(() -> indexOf(folders, step) >= 0);
            int pos = indexOf(folders, step);
            folders.performItemClick(null, pos, pos);
        }
        // button is btn_copy or btn_move. No result is passed back here; the done call that
        // follows waits for the toast instead.
        picker.findViewById(button).performClick();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not AbsFile are skipped. The method returns -1 while the name is not
            // listed yet, which the waitFor callers poll on.
            if (item instanceof AbsFile && ((AbsFile) item).getFileName().equals(name)) return i;
        }
        return -1;
    }

    @Test
    public void serverTabOpensFoldersAndWorksOnTheSelectedFiles() throws Exception {
        FragmentFiles server = tab(1);
        tap(server, "share");
        waitFor(() -> names(server).contains("a.txt"));
        // The expected order puts the folders new and sub first, then a.txt, b.txt and d.txt.
        assertEquals("new sub a.txt b.txt d.txt", names(server));

        server.getView().findViewById(R.id.iv_create_folder).performClick();
        confirmText(R.id.btn_comfirm, "made");
        done("Folder created");
        // Checked on disk, which proves the folder was made on the server and not only added to
        // the list.
        assertTrue(new File(share, "made").isDirectory());

        select(server, "a.txt");
        // Ticking a file shows the operation bar that holds "more", delete and transmit.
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
        // back then climbs to share, whose listing now has made and c.txt in place of a.txt.
        back(server, "made new sub b.txt c.txt d.txt");

        select(server, "c.txt");
        main.findViewById(R.id.tv_operate_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.move_to).performClick();
        pick(shadowOf(main).getNextStartedActivity(), "new", R.id.btn_move);
        done("Moved");
        assertTrue(new File(share, "new/c.txt").exists());
        // The move leaves no c.txt in share, unlike the copy above.
        assertFalse(new File(share, "c.txt").exists());
        back(server, "made new sub b.txt d.txt");

        select(server, "b.txt");
        main.findViewById(R.id.tv_operate_delete).performClick();
        // The delete confirmation uses btn_confirm, while the text dialogs use btn_comfirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        done("File deleted");
        assertFalse(new File(share, "b.txt").exists());

        // One more back leaves share for the root, whose only entry is share.
        back(server, "share");
    }

    @Test
    public void aDownloadFinishesOnTheTaskTabAndItsFolderLinkOpensThePhoneTab() throws Exception {
        // Robolectric's external storage directory on the local disk. Docs is both a folder the
        // phone tab browses and the target of the download below.
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        Files.write(new File(docs, "note.txt").toPath(), "note".getBytes());
        ((RadioButton) main.findViewById(R.id.rb_local)).performClick();
        FragmentFiles local = tab(2);
        // Internal storage opens the storage root; Docs is waited for there before the test enters
        // it.
        local.getView().findViewById(R.id.ll_internal_storage).performClick();
        waitFor(() -> names(local).contains("Docs"));
        tap(local, "Docs");
        waitFor(() -> names(local).equals("note.txt"));
        assertEquals("note.txt", names(local));

        // the phone tab's "more" menu, once closed, no longer follows the selection
        select(local, "note.txt");
        main.findViewById(R.id.tv_operate_more).performClick();
        // The phone tab's "more" menu is a PopupWindow, not a dialog, so it is read from the
        // application's latest popup.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View rename = more.getContentView().findViewById(R.id.tv_rename);
        assertTrue(rename.isEnabled());
        more.dismiss();
        main.onBackPressed(); // leaves the select mode
        MySubjects.getInstance().getSelectFileSubject().Notify(); // as the next change of the selection does
        // The check reads the same view object taken while the menu was open.
        assertTrue(rename.isEnabled());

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
        // The picker's result code is handed to the main screen here, because Robolectric does not
        // deliver a started activity's result on its own; the main screen then starts the download
        // service.
        shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
        // Started services are queued in start order, and earlier ones are skipped until the
        // upload service's intent comes up. If it never does, the queue returns null and the loop
        // fails on getComponent.
        Intent download = shadowOf(main).getNextStartedService();
        while (!download.getComponent().getClassName().equals(UpLoadIntentService.class.getName())) { // started or bound with the screen
            download = shadowOf(main).getNextStartedService();
        }
        assertEquals(UpLoadIntentService.class.getName(), download.getComponent().getClassName());
        // handleIntent is called on a built service, since Robolectric does not run started
        // services on its own.
        Robolectric.buildIntentService(UpLoadIntentService.class, download).create().handleIntent();
        assertTrue(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().isEmpty()); // a new selection starts empty
        // 10 is the byte length of "downloaded", which class setup wrote to share/d.txt.
        waitFor(() -> new File(docs, "d.txt").length() == 10);
        assertArrayEquals("downloaded".getBytes(), Files.readAllBytes(new File(docs, "d.txt").toPath()));

        ((RadioButton) main.findViewById(R.id.rb_task)).performClick();
        ExpandableListView downloads = main.findViewById(R.id.lv_download_task);
        // Either state ends the wait: the running list has emptied, or its first task reports
        // success.
        waitFor(() -> TaskUtil.getInstance().getRunningTaskList(1).isEmpty()
                || TaskUtil.getInstance().getRunningTaskList(1).get(0).isSuccess());
        ((android.widget.BaseExpandableListAdapter) downloads.getExpandableListAdapter()).notifyDataSetChanged();
        // Group index 1 must hold exactly the one download.
        assertEquals(1, downloads.getExpandableListAdapter().getChildrenCount(1));
        View row = downloads.getExpandableListAdapter().getChildView(1, 0, true, null, downloads);
        assertEquals("d.txt", ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
        row.findViewById(R.id.tv_folder).performClick();
        // The folder link opens the phone tab in Docs, which now lists the download beside
        // note.txt.
        waitFor(() -> names(local).equals("d.txt note.txt"));
        assertTrue(((RadioButton) main.findViewById(R.id.rb_local)).isChecked());
        main.onBackPressed(); // came from the task tab: back returns there
        assertTrue(((RadioButton) main.findViewById(R.id.rb_task)).isChecked());
    }

    @Test
    public void theUploadedDialogShowsItsTextAndClosesOnItsButton() {
        // A one-element array lets the lambda set a flag that the test reads afterwards.
        boolean[] cancelled = {false};
        new DialogContactSuccess.Builder(main).setSuccess_text1("Uploaded").setCancelCallback(() -> cancelled[0] = true).show();
        Dialog uploaded = ShadowDialog.getLatestDialog();
        assertEquals("Uploaded", ((TextView) uploaded.findViewById(R.id.tv_contact_success)).getText().toString());
        uploaded.findViewById(R.id.btn_cancel).performClick();
        assertFalse(uploaded.isShowing());
        assertTrue(cancelled[0]);
    }

    @Test
    public void choosingAnotherLanguageRestartsTheMainScreen() throws Exception {
        ((RadioButton) main.findViewById(R.id.rb_settings)).performClick();
        main.findViewById(R.id.item_language).performClick();
        // The language screen is built straight from the started intent, not through open, so it
        // is not in the list of screens that closeScreens destroys.
        ActivityLanguage language = Robolectric.buildActivity(ActivityLanguage.class, shadowOf(main).getNextStartedActivity()).setup().get();
        int before = Configurations.getLanguage();
        // Picks whichever language is not current, so the switch always changes the setting;
        // closeScreens resets it to English afterwards.
        language.findViewById(before == Configurations.LANGUAGE_ENGLISH ? R.id.setting_item_simple_chinese : R.id.setting_item_english).performClick();
        language.getActionBar().getCustomView().findViewById(R.id.tv_save).performClick();
        // Saving starts the main screen again and finishes the language screen.
        assertEquals(ActivityMain.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());
        assertTrue(language.isFinishing());
        assertTrue(before != Configurations.getLanguage());
    }

    /** Fills the "more" dialog's link form for {@code name} and creates the link. */
    private void makeLink(FragmentFiles server, String name, int item, String days) {
        select(server, name);
        main.findViewById(R.id.tv_operate_more).performClick();
        View button = ShadowDialog.getLatestDialog().findViewById(item);
        // Fails early if the "more" dialog hides this link item for the selected file.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // One form serves both kinds of link, and its title tells which item opened it.
        assertEquals(item == R.id.download_link ? "Download link" : "Upload link",
                ((TextView) form.findViewById(R.id.file_link_title)).getText().toString());
        ((EditText) form.findViewById(R.id.file_link_effective_day)).setText(days);
        ((EditText) form.findViewById(R.id.file_link_sender)).setText("alice");
        form.findViewById(R.id.file_link_create).performClick();
    }

    @Test
    public void linksMadeFromTheMoreDialogAreListedInSharedBackupsAndDeletedOnTheServer() throws Exception {
        // The test server keeps its link store and its refuse flag as files in unas, next to its
        // root. The test reads and writes them directly.
        File store = new File(nas.root.getParentFile(), "unas/links");
        File refuse = new File(nas.root.getParentFile(), "unas/refuse");
        // Waits until the server subject reports unas before the link items are used.
        waitFor(() -> MySubjects.getInstance().getServerSubject().isUnas());
        FragmentFiles server = tab(1);
        tap(server, "share");
        waitFor(() -> names(server).contains("d.txt"));
        makeLink(server, "d.txt", R.id.download_link, "7");
        // Each creation is awaited through the local link database before the next selection
        // starts.
        waitFor(() -> ShareLinkDb.getInstance(main).getLinks().size() == 1);
        makeLink(server, "sub", R.id.upload_link, "");
        waitFor(() -> ShareLinkDb.getInstance(main).getLinks().size() == 2);
        // After the second link the operation bar is hidden, so creating a link ends the select
        // mode.
        assertFalse(main.findViewById(R.id.ll_operation).isShown());
        String made = new String(Files.readAllBytes(store.toPath()));
        assertTrue(made.contains("/share/d.txt") && made.contains("/share/sub"));

        Files.write(refuse.toPath(), new byte[0]); // the server refuses the next one
        makeLink(server, "d.txt", R.id.download_link, "1");
        waitFor(() -> "Could not create the link".equals(ShadowToast.getTextOfLatestToast()));
        refuse.delete();
        // The refused link was not stored locally: the count stays at 2.
        assertEquals(2, ShareLinkDb.getInstance(main).getLinks().size());

        ((RadioButton) main.findViewById(R.id.rb_settings)).performClick();
        main.findViewById(R.id.item_backup_share).performClick();
        ActivityContactsBackupShare shares = open(ActivityContactsBackupShare.class, shadowOf(main).getNextStartedActivity());
        RecyclerView uploads = shares.findViewById(R.id.share_upload_recycle);
        // Only the upload link, the one for sub, is listed under uploads; the download link for
        // d.txt is checked at the end.
        assertEquals(1, uploads.getChildCount());
        assertEquals("sub", ((TextView) uploads.getChildAt(0).findViewById(R.id.adapter_share_name)).getText().toString());

        shares.getActionBar().getCustomView().findViewById(R.id.action_bar_edit).performClick();
        uploads.getChildAt(0).findViewById(R.id.adapter_share_select).performClick();
        shares.findViewById(R.id.backup_share_cancal).performClick();
        // Edit mode, a tick on the entry, the delete button and then the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
        waitFor(() -> "Share links deleted".equals(ShadowToast.getTextOfLatestToast()));
        // The row is gone from the list and its link from the server's store, while the download
        // link stays in both.
        assertEquals(0, uploads.getChildCount());
        String left = new String(Files.readAllBytes(store.toPath()));
        assertFalse(left.contains("/share/sub"));
        assertEquals(1, ShareLinkDb.getInstance(main).getLinks().size());
        // The text of the one remaining local link is found in the server's store.
        assertTrue(left.contains(ShareLinkDb.getInstance(main).getLinks().get(0).getLink()));

        RecyclerView downloads = shares.findViewById(R.id.share_download_recycle);
        assertEquals(1, downloads.getChildCount());
        assertEquals("d.txt", ((TextView) downloads.getChildAt(0).findViewById(R.id.adapter_share_name)).getText().toString());
    }

    /** Writes share/more/{@code path}: the other tests list the share, so more is removed after each test. */
    private static void putMore(String path, byte[] data) throws Exception {
        File f = new File(share, "more/" + path);
        // Parent folders are made first, so nested paths such as inner/doc2.docx can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    @After
    public void removeMore() throws Exception {
        File more = new File(share, "more");
        // Files.walk lists a folder before its contents. Reverse order deletes the children first,
        // since File.delete does nothing to a directory that is not empty.
        if (more.exists()) Files.walk(more.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /**
     * Enters share from the root and then more. shown names a file whose appearance proves that
     * more's listing has loaded.
     */
    private FragmentFiles openMore(String shown) throws Exception {
        FragmentFiles server = tab(1);
        tap(server, "share");
        waitFor(() -> names(server).contains("more"));
        tap(server, "more");
        waitFor(() -> names(server).contains(shown));
        return server;
    }

    /** Opens share/more and picks the category {@code layoutId} under the bar's "Categories". */
    private FragmentCategoryBase category(int layoutId) throws Exception {
        // Two documents and two pictures, one of each directly in more and one in more/inner, so a
        // category's list can be checked for files from a subfolder too.
        for (String name : new String[]{"doc1.pdf", "inner/doc2.docx", "pic1.jpg", "inner/pic2.png"}) putMore(name, name.getBytes());
        FragmentFiles server = openMore("pic1.jpg");
        // The bar's operator label opens the categories on the server tab, and layoutId picks one
        // of them.
        main.getActionBar().getCustomView().findViewById(R.id.tv_operator).performClick();
        server.getView().findViewById(layoutId).performClick();
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // The category fragment is the last one added to the manager.
        return (FragmentCategoryBase) fragments.get(fragments.size() - 1);
    }

    /**
     * Names are sorted, so the check does not depend on the order in which the category lists
     * files.
     */
    private static String sortedNames(List<AbsFile> files) {
        List<String> names = new ArrayList<>();
        for (AbsFile f : files) names.add(f.getFileName());
        Collections.sort(names);
        return String.join(" ", names);
    }

    /** Selects {@code name}, downloads it through the picker (into {@code dir} when given) and runs the service started. */
    private void download(FragmentFiles server, String name, String dir) throws Exception {
        select(server, name);
        main.findViewById(R.id.tv_operate_transmit).performClick();
        Intent pickerIntent = shadowOf(main).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ActivityDownloadDir.class, pickerIntent).setup().get();
        ListView dirs = picker.findViewById(R.id.lv_download_dir);
        // With no dir given, the picker is confirmed wherever it opened.
        if (dir != null) {
            picker.findViewById(R.id.ll_internal_storage).performClick();
            waitFor(() -> indexOf(dirs, dir) >= 0);
            dirs.performItemClick(null, indexOf(dirs, dir), 0);
        }
        picker.findViewById(R.id.btn_download).performClick();
        shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
        Intent service = shadowOf(main).getNextStartedService();
        while (!service.getComponent().getClassName().equals(UpLoadIntentService.class.getName())) {
            service = shadowOf(main).getNextStartedService();
        }
        Robolectric.buildIntentService(UpLoadIntentService.class, service).create().handleIntent();
    }

    @Test
    public void aCategoryListsTheServerFilesOfItsKindUnderTheFolder() throws Exception {
        FragmentCategoryBase documents = category(R.id.layout_documents);
        // doc2.docx sits in more/inner, so the documents category also lists matching files from
        // below the open folder.
        waitFor(() -> sortedNames(documents.getCurrentFiles()).equals("doc1.pdf doc2.docx"));
        assertEquals("Documents", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void backFromACategoryShowsTheServerFilesAgain() throws Exception {
        category(R.id.layout_documents);
        main.onBackPressed();
        // Back from the category shows the server tab again, still on more's listing.
        assertTrue(tab(1).isVisible());
        assertTrue(names(tab(1)).contains("pic1.jpg"));
    }

    @Test
    public void aFolderThatCannotBeListedEndsTheLoadingWithTheEmptyView() throws Exception {
        File gone = new File(share, "more/gone");
        gone.mkdirs();
        FragmentFiles server = openMore("gone");
        gone.delete(); // removed on the server while shown: its listing answers 404
        tap(server, "gone");
        View loading = server.getView().findViewById(R.id.layout_loading);
        waitFor(() -> !loading.isShown());
        // A listing that fails ends the loading and shows the empty view.
        assertTrue(server.getView().findViewById(R.id.layout_empty).isShown());
    }

    @Test
    public void theBarSearchesTheShownCategoryByName() throws Exception {
        FragmentCategoryBase photos = category(R.id.layout_photos);
        waitFor(() -> sortedNames(photos.getCurrentFiles()).equals("pic1.jpg pic2.png"));
        // The photos category is titled Thumbnails, and the bar's operator label now reads Search
        // instead of opening the categories.
        assertEquals("Thumbnails", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.tv_title)).getText().toString());
        TextView search = main.getActionBar().getCustomView().findViewById(R.id.tv_operator);
        assertEquals("Search", search.getText().toString());
        search.performClick();
        ActivitySearchCategory screen = Robolectric.buildActivity(ActivitySearchCategory.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View bar = screen.getActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.sb)).setText("pic2.png"); // matches under any search rules left set
        bar.findViewById(R.id.tv_search).performClick();
        // The search screen's fileList field is read directly.
        assertEquals("pic2.png", sortedNames(screen.fileList));
    }

    @Test
    public void aSecondDownloadLeavesTheRunningOneAlone() throws Exception {
        // 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes, and the fixed seed gives the same bytes on
        // every run.
        byte[] big = new byte[3 << 20];
        new Random(18).nextBytes(big);
        putMore("slow.bin", big); // 6 s from the test server
        putMore("small.txt", "small".getBytes());
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        FragmentFiles server = openMore("slow.bin");
        download(server, "slow.bin", "Docs");
        // Index 0 is this download, because the running list was cleared before the test.
        MyAbsTask first = TaskUtil.getInstance().getRunningTaskList(1).get(0);
        // Makes sure the transfer has begun before the second download is asked for.
        waitFor(() -> first.getTotalTransmittedSize() > 0);

        download(server, "small.txt", null); // the picker opens where the last download went
        assertFalse(first.isSuccess()); // the second came while the first ran
        // small.txt holds 5 bytes, and the first download must have finished too.
        waitFor(() -> new File(docs, "small.txt").length() == 5 && first.isSuccess());
        assertArrayEquals(big, Files.readAllBytes(new File(docs, "slow.bin").toPath()));
        assertEquals(big.length, first.getTotalTransmittedSize()); // started once
    }

    /** Settings, Language, the given language, Save: the main screen the app restarts. */
    private static ActivityMain chooseLanguage(ActivityMain main, int item) {
        ((RadioButton) main.findViewById(R.id.rb_settings)).performClick();
        main.findViewById(R.id.item_language).performClick();
        ActivityLanguage language = open(ActivityLanguage.class, shadowOf(main).getNextStartedActivity());
        language.findViewById(item).performClick();
        language.getActionBar().getCustomView().findViewById(R.id.tv_save).performClick();
        // Saving starts the main screen again, and it is opened through open so that closeScreens
        // destroys it.
        return open(ActivityMain.class, shadowOf(language).getNextStartedActivity());
    }

    private static String title(Activity screen, int item) {
        // A settings row's title is the tv_item_title inside the row view with that id.
        return ((TextView) screen.findViewById(item).findViewById(R.id.tv_item_title)).getText().toString();
    }

    @Test
    public void theScreensReadInTheChosenLanguage() throws Exception {
        // Each check runs on the newly started main screen: Chinese after the first switch,
        // English after switching back.
        ActivityMain chinese = chooseLanguage(main, R.id.setting_item_simple_chinese);
        assertEquals("设置", ((TextView) chinese.findViewById(R.id.rb_settings)).getText().toString());
        assertEquals("语言", title(chinese, R.id.item_language));
        ActivityMain english = chooseLanguage(chinese, R.id.setting_item_english);
        assertEquals("Settings", ((TextView) english.findViewById(R.id.rb_settings)).getText().toString());
        assertEquals("Language", title(english, R.id.item_language));
    }
}
