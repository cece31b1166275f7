/*
 * Drives ContactBackupHelper between the phone's contacts and two remote sides: a CardDAV address
 * book on a radicale server, and vCard backup files in a folder on a WebDAV server, both started
 * once for the class. Each test fills the phone through the ContentResolver and runs getSyncData
 * or the data loaders. It then checks the summary messages and the order of callbacks recorded in
 * calls, and compares phone() with carddav() or the backup file, each reduced to one sorted text.
 * Each test starts from a phone with no contacts, after ContactsProviderStandIn.install().
 */
package cn.fentelin.unetworking.transport.carddav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.fentelin.unetworking.transport.WebdavTestServer;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.utils.CardDavService;
import cn.fentelin.unetworking.transport.carddav.utils.CommonService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactLocalService;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import net.sourceforge.cardme.vcard.VCard;

/** Contacts backup and restore between the phone's contacts and radicale (CardDAV) or vCard files on WebDAV. */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupTest {

    /**
     * The three contacts of threeContacts() in the sorted form that phone(), carddav() and
     * summary() produce: entries joined with '|', each a name, '=' and its sorted items joined
     * with ','.
     */
    private static final String THREE = "Ann=+1 555 0101,ann@example.org|Bob=+1 555 0102|Cy=+1 555 0103";
    private static RadicaleTestServer radicale;
    private static WebdavTestServer dav;
    /**
     * Counts the accounts made so far, so each newAccount() call gets a user name no earlier call
     * used, and its own address book on the shared radicale server.
     */
    private static int users;

    private Context ctx;
    private ContentResolver resolver;
    /**
     * Callback names in the order the helper calls them; tests clear it right before the step they
     * check.
     */
    private final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        radicale = new RadicaleTestServer();
        dav = new WebdavTestServer();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        radicale.stop();
        dav.stop();
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        resolver = ctx.getContentResolver();
        ContactsProviderStandIn.install();
    }

    @Test
    public void cardDavBackupThenSyncInEachMode() throws Exception {
        // Holds one message, one final phone and one final server per mode, indexed by the mode
        // passed to getUpdateMessage and sync. After the second contact's number changes and the
        // third contact is deleted, each mode does its own work. Mode 0 restores the deleted
        // contact to the phone and sends the change to the server. Mode 1 deletes that contact on
        // the server and sends the change. Mode 2 restores it to the phone and puts the server's
        // old number back beside the new one, leaving the server as the first backup made it.
        String[] messages = {"To add to the phone: 1\nTo update on the server: 1",
                "To delete from the server: 1\nTo update on the server: 1",
                "To add to the phone: 1\nTo update on the phone: 1"};
        String[] phones = {"Ann=+1 555 0101,ann@example.org|Bob=+1 555 0202|Cy=+1 555 0103",
                "Ann=+1 555 0101,ann@example.org|Bob=+1 555 0202",
                "Ann=+1 555 0101,ann@example.org|Bob=+1 555 0102,+1 555 0202|Cy=+1 555 0103"};
        String[] servers = {phones[0], phones[1], THREE};
        for (int mode = 0; mode < 3; mode++) {
            // Every mode begins from an empty phone and a new account, so no mode sees another's
            // data.
            ContactsProviderStandIn.install();
            CardDavAccountInfo info = newAccount();
            long cy = threeContacts();
            ContactBackupHelper helper = helper(new ContactLocalService(ctx, info.getAccount()), new CardDavService(info));
            // With 0 as the last sync time, all three phone contacts count as new for the empty
            // book.
            helper.getSyncData(0);
            assertEquals("To add to the server: 3", helper.getUpdateMessage(0, 0, ctx));
            helper.sync(0);
            assertEquals(THREE, phone());
            assertEquals(THREE, carddav(info));

            // The edits below must come after lastSync; the 5 ms pause keeps them from falling in
            // the same millisecond.
            long lastSync = System.currentTimeMillis();
            Thread.sleep(5);
            ContentValues values = new ContentValues();
            values.put("data1", "+1 555 0202");
            // Changes the second contact's phone row, found by its old number.
            resolver.update(Data.CONTENT_URI, values, "data1 = ?", new String[]{"+1 555 0102"});
            resolver.delete(RawContacts.CONTENT_URI, "_id = ?", new String[]{String.valueOf(cy)});
            calls.clear();
            helper.getSyncData(lastSync);
            assertEquals(messages[mode], helper.getUpdateMessage(mode, lastSync, ctx));
            helper.sync(mode);
            // Two items change in every mode; onStart comes right after onGetDataFinal, except in
            // mode 1, which sends none.
            List<String> expected = new ArrayList<>(Arrays.asList("onGetDataFinal", "onItemSuccess", "onItemSuccess", "onFinal"));
            if (mode != 1) expected.add(1, "onStart");
            assertEquals(expected, calls);
            assertEquals(phones[mode], phone());
            assertEquals(servers[mode], carddav(info));
            // both sides agree now
            helper.getSyncData(System.currentTimeMillis());
            // A later time with nothing changed since then yields no tasks.
            assertEquals(0, helper.getTotalTask());
        }
    }

    @Test
    public void cardDavRestoreIntoAnEmptyPhone() throws Exception {
        CardDavAccountInfo info = newAccount();
        threeContacts();
        ContactBackupHelper helper = helper(new ContactLocalService(ctx, info.getAccount()), new CardDavService(info));
        helper.getSyncData(0);
        // Mode 1 sends the three contacts to the empty book.
        helper.sync(1);
        assertEquals(THREE, carddav(info));

        ContactsProviderStandIn.install();
        helper.getSyncData(0);
        // The phone is empty again while the book holds three cards, so mode 2 only adds to the
        // phone.
        assertEquals("To add to the phone: 3", helper.getUpdateMessage(2, 0, ctx));
        helper.sync(2);
        assertEquals(THREE, phone());
        helper.getSyncData(System.currentTimeMillis());
        assertEquals(0, helper.getTotalTask());

        // the recovery dialog: the server's cards into another phone, merged, then overwriting
        ContactsProviderStandIn.install();
        // Loads the book's cards without a sync; getRemoteVCard() hands them to assertRestores.
        helper.getRemoteContactData(0);
        assertRestores(helper, helper.getRemoteVCard());
    }

    @Test
    public void fileBackupAndRestoreOnWebdav() throws Exception {
        CommonProtocolServer server = webdav(WebdavTestServer.PASSWORD, dav.port);
        // fileHelper points ContactAccountInfo at /backup, so that folder must exist before any
        // backup.
        assertNotNull(server.createFolder(new SmartPath("/", "/", true), "backup", null));
        threeContacts();
        ContactBackupHelper helper = fileHelper(server);
        helper.getRemoteContactData(0);
        helper.getLocalContactData();
        assertEquals(3, helper.getLocalCount());
        assertEquals(0, helper.getServerCount());
        // A backup to files reports only onFinal, with no per-item callbacks.
        helper.sync(1);
        assertEquals(Arrays.asList("onFinal"), calls);
        // Read straight from the WebDAV server's disk, not through the app.
        File[] files = new File(dav.root, "backup/来自robolectric的备份/通讯录").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("robolectric_3_\\d+\\.vcf"));
        assertEquals(THREE, summary(Collections.singletonList(read(files[0]))));

        // the backup knows every contact now
        helper.getSyncData(0);
        // After the backup, the file side reports the three contacts and nothing to update.
        assertEquals(3, helper.getServerCount());
        assertEquals("No contacts to update", helper.getUpdateMessage(0, 0, ctx));

        ContactsProviderStandIn.install();
        // A new helper on an empty phone reads the backup back for the same merge and overwrite
        // checks as CardDAV.
        helper = fileHelper(server);
        helper.getRemoteContactData(0);
        assertRestores(helper, helper.getRemoteVCard());
    }

    @Test
    public void wrongPasswordAndUnreachableServerEndInErrorCallbacks() throws Exception {
        // A port that was free a moment ago, with nothing started on it, so connections to it
        // fail.
        int closed = RadicaleTestServer.freePort();
        for (String host : new String[]{radicale.host(), "http://127.0.0.1:" + closed}) {
            // The same user and wrong password go first to the running radicale, then to the
            // closed port.
            CardDavAccountInfo info = account(host, "user9", "wrong");
            CardDavService service = new CardDavService(info);
            service.getAddressBook();
            service.createAddressBook();
            // Neither call finds or makes a book, so the URL stays null.
            assertNull(info.getAddressBookUrl());
            // A URL set by hand makes the helper try the server anyway, which must end in
            // onGetServerDataError alone.
            info.setAddressBookUrl("/user9/book/");
            calls.clear();
            helper(new ContactLocalService(ctx, "user9"), new CardDavService(info)).getSyncData(0);
            assertEquals(Arrays.asList("onGetServerDataError"), calls);
        }
        threeContacts();
        // A wrong password on the live WebDAV port and any password on the closed port must both
        // end the file backup in onError alone.
        for (CommonProtocolServer server : new CommonProtocolServer[]{webdav("wrong", dav.port), webdav("x", closed)}) {
            ContactBackupHelper helper = fileHelper(server);
            helper.getRemoteContactData(0);
            helper.getLocalContactData();
            calls.clear();
            helper.sync(1);
            assertEquals(Arrays.asList("onError"), calls);
        }
    }

    /** Merges the cards into an empty phone, again with one more contact there, then overwrites the phone. */
    private void assertRestores(ContactBackupHelper helper, Map<String, VCard> cards) {
        assertEquals(3, cards.size());
        calls.clear();
        helper.Backop_local2(1, cards, 0);
        assertEquals(THREE, phone());
        addContact("Dee", "+1 555 0104");
        // A second merge keeps a phone contact the cards do not hold; the overwrite after it
        // removes that contact.
        helper.Backop_local2(1, cards, 0);
        assertEquals(THREE + "|Dee=+1 555 0104", phone());
        helper.Backop_local2(1, cards, 1);
        assertEquals(THREE, phone());
        assertEquals(3, helper.getLocalCount());
        // Each restore is bracketed by onStart and onFinal; setOld appears only in the overwrite.
        assertEquals(Arrays.asList("onStart", "onFinal", "onStart", "onFinal", "onStart", "setOld", "onFinal"), calls);
    }

    private static CardDavAccountInfo account(String host, String user, String password) {
        CardDavAccountInfo info = new CardDavAccountInfo();
        info.setHost(host);
        info.setAccount(user);
        info.setPwd(password);
        return info;
    }

    /** A new user's address book, found or made as ActivityAddContactsServer does. */
    private CardDavAccountInfo newAccount() {
        // Each call takes the next user number, so this user has no book yet.
        CardDavAccountInfo info = account(radicale.host(), "user" + users++, RadicaleTestServer.PASSWORD);
        new CardDavService(info).getAddressBook();
        assertNull(info.getAddressBook());
        new CardDavService(info).createAddressBook();
        // A second info object with only host, user and password must find the book just made, by
        // the name address_android and the same URL. The test then goes on with what this fresh
        // lookup returned.
        CardDavAccountInfo found = account(info.getHost(), info.getAccount(), info.getPwd());
        new CardDavService(found).getAddressBook();
        assertEquals("address_android", found.getAddressBook());
        assertEquals(info.getAddressBookUrl(), found.getAddressBookUrl());
        return found;
    }

    /**
     * The port is passed apart from dav so tests can aim the same settings at a closed port.
     */
    private CommonProtocolServer webdav(String password, int port) {
        return new CommonProtocolServer.Builder(ctx).setHost(dav.url()).setAlias("nas").setType(IProtocol.WEBDAV)
                .setPort(port).setUser(WebdavTestServer.USER).setPassword(password).setAnonymous(false).build();
    }

    /** As ActivityContactsBackupAccount builds it: the backup folder /backup of the server. */
    private ContactBackupHelper fileHelper(CommonProtocolServer server) {
        // The local account name "123" matches the number passed to ContactAccountInfo.
        ContactAccountInfo info = new ContactAccountInfo(server.saveToString(), 123, "/backup", "/backup", "", "", 0, "");
        return helper(new ContactLocalService(ctx, "123"), new CommonService(ctx, info));
    }

    private ContactBackupHelper helper(ContactLocalService local, ContactBackupService remote) {
        ContactBackupHelper helper = new ContactBackupHelper(local, remote);
        // Each callback only appends its name to calls, giving the sequence the assertions
        // compare.
        helper.setContactBackupCallBack(new ContactBackupHelper.ContactBackupCallBack() {
            public void onItemSuccess() { calls.add("onItemSuccess"); }
            public void onItemFailed() { calls.add("onItemFailed"); }
            public void onFinal() { calls.add("onFinal"); }
            public void onError() { calls.add("onError"); }
            public void onGetServerDataError() { calls.add("onGetServerDataError"); }
            public void onGetLocalDataError() { calls.add("onGetLocalDataError"); }
            public void onGetDataFinal() { calls.add("onGetDataFinal"); }
            public void onStart() { calls.add("onStart"); }
            public void setOld(Map<String, LocalContactInfo> old) { calls.add("setOld"); }
        });
        return helper;
    }

    /** Ann with a phone and an email, Bob and Cy with a phone; returns Cy's id. */
    private long threeContacts() {
        addContact("Ann", "+1 555 0101", "ann@example.org");
        addContact("Bob", "+1 555 0102");
        return addContact("Cy", "+1 555 0103");
    }

    /** Adds a contact as the phone's contacts app does: a raw contact with a name row and phone / email rows. */
    private long addContact(String name, String... items) {
        // An empty insert creates the raw contact; its id is the last segment of the returned URI.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        addData(id, ContactsProviderStandIn.NAME, name, 0);
        for (String item : items) {
            // Any item holding '@' becomes an email row with data2 set to 1; the others become
            // phone rows with 2. The name row gets 0.
            boolean email = item.contains("@");
            addData(id, email ? ContactsProviderStandIn.EMAIL : ContactsProviderStandIn.PHONE, item, email ? 1 : 2);
        }
        return id;
    }

    private void addData(long id, String mimetype, String value, int type) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", id);
        values.put("mimetype", mimetype);
        values.put("data1", value);
        values.put("data2", type);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** The phone's contacts as "name=phones and emails|...", sorted. */
    private String phone() {
        List<String> contacts = new ArrayList<>();
        // display_name comes from the raw contact row; each contact's items are its data rows
        // other than the name row.
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]{"_id", "display_name"}, null, null, null)) {
            while (c.moveToNext()) {
                List<String> items = new ArrayList<>();
                try (Cursor d = resolver.query(Data.CONTENT_URI, new String[]{"data1"}, "raw_contact_id = ? AND mimetype != ?",
                        new String[]{c.getString(0), ContactsProviderStandIn.NAME}, null)) {
                    while (d.moveToNext()) items.add(d.getString(0));
                }
                contacts.add(entry(c.getString(1), items));
            }
        }
        return join(contacts);
    }

    /** The cards in the account's address book on radicale, in the form of phone(). */
    private String carddav(CardDavAccountInfo info) throws Exception {
        List<String> cards = new ArrayList<>();
        // radicale.collection gives the folder on disk behind the address book URL, and its .vcf
        // files are the cards.
        for (File f : radicale.collection(info.getAddressBookUrl()).listFiles()) {
            if (f.getName().endsWith(".vcf")) cards.add(read(f));
        }
        return summary(cards);
    }

    /** Names, phones and emails of the vCards in the texts, in the form of phone(). */
    private static String summary(List<String> texts) {
        List<String> contacts = new ArrayList<>();
        for (String text : texts) {
            // The text before the first BEGIN:VCARD has no FN line, so its null name keeps it out.
            for (String card : text.split("BEGIN:VCARD")) {
                String name = null;
                List<String> items = new ArrayList<>();
                // \r?\n splits both CRLF and LF endings. A value is whatever follows the first
                // colon, so TEL;TYPE=CELL:123 gives 123.
                for (String line : card.split("\r?\n")) {
                    String value = line.substring(line.indexOf(':') + 1);
                    if (line.startsWith("FN:")) name = value;
                    if (line.startsWith("TEL") || line.startsWith("EMAIL")) items.add(value);
                }
                if (name != null) contacts.add(entry(name, items));
            }
        }
        return join(contacts);
    }

    private static String entry(String name, List<String> items) {
        Collections.sort(items);
        return name + "=" + String.join(",", items);
    }

    private static String join(List<String> contacts) {
        // Sorting the items in entry() and then the entries here makes the text independent of row
        // and file order.
        Collections.sort(contacts);
        return String.join("|", contacts);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
