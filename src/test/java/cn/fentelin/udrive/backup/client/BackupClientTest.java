/*
 * Drives the backup screens end to end under Robolectric against one WebDAV test server shared by
 * the whole class, and checks each backup by the bytes that land under that server's root folder.
 * setUp makes this server the only entry in ServerContainer and the current server, and points
 * Contracts.BASIC_URL and PORT at it. tearDown restores those statics and clears the shared server
 * and task lists, so each test starts from the same global state. Tests click real views, hand
 * each screen's result back to the screen that started it with Screens.returnResult, and poll
 * background work with Screens.waitFor.
 */
package cn.fentelin.udrive.backup.client;

import static cn.fentelin.udrive.Screens.openFolder;
import static cn.fentelin.udrive.Screens.returnResult;
import static cn.fentelin.udrive.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import cn.fentelin.udrive.Screens;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityMain;
import cn.fentelin.udrive.activity.ActivityThirdPartyOAuth;
import cn.fentelin.udrive.activity.MediaStoreStandIn;
import cn.fentelin.udrive.backup.BackupType;
import cn.fentelin.udrive.backup.carddavdb.CardDavAccountInfoDb;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.carddav.ContactsProviderStandIn;
import cn.fentelin.unetworking.transport.carddav.RadicaleTestServer;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

/**
 * The older backup screens of backup.client as a user goes through them: from the backup entry to the WebDAV
 * test server and its remote browser, contacts to radicale (CardDAV), and a cloud drive whose sign-in is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupClientTest {

    /**
     * Started once in startServer and stopped once in stopServer, so files written by one test
     * stay under dav.root for the next; nothing in this class clears that folder.
     */
    private static WebdavTestServer dav;
    private Application app;
    /**
     * Index 0 of ServerContainer's list, because setUp clears the list before adding it; the album
     * test asserts that index in KEY_SERVER_INDEX.
     */
    private CommonProtocolServer server;
    /**
     * Hold the values Contracts had before setUp overwrote them, so tearDown can put them back for
     * other test classes.
     */
    private String basicUrl, port;

    @BeforeClass
    public static void startServer() throws Exception {
        dav = new WebdavTestServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        dav.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.onWifi();
        // Robolectric's application reports a permission as not granted until it is listed here,
        // so this is done before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the logged-in server, as the login screen leaves it
        server = dav.server(app, WebdavTestServer.PASSWORD);
        // Clearing first keeps the list at exactly one server, so index 0 always means this
        // server.
        ServerContainer.getInstance().getServerList().clear();
        ServerContainer.getInstance().getServerList().add(server);
        basicUrl = Contracts.BASIC_URL;
        port = Contracts.PORT;
        // From here on, code that builds its address from Contracts reaches the local WebDAV
        // server on its random port.
        Contracts.BASIC_URL = "127.0.0.1";
        Contracts.PORT = String.valueOf(dav.port);
        // Set after the address change, so any request it makes goes to the local server.
        MySubjects.getInstance().getServerSubject().setCurrentServer(server);
    }

    @After
    public void tearDown() {
        ServerContainer.getInstance().getServerList().clear();
        TaskUtil.getInstance().getRunningTaskList(2).clear(); // the backup's upload tasks
        // Both lists live in a singleton that outlives the test, so clearing them keeps one test's
        // tasks out of the next.
        TaskUtil.getInstance().getFinishedTaskList(2).clear();
        // Restored so later test classes see the original address and port.
        Contracts.BASIC_URL = basicUrl;
        Contracts.PORT = port;
    }

    @Test
    public void anAlbumBackedUpFromTheEntryLandsInTheChosenFolderAndIsBrowsedThere() throws Exception {
        // Installed before photo is called, because photo registers each file through
        // MediaStoreStandIn.scan.
        MediaStoreStandIn.install();
        Screens.backupServiceBindable();
        // The album's folder name is what the album picker shows, and the remote browser shows it
        // with the photo count, "Holiday (2)".
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Holiday");
        // Solid red and solid blue photos, so the thumbnail check below can tell which file a
        // thumbnail came from.
        File a = photo(album, "a.jpg", Color.RED);
        File b = photo(album, "b.jpg", Color.BLUE);
        // Picks the server folder "backup" from the albums row; the upload path expected below
        // starts with it.
        ActivityBackupEntry entry = backupFolderChosenFromTheEntry(R.id.layout_albums, "backup");

        // the photo screen follows; its album picker lists the album
        ActivityBackupPhoto photos = Robolectric.buildActivity(ActivityBackupPhoto.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        photos.findViewById(R.id.item_select_folder).performClick();
        Intent toAlbums = shadowOf(photos).getNextStartedActivityForResult().intent;
        ActivitySelectAlbum albums = Robolectric.buildActivity(ActivitySelectAlbum.class, toAlbums).setup().get();
        RecyclerView albumList = albums.findViewById(R.id.gv_album);
        assertEquals("Holiday", ((TextView) albumList.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        // Only the first row is checked, which the line above proved to be Holiday.
        albumList.getChildAt(0).findViewById(R.id.iv_check).performClick();
        albums.findViewById(R.id.btn_confirm).performClick();
        // Hands the album choice back to the photo screen as the answer to toAlbums.
        returnResult(albums, photos, toAlbums);

        // backed up into the chosen folder, byte for byte
        photos.findViewById(R.id.btn_start).performClick();
        // The server path the upload is expected under; the main screen must later receive this
        // same string.
        String backup = "/backup/robolectric/PHOTO/来自robolectric的备份/相册";
        File target = new File(dav.root, backup + "/Holiday");
        // A length match only shows the upload has finished; the byte comparisons below check the
        // content.
        waitFor(() -> new File(target, "a.jpg").length() == a.length() && new File(target, "b.jpg").length() == b.length());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(target, "a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(target, "b.jpg").toPath()));

        // the main screen opens on the backup
        photos.findViewById(R.id.btn_inspect).performClick();
        // A plain start, not for a result, so getNextStartedActivity is used here.
        Intent toMain = shadowOf(photos).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), toMain.getComponent().getClassName());
        // 0 is this server's place in ServerContainer's list, the only entry setUp leaves there.
        assertEquals(0, toMain.getIntExtra("KEY_SERVER_INDEX", -1));
        assertEquals(backup, toMain.getStringExtra("KEY_FOLDER_NAME_PATH"));
        assertEquals(backup, toMain.getStringExtra("KEY_FOLDER_ID_PATH"));

        // the remote browser lists the album, then its photos with a thumbnail downloaded from the server
        ActivityRemoteAlbum remoteAlbums = Robolectric.buildActivity(ActivityRemoteAlbum.class).setup().get();
        GridView albumGrid = remoteAlbums.findViewById(R.id.gv_album);
        waitFor(() -> albumGrid.getChildCount() == 1);
        // The number in brackets is the count of photos in the album, here a.jpg and b.jpg.
        assertEquals("Holiday (2)", ((TextView) albumGrid.getChildAt(0).findViewById(R.id.tv_folder_name)).getText().toString());
        albumGrid.performItemClick(albumGrid.getChildAt(0), 0, 0);
        ActivityRemoteImages images = Robolectric.buildActivity(ActivityRemoteImages.class,
                shadowOf(remoteAlbums).getNextStartedActivity()).setup().get();
        GridView imageGrid = images.findViewById(R.id.gv_images);
        waitFor(() -> imageGrid.getChildCount() == 2);
        // The grid's order is not fixed, so red holds the index of a.jpg: 0 when the first cell
        // shows a.jpg, else 1, with b.jpg at 1 - red; if cell 0 shows b.jpg, red is 1 and b.jpg is
        // 0.
        int red = "a.jpg".equals(((TextView) imageGrid.getChildAt(0).findViewById(R.id.tv_folder_name)).getText().toString()) ? 0 : 1;
        assertEquals("a.jpg", ((TextView) imageGrid.getChildAt(red).findViewById(R.id.tv_folder_name)).getText().toString());
        assertEquals("b.jpg", ((TextView) imageGrid.getChildAt(1 - red).findViewById(R.id.tv_folder_name)).getText().toString());
        ImageView thumbnail = imageGrid.getChildAt(red).findViewById(R.id.iv_thumbnail);
        // The thumbnail is downloaded and decoded in the background, so the test waits until the
        // view holds a bitmap.
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        int pixel = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0);
        // JPEG compression shifts a solid colour slightly, so the corner pixel of the red photo is
        // checked by range (red above 200, blue below 60) rather than by exact value.
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }

    @Test
    public void aFolderBackedUpFromTheEntryLandsInTheChosenFolder() throws Exception {
        Screens.backupServiceBindable();
        // Under the storage root, the folder the picker's internal-storage entry opens.
        File work = new File(Environment.getExternalStorageDirectory(), "Work");
        work.mkdirs();
        File report = new File(work, "report.doc");
        File notes = new File(work, "notes.txt");
        Files.write(report.toPath(), "the report".getBytes());
        Files.write(notes.toPath(), "some notes".getBytes());
        // Seeds the audio backup's monitored folders so the end of the test can show that the
        // files backup changes neither them nor the DOC list.
        HashMap<String, String> music = new HashMap<>();
        music.put("/storage/Music", "Music");
        Configurations.setBackupMonitorPath(app, music, BackupType.AUDIO); // the audio backup's own folders
        ActivityBackupEntry entry = backupFolderChosenFromTheEntry(R.id.layout_folders, "files"); // a folder of its own: no robolectric in it yet

        // the files screen follows; Work is added to its folders
        ActivityBackupFiles files = Robolectric.buildActivity(ActivityBackupFiles.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        files.findViewById(R.id.item_select_folder).performClick();
        Intent toSelected = shadowOf(files).getNextStartedActivityForResult().intent;
        ActivitySelectedLocalFolders selected = Robolectric.buildActivity(ActivitySelectedLocalFolders.class, toSelected).setup().get();
        ListView selectedList = selected.findViewById(R.id.lv_selected_folders);
        selectedList.getChildAt(selectedList.getChildCount() - 1).performClick(); // the footer: add a folder
        Intent toFolders = shadowOf(selected).getNextStartedActivityForResult().intent;
        ActivitySelectFolders folders = Robolectric.buildActivity(ActivitySelectFolders.class, toFolders).setup().get();
        // Opens internal storage, whose entries fill lv_files.
        folders.findViewById(R.id.ll_internal_storage).performClick();
        ListView folderList = folders.findViewById(R.id.lv_files);
        // Items are compared with the File work, and File.equals compares paths; getView with a
        // null convertView builds a fresh row for position i, so the row is reached whether or not
        // the list has laid it out.
        for (int i = 0; i < folderList.getAdapter().getCount(); i++) {
            if (work.equals(folderList.getAdapter().getItem(i))) {
                folderList.getAdapter().getView(i, null, folderList).findViewById(R.id.iv_select).performClick();
            }
        }
        folders.findViewById(R.id.btn_confirm).performClick();
        // Results travel back innermost first: the folder chooser answers the selected-folders
        // screen, which then answers the files screen.
        returnResult(folders, selected, toFolders);
        selected.findViewById(R.id.btn_confirm).performClick();
        returnResult(selected, files, toSelected);

        files.findViewById(R.id.btn_start).performClick();
        // Relative to dav.root; the folder "files" made by backupFolderChosenFromTheEntry heads
        // the expected path.
        File target = new File(dav.root, "files/robolectric/FILES/Work");
        waitFor(() -> new File(target, "report.doc").length() == report.length() && new File(target, "notes.txt").length() == notes.length());
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(target, "report.doc").toPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(target, "notes.txt").toPath()));
        // The audio list is still the map set above, unchanged by choosing Work for the files
        // backup.
        assertEquals(music, Configurations.getBackupMonitorPath(app, BackupType.AUDIO));
        assertTrue(Configurations.getBackupMonitorPath(app, BackupType.DOC).isEmpty());
    }

    @Test
    public void aCardDavAccountAddedIsWhereTheContactsAreBackedUp() throws Exception {
        // Started per test and stopped in the finally block, with the account deleted there too.
        RadicaleTestServer radicale = new RadicaleTestServer();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            // Installed before addContact, which inserts through the application's content
            // resolver.
            ContactsProviderStandIn.install();
            addContact("Ann", "+1 555 0101");
            ActivityAddContactsServer add = Robolectric.buildActivity(ActivityAddContactsServer.class).setup().get();
            type(add, R.id.contacts_add_server_edit_host, "127.0.0.1");
            type(add, R.id.contacts_add_server_edit_port, String.valueOf(radicale.port));
            type(add, R.id.contacts_add_server_edit_user, "user0");
            type(add, R.id.contacts_add_server_edit_pwd, RadicaleTestServer.PASSWORD);
            type(add, R.id.contacts_add_server_edit_alias, "radicale");
            // Complete checks the account on the server and saves it; the screen finishing is the
            // sign that both steps succeeded.
            complete(add);
            waitFor(add::isFinishing);

            // Opens the backup screen for the account saved above under its alias.
            Intent toBackup = new Intent(app, ActivityContactsBackup.class).putExtra(ActivityContactsBackup.TAG_ALIAS, "radicale");
            ActivityContactsBackup backup = Robolectric.buildActivity(ActivityContactsBackup.class, toBackup).setup().get();
            TextView hint = backup.findViewById(R.id.backup_contact_hint_merge);
            waitFor(() -> hint.getVisibility() == View.VISIBLE);
            // The 1 is the single contact, Ann, added above.
            assertEquals("To add to the server: 1", hint.getText().toString());
            backup.findViewById(R.id.contacts_backup_btn_start).performClick();
            waitFor(() -> "Contacts backed up".equals(ShadowToast.getTextOfLatestToast()));
            // The address book URL comes from the saved account; radicale.collection maps it to
            // the folder holding the server's .vcf files.
            String book = CardDavAccountInfoDb.getInstance().getAccount("radicale").getAddressBookUrl();
            File[] cards = radicale.collection(book).listFiles((dir, name) -> name.endsWith(".vcf"));
            assertEquals(1, cards.length);
            // The card is read as UTF-8 and must carry Ann's formatted name.
            assertTrue(new String(Files.readAllBytes(cards[0].toPath()), StandardCharsets.UTF_8).contains("FN:Ann"));

            // the open screen is handed the account to edit; saved under its alias, it replaces it
            ActivityController<ActivityAddContactsServer> open = Robolectric.buildActivity(ActivityAddContactsServer.class).setup();
            open.newIntent(new Intent().putExtra(ActivityAddContactsServer.TAG_ALIAS, "radicale"));
            ActivityAddContactsServer edit = open.get();
            // The delete button shows only once the screen is editing an existing account.
            assertEquals(View.VISIBLE, edit.findViewById(R.id.add_contacts_server_delete).getVisibility());
            type(edit, R.id.contacts_add_server_edit_user, "user1");
            complete(edit);
            waitFor(edit::isFinishing);
            // Same alias, new user: the saved account is replaced, not added beside the old one.
            assertEquals("user1", CardDavAccountInfoDb.getInstance().getAccount("radicale").getAccount());

            // an https account saved as it is stays https (this server answers plain http only)
            CardDavAccountInfo secure = CardDavAccountInfoDb.getInstance().getAccount("radicale");
            secure.setHost("https://127.0.0.1:" + radicale.port);
            // Deleted and inserted again so the stored account carries the https host.
            CardDavAccountInfoDb.getInstance().deleteAccount("radicale");
            CardDavAccountInfoDb.getInstance().insertAccount(secure);
            Intent toEdit = new Intent(app, ActivityAddContactsServer.class).putExtra(ActivityAddContactsServer.TAG_ALIAS, "radicale");
            ActivityAddContactsServer https = Robolectric.buildActivity(ActivityAddContactsServer.class, toEdit).setup().get();
            complete(https);
            waitFor(() -> "The server's address book could not be found".equals(ShadowToast.getTextOfLatestToast()));
            // After the failed check the stored host is still the https one, so the failure does
            // not rewrite the account.
            assertEquals(secure.getHost(), CardDavAccountInfoDb.getInstance().getAccount("radicale").getHost());
        } finally {
            // The account store is a singleton, so the account is removed even when an assertion
            // above fails.
            CardDavAccountInfoDb.getInstance().deleteAccount("radicale");
            radicale.stop();
        }
    }

    @Test
    public void aCloudDriveSignInIsRefusedAndNoDriveIsAdded() {
        ActivityBackupServer servers = Robolectric.buildActivity(ActivityBackupServer.class).setup().get();
        ListView list = servers.findViewById(R.id.lv_backup_server);
        list.getChildAt(list.getChildCount() - 1).performClick(); // the footer: add a cloud drive
        Intent toSignIn = shadowOf(servers).getNextStartedActivity();
        ActivityThirdPartyOAuth signIn = Robolectric.buildActivity(ActivityThirdPartyOAuth.class, toSignIn).setup().get();
        ListView drives = signIn.findViewById(R.id.lv_drives);
        // Picks the first drive; the sign-in is refused at once, before any other screen starts.
        drives.performItemClick(drives.getChildAt(0), 0, 0);
        assertEquals("The drive did not grant the sign-in", ShadowToast.getTextOfLatestToast());
        returnResult(signIn, servers, toSignIn);

        // Still only the server setUp added: the refused sign-in adds none.
        assertEquals(1, ServerContainer.getInstance().getServerList().size());
        // No further screen was started and the server list stays open.
        assertNull(shadowOf(servers).getNextStartedActivity());
        assertFalse(servers.isFinishing());
    }

    /** No backup folder yet: the entry's row asks for one, then the server and the new folder are picked. */
    private ActivityBackupEntry backupFolderChosenFromTheEntry(int row, String folder) throws Exception {
        // Made at the server root before the entry opens, so the folder browser can find it; each
        // caller passes a folder name of its own.
        server.createFolder(new SmartPath("/", "/", true), folder, null);
        ActivityBackupEntry entry = Robolectric.buildActivity(ActivityBackupEntry.class).setup().get();
        entry.findViewById(row).performClick();
        // Confirms the dialog that asks for a backup folder, which starts ActivityBackupServer for
        // a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent toServer = shadowOf(entry).getNextStartedActivityForResult().intent;
        ActivityBackupServer servers = Robolectric.buildActivity(ActivityBackupServer.class, toServer).setup().get();
        ListView serverList = servers.findViewById(R.id.lv_backup_server);
        // Position 0 is the only server in the list; a null view is enough for the click.
        serverList.performItemClick(null, 0, 0);
        Intent toDir = shadowOf(servers).getNextStartedActivityForResult().intent;
        ActivityBackupDir dirs = Robolectric.buildActivity(ActivityBackupDir.class, toDir).setup().get();
        // Moves the folder browser into the folder made above.
        openFolder((ListView) dirs.findViewById(R.id.lv_backup_dir), folder);
        dirs.findViewById(R.id.btn_confirm).performClick();
        // The confirm dialog appears after background work, so the test waits until it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The chooser finishes only once the folder is accepted, after that confirm.
        waitFor(dirs::isFinishing);
        // Results go back innermost first, to the server list and then to the entry.
        returnResult(dirs, servers, toDir);
        returnResult(servers, entry, toServer);
        return entry;
    }

    /** The action bar's "Complete" of the contacts server screen: it checks the account on the server and saves it. */
    private static void complete(ActivityAddContactsServer screen) {
        // The button sits in the custom action bar view, not in the content view, so it is found
        // there.
        screen.getActionBar().getCustomView().findViewById(R.id.action_bar_operator_text_operator).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Adds a contact as the phone's contacts app does: a raw contact with a name row and a phone row. */
    private void addContact(String name, String number) {
        // An empty raw contact is inserted first; parseId reads its row id from the returned URI
        // for the data rows.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // Each row holds a mimetype, the data1 value and the data2 value; for the phone row data2
        // is Phone.TYPE, where 2 is TYPE_MOBILE.
        String[][] rows = {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, "0"},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, "2"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            // The literal column names are those of ContactsContract.Data: RAW_CONTACT_ID,
            // MIMETYPE, DATA1 and DATA2.
            values.put("raw_contact_id", id);
            values.put("mimetype", row[0]);
            values.put("data1", row[1]);
            values.put("data2", Integer.parseInt(row[2]));
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    private static File photo(File folder, String name, int color) throws Exception {
        folder.mkdirs();
        // An 8 by 8 bitmap filled with one colour, so any pixel of a decoded thumbnail should be
        // close to it.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, which is why the thumbnail check uses ranges.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        File f = new File(folder, name);
        Files.write(f.toPath(), out.toByteArray());
        // Registers the file so the album picker and the backup can find it.
        MediaStoreStandIn.scan(f);
        return f;
    }
}
