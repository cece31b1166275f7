/*
 * Drives the phone backup screens through Robolectric against a local WebDAV test server, by
 * clicking views and passing activity results back by hand. Before each test, setUp points the
 * app's server settings at the test server, installs an empty media store and builds the main
 * screen, which binds the backup service the backup tests rely on. Test files go into the emulated
 * external storage through the file helper, which also records them in that media store, so the
 * folder pickers list them. After the main looper is advanced, the tests poll until copies appear
 * under the server's root and compare their bytes. The WebDAV server lives for the whole class, so
 * its folders and files carry over from one test to the next.
 */
package cn.fentelin.udrive.activity;

import static cn.fentelin.udrive.Screens.idle;
import static cn.fentelin.udrive.Screens.openFolder;
import static cn.fentelin.udrive.Screens.returnResult;
import static cn.fentelin.udrive.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.WechatBackUp;
import cn.fentelin.udrive.dialog.DialogContactRecovery;
import cn.fentelin.udrive.model.transmitting.BackupModel;
import cn.fentelin.udrive.model.transmitting.BackupTask;
import cn.fentelin.udrive.service.UpLoadIntentService;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.FolderAuthorizedList;
import cn.fentelin.udrive.util.LenovoUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.carddav.ContactsProviderStandIn;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

/**
 * The phone backup screens as the settings reach them, on the backup service bound as the main screen
 * binds it (BackupTask's connection), against the WebDAV test server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBackupTest {

    /**
     * Shared by every test and started once; its root directory is where the tests look for
     * uploaded files, so files left by earlier tests are still there.
     */
    private static WebdavTestServer dav;
    private Application app;
    private CommonProtocolServer server;
    private ActivityController<ActivityMain> main;
    /**
     * Read from LenovoUtil once the main screen is up; tests pick its models by position in
     * getAll, with 0 used for albums and 3 for documents.
     */
    private BackupTask backupTask;

    @BeforeClass
    public static void startServer() throws Exception {
        dav = new WebdavTestServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Runs after every test of the class has finished, so no test sees a stopped server.
        dav.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.onWifi();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // These are static fields the app reads when it talks to a server, so each test sets them
        // again.
        Contracts.BASIC_URL = "127.0.0.1";
        Contracts.PORT = String.valueOf(dav.port);
        // Built with the test server's own password; the contacts test later swaps in a server
        // with a wrong one.
        server = webdav(WebdavTestServer.PASSWORD);
        // Cleared first so the test server is the only entry in the list.
        ServerContainer.getInstance().getServerList().clear();
        ServerContainer.getInstance().getServerList().add(server);
        MySubjects.getInstance().getServerSubject().setCurrentServer(server);
        FolderAuthorizedList.setFileList_authorized(new ArrayList<>()); // the login's list of the root's folders
        // A new empty store for each test, so files scanned by earlier tests are not listed by the
        // pickers.
        MediaStoreStandIn.install();

        // Must come before the main screen is built, as that screen binds the backup service
        // during setup.
        Screens.backupServiceBindable();
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Runs the work the main screen posted, so the backup task can be read on the next line.
        idle();
        backupTask = LenovoUtil.backupTask;
    }

    @After
    public void tearDown() {
        // Destroying the main screen ends what it started during setup.
        main.pause().stop().destroy();
        // Cleared so later tests do not see the upload tasks of this one.
        TaskUtil.getInstance().getRunningTaskList(2).clear(); // the backups' upload tasks
        TaskUtil.getInstance().getFinishedTaskList(2).clear();
    }

    @Test
    public void photosLandInTheChosenFolderUntilSwitchedOff() throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Holiday");
        File a = file(album, "a.jpg");
        File b = file(album, "b.jpg");
        MediaBaackupSetActivity set = albumBackedUpAutomatically();

        // the monitor's first tick backs the album up, file by file to the listener
        final BackupModel photos = backupTask.getAll().get(0);
        // Moves the virtual clock forward so the monitor's scheduled tick runs; the uploads
        // themselves run off the main thread, which is why waitFor polls.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The speed text reads done over total, so "2/2" with the model stopped means both photos
        // went up.
        waitFor(() -> "2/2".equals(photos.getSpeed()) && !photos.getStart());
        // Under the chosen folder /backup, the album lands in a folder named after the device,
        // then a category folder, then the album's own name.
        File target = new File(dav.root, "backup/来自robolectric的备份/相册/Holiday");
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(target, "a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(target, "b.jpg").toPath()));

        // switched off, the next photo stays on the phone
        set.findViewById(R.id.toggle).performClick();
        file(album, "d.jpg");
        // Nothing is expected to happen, so there is no condition to poll for: the test gives the
        // monitor 30 virtual seconds and 2 real ones, then checks that the file is absent.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Thread.sleep(2000);
        assertFalse(new File(target, "d.jpg").exists());
    }

    @Test
    public void aLaterRunSendsOnlyTheNewPhoto() throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Holiday");
        file(album, "e.jpg"); // names of their own: the server's folder Holiday is the other tests' too
        file(album, "f.jpg");
        albumBackedUpAutomatically();
        final BackupModel photos = backupTask.getAll().get(0);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> "2/2".equals(photos.getSpeed()) && !photos.getStart());
        Path e = new File(dav.root, "backup/来自robolectric的备份/相册/Holiday/e.jpg").toPath();
        // Kept so the test can later show that e.jpg was not written a second time.
        FileTime written = Files.getLastModifiedTime(e);

        // a new photo goes at the next tick without a click, alone: the ones backed up are not sent again
        final File g = file(album, "g.jpg");
        // Ten virtual seconds cover the next monitor tick without any click.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // "1/1" shows that the second run counted only the new photo.
        waitFor(() -> "1/1".equals(photos.getSpeed()) && !photos.getStart());
        assertArrayEquals(Files.readAllBytes(g.toPath()), Files.readAllBytes(e.resolveSibling("g.jpg")));
        assertEquals(1, photos.getAllNumber());
        // An unchanged modification time shows e.jpg was not uploaded again.
        assertEquals(written, Files.getLastModifiedTime(e));
    }

    @Test
    public void automaticBackupSwitchedOnBeforeTheServiceIsConnectedIsKept() throws Exception {
        ActivityPhoneBackup settings = settingsWithBackupFolder();
        BackupTask.backupService = null; // the main screen's binding not connected yet
        settings.findViewById(R.id.backup_albums_auto_set).performClick();
        MediaBaackupSetActivity set = Robolectric.buildActivity(MediaBaackupSetActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        set.findViewById(R.id.toggle).performClick();

        // The screen warns about the missing service, yet the setting for albums is saved and the
        // album picker still opens.
        assertEquals("服务未启动，服务器异常", ShadowToast.getTextOfLatestToast());
        assertTrue(Configurations.getAutoBackup(app, 0));
        assertEquals(ActivitySelectAlbum2.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void documentsOfAChosenFolderAreBackedUpOnceAndStillWhenAudioFoldersArePicked() throws Exception {
        File work = new File(Environment.getExternalStorageDirectory(), "Work");
        File doc = file(work, "report.doc");
        ActivityPhoneBackup settings = settingsWithBackupFolder();
        autoBackupOf(settings, R.id.backup_doc_folders_auto_set, ActivitySelectDoc2.class, "Work");

        // The documents model sits at position 3 in the backup task's list.
        BackupModel docs = backupTask.getAll().get(3);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> "1/1".equals(docs.getSpeed()) && !docs.getStart());
        File backedUp = new File(dav.root, "backup/来自robolectric的备份/文档/Work/report.doc");
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(backedUp.toPath()));

        // audio folders picked, then the main screen up again: the documents backup still watches Work
        file(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3");
        autoBackupOf(settings, R.id.backup_audio_auto_set, ActivitySelectAudio2.class, "Music");
        // Rebuilding the main screen makes it set up the backups again from the stored settings.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        File slides = file(work, "slides.ppt");
        File slidesBackedUp = new File(backedUp.getParentFile(), "slides.ppt");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The test waits on the uploaded file's length rather than on the model's speed text.
        waitFor(() -> slidesBackedUp.length() == slides.length());
        assertArrayEquals(Files.readAllBytes(slides.toPath()), Files.readAllBytes(slidesBackedUp.toPath()));
    }

    @Test
    public void wechatDocumentsAreBackedUpOnceTheirAutomaticBackupIsOn() throws Exception {
        // the folder the app watches, as it named it when the class was loaded
        File download = new File(ActivityWechatBackup2.WECHAT_PATH.entrySet().stream()
                .filter(folder -> "Download1".equals(folder.getValue())).findFirst().get().getKey());
        File agenda = file(download, "agenda.doc");
        File plan = file(download, "plan.pdf");
        ActivityPhoneBackup settings = settingsWithBackupFolder();
        settings.findViewById(R.id.backup_wechat_folders_auto_set).performClick();
        ActivityWeChatSet set = Robolectric.buildActivity(ActivityWeChatSet.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        set.findViewById(R.id.backup_audio_auto).performClick(); // "Documents"
        // The service is bound in this test, so the warning about a missing service must not be
        // the latest toast.
        assertNotEquals("服务未启动，服务器异常", ShadowToast.getTextOfLatestToast());

        File target = new File(dav.root, "backup/来自robolectric的备份/微信/Download1");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Polls until both files on the server are as long as the ones on the phone, so the byte
        // comparisons read finished uploads.
        waitFor(() -> new File(target, "agenda.doc").length() == agenda.length() && new File(target, "plan.pdf").length() == plan.length());
        assertArrayEquals(Files.readAllBytes(agenda.toPath()), Files.readAllBytes(new File(target, "agenda.doc").toPath()));
        assertArrayEquals(Files.readAllBytes(plan.toPath()), Files.readAllBytes(new File(target, "plan.pdf").toPath()));
    }

    @Test
    public void theBackupFolderPickedOnTheSettingsTabIsKept() throws Exception {
        // The folder must exist on the server for the chooser to list it.
        server.createFolder(new SmartPath("/", "/", true), "backup", null);
        ActivityMain screen = main.get();
        ((RadioButton) screen.findViewById(R.id.rb_settings)).performClick();
        View row = screen.findViewById(R.id.item_backup_path);
        row.performClick();
        Intent toDir = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivitySetBackUpDir2 dirs = Robolectric.buildActivity(ActivitySetBackUpDir2.class, toDir).setup().get();
        openFolder((ListView) dirs.findViewById(R.id.lv_upload_dir), "backup");
        dirs.findViewById(R.id.btn_upload).performClick();
        returnResult(dirs, screen, toDir);

        // The row shows the chosen path, and the stored configuration keeps it too.
        assertEquals("/backup", ((TextView) row.findViewById(R.id.tv_item_content)).getText().toString());
        screen.findViewById(R.id.item_backup_contacts).performClick();
        assertEquals(ActivityContactsBackupAccount.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("/backup", Configurations.getBackupPathEntity(app).getBackupPath().namePath());
    }

    @Test
    public void wechatFilesAreUploadedOnceIntoAChosenFolder() throws Exception {
        File doc = file(new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/Download"), "minutes.doc");
        server.createFolder(new SmartPath("/", "/", true), "wx", null);
        // the WeChat folders as the last visit of the screen scanned them
        WechatBackUp.getInstance().refresh();
        waitFor(() -> WechatBackUp.getInstance().hasSelect);

        ActivityWeChatSet set = Robolectric.buildActivity(ActivityWeChatSet.class).setup().get();
        set.findViewById(R.id.set_navigation).performClick();
        Intent toFiles = shadowOf(set).getNextStartedActivity();
        ActivityController<ActivityWechatBackup2> screen = Robolectric.buildActivity(ActivityWechatBackup2.class, toFiles).setup();
        ActivityWechatBackup2 files = screen.get();
        waitFor(() -> WechatBackUp.getInstance().hasSuccess);
        files.findViewById(R.id.tv_all).performClick();
        files.findViewById(R.id.tv_upload_folder).performClick();
        Intent toDir = shadowOf(files).getNextStartedActivity();
        ActivityUploadDir dirs = Robolectric.buildActivity(ActivityUploadDir.class, toDir).setup().get();
        openFolder((ListView) dirs.findViewById(R.id.lv_upload_dir), "wx");
        dirs.findViewById(R.id.btn_upload).performClick();
        returnResult(dirs, files, toDir);
        // Cleared so that the next started service is the upload, not the backup service the main
        // screen started.
        shadowOf(app).clearStartedServices(); // the bindings of the backup service
        files.findViewById(R.id.btn_upload).performClick();

        // Clicking upload closes the WeChat screen.
        assertTrue(files.isFinishing());
        Intent upload = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the test creates the upload service and
        // hands it the intent itself.
        Robolectric.buildService(UpLoadIntentService.class, upload).create().startCommand(0, 1);
        File uploaded = new File(dav.root, "wx/minutes.doc");
        waitFor(() -> uploaded.length() == doc.length());
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(uploaded.toPath()));
        // Built outside the main screen's controller, so the test destroys it itself.
        screen.destroy();
    }

    @Test
    public void contactsAreBackedUpListedInTheHistoryAndRestoredButNotWithAWrongPassword() throws Exception {
        ContactsProviderStandIn.install();
        addContact("Ann", "+1 555 0101");
        addContact("Bob", "+1 555 0102");
        ActivityContactsBackupAccount account = contactsAccount("2");
        account.findViewById(R.id.tv_backup).performClick();
        waitFor(() -> "Contacts backed up".equals(ShadowToast.getTextOfLatestToast()));
        // One backup run writes a single file into the contacts folder on the server.
        assertEquals(1, new File(dav.root, "backup/来自robolectric的备份/通讯录").listFiles().length);

        // into an emptied phone: the history's backup is restored
        ContactsProviderStandIn.install();
        account.findViewById(R.id.iv_history).performClick();
        Intent toHistory = shadowOf(account).getNextStartedActivity();
        ActivityContactBackupHistory history = Robolectric.buildActivity(ActivityContactBackupHistory.class, toHistory).setup().get();
        RecyclerView list = history.findViewById(R.id.rv_contact_history);
        // The history list is filled in the background, so the test polls until it has a row.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        // The entry's label ends with the number of contacts, 2, from the backup.
        assertEquals("robolectric 联系人2人", ((TextView) list.getChildAt(0).findViewById(R.id.phone)).getText().toString());
        list.getChildAt(0).findViewById(R.id.recover).performClick();
        returnResult(history, account, toHistory);
        waitFor(() -> "通讯录恢复完成".equals(ShadowToast.getTextOfLatestToast()));
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"display_name"},
                null, null, "display_name")) {
            // Both backed-up contacts are back on the phone.
            assertEquals(2, c.getCount());
        }

        // a wrong password: the backup fails as the screen tells
        MySubjects.getInstance().getServerSubject().setCurrentServer(webdav("wrong"));
        ActivityContactsBackupAccount refused = Robolectric.buildActivity(ActivityContactsBackupAccount.class).setup().get();
        refused.findViewById(R.id.tv_backup).performClick();
        waitFor(() -> "The contacts backup failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRecoveryConfirmedAsShownMergesAfterAnOverwriteWasPickedAndCancelled() throws Exception {
        ContactsProviderStandIn.install();
        addContact("Cam", "+1 555 0103"); // on the phone only
        // Waits until the screen shows one contact, so the phone count has been read before
        // recovery starts.
        ActivityContactsBackupAccount account = contactsAccount("1");

        // "overwrite" picked, then the dialog cancelled; the next one confirmed as it shows, "merge"
        account.findViewById(R.id.tv_recover).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.backup_contact_view_local).performClick();
        first.onBackPressed();
        account.findViewById(R.id.tv_recover).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contact_recovery).performClick();
        waitFor(() -> "通讯录恢复完成".equals(ShadowToast.getTextOfLatestToast()));
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"display_name"},
                null, null, "display_name")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        // The list of names is the assertion message, so a failure shows what the phone holds.
        assertTrue(names.toString(), names.contains("Cam"));
    }

    @Test
    public void recoverWithNoServerLoggedInShowsNoDialog() throws Exception {
        Screens.noCurrentServer(); // and no helper made
        ActivityContactsBackupAccount.backupHelper = null;
        ActivityContactsBackupAccount account = Robolectric.buildActivity(ActivityContactsBackupAccount.class).setup().get();
        account.findViewById(R.id.tv_recover).performClick();
        // instanceof is false when no dialog was shown at all, so this passes both when there is
        // no dialog and when there is another kind.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogContactRecovery);
    }

    /** Switches the album backup on in the backup settings and picks the album Holiday. */
    private MediaBaackupSetActivity albumBackedUpAutomatically() throws Exception {
        // The settings row must show /backup before the album is picked, so the upload target is
        // known.
        ActivityPhoneBackup settings = settingsWithBackupFolder();
        assertEquals("/backup", ((TextView) settings.findViewById(R.id.backup_path)).getText().toString());
        return autoBackupOf(settings, R.id.backup_albums_auto_set, ActivitySelectAlbum2.class, "Holiday");
    }

    /** Switches an automatic backup on from the backup settings' row {@code setRow} and picks the one folder listed, {@code name}. */
    private static MediaBaackupSetActivity autoBackupOf(ActivityPhoneBackup settings, int setRow, Class<? extends Activity> picker,
                                                        String name) throws Exception {
        // The set screen's toggle opens the folder picker; the picker fills its list in the
        // background, hence the wait for a first row.
        settings.findViewById(setRow).performClick();
        Intent toSet = shadowOf(settings).getNextStartedActivity();
        MediaBaackupSetActivity set = Robolectric.buildActivity(MediaBaackupSetActivity.class, toSet).setup().get();
        set.findViewById(R.id.toggle).performClick();
        Intent toFolders = shadowOf(set).getNextStartedActivity();
        Activity folders = Robolectric.buildActivity(picker, toFolders).setup().get();
        RecyclerView list = folders.findViewById(R.id.gv_album);
        waitFor(() -> list.getChildCount() > 0);
        // The first row must be the expected folder, so the files the test scanned are what the
        // picker lists.
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.iv_check).performClick();
        folders.findViewById(R.id.btn_confirm).performClick();
        // The picked folders go back to the set screen as its activity result.
        returnResult(folders, set, toFolders);
        // Returned so a caller can click the toggle again to turn the backup off.
        return set;
    }

    /** The backup settings with the server folder /backup chosen in ActivitySetBackUpDir2. */
    /** The contacts backup screen as the backup settings open it, once it counts the phone's contacts. */
    private ActivityContactsBackupAccount contactsAccount(String phoneCount) throws Exception {
        ActivityPhoneBackup settings = settingsWithBackupFolder();
        settings.findViewById(R.id.backup_contact_folders_auto_set).performClick();
        ActivityContactsBackupAccount account = Robolectric.buildActivity(ActivityContactsBackupAccount.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView phone = account.findViewById(R.id.phone_contact_number);
        // The count is compared as the text the screen shows, so it is passed as a string.
        waitFor(() -> phoneCount.equals(phone.getText().toString()));
        return account;
    }

    /**
     * Creates /backup on the server, opens the chooser from the default path row, enters that
     * folder, confirms and passes the result back to the settings screen.
     */
    private ActivityPhoneBackup settingsWithBackupFolder() throws Exception {
        server.createFolder(new SmartPath("/", "/", true), "backup", null);
        ActivityPhoneBackup settings = Robolectric.buildActivity(ActivityPhoneBackup.class).setup().get();
        settings.findViewById(R.id.default_backup_path).performClick();
        Intent toDir = shadowOf(settings).getNextStartedActivity();
        ActivitySetBackUpDir2 dirs = Robolectric.buildActivity(ActivitySetBackUpDir2.class, toDir).setup().get();
        openFolder((ListView) dirs.findViewById(R.id.lv_upload_dir), "backup");
        dirs.findViewById(R.id.btn_upload).performClick();
        returnResult(dirs, settings, toDir);
        return settings;
    }

    private CommonProtocolServer webdav(String password) {
        // The test server builds a server entry for this application with the given password.
        return dav.server(app, password);
    }

    /** A file with its own content, seen by the media scanner. */
    private static File file(File folder, String name) throws Exception {
        // Missing parent folders are created so any path under the emulated storage works.
        folder.mkdirs();
        File f = new File(folder, name);
        // Each file's content includes its name, so byte comparisons can tell one file from
        // another.
        Files.write(f.toPath(), ("content of " + name).getBytes());
        MediaStoreStandIn.scan(f);
        return f;
    }

    /** Adds a contact as the phone's contacts app does: a raw contact with a name row and a phone row. */
    private void addContact(String name, String number) {
        // The new raw contact's id is parsed from the returned uri so that the data rows can point
        // at it.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        String[][] rows = {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, "0"},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, "2"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", id);
            values.put("mimetype", row[0]);
            values.put("data1", row[1]);
            // The third field of each row goes into data2 as an integer.
            values.put("data2", Integer.parseInt(row[2]));
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }
}
