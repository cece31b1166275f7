/*
 * Mirrors CardDAV vCards into the Android contacts provider and reads local contacts back for
 * comparison. Raw contacts written here are tagged in their sync columns: sync4 holds the card
 * href or UID, sync2 the eTag, and sync3 the userMsg given to the constructor. On the read side,
 * getContactsMap keys raw contacts by sync4, or by _id when sync4 is empty, and fills each entry's
 * phones, emails, addresses and organization on a five-thread pool. On the write side, addContact
 * and updateContact make one ContentResolver call per field and skip values already stored. update
 * and refresh instead queue ContentProviderOperations and apply them in batches.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.carddav.model.AddressInfo;
import cn.fentelin.unetworking.transport.carddav.model.EmailInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.NicknameInfo;
import cn.fentelin.unetworking.transport.carddav.model.NoteInfo;
import cn.fentelin.unetworking.transport.carddav.model.OrganizationInfo;
import cn.fentelin.unetworking.transport.carddav.model.PhoneInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.carddav.model.WebsiteInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NicknameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrgType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.params.AdrParamType;
import net.sourceforge.cardme.vcard.types.params.EmailParamType;
import net.sourceforge.cardme.vcard.types.params.TelParamType;

/**
 * One instance holds a single ContentResolver and a single userMsg. start() shares that resolver
 * across its pool threads, and every insert path stamps the same userMsg into sync3.
 */
public class ContactLocalService {
    private static final String TAG = "ContactLocalService";
    private static final String HOST = "content://com.android.contacts/";
    private ContentResolver resolver;
    /**
     * Written to sync3 by both addContact variants, by updateContact and by the batched insert
     * path; getContactsMap reads sync3 back through setUser.
     */
    private String userMsg;

    /**
     * These phone, email and postal URIs are data-table views already limited to one MIME type, so
     * the queries that use them filter only by raw_contact_id.
     */
    private Uri contactPhoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private Uri contactEmailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    private Uri contactAddressUri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
    /**
     * The RawContacts table holds the sync columns; the map reads, deletes, updateMsg and refresh
     * all target it.
     */
    private Uri contactUri = ContactsContract.RawContacts.CONTENT_URI;

    /**
     * Only the ContentResolver is taken from the Context; the Context itself is not stored.
     */
    public ContactLocalService(Context context, String userMsg) {
        this.resolver = context.getContentResolver();
        this.userMsg = userMsg;
    }

    /**
     * 通过源id获取联系人
     *
     * @return
     */
    public Map<String, LocalContactInfo> getContactsMap() {
        // Loads every raw contact not flagged deleted, sorted by display name, then has start()
        // add detail lists to each entry. Returns null if the query or the row reading throws. If
        // start() is interrupted, the map is still returned, and its entries may not all have
        // their details yet.
        Map<String, LocalContactInfo> map = new HashMap<>();
        Cursor cursor = null;
        try {
            // Binding "0" to deleted leaves out rows the provider has only marked for deletion.
            cursor = resolver
                    .query(contactUri,
                            new String[]{"display_name", "account_name",
                                    "account_type", "sync4", "_id", "sync2",
                                    "sync3", "sync1"}, " deleted = ?",
                            new String[]{"0"}, "display_name");
            // Column indexes are looked up once before the loop. nicknameCol, urlCol, timestampCol
            // and tagCol point at account_name, account_type, sync4 and sync2 respectively.
            int nameCol = cursor.getColumnIndex("display_name");
            int nicknameCol = cursor.getColumnIndex("account_name");
            int urlCol = cursor.getColumnIndex("account_type");
            int timestampCol = cursor.getColumnIndex("sync4");
            int tagCol = cursor.getColumnIndex("sync2");
            int userCol = cursor.getColumnIndex("sync3");
            int idCol = cursor.getColumnIndex("_id");
            cursor.moveToFirst();

            // moveToFirst comes before the count check so the do-while can read the first row.
            // With zero rows the loop is skipped and the map stays empty.
            if (cursor.getCount() > 0) {
                do {
                    LocalContactInfo localContactInfo = new LocalContactInfo();
                    localContactInfo.setAccount_name(cursor
                            .getString(nicknameCol));
                    localContactInfo.setDisplay_name(cursor.getString(nameCol));
                    localContactInfo.setAccount_type(cursor.getString(urlCol));
                    localContactInfo.setSourceid(cursor
                            .getString(timestampCol));
                    localContactInfo.set_id(cursor.getInt(idCol));
                    localContactInfo.setSync2(cursor.getString(tagCol));
                    localContactInfo.setUser(cursor.getString(userCol));
                    // The key is sync4 when it is non-empty, otherwise the decimal _id. For
                    // example, a row with no sync4 and _id 42 is stored under "42". Two rows with
                    // the same sync4 value collapse to whichever is read last.
                    map.put(TextUtils.isEmpty(localContactInfo.getSourceid())
                            ? String.valueOf(localContactInfo.get_id())
                            : localContactInfo.getSourceid(), localContactInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Detail loading starts only after the cursor is closed. start() fills entries in place on
        // this same map object, which is then returned.
        try {
            start(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 通过源id获取联系人
     *
     * @return
     */
    public Map<String, LocalContactInfo> getContactsIdMap() {
        // Same query, columns and keying as getContactsMap, but without the start() step. Entries
        // carry only raw-contact columns and no phone, email, address or organization lists.
        Map<String, LocalContactInfo> map = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = resolver
                    .query(contactUri,
                            new String[]{"display_name", "account_name",
                                    "account_type", "sync4", "_id", "sync2",
                                    "sync3", "sync1"}, " deleted = ?",
                            new String[]{"0"}, "display_name");
            int nameCol = cursor.getColumnIndex("display_name");
            int nicknameCol = cursor.getColumnIndex("account_name");
            int urlCol = cursor.getColumnIndex("account_type");
            int timestampCol = cursor.getColumnIndex("sync4");
            int tagCol = cursor.getColumnIndex("sync2");
            int userCol = cursor.getColumnIndex("sync3");
            int idCol = cursor.getColumnIndex("_id");
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                do {
                    LocalContactInfo localContactInfo = new LocalContactInfo();
                    localContactInfo.setAccount_name(cursor
                            .getString(nicknameCol));
                    localContactInfo.setDisplay_name(cursor.getString(nameCol));
                    localContactInfo.setAccount_type(cursor.getString(urlCol));
                    localContactInfo.setSourceid(cursor
                            .getString(timestampCol));
                    localContactInfo.set_id(cursor.getInt(idCol));
                    localContactInfo.setSync2(cursor.getString(tagCol));
                    localContactInfo.setUser(cursor.getString(userCol));
                    map.put(TextUtils.isEmpty(localContactInfo.getSourceid())
                            ? String.valueOf(localContactInfo.get_id())
                            : localContactInfo.getSourceid(), localContactInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * 新增联系人
     *
     * @param data
     * @param vCardInfo
     * @return
     */
    public boolean addContact(VCard data, VCardInfo vCardInfo) {
        // Creates a contact one provider call at a time. It inserts a raw contact tagged with
        // href, eTag and userMsg, then adds each field with no stored values to compare against. A
        // step that returns false ends the method, and the raw contact plus any fields already
        // written stay in place.
        if (data == null) {
            return false;
        }
        if (data.getFN() == null || TextUtils.isEmpty(data.getFN().getFormattedName())) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync4", vCardInfo.getHref());
        contentValues.put("sync2", vCardInfo.geteTag());
        contentValues.put("sync3", userMsg);

        Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        Uri c = resolver.insert(uri, contentValues);
        String contactUrl = c.toString();
        // The new row id is the last path segment of the returned URI. For example, a URI ending
        // in /raw_contacts/137 gives contactId 137, which every later data row uses as
        // raw_contact_id.
        int contactId = Integer.parseInt(contactUrl.substring(contactUrl.lastIndexOf("/") + 1));

        // 设置姓名
        if (!addFN(contactId, data.getFN(), null)) {
            return false;
        }
        // 设置电话
        if (!addPhones(contactId, data.getTels(), null)) {
            return false;
        }
        // 设置邮箱
        if (!addEmails(contactId, data.getEmails(), null)) {
            return false;
        }
        // 设置别名
        if (!addNickName(contactId, data.getNicknames(), null)) {
            return false;
        }
        // 设置地址
        if (!addAddress(contactId, data.getAdrs(), null)) {
            return false;
        }
        // 设置公司信息
        if (!addOrganization(contactId, data.getOrg(), data.getTitle(), null)) {
            return false;
        }
        // 设置网站
        if (!addWebsite(contactId, data.getUrls(), null)) {
            return false;
        }
        // 设置备注
        List<NoteType> notes = data.getNotes();
        // Only the card's first note is written. Its result is ignored, so a failed note write
        // still returns true.
        if (notes != null && notes.size() > 0) {
            addNote(contactId, notes.get(0), null);
        }
        return true;
    }

    /**
     * 删除联系人
     *
     * @param localContactInfo
     * @return
     */
    public boolean deleteContact(LocalContactInfo localContactInfo) {
        // Deletes the one raw contact whose _id matches and logs the row count with its sync2
        // value. Returns false only when delete reports -1.
        int result = resolver.delete(contactUri, " _id = ?",
                new String[]{localContactInfo.get_id() + ""});
        Log.e(TAG, "deleteContact:result " + result + "  " + localContactInfo.getSync2());
        return result == -1 ? false : true;
    }

    /**
     * Issues one delete per map entry, matched by _id. Only the count from the last delete decides
     * the result, and an empty map returns true.
     */
    public boolean deleteContact(Map<String, LocalContactInfo> map) {
        Set<String> set1 = map.keySet();
        int result = 0;
        // 遍历通讯录
        for (String key : set1) {
            LocalContactInfo localContactInfo = map.get(key);
            result = resolver.delete(contactUri, " _id = ?",
                    new String[]{localContactInfo.get_id() + ""});
        }
        return result == -1 ? false : true;
    }

    /**
     * 更新联系人
     *
     * @param localContactInfo
     * @param vCardInfo
     * @param data
     * @return
     */
    public boolean updateContact(LocalContactInfo localContactInfo, VCardInfo vCardInfo,
            VCard data) {
        // Merges a server card into an existing raw contact. getContactMsg first loads the stored
        // emails, addresses, organization, nickname, note and websites, so each add step can skip
        // values already present. Phones are not loaded by getContactMsg: getPhoneInfos returns
        // whatever was filled earlier, for example by start().
        getContactMsg(localContactInfo);
        int contactId = localContactInfo.get_id();

        // 设置姓名
        if (!addFN(contactId, data.getFN(), localContactInfo.getDisplay_name())) {
            return false;
        }
        // 设置电话
        if (!addPhones(contactId, data.getTels(), localContactInfo.getPhoneInfos())) {
            return false;
        }
        // 设置邮箱
        if (!addEmails(contactId, data.getEmails(), localContactInfo.getEmailInfos())) {
            return false;
        }
        // 设置别名
        if (!addNickName(contactId, data.getNicknames(), localContactInfo.getNickName())) {
            return false;
        }
        // 设置地址
        if (!addAddress(contactId, data.getAdrs(), localContactInfo.getAddressInfos())) {
            return false;
        }
        // 设置公司信息
        if (!addOrganization(contactId, data.getOrg(), data.getTitle(),
                localContactInfo.getOrganizationInfo())) {
            return false;
        }
        // 设置网站
        if (!addWebsite(contactId, data.getUrls(), localContactInfo.getWebsiteInfos())) {
            return false;
        }
        // 设置备注
        List<NoteType> notes = data.getNotes();
        if (notes != null && notes.size() > 0) {
            addNote(contactId, notes.get(0), localContactInfo.getNoteInfo());
        }

        // The sync columns are rewritten only after every field step has returned true. A failed
        // step therefore leaves the old href and eTag on the row.
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync4", vCardInfo.getHref());
        contentValues.put("sync2", vCardInfo.geteTag());
        contentValues.put("sync3", userMsg);
        int result = resolver.update(
                Uri.parse("content://com.android.contacts/raw_contacts"),
                contentValues,
                " _id = ? ",
                new String[]{contactId + ""});
        return result == -1 ? false : true;
    }

    /**
     * 获取更新信息
     *
     * @param localContactInfo
     */
    private void getContactUpdateMsg(LocalContactInfo localContactInfo) {
        // Fills phones, emails, addresses and organization for one contact. start() calls this
        // from pool threads, each thread working on a different LocalContactInfo while sharing the
        // resolver.
        List<PhoneInfo> phones = getPhones(localContactInfo.get_id());
        localContactInfo.addPhoneInfos(phones);

        List<EmailInfo> emails = getEmails(localContactInfo.get_id());
        localContactInfo.addEmailInfo(emails);

        List<AddressInfo> address = getAddress(localContactInfo.get_id());
        localContactInfo.addAddressInfo(address);

        OrganizationInfo organizationInfo = getOrganization(localContactInfo.get_id());
        localContactInfo.setOrganizationInfo(organizationInfo);

    }

    /**
     * Runs the same four lookups as getContactUpdateMsg and returns the object it was given.
     */
    private LocalContactInfo getContactUpdateMsg2(LocalContactInfo localContactInfo) {
        List<PhoneInfo> phones = getPhones(localContactInfo.get_id());
        localContactInfo.addPhoneInfos(phones);

        List<EmailInfo> emails = getEmails(localContactInfo.get_id());
        localContactInfo.addEmailInfo(emails);

        List<AddressInfo> address = getAddress(localContactInfo.get_id());
        localContactInfo.addAddressInfo(address);

        OrganizationInfo organizationInfo = getOrganization(localContactInfo.get_id());
        localContactInfo.setOrganizationInfo(organizationInfo);
        return localContactInfo;
    }

    /**
     * 查询电话信息
     *
     * @return
     */
    private List<PhoneInfo> getPhones(int contactsid) {
        // Returns one PhoneInfo per phone row, in _id order: data1 is the number, data2 the type,
        // data3 the label, plus the contact's last-update timestamp. Returns null when the query
        // gives no cursor or no rows.
        Cursor cursor = null;
        List<PhoneInfo> list = null;
        try {
            cursor = resolver
                    .query(contactPhoneUri,
                            new String[]{"data1",
                                    "contact_last_updated_timestamp", "data2",
                                    "_id", "data3"}, "raw_contact_id = ? ",
                            new String[]{contactsid + ""}, "_id");
            if (cursor == null) {
                return null;
            }
            int phoneCol = cursor.getColumnIndex("data1");
            int etagCol = cursor.getColumnIndex("contact_last_updated_timestamp");
            int typeCol = cursor.getColumnIndex("data2");
            int labelCol = cursor.getColumnIndex("data3");
            int idCol = cursor.getColumnIndex("_id");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                list = new ArrayList<>();
                do {
                    PhoneInfo phoneInfo = new PhoneInfo();
                    phoneInfo.setData1(cursor.getString(phoneCol));
                    phoneInfo.setData2(cursor.getInt(typeCol));
                    phoneInfo.setDate3(cursor.getString(labelCol));
                    phoneInfo.setContact_last_updated_timestamp(cursor.getLong(etagCol));
                    phoneInfo.set_id(cursor.getInt(idCol));
                    list.add(phoneInfo);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            // If reading throws, execution falls through to the final return. That returns the
            // rows collected so far, or null if none were collected.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 新增电话信息
     *
     * @param contactId
     * @param telTypes
     * @param list
     * @return
     */
    private boolean addPhones(int contactId, List<TelType> telTypes, List<PhoneInfo> list) {
        // Inserts one phone row for each card number that is non-empty and not exactly equal, as a
        // string, to data1 of some entry in list. For example, stored "555 0100" and card
        // "5550100" differ, so the card number is inserted. Stored numbers are never updated or
        // removed here. The first insert that returns no URI ends the loop with false.
        if (telTypes == null || telTypes.size() == 0) {
            return true;
        }
        for (int i = 0; i < telTypes.size(); i++) {
            TelType phoneInfo = telTypes.get(i);
            if (TextUtils.isEmpty(phoneInfo.getTelephone())) {
                continue;
            }
            //判断是否需要插入
            boolean addCol = true;
            if(list != null && list.size() > 0){
                for(int j = 0; j < list.size();j++){
                    PhoneInfo phoneInfo1 = list.get(j);
                    if(phoneInfo.getTelephone().equals(phoneInfo1.getData1())){
                        addCol = false;
                        break;
                    }
                }
            }
            if(!addCol){
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", contactId);
            values.put("mimetype", "vnd.android.cursor.item/phone_v2");
            values.put("data1", phoneInfo.getTelephone());
            // data2 takes the type number mapped from the first TEL parameter only. With no
            // parameters, data2 is not set.
            List<TelParamType> params = phoneInfo.getParams();
            if (params != null && params.size() > 0) {
                values.put("data2", PhoneInfo.getPhoneTypeNum(params.get(0)));
            }
            Uri result = resolver.insert(Uri.parse("content://com.android.contacts/data"), values);
            if (result == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 新增姓名
     *
     * @param contactId
     * @param formattedName
     * @param contactName
     * @return
     */
    private boolean addFN(int contactId, FNType formattedName, String contactName) {
        // A missing or empty formatted name returns false, which makes every caller abort.
        if (formattedName == null) {
            return false;
        }
        if (TextUtils.isEmpty(formattedName.getFormattedName())) {
            return false;
        }
        // When contactName is non-null, a differing name updates the existing name row in place. A
        // new name row is inserted only if that update touched no row, or if contactName is null
        // as for a new contact.
        if (formattedName.getFormattedName().equals(contactName)) {
            return true;
        } else {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", contactId);
            values.put("mimetype", "vnd.android.cursor.item/name");
            values.put("data1", formattedName.getFormattedName());
            if (contactName != null) {
                int updated = resolver.update(Uri.parse("content://com.android.contacts/data"), values,
                        " raw_contact_id = ? and mimetype = ? ",
                        new String[]{contactId + "", "vnd.android.cursor.item/name"});
                if (updated > 0) {
                    return true;
                }
            }
            Uri result = resolver.insert(Uri.parse("content://com.android.contacts/data"), values);
            if (result == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询邮箱信息
     *
     * @param contactsid
     * @return
     */
    private List<EmailInfo> getEmails(int contactsid) {
        // Mirrors getPhones for email rows, with the address in data1, type in data2 and label in
        // data3. Returns null when there is no cursor or no rows.
        Cursor cursor = null;
        List<EmailInfo> list = null;
        try {
            cursor = resolver
                    .query(contactEmailUri,
                            new String[]{"data1",
                                    "contact_last_updated_timestamp", "data2",
                                    "_id", "data3"}, "raw_contact_id = ? ",
                            new String[]{contactsid + ""}, "_id");
            if (cursor == null) {
                return null;
            }
            int addressCol = cursor.getColumnIndex("data1");
            int etagCol = cursor.getColumnIndex("contact_last_updated_timestamp");
            int typeCol = cursor.getColumnIndex("data2");
            int labelCol = cursor.getColumnIndex("data3");
            int idCol = cursor.getColumnIndex("_id");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                list = new ArrayList<>();
                do {
                    EmailInfo emailInfo = new EmailInfo();
                    emailInfo.setData1(cursor.getString(addressCol));
                    emailInfo.setData2(cursor.getInt(typeCol));
                    emailInfo.setData3(cursor.getString(labelCol));
                    emailInfo.setContact_last_updated_timestamp(cursor.getLong(etagCol));
                    emailInfo.set_id(cursor.getInt(idCol));
                    list.add(emailInfo);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Same skip-or-insert rule as addPhones. Each non-empty card email is checked against data1 of
     * emailInfos with a case-sensitive equals.
     */
    private boolean addEmails(int contactId, List<EmailType> list, List<EmailInfo> emailInfos) {
        if (list == null || list.size() == 0) {
            return true;
        }
        for (int i = 0; i < list.size(); i++) {
            EmailType emailInfo = list.get(i);
            if (TextUtils.isEmpty(emailInfo.getEmail())) {
                continue;
            }
            //判断是否需要插入
            boolean addCol = true;
            if(emailInfos != null && emailInfos.size() > 0){
                for(int j = 0; j < emailInfos.size();j++){
                    EmailInfo emailInfo1 = emailInfos.get(j);
                    if(emailInfo.getEmail().equals(emailInfo1.getData1())){
                        addCol = false;
                        break;
                    }
                }
            }
            if(!addCol){
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", contactId);
            values.put("mimetype", "vnd.android.cursor.item/email_v2");
            values.put("data1", emailInfo.getEmail());
            List<EmailParamType> params = emailInfo.getParams();
            if (params != null && params.size() > 0) {
                values.put("data2", EmailInfo.getEmailTypeNum(params.get(0)));
            }
            Uri result = resolver.insert(Uri.parse("content://com.android.contacts/data"), values);
            if (result == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询地址信息
     *
     * @param contactsid
     * @return
     */
    private List<AddressInfo> getAddress(int contactsid) {
        // The list starts empty rather than null, so a contact with no postal rows gives an empty
        // list. Any exception, including one from a missing cursor, returns the rows gathered so
        // far.
        Cursor cursor = null;
        List<AddressInfo> list = new ArrayList<>();
        try {
            cursor = resolver.query(contactAddressUri, new String[]{"data1",
                            "contact_last_updated_timestamp", "data2", "_id", "data3"},
                    "raw_contact_id = ? ", new String[]{contactsid + ""}, "_id");
            int addressCol = cursor.getColumnIndex("data1");
            int etagCol = cursor.getColumnIndex("contact_last_updated_timestamp");
            int typeCol = cursor.getColumnIndex("data2");
            int labelCol = cursor.getColumnIndex("data3");
            int idCol = cursor.getColumnIndex("_id");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    AddressInfo emailInfo = new AddressInfo();
                    emailInfo.setData1(cursor.getString(addressCol));
                    emailInfo.setData2(cursor.getInt(typeCol));
                    emailInfo.setData3(cursor.getString(labelCol));
                    emailInfo.setContact_last_updated_timestamp(cursor.getLong(etagCol));
                    emailInfo.set_id(cursor.getInt(idCol));
                    list.add(emailInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 新增地址信息
     *
     * @param contactId
     * @param list
     * @param addressInfos
     * @return
     */
    private boolean addAddress(int contactId, List<AdrType> list,
            List<AddressInfo> addressInfos) {
        // The card's street field alone serves both as the match key against stored data1 and as
        // the value written to data1. An address with an empty street is skipped even if its other
        // parts are filled.
        if (list == null || list.size() == 0) {
            return true;
        }
        for (int i = 0; i < list.size(); i++) {
            AdrType addressInfo = list.get(i);
            if (TextUtils.isEmpty(addressInfo.getStreetAddress())) {
                continue;
            }
            //判断是否需要插入
            boolean addCol = true;
            if(addressInfos != null && addressInfos.size() > 0){
                for(int j = 0; j < addressInfos.size();j++){
                    AddressInfo addressInfo1 = addressInfos.get(j);
                    if(addressInfo.getStreetAddress().equals(addressInfo1.getData1())){
                        addCol = false;
                        break;
                    }
                }
            }
            if(!addCol){
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", contactId);
            values.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
            values.put("data1", addressInfo.getStreetAddress());
            List<AdrParamType> params = addressInfo.getParams();
            if (params != null && params.size() > 0) {
                values.put("data2", AddressInfo.getAdrTypeNum(params.get(0)));
            }
            Uri result = resolver.insert(Uri.parse("content://com.android.contacts/data"), values);
            if (result == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询昵称
     *
     * @param contactId
     * @return
     */
    private NicknameInfo getNickName(int contactId) {
        // Reads only the first nickname row for the raw contact, or returns null when there is
        // none. There is no catch here, so query errors reach the caller.
        NicknameInfo nicknameInfo = null;
        String nickNameWhere = ContactsContract.Data.MIMETYPE + " = ? and "
                + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] nickNameWhereParams = new String[]{
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                contactId + ""
        };
        Cursor nickNameCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1, "_id", "contact_last_updated_timestamp"},
                nickNameWhere, nickNameWhereParams, null);
        nickNameCur.moveToFirst();
        int nickNameCol = nickNameCur.getColumnIndex(ContactsContract.Data.DATA1);
        int idCol = nickNameCur.getColumnIndex("_id");
        int etagCol = nickNameCur.getColumnIndex("contact_last_updated_timestamp");
        if (nickNameCur.getCount() > 0) {
            nicknameInfo = new NicknameInfo();
            nicknameInfo.setContact_id(contactId);
            nicknameInfo.setData1(nickNameCur.getString(nickNameCol));
            nicknameInfo.set_id(nickNameCur.getInt(idCol));
            nicknameInfo.setContact_last_updated_timestamp(nickNameCur.getLong(etagCol));
        }
        nickNameCur.close();
        return nicknameInfo;
    }

    /**
     * 新增别名
     *
     * @param contactId
     * @param nicknameType
     * @param nicknameInfo
     * @return
     */
    private boolean addNickName(int contactId, NicknameType nicknameType, NicknameInfo nicknameInfo) {
        // Only the card's first nickname is considered. If no nickname is stored, a row is
        // inserted; if one is stored and differs, that row is updated by its _id.
        if (nicknameType == null || nicknameType.getNicknames() == null
                || nicknameType.getNicknames().size() == 0) {
            return true;
        }
        if (nicknameInfo != null) {
            if (nicknameType.getNicknames().get(0).equals(nicknameInfo.getData1())) {
                return true;
            }
        }
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", contactId);
        values.put("mimetype", "vnd.android.cursor.item/nickname");
        values.put("data1", nicknameType.getNicknames().get(0));
        if (nicknameInfo == null) {
            Uri result = resolver.insert(Uri.parse("content://com.android.contacts/data"), values);
            return result == null ? false : true;
        } else {
            int result = resolver.update(Uri.parse("content://com.android.contacts/data"), values,
                    " _id = ? ", new String[]{nicknameInfo.get_id() + ""});
            return result == -1 ? false : true;
        }
    }

    /**
     * 查询组织信息
     *
     * @param contactId
     * @return
     */
    private OrganizationInfo getOrganization(int contactId) {
        // Returns the first organization row's company (data1), title (data4), _id and timestamp.
        // Returns null when no row exists or the query throws.
        OrganizationInfo organizationInfo = null;
        Cursor colleagueCur = null;
        try {
            String colleagueWhere = ContactsContract.Data.MIMETYPE + " = ? and "
                    + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
            String[] colleagueWhereParames = new String[]{
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                    contactId + ""
            };
            colleagueCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1", "data4", "_id",
                            "contact_last_updated_timestamp"}, colleagueWhere,
                    colleagueWhereParames, null);// 工作
            if (colleagueCur != null) {
                colleagueCur.moveToFirst();
                int orgNameCol = colleagueCur.getColumnIndex("data1");// 公司
                int orgTitleCol = colleagueCur.getColumnIndex("data4");// 职位
                int idCol = colleagueCur.getColumnIndex("_id");
                int etagCol = colleagueCur.getColumnIndex("contact_last_updated_timestamp");
                if (colleagueCur.getCount() > 0) {
                    organizationInfo = new OrganizationInfo();
                    organizationInfo.setContact_id(contactId);
                    organizationInfo.setData1(colleagueCur.getString(orgNameCol));
                    organizationInfo.setData4(colleagueCur.getString(orgTitleCol));
                    organizationInfo.set_id(colleagueCur.getInt(idCol));
                    organizationInfo.setContact_last_updated_timestamp(colleagueCur.getLong(etagCol));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (colleagueCur != null) {
                colleagueCur.close();
            }
        }
        return organizationInfo;
    }

    /**
     * 新增组织信息
     *
     * @param contactId
     * @param orgType
     * @param titleType
     * @param organizationInfo
     * @return
     */
    private boolean addOrganization(int contactId, OrgType orgType, TitleType
            titleType, OrganizationInfo organizationInfo) {
        // Writes nothing when both company and title are empty. Otherwise only the non-empty parts
        // go into values, so an update keeps the stored company when the card has only a title,
        // and vice versa. An existing row is updated by _id without comparing values; with no
        // stored row, a new one is inserted.
        if ((orgType == null || TextUtils.isEmpty(orgType.getOrgName()))
                && (titleType == null || TextUtils.isEmpty(titleType.getTitle()))) {
            return true;
        }
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", contactId);
        values.put("mimetype", "vnd.android.cursor.item/organization");
        if (orgType != null && !TextUtils.isEmpty(orgType.getOrgName())) {
            values.put("data1", orgType.getOrgName());
        }
        if (titleType != null && !TextUtils.isEmpty(titleType.getTitle())) {
            values.put("data4", titleType.getTitle());
        }
        if (organizationInfo != null) {
            int result = resolver.update(Uri.parse("content://com.android.contacts/data"), values,
                    " _id = ? ", new String[]{organizationInfo.get_id() + ""});
            return result == -1 ? false : true;
        } else {
            Uri result = resolver.insert(Uri.parse("content://com.android.contacts/data"), values);
            return result == null ? false : true;
        }
    }

    /**
     * 查询网站信息
     *
     * @param contactId
     * @return
     */
    private List<WebsiteInfo> getWebsite(int contactId) {
        // Returns every website row for the raw contact, or null when there are none. Query errors
        // propagate because there is no catch.
        List<WebsiteInfo> list = null;
        String webWhere = ContactsContract.Data.MIMETYPE + " = ? and "
                + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] webWhereParames = new String[]{
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                contactId + ""
        };
        Cursor webCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1, "_id", "contact_last_updated_timestamp"},
                webWhere, webWhereParames, null);
        webCur.moveToFirst();
        int websiteCol = webCur.getColumnIndex(ContactsContract.Data.DATA1);
        int idCol = webCur.getColumnIndex("_id");
        int etagCol = webCur.getColumnIndex("contact_last_updated_timestamp");
        if (webCur.getCount() > 0) {
            list = new ArrayList<>();
            do {
                WebsiteInfo websiteInfo = new WebsiteInfo();
                websiteInfo.setContact_id(contactId);
                websiteInfo.setData1(webCur.getString(websiteCol));
                websiteInfo.set_id(webCur.getInt(idCol));
                websiteInfo.setContact_last_updated_timestamp(webCur.getLong(etagCol));
                list.add(websiteInfo);
            } while (webCur.moveToNext());
        }
        webCur.close();
        return list;
    }

    /**
     * 新增网站信息
     *
     * @param contactId
     * @param urlTypes
     * @param infoList
     * @return
     */
    private boolean addWebsite(int contactId, List<UrlType> urlTypes, List<WebsiteInfo> infoList) {
        // Inserts each non-empty raw URL that is not already stored as an exact match. No website
        // type is written.
        if (urlTypes == null || urlTypes.size() == 0) {
            return true;
        }
        for (int i = 0; i < urlTypes.size(); i++) {
            UrlType websiteInfo = urlTypes.get(i);
            if (TextUtils.isEmpty(websiteInfo.getRawUrl())) {
                continue;
            }
            //判断是否需要插入
            boolean addCol = true;
            if(infoList != null && infoList.size() > 0){
                for(int j = 0; j < infoList.size();j++){
                    WebsiteInfo websiteInfo1 = infoList.get(j);
                    if(websiteInfo.getRawUrl().equals(websiteInfo1.getData1())){
                        addCol = false;
                        break;
                    }
                }
            }
            if(!addCol){
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", contactId);
            values.put("mimetype", "vnd.android.cursor.item/website");
            values.put("data1", websiteInfo.getRawUrl());
            Uri result = resolver.insert(Uri.parse("content://com.android.contacts/data"), values);
            if (result == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询备注
     *
     * @param contactId
     * @return
     */
    private NoteInfo getNote(int contactId) {
        // Returns the first note row for the raw contact, or null; there is no catch here.
        NoteInfo noteInfo = null;
        String noteWhere = ContactsContract.Data.MIMETYPE + " = ? and "
                + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] noteWhereParames = new String[]{
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, contactId + ""
        };
        Cursor noteCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1, "_id", "contact_last_updated_timestamp"},
                noteWhere, noteWhereParames, null);
        noteCur.moveToFirst();
        int noteCol = noteCur.getColumnIndex(ContactsContract.Data.DATA1);
        int idCol = noteCur.getColumnIndex("_id");
        int etagCol = noteCur.getColumnIndex("contact_last_updated_timestamp");
        if (noteCur.getCount() > 0) {
            noteInfo = new NoteInfo();
            noteInfo.setContact_id(contactId);
            noteInfo.setData1(noteCur.getString(noteCol));
            noteInfo.set_id(noteCur.getInt(idCol));
            noteInfo.setContact_last_updated_timestamp(noteCur.getLong(etagCol));
        }
        noteCur.close();
        return noteInfo;
    }

    /**
     * 添加备注
     *
     * @param contactId
     * @param noteType
     * @param noteInfo
     * @return
     */
    private boolean addNote(int contactId, NoteType noteType, NoteInfo noteInfo) {
        // A missing or empty note writes nothing. With no stored note a row is inserted; with a
        // stored note whose text differs, that row is updated by _id.
        if (noteType == null || TextUtils.isEmpty(noteType.getNote())) {
            return true;
        }
        if (noteInfo != null) {
            if (noteType.getNote().equals(noteInfo.getData1())) {
                return true;
            }
        }
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", contactId);
        values.put("mimetype", "vnd.android.cursor.item/note");
        values.put("data1", noteType.getNote());
        if (noteInfo == null) {
            Uri result = resolver.insert(Uri.parse("content://com.android.contacts/data"), values);
            return result == null ? false : true;
        } else {
            int result = resolver.update(Uri.parse("content://com.android.contacts/data"), values,
                    " _id = ? ", new String[]{noteInfo.get_id() + ""});
            return result == -1 ? false : true;
        }
    }

    /**
     * Loads six kinds of stored detail for one raw contact, each with its own query on the
     * contact's _id. Emails, addresses and websites go through the add methods. Organization,
     * nickname and note replace the current values through setters.
     */
    public void getContactMsg(LocalContactInfo contactInfo) {
        contactInfo.getEmailInfos();
        contactInfo.addEmailInfo(getEmails(contactInfo.get_id()));

        contactInfo.getAddressInfos();
        contactInfo.addAddressInfo(getAddress(contactInfo.get_id()));

        contactInfo.getOrganizationInfo();
        contactInfo.setOrganizationInfo(getOrganization(contactInfo.get_id()));

        contactInfo.getNickName();
        contactInfo.setNickName(getNickName(contactInfo.get_id()));

        contactInfo.getNoteInfo();
        contactInfo.setNoteInfo(getNote(contactInfo.get_id()));

        contactInfo.getWebsiteInfos();
        contactInfo.addWebsiteInfos(getWebsite(contactInfo.get_id()));

    }

    /**
     * 更新通讯录
     *
     * @param localContactInfo
     * @param values
     * @return
     */
    public boolean updateMsg(LocalContactInfo localContactInfo, ContentValues values) {
        // Applies the caller's column values to the raw contact with this _id; the caller chooses
        // which columns change.
        int result = resolver.update(contactUri, values, "_id = ?",
                new String[]{localContactInfo.get_id() + ""});
        return result == -1 ? false : true;
    }

    public boolean update(List<LocalContactInfo> list, Map<String, VCard> map2) {
        for (int i = 0; i < list.size(); i++) {
        }
        return false;
    }

    /**
     * Inserts as new contacts every card in map for which compareDav finds no matching local
     * contact, queuing the operations into batches. localContactInfo is only read, by compareDav.
     * Any exception stops the run and returns false, but batches already applied stay written.
     */
    public boolean update(Map<String, LocalContactInfo> localContactInfo, Map<String, VCard> map) {
        // 遍历通讯录
        Set<String> set1 = map.keySet();
        ArrayList<ContentProviderOperation> localArrayList = new ArrayList<>();
        try {
            Log.e(TAG, "通讯录恢复  开始");
            for (String key : set1) {
                // The flush happens before a card is added, so all operations for one contact land
                // in the same batch; their back references only resolve within one batch. One
                // contact adds several operations, so a batch can pass 50. For example, at 48
                // queued operations, a card adding 5 makes 53, and the list is flushed before the
                // next card.
                if (localArrayList.size() >= 50) {
                    Log.e(TAG, "通讯录恢复  分批插入");
                    resolver.applyBatch("com.android.contacts", localArrayList);
                    localArrayList.clear();
                }
                if (!compareDav(localContactInfo, map.get(key))) {
                    addContact(map.get(key), localArrayList);
                }
            }
            if (localArrayList.size() > 0) {
                // The remainder below the threshold is applied after the loop.
                resolver.applyBatch("com.android.contacts", localArrayList);
            }
            Log.e(TAG, "通讯录恢复 结束");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception:恢复失败：" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将一组数据平均分成n组
     *
     * @param source 要分组的数据源
     * @param n      平均分成n组
     * @param <T>
     * @return
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        // Splits source into n consecutive subList views whose sizes differ by at most one, with
        // the first size % n groups getting one extra item. Example: 10 items and n = 3 give
        // remainder 1 and number 3, so the groups are [0,4), [4,7) and [7,10). With fewer items
        // than n, the trailing groups are empty; n of zero throws ArithmeticException.
        List<List<T>> result = new ArrayList<>();
        int remainder = source.size() % n;  //(先计算出余数)
        int number = source.size() / n;  //然后是商
        int offset = 0;//偏移量
        for (int i = 0; i < n; i++) {
            List<T> value = null;
            if (remainder > 0) {
                value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
                remainder--;
                offset++;
            } else {
                value = source.subList(i * number + offset, (i + 1) * number + offset);
            }
            result.add(value);
        }
        return result;
    }

    public boolean compareDav(Map<String, LocalContactInfo> map, VCard vCard) {
        Set<String> key = map.keySet();
        for (String key1 : key) {
            LocalContactInfo localContactInfo = map.get(key1);
            // Local contacts with no display name are never candidates.
            if (TextUtils.isEmpty(localContactInfo.getDisplay_name())) {
                continue;
            }
            // 名字
            if (!(vCard.getFN() != null && localContactInfo.getDisplay_name().equals
                    (vCard.getFN().getFormattedName())) && !(vCard.getName() != null &&
                    localContactInfo.getDisplay_name().equals(vCard.getName().getName())) &&
                    !(vCard.getNicknames() != null && localContactInfo.getDisplay_name().equals
                            (vCard.getNicknames().getNicknames()))) {
                continue;
            }

            /**
             * 判断电话
             */
            List<TelType> tels = vCard.getTels();
            List<PhoneInfo> phoneInfos = localContactInfo.getPhoneInfos();
            // If neither side has phones, the name match alone counts as a match. If only one side
            // has phones, the candidate is skipped. Otherwise num counts every pair of equal card
            // and stored numbers, and the candidate is accepted only when num equals the count of
            // card phones. For example, a card with two numbers that are both stored gives 2 and
            // matches; if only one is stored, num is 1 and the search moves on.
            if ((tels == null || tels.size() == 0) && (phoneInfos == null || phoneInfos.size() ==
                    0)) {
                return true;
            }
            if (phoneInfos != null && phoneInfos.size() > 0 && tels != null && tels.size() > 0) {
                int num = 0;
                for (TelType telType : tels) {
                    for (PhoneInfo phoneInfo : phoneInfos) {
                        if(telType.hasTelephone() && telType.getTelephone().equals(phoneInfo
                                .getData1())){
                            num++;
                        }
                    }
                }
                if(num != tels.size()){
                    continue;
                }
            } else {
                continue;
            }
            return true;
        }
        return false;
    }

    private void addContact(VCard vCard, ArrayList<ContentProviderOperation> localArrayList) {
        // Queues, without applying, the operations for one new contact. First comes a raw-contact
        // insert tagged with the card UID in sync4 and userMsg in sync3. Then come name, phone,
        // email and organization inserts that refer back to it. Nicknames, addresses, websites and
        // notes are not written on this path, and a card without a formatted name adds nothing.
        if (vCard.getFN() == null) {
            return;
        }
        FNType fnType = vCard.getFN();
        if (TextUtils.isEmpty(fnType.getFormattedName())) {
            return;
        }

        ContentProviderOperation.Builder localBuilder = ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI).withValue("sync4", vCard.getUid()
                .getUid()).withValue("sync3", userMsg);
        // Yield is allowed on the raw-contact, name, phone and email operations, so the provider
        // may yield between them in a long batch.
        localBuilder.withYieldAllowed(true);
        ContentProviderOperation operation = localBuilder.build();
        // This is the raw-contact insert's position in the current list. Each data insert's back
        // reference reads the new row id from the result at that position, so the index must be
        // taken before the add.
        int rawContactInsertIndex = localArrayList.size();
        localArrayList.add(operation);
        ContentProviderOperation.Builder nameBuilder = ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI).withValueBackReference
                (ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(
                ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName
                        .CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds
                .StructuredName.DISPLAY_NAME, fnType.getFormattedName());
        nameBuilder.withYieldAllowed(true);
        ContentProviderOperation namedOperation = nameBuilder.build();
        localArrayList.add(namedOperation);

        // 电话
        List<TelType> tels = vCard.getTels();
        if (tels != null && tels.size() > 0) {
            for (int i = 0; i < tels.size(); i++) {
                TelType telType = tels.get(i);
                // type stays -1 when the TEL has no parameters and is then written as 2; the label
                // is set to empty. The email branch below follows the same rule.
                int type = -1;
                List<TelParamType> params = telType.getParams();
                if (params != null && params.size() > 0) {
                    type = PhoneInfo.getPhoneTypeNum(params.get(0));
                }
                ContentProviderOperation.Builder phoneBuilder =
                        ContentProviderOperation.newInsert(
                                ContactsContract.Data.CONTENT_URI).withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(
                        ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone
                                .CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds
                        .Phone.NUMBER, telType.getTelephone());
                phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        type == -1 ? 2 : type).withValue(ContactsContract.CommonDataKinds.Phone
                        .LABEL, "");
                phoneBuilder.withYieldAllowed(true);
                ContentProviderOperation phonedOperation = phoneBuilder.build();
                localArrayList.add(phonedOperation);
            }
        }

        // 邮箱
        List<EmailType> emailTypes = vCard.getEmails();
        if (emailTypes != null && emailTypes.size() > 0) {
            for (int i = 0; i < emailTypes.size(); i++) {
                EmailType emailType = emailTypes.get(i);
                int type = -1;
                List<EmailParamType> params = emailType.getParams();
                if (params != null && params.size() > 0) {
                    type = EmailInfo.getEmailTypeNum(params.get(0));
                }
                ContentProviderOperation.Builder phoneBuilder =
                        ContentProviderOperation.newInsert(
                                ContactsContract.Data.CONTENT_URI).withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(
                        ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email
                                .CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds
                        .Email.DATA, emailType.getEmail());
                phoneBuilder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                        type == -1 ? 2 : type).withValue(ContactsContract.CommonDataKinds.Email
                        .LABEL, "");
                phoneBuilder.withYieldAllowed(true);
                ContentProviderOperation phonedOperation = phoneBuilder.build();
                localArrayList.add(phonedOperation);
            }
        }

        // 组织
        OrgType orgType = vCard.getOrg();
        TitleType titleType = vCard.getTitle();
        // An organization row is added whenever the card has an ORG, even with an empty name. A
        // TITLE without an ORG is dropped on this path.
        if (orgType != null) {
            ContentProviderOperation.Builder orgBuilder = ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract
                    .Data.RAW_CONTACT_ID, rawContactInsertIndex);
            orgBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds
                    .Organization.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds
                    .Organization.COMPANY, orgType.getOrgName());
            if (titleType != null) {
                orgBuilder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
                        titleType.getTitle());
            }
            ContentProviderOperation orgOperation = orgBuilder.build();
            localArrayList.add(orgOperation);
        }

    }

    /**
     * Same field-by-field sequence as addContact(VCard, VCardInfo), except that sync4 gets the
     * card UID and no eTag is written to sync2.
     */
    public boolean addContact(VCard vCard) {
        Log.e(TAG, "addContact: ");
        if (vCard == null) {
            return false;
        }
        if (vCard.getFN() == null || TextUtils.isEmpty(vCard.getFN().getFormattedName())) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync4", vCard.getUid().getUid());
        contentValues.put("sync3", userMsg);

        Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        Uri c = resolver.insert(uri, contentValues);
        String contactUrl = c.toString();
        Log.e(TAG, "addContact:url " + contactUrl);
        int contactId = Integer.parseInt(contactUrl.substring(contactUrl.lastIndexOf("/") + 1));

        // 设置姓名
        if (!addFN(contactId, vCard.getFN(), null)) {
            return false;
        }
        // 设置电话
        if (!addPhones(contactId, vCard.getTels(), null)) {
            return false;
        }
        // 设置邮箱
        if (!addEmails(contactId, vCard.getEmails(), null)) {
            return false;
        }
        // 设置别名
        if (!addNickName(contactId, vCard.getNicknames(), null)) {
            return false;
        }
        // 设置地址
        if (!addAddress(contactId, vCard.getAdrs(), null)) {
            return false;
        }
        // 设置公司信息
        if (!addOrganization(contactId, vCard.getOrg(), vCard.getTitle(), null)) {
            return false;
        }
        // 设置网站
        if (!addWebsite(contactId, vCard.getUrls(), null)) {
            return false;
        }
        // 设置备注
        List<NoteType> notes = vCard.getNotes();
        if (notes != null && notes.size() > 0) {
            addNote(contactId, notes.get(0), null);
        }
        return true;
    }

    /**
     * For each entry whose isRefresh() is true, queues an update by _id that writes sync4 and,
     * when non-null, sync2. Entries not flagged are left untouched. Returns false on any
     * exception, and batches already applied stay written.
     */
    public boolean refresh(Map<String, LocalContactInfo> map) {
        Set<String> set1 = map.keySet();
        ArrayList<ContentProviderOperation> localArrayList = new ArrayList<>();
        try {
            for (String key : set1) {
                LocalContactInfo localContactInfo = map.get(key);
                if (localContactInfo.isRefresh()) {
                    // Each contact adds exactly one operation here, so a batch holds 200
                    // operations when it is flushed. A fresh list replaces the applied one.
                    if (localArrayList.size() >= 200) {
                        resolver.applyBatch("com.android.contacts", localArrayList);
                        localArrayList = new ArrayList<>();
                    }
                    ContentProviderOperation.newAssertQuery(contactUri);
                    ContentProviderOperation.Builder localBuilder = ContentProviderOperation
                            .newUpdate(contactUri);
                    localBuilder.withSelection(" _id = ? ", new String[]{String.valueOf(localContactInfo
                            .get_id())});
                    localBuilder.withValue("sync4", localContactInfo.getSourceid());
                    if (localContactInfo.getSync2() != null) {
                        localBuilder.withValue("sync2", localContactInfo.getSync2());
                    }
                    ContentProviderOperation localContentProviderOperation = localBuilder.build();
                    localArrayList.add(localContentProviderOperation);

                }
            }
            if (localArrayList.size() > 0) {
                resolver.applyBatch("com.android.contacts", localArrayList);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills detail lists for every entry in parallel on a five-thread pool created for this call,
     * then blocks until all tasks finish. The latch is sized to the entry count. Each task counts
     * down after catching any Exception from its lookups, so a failed lookup still releases the
     * wait. An empty map returns at once.
     */
    public Map<String, LocalContactInfo> start(Map<String, LocalContactInfo> results) throws InterruptedException {
        // 创建一个计数器，每完成一个任务减一
        final CountDownLatch count = new CountDownLatch(results.size());
        // 定义5条线程的线程池
        ExecutorService pool = Executors.newFixedThreadPool(5);
        final Map<String, LocalContactInfo> map = results;
        for (Map.Entry<String, LocalContactInfo> entry : results.entrySet()) {
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 由线程池中的线程补全联系人详细信息
                        LocalContactInfo localContactInfo = map.get(entry.getKey());
                        getContactUpdateMsg(localContactInfo);
                        // The put reuses the existing key and object, so no keys are added while
                        // other threads are working on the map.
                        map.put(entry.getKey(), localContactInfo);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    count.countDown(); //每执行完一个count计数器就需要-1
                }
            });
        }
        count.await();// 等待完成
        pool.shutdown();
        return map;
    }

    /**
     * Applies one delete on the whole RawContacts URI with no selection. It targets every raw
     * contact, not only those tagged with this instance's userMsg.
     */
    public boolean delete(){
        ArrayList<ContentProviderOperation> localArrayList = new ArrayList<>();
        try {
            ContentProviderOperation.Builder localBuilder = ContentProviderOperation
                    .newDelete(ContactsContract.RawContacts.CONTENT_URI);
            localArrayList.add(localBuilder.build());
            if (localArrayList.size() > 0) {
                resolver.applyBatch("com.android.contacts", localArrayList);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
