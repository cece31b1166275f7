/*
 * Backs up device contacts as vCard 3.0 text to a remote file server and reads those backups back.
 * Every remote path is built the same way: the root path from the account, then a folder named
 * from Build.MODEL, then a fixed contacts subfolder. The listing methods turn server file entries
 * into VCardInfo records, and the reading methods download a whole .vcf file into memory with
 * getVCardMessage and split it into cards keyed by UID. The compare methods pair remote entries
 * with local contacts to fill a ContactTaskInfo. The writers either upload one card per file
 * (addContact) or join many cards into one timestamped file (update), and listNum is shared state
 * that getCardMap resets and setMap fills.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.carddav.model.AddressInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.EmailInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.NicknameInfo;
import cn.fentelin.unetworking.transport.carddav.model.OrganizationInfo;
import cn.fentelin.unetworking.transport.carddav.model.PhoneInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.carddav.model.WebsiteInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.arch.VCardVersion;
import net.sourceforge.cardme.vcard.exceptions.VCardBuildException;
import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.ExtendedType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.NicknameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrgType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.UidType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.VersionType;

/**
 * Each instance is bound to one account, so one server connection and one root path serve every
 * call made on it.
 */
public class CommonService implements ContactBackupService {
    /**
     * Base path for every remote folder used below; methods derive their folder paths from it with
     * appendBy and never reassign it.
     */
    private SmartPath rootSmartPath;
    private AbsRemoteServer remoteServer;
    private ContactAccountInfo accountInfo;
    private static final String TAG = "CommonService";
    /**
     * One parser shared by parseData, getVCard and setMap to turn vCard text into VCard objects.
     */
    private VCardEngine vCardEngine;
    /**
     * Results of the last getCardMap call: remote file name mapped to that file's cards keyed by
     * UID; setMap writes into it, so it only holds data from the current getCardMap pass.
     */
    private Map<String, Map<String, VCard>> listNum = new HashMap<>();

    /**
     * Builds the two halves of the root path by joining with "/": the name half from the name path
     * and model name, and the id half from the id path and model id. For example, name path "/a"
     * and model name "m" give "/a/m".
     */
    public CommonService(Context mContext, ContactAccountInfo accountInfo) {
        this.accountInfo = accountInfo;

        String namePath = this.accountInfo.getNamePath() + "/"
                + this.accountInfo.getModelName();
        String idPath = this.accountInfo.getIdPath() + "/"
                + this.accountInfo.getModelId();
        rootSmartPath = new SmartPath(namePath, idPath, true);
        // The server object is rebuilt from the account's stored server string; building it here
        // does no listing or transfer.
        remoteServer = AbsRemoteServer.loadFromString(mContext,
                accountInfo.getServerString());
        vCardEngine = new VCardEngine();
    }

    @Override
    public List<VCardInfo> getVCardInfos() {
        // The folder name contains Build.MODEL, so backups written from a device of another model
        // sit in a different folder and are not listed here.
        String remoteFolder = "来自" + android.os.Build.MODEL + "的备份";
        SmartPath dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                remoteFolder, false);
        dirSmartPath.appendSelf("通讯录", "通讯录", false);
        // A null or empty listing gives an empty list rather than null.
        AbsFile[] absFiles = remoteServer.listFiles(dirSmartPath, null);
        List<VCardInfo> vCardInfos = new ArrayList<>();
        if (absFiles == null || absFiles.length == 0)
            return vCardInfos;
        for (int i = 0; i < absFiles.length; i++) {
            AbsFile absFile = absFiles[i];
            // Only names ending in .vcf are kept; the size and time are copied so getVCard can
            // size its buffer and compare can test the modify time.
            if (absFile.getFileName().endsWith(".vcf")) {
                VCardInfo vCardInfo = new VCardInfo();
                vCardInfo.setHref(absFile.getFileName());
                vCardInfo.setFileId(absFile.getFileId());
                vCardInfo.setModifyTime(absFile.getFileTime());
                vCardInfo.setFileLength(absFile.getFileSize());
                vCardInfos.add(vCardInfo);
            }
        }
        return vCardInfos;
    }

    @Override
    public Map<String, VCard> getVCards() {
        Map<String, VCard> vCards = new HashMap<>();
        String remoteFolder = "来自" + Build.MODEL + "的备份";
        SmartPath dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                remoteFolder, false);
        dirSmartPath.appendSelf("通讯录", "通讯录", false);
        AbsFile[] absFiles = remoteServer.listFiles(dirSmartPath, null);
        if (absFiles == null || absFiles.length == 0) return vCards;
        AbsFile last = null;
        // Scans from the end and stops at the first .vcf, so for a listing [a.txt, b.vcf, c.vcf,
        // d.txt] it picks c.vcf.
        for (int i = absFiles.length - 1; i >= 0; i--) {
            if (absFiles[i].getFileName().endsWith(".vcf")) {
                last = absFiles[i];
                break;
            }
        }
        if (last == null) return vCards;
        // A zero-length file returns the empty map without opening a download.
        if (last.getFileSize() == 0L) return vCards;
        Log.e(TAG, "backup file name:" + last.getFileName());
        SmartPath smartPath = dirSmartPath.appendBy(last.getFileName(), last.getFileId(), false);
        // The reported size is cast to int and fixes the download buffer, so the file must not
        // grow past it between listing and reading.
        String data = getVCardMessage((int) last.getFileSize(), smartPath);
        parseData(data, vCards);
        return vCards;
    }

    @Override
    public Map<String, VCard> getVCards(String filename) {
        Map<String, VCard> vCards = new HashMap<>();
        String remoteFolder = "来自" + android.os.Build.MODEL + "的备份";
        SmartPath dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                remoteFolder, false);
        dirSmartPath.appendSelf("通讯录", "通讯录", false);
        AbsFile[] absFiles = remoteServer.listFiles(dirSmartPath, null);
        if (absFiles == null || absFiles.length == 0)
            return null;
        AbsFile last = null;
        for (int i = 0; i < absFiles.length; i++) {
            AbsFile absFile = absFiles[i];
            // Matching uses endsWith and the loop does not break, so the last matching entry wins;
            // "x.vcf" matches both "a_x.vcf" and "x.vcf".
            if (absFile.getFileName().endsWith(filename)) {
                last = absFile;
            }
        }
        if (last == null)
            return null;
        if (last.getFileSize() == 0L)
            return vCards;
        SmartPath smartPath = dirSmartPath.appendBy(last.getFileName(),
                last.getFileId(), false);
        String data = getVCardMessage((int) last.getFileSize(), smartPath);
        parseData(data, vCards);
        return vCards;
    }

    /**
     * Splits the text into blocks from a BEGIN line to an END line, parses each block on its own
     * and stores it under its UID; cards with no UID are dropped and a later card with the same
     * UID replaces an earlier one.
     */
    private void parseData(String data, Map<String, VCard> vCards) {
        if (data == null || data.length() == 0)
            return;

        StringReader reader = new StringReader(data);
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(reader);
            String line = bufferedReader.readLine();
            if (line == null)
                return;
            StringBuilder builder = null;
            VCard vCard = null;
            do {
                // A new BEGIN starts a fresh builder, so an unfinished earlier block is discarded.
                if (line.startsWith("BEGIN")) {
                    builder = new StringBuilder();
                    builder.append(line).append("\n");
                } else if (line.startsWith("END")) {
                    // The END line completes the block before parsing, because the engine needs
                    // the whole BEGIN..END text.
                    builder.append(line).append("\n");
                    String vcardString = builder.toString();
                    vCard = vCardEngine.parse(vcardString);
                    UidType uidType = vCard.getUid();
                    if (uidType != null) {
                        vCards.put(uidType.getUid(), vCard);
                    }
                } else {
                    builder.append(line).append("\n");
                }
                line = bufferedReader.readLine();
            } while (line != null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Downloads a whole remote file into an array of exactly size bytes, copying it in 2048-byte
     * chunks, and decodes it as a String; any failure gives null.
     */
    private String getVCardMessage(int size, SmartPath smartPath) {
        String retString = null;
        Object transmitters = remoteServer.prepareForTransmitting();
        BytesReader inputStream = remoteServer
                .openFileInputStream(smartPath, 0,
                        transmitters);
        int bufferSize = size;
        byte[] buffer = new byte[bufferSize];
        byte[] tmpbuffer = new byte[2048];
        int cnt = 0;
        int bytesReceived = 0;

        try {
            while ((cnt = inputStream.read(tmpbuffer)) != -1) {
                // Receiving more bytes than the listed size throws, which the catch turns into a
                // null result; with size 3000, chunks of 2048 and 2048 exceed it on the second
                // read.
                if (bytesReceived + cnt > bufferSize) {
                    throw new IOException();
                }
                for (int i = 0; i < cnt; i++) {
                    buffer[bytesReceived + i] = tmpbuffer[i];
                }
                bytesReceived = bytesReceived + cnt;
            }
            inputStream.closeFileConnection();
            // Decodes with the platform default charset, the same one getBytes uses when the
            // writers upload.
            retString = new String(buffer, 0, bytesReceived);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retString;
    }

    /**
     * Pairs remote entries with local contacts by name: a remote href must equal the contact's
     * sourceid. Pairs changed since lastModify become updates, unpaired locals become uploads and
     * unpaired remotes become downloads.
     */
    @Override
    public ContactTaskInfo compare(List<VCardInfo> vCardInfos,
                                   List<LocalContactInfo> contactInfos, long lastModify) {
        ContactTaskInfo contactTaskInfo = new ContactTaskInfo();
        for (int i = 0; i < contactInfos.size(); i++) {
            LocalContactInfo contactInfo = contactInfos.get(i);
            // Contacts of other accounts skip pairing, so they are never marked used here and
            // reach the upload loop below if their used flag is false.
            if (!String.valueOf(accountInfo.getId()).equals(contactInfo.getUser()))
                continue;
            for (int j = 0; j < vCardInfos.size(); j++) {
                VCardInfo vCardInfo = vCardInfos.get(j);
                // A null href never matches, and the first matching entry ends the inner loop.
                if (vCardInfo.getHref() != null
                        && vCardInfo.getHref().equals(contactInfo.getSourceid())) {
                    // A pair counts as changed if either side is newer than lastModify: with
                    // lastModify 100, remote 150 and local 90 it is an update; with both at or
                    // below 100 it is left alone.
                    if (vCardInfo.getModifyTime() > lastModify || contactInfo.getLastUpdate() > lastModify) {
                        contactTaskInfo.update(contactInfo, vCardInfo);
                    } else {
                        // Only this unchanged branch sets the used flags in this method, and those
                        // flags keep the pair out of both loops below.
                        vCardInfo.setUsed(true);
                        contactInfo.setUsed(true);
                    }
                    break;
                }

            }
        }
        for (int i = 0; i < contactInfos.size(); i++) {
            LocalContactInfo contactInfo = contactInfos.get(i);
            if (!contactInfo.isUsed()) {
                // 本地有，服务器没有，上传
                contactTaskInfo.addOrDelete(contactInfo, null);
            }
        }
        for (int i = 0; i < vCardInfos.size(); i++) {
            VCardInfo vCardInfo = vCardInfos.get(i);
            if (!vCardInfo.isUsed()) {
                // 服务器有，本地没有，下载
                contactTaskInfo.addOrDelete(null, vCardInfo);
            }
        }
        return contactTaskInfo;
    }

    /**
     * Matches local contacts against the cards of one backup by key, where a key is the contact's
     * _id as a string. It changes the caller's map by removing matched cards.
     */
    @Override
    public ContactTaskInfo compare(Map<String, VCard> vCards,
                                   List<LocalContactInfo> contactInfos, long lastModify) {
        ContactTaskInfo contactTaskInfo = new ContactTaskInfo();
        for (int i = 0; i < contactInfos.size(); i++) {
            LocalContactInfo contactInfo = contactInfos.get(i);
            // A contact with _id 42 matches the card stored under key "42"; matched contacts are
            // skipped, and every other contact is queued with addOrDelete.
            if (vCards.get(String.valueOf(contactInfo.get_id())) != null) {
                //如果该备份中的联系人有backgroundId则忽略
                vCards.remove(String.valueOf(contactInfo.get_id()));
                continue;
            }
            contactTaskInfo.addOrDelete(contactInfos.get(i), null);
        }
        // 从备份中删除多出来的
        for (String key : vCards.keySet()) {
            contactTaskInfo.addOrDelete2(null, vCards.get(key));
        }
        return contactTaskInfo;
    }

    /**
     * Deletes one remote .vcf in this device's contacts folder; only a protocol status of 1 counts
     * as success, and any other status or an IOException gives false.
     */
    @Override
    public boolean deleteContact(VCardInfo vCardInfo) {
        String remoteFolder = "来自" + Build.MODEL + "的备份";
        SmartPath dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                remoteFolder, false);
        dirSmartPath.appendSelf("通讯录", "通讯录", false);
        VCardFile file = new VCardFile(dirSmartPath, vCardInfo);
        try {
            int status = remoteServer.getProtocol().delete(file);
            return status == 1;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uploads one contact as its own .vcf file and returns the sync columns to store for it, or
     * null if building or uploading fails.
     */
    @Override
    public ContentValues addContact(LocalContactInfo contactInfo) {
        VCard card = new VCardImpl();
        List<PhoneInfo> phone = contactInfo.getPhoneInfos();
        if (phone != null) {
            for (int j = 0; j < phone.size(); j++) {
                PhoneInfo contactInfo2 = phone.get(j);
                TelType tel = new TelType();
                tel.setTelephone(contactInfo2.getData1());
                tel.addParam(PhoneInfo.getPhoneType(contactInfo2.getData2()));
                card.addTel(tel);
            }
        }
        List<EmailInfo> email = contactInfo.getEmailInfos();
        if (email != null) {
            for (int j = 0; j < email.size(); j++) {
                EmailInfo email2 = email.get(j);
                EmailType emailType = new EmailType();
                emailType.setEmail(email2.getData1());
                emailType.addParam(EmailInfo.getEmailType(email2.getData2()));
                card.addEmail(emailType);
            }
        }
        List<AddressInfo> address = contactInfo.getAddressInfos();
        if (address != null) {
            for (int j = 0; j < address.size(); j++) {
                AddressInfo address2 = address.get(j);
                AdrType adr = new AdrType();
                adr.setStreetAddress(address2.getData1());
                adr.addParam(AddressInfo.getAdrType(address2.getData2()));
                card.addAdr(adr);
            }
        }

        if (contactInfo.getNickName() != null) {
            NicknameInfo nicknameInfo = contactInfo.getNickName();
            NicknameType nicknameType = new NicknameType();
            nicknameType.addNickname(nicknameInfo.getData1());
            card.setNickname(nicknameType);
        }
        if (!TextUtils.isEmpty(contactInfo.getDisplay_name())) {
            NameType nameType = new NameType();
            nameType.setName(contactInfo.getDisplay_name());
            card.setName(nameType);
        }
        // N and FN are set from the display name even when it is empty, unlike the NameType above,
        // which is set only when it is non-empty.
        card.setN(new NType(contactInfo.getDisplay_name()));
        card.setFN(new FNType(contactInfo.getDisplay_name()));
        OrganizationInfo orgInfo = contactInfo.getOrganizationInfo();
        if (orgInfo != null) {
            if (orgInfo.getData1() != null) {
                OrgType orgType = new OrgType();
                orgType.setOrgName(orgInfo.getData1());
                card.setOrg(orgType);
            }
            if (orgInfo.getData4() != null) {
                TitleType titlType = new TitleType();
                titlType.setTitle(orgInfo.getData4());
                card.setTitle(titlType);
            }

        }
        if (contactInfo.getWebsiteInfos() != null) {
            for (int j = 0; j < contactInfo.getWebsiteInfos().size(); j++) {
                WebsiteInfo website = (WebsiteInfo) contactInfo.getWebsiteInfos().get(j);
                card.addUrl(new UrlType(website.getData1()));
            }
        }
        if (contactInfo.getNoteInfo() != null) {
            card.addNote(new NoteType(contactInfo.getNoteInfo().getData1()));//获取备注
        }
        // A new random UID is used on every call, even when an existing file is overwritten, and
        // for a new contact the same UUID also names the file.
        UUID uuid = UUID.randomUUID();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        card.setVersion(versionType);

        UidType uidType = new UidType();
        uidType.setUid(uuid.toString());
        card.setUid(uidType);

        String href = null;
        SmartPath dirSmartPath = null;
        // Chooses between a new file and overwriting: a null or empty sourceid, or "abc", gives
        // "<uuid>.vcf" in a new path; "abc.vcf" reuses that name with the file id from sync2.
        if (TextUtils.isEmpty(contactInfo.getSourceid()) || !contactInfo.getSourceid().endsWith(".vcf")) {
            href = uuid + ".vcf";
            String remoteFolder = "来自" + android.os.Build.MODEL + "的备份";
            dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                    remoteFolder, false);
            dirSmartPath.appendSelf("通讯录", "通讯录", false);
            dirSmartPath = dirSmartPath.appendBy(href, href, false);
        } else {
            // 此处为修改的联系人 修改信息应该替换原有联系人信息  应保存其来源中的sourceid 保存的为原唯一标识
            href = contactInfo.getSourceid();
            String remoteFolder = "来自" + android.os.Build.MODEL + "的备份";
            dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                    remoteFolder, false);
            dirSmartPath.appendSelf("通讯录", "通讯录", false);
            dirSmartPath = dirSmartPath.appendBy(contactInfo.getSourceid(), contactInfo.getSync2(), false);
        }
        VCardWriter writer = new VCardWriter();
        writer.setVCard(card);
        BytesWriter outputStream = null;
        try {
            String cardString = writer.buildVCardString();
            // The receiving handle must be prepared before the output stream is opened, because
            // openFileOutputStream takes it.
            Object transmitters = remoteServer.prepareForReceiving();

            // The byte length is computed first because the stream is opened with the exact size
            // to be written.
            byte[] buf = cardString.getBytes();
            outputStream = remoteServer.openFileOutputStream(
                    dirSmartPath, buf.length, false, transmitters);
            outputStream.write(buf, 0, buf.length);
            // sync4 holds the file name, sync2 the server file id and sync3 the account id; these
            // are the values compare and equals later match against.
            ContentValues val = new ContentValues();
            val.put("sync4", href);
            // getFileId lists the folder again, so sync2 is null when no listed entry has exactly
            // this name.
            val.put("sync2", getFileId(href));
            val.put("sync3", Integer.valueOf(accountInfo.getId()));
            return val;
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            // The stream is closed in finally on both the success and the failure path.
            if (outputStream != null) {
                outputStream.closeFileConnection();
            }
        }

    }

    /**
     * Downloads and parses one remote .vcf file named by the record's href and file id; returns
     * null on any read or parse failure.
     */
    @Override
    public VCard getVCard(VCardInfo vCardInfo) {
        Object transmitters = remoteServer.prepareForTransmitting();
        String remoteFolder = "来自" + Build.MODEL + "的备份";
        SmartPath dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                remoteFolder, false);
        dirSmartPath.appendSelf("通讯录", "通讯录", false);
        dirSmartPath = dirSmartPath.appendBy(vCardInfo.getHref(), vCardInfo
                .getFileId(), false);
        BytesReader inputStream = remoteServer
                .openFileInputStream(dirSmartPath, 0,
                        transmitters);
        // The buffer is the recorded length, or 10240 bytes when the length is 0; a download
        // larger than the buffer throws and the result is null.
        int bufferSize = vCardInfo.getFileLength() != 0L ? (int) vCardInfo
                .getFileLength() : 1024 * 10;
        byte[] buffer = new byte[bufferSize];
        byte[] tmpbuffer = new byte[2048];
        int cnt = 0;
        int bytesReceived = 0;
        VCard retCard = null;
        try {
            while ((cnt = inputStream.read(tmpbuffer)) != -1) {
                if (bytesReceived + cnt > bufferSize) {
                    throw new IOException();
                }
                for (int i = 0; i < cnt; i++) {
                    buffer[bytesReceived + i] = tmpbuffer[i];
                }
                bytesReceived = bytesReceived + cnt;
            }
            inputStream.closeFileConnection();
            String cardString = new String(buffer, 0, bytesReceived);
            // Only the first card of the text is returned, since the engine parses the string as
            // one vCard.
            retCard = vCardEngine.parse(cardString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retCard;
    }

    /**
     * A remote record and a local contact are the same file when the record's file id equals the
     * contact's sync2; a null file id is never equal.
     */
    @Override
    public boolean equals(VCardInfo vCardInfo, LocalContactInfo contactInfo) {
        if (vCardInfo.getFileId() == null)

            return false;

        return vCardInfo.getFileId().equals(contactInfo.getSync2());

    }

    /**
     * Returns null on every call; this backend builds no href-keyed map.
     */
    @Override
    public Map<String, VCardInfo> getVCardInfo() {
        return null;
    }

    /**
     * Returns false on every call without contacting the server.
     */
    @Override
    public boolean updateServer(Map<String, LocalContactInfo> contacts, Map<String, VCardInfo> vCardInfos, ContactBackupHelper.ContactBackupCallBack callBack, int relation) {
        return false;
    }

    /**
     * Delegates to updateWithContacts with the same arguments.
     */
    @Override
    public boolean update(Map<String, LocalContactInfo> contacts, Map<String, VCard> vCardInfos, long lastModify, int relation) {
        return updateWithContacts(contacts, vCardInfos, lastModify, relation);
    }

    /**
     * Turns local contacts into cards keyed by sourceid, merges them into the given cards and
     * uploads the result as one new backup file through update.
     */
    public boolean updateWithContacts(Map<String, LocalContactInfo> contacts, Map<String, VCard> vCards, long lastModify, int relation) {
        // A null map is replaced by a new one, so the caller does not see the cards added here.
        if (vCards == null) vCards = new HashMap<>();
        // No contacts means nothing to upload, and this counts as success.
        if (contacts == null || contacts.size() == 0) return true;
        Set<String> keys = contacts.keySet();
        // relation 1 drops the existing cards, so the new file holds only these contacts; any
        // other value merges into the existing cards.
        if (relation == 1) {
            vCards.clear();
        }
        String sourceid;
        for (String key : keys) {
            // Type 1 copies the contact's sourceid into the UID.
            VCard vCard = localToVCard(contacts.get(key), 1);
            // A contact with no sourceid gets a new UUID, which is written back to the contact
            // with refresh set, so the contact and its card share the same key.
            if (vCard.getUid().getUid() == null) {
                sourceid = UUID.randomUUID().toString();
            } else {
                sourceid = vCard.getUid().getUid();
            }
            contacts.get(key).setSourceid(sourceid);
            contacts.get(key).setRefresh(true);
            // A card whose key is already in the map replaces the older card.
            vCards.put(sourceid, vCard);
        }
        return update(vCards);
    }

    /**
     * Reports whether a card appears to exist among local contacts, by backgroundId, by sourceid,
     * or by a name together with all of its phone numbers; an empty map gives false because the
     * loop never runs.
     */
    public boolean testcompare(Map<String, LocalContactInfo> list, VCard vCard, String backgroundId) {
        Iterator it = list.keySet().iterator();
        for (boolean b = it.hasNext(); b; b = it.hasNext()) {
            String key = (String) it.next();
            // This lookup does not depend on key, so if backgroundId is present it returns true on
            // the first pass.
            if (list.get(backgroundId) != null) {
                // A contact whose sourceid equals the card's UID counts as already present.
                return true;
            } else if (list.get(key).getSourceid().equals(vCard.getUid().getUid())) {
                //判断vcard的sourceid是否被占用
                return true;
            }
            // When the formatted name equals the display name, phones decide: true when the count
            // of matching number pairs reaches the card's tel count, so a card with tels A and B
            // matches a contact holding A and B.
            if (vCard.getFN() != null && list.get(key).getDisplay_name().equals(vCard.getFN().getFormattedName())) {

                List<TelType> vList = vCard.getTels();
                List<PhoneInfo> lList = list.get(key).getPhoneInfos();
                // If either side has no phone numbers this returns false at once, which also stops
                // checking the remaining contacts.
                if (vList == null || vList.size() == 0 || lList == null || lList.size() == 0) {
                    return false;
                } else {
                    int count = 0;
                    for (TelType t : vList) {
                        for (PhoneInfo p : lList) {
                            if (t.hasTelephone() && t.getTelephone().equals(p.getData1())) {
                                count++;
                            }
                        }
                    }
                    if (count == vList.size()) {
                        return true;
                    }
                }
            }
            // Same phone test as above, applied when the card's name value equals the display
            // name.
            if (vCard.getName() != null && vCard.getName().getName() != null
                    && list.get(key).getDisplay_name().equals(vCard.getName().getName())) {
                List<TelType> vList = vCard.getTels();
                List<PhoneInfo> lList = list.get(key).getPhoneInfos();
                if (vList == null || vList.size() == 0 || lList == null || lList.size() == 0) {
                    return false;
                } else {
                    int count = 0;
                    for (TelType t : vList) {
                        for (PhoneInfo p : lList) {
                            if (t.hasTelephone() && t.getTelephone().equals(p.getData1())) {
                                count++;
                            }
                        }
                    }
                    if (count == vList.size()) {
                        return true;
                    }
                }
            }
            // Same phone test again, this time for the nickname branch.
            if (vCard.getNicknames() != null && vCard.getNicknames().getNicknames() != null
                    && list.get(key).getDisplay_name().equals(vCard.getNicknames().getNicknames())) {
                List<TelType> vList = vCard.getTels();
                List<PhoneInfo> lList = list.get(key).getPhoneInfos();
                if (vList == null || vList.size() == 0 || lList == null || lList.size() == 0) {
                    return false;
                } else {
                    int count = 0;
                    for (TelType t : vList) {
                        for (PhoneInfo p : lList) {
                            if (t.hasTelephone() && t.getTelephone().equals(p.getData1())) {
                                count++;
                            }
                        }
                    }
                    if (count == vList.size()) {
                        return true;
                    }
                }
            }
        }
        // Reached only when no contact matched by any rule.
        return false;
    }

    /**
     * Writes all given cards, joined in map iteration order, into one new .vcf file; a card whose
     * text cannot be built is left out and the rest are still written.
     */
    public boolean update(Map<String, VCard> vCards) {
        StringBuilder builder = new StringBuilder();
        Set<String> keys = vCards.keySet();
        Iterator<String> it = keys.iterator();
        VCardWriter vCardBuilder = new VCardWriter();
        while (it.hasNext()) {
            String key = it.next();
            vCardBuilder.setVCard(vCards.get(key));
            try {
                builder.append(vCardBuilder.buildVCardString());
            } catch (VCardBuildException e) {
                e.printStackTrace();
            }
        }
        String time = String.valueOf(System.currentTimeMillis());
        String modelName = android.os.Build.MODEL;
        String remoteFolder = "来自" + Build.MODEL + "的备份";
        // The device folder and contacts subfolder are requested before the path is extended into
        // them, so the first backup on a server has somewhere to go; the results of createFolder
        // are not checked.
        remoteServer.createFolder(rootSmartPath,
                remoteFolder, null);
        SmartPath dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                remoteFolder, false);
        remoteServer.createFolder(dirSmartPath, "通讯录", null);
        dirSmartPath.appendSelf("通讯录", "通讯录", false);
        // The name is model, card count and current millis joined by underscores, for example
        // "M1_3_1000.vcf" for model M1, three cards and time 1000, so each call adds a new file
        // and older backups remain.
        String fileName = modelName + "_" + keys.size()
                + "_" + time + ".vcf";
        dirSmartPath.appendSelf(fileName, fileName, false);
        BytesWriter outputStream = null;
        try {
            Object transmitters = remoteServer.prepareForReceiving();

            byte[] buf = builder.toString().getBytes();
            outputStream = remoteServer.openFileOutputStream(
                    dirSmartPath, buf.length, false, transmitters);
            outputStream.write(buf, 0, buf.length);
            // true is returned once the bytes are written; any exception is logged and gives
            // false, and finally still closes the stream.
            return true;
        } catch (Exception e) {
            Log.e("backbook", "Exception:备份失败" + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                outputStream.closeFileConnection();
            }
        }
    }

    /**
     * Maps a local contact to a vCard 3.0 card with the same fields as addContact, plus an X-time
     * extension and a new random UID.
     */
    private VCard localToVCard(LocalContactInfo contactInfo) {
        VCard card = new VCardImpl();
        List<PhoneInfo> phone = contactInfo.getPhoneInfos();
        if (phone != null) {
            for (int j = 0; j < phone.size(); j++) {
                PhoneInfo contactInfo2 = phone.get(j);
                TelType tel = new TelType();
                tel.setTelephone(contactInfo2.getData1());
                tel.addParam(PhoneInfo.getPhoneType(contactInfo2.getData2()));
                card.addTel(tel);
            }
        }
        List<EmailInfo> email = contactInfo.getEmailInfos();
        if (email != null) {
            for (int j = 0; j < email.size(); j++) {
                EmailInfo email2 = email.get(j);
                EmailType emailType = new EmailType();
                emailType.setEmail(email2.getData1());
                emailType.addParam(EmailInfo.getEmailType(email2.getData2()));
                card.addEmail(emailType);
            }
        }
        List<AddressInfo> address = contactInfo.getAddressInfos();
        if (address != null) {
            for (int j = 0; j < address.size(); j++) {
                AddressInfo address2 = address.get(j);
                AdrType adr = new AdrType();
                adr.setStreetAddress(address2.getData1());
                adr.addParam(AddressInfo.getAdrType(address2.getData2()));
                card.addAdr(adr);
            }
        }

        if (contactInfo.getNickName() != null) {
            NicknameInfo nicknameInfo = contactInfo.getNickName();
            NicknameType nicknameType = new NicknameType();
            nicknameType.addNickname(nicknameInfo.getData1());
            card.setNickname(nicknameType);
        }
        if (!TextUtils.isEmpty(contactInfo.getDisplay_name())) {
            NameType nameType = new NameType();
            nameType.setName(contactInfo.getDisplay_name());
            card.setName(nameType);
        }
        ExtendedType extendedType = new ExtendedType();
        // X-time records the millis at which the card was built, so two builds of the same contact
        // differ in this field.
        extendedType.setExtendedName("X-time");
        extendedType.setExtendedValue(String.valueOf(System.currentTimeMillis()));
        card.addExtendedType(extendedType);

        card.setN(new NType(contactInfo.getDisplay_name()));
        card.setFN(new FNType(contactInfo.getDisplay_name()));
        OrganizationInfo orgInfo = contactInfo.getOrganizationInfo();
        if (orgInfo != null) {
            if (orgInfo.getData1() != null) {
                OrgType orgType = new OrgType();
                orgType.setOrgName(orgInfo.getData1());
                card.setOrg(orgType);
            }
            if (orgInfo.getData4() != null) {
                TitleType titlType = new TitleType();
                titlType.setTitle(orgInfo.getData4());
                card.setTitle(titlType);
            }

        }
        if (contactInfo.getWebsiteInfos() != null) {
            for (int j = 0; j < contactInfo.getWebsiteInfos().size(); j++) {
                WebsiteInfo website = (WebsiteInfo) contactInfo.getWebsiteInfos().get(j);
                card.addUrl(new UrlType(website.getData1()));
            }
        }
        if (contactInfo.getNoteInfo() != null) {
            card.addNote(new NoteType(contactInfo.getNoteInfo().getData1()));//获取备注
        }
        UUID uuid = UUID.randomUUID();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        card.setVersion(versionType);
        UidType uidType = new UidType();
        uidType.setUid(uuid.toString());
        card.setUid(uidType);
        return card;
    }

    /**
     * Builds the same card as the one-argument form, then appends its text and a newline to the
     * given builder; if the text cannot be built, nothing is appended.
     */
    private void localToVCard(LocalContactInfo contactInfo, StringBuilder stringBuilder) {
        VCard card = new VCardImpl();
        List<PhoneInfo> phone = contactInfo.getPhoneInfos();
        if (phone != null) {
            for (int j = 0; j < phone.size(); j++) {
                PhoneInfo contactInfo2 = phone.get(j);
                TelType tel = new TelType();
                tel.setTelephone(contactInfo2.getData1());
                tel.addParam(PhoneInfo.getPhoneType(contactInfo2.getData2()));
                card.addTel(tel);
            }
        }
        List<EmailInfo> email = contactInfo.getEmailInfos();
        if (email != null) {
            for (int j = 0; j < email.size(); j++) {
                EmailInfo email2 = email.get(j);
                EmailType emailType = new EmailType();
                emailType.setEmail(email2.getData1());
                emailType.addParam(EmailInfo.getEmailType(email2.getData2()));
                card.addEmail(emailType);
            }
        }
        List<AddressInfo> address = contactInfo.getAddressInfos();
        if (address != null) {
            for (int j = 0; j < address.size(); j++) {
                AddressInfo address2 = address.get(j);
                AdrType adr = new AdrType();
                adr.setStreetAddress(address2.getData1());
                adr.addParam(AddressInfo.getAdrType(address2.getData2()));
                card.addAdr(adr);
            }
        }

        if (contactInfo.getNickName() != null) {
            NicknameInfo nicknameInfo = contactInfo.getNickName();
            NicknameType nicknameType = new NicknameType();
            nicknameType.addNickname(nicknameInfo.getData1());
            card.setNickname(nicknameType);
        }
        if (!TextUtils.isEmpty(contactInfo.getDisplay_name())) {
            NameType nameType = new NameType();
            nameType.setName(contactInfo.getDisplay_name());
            card.setName(nameType);
        }
        ExtendedType extendedType = new ExtendedType();
        extendedType.setExtendedName("X-time");
        extendedType.setExtendedValue(String.valueOf(System.currentTimeMillis()));
        card.addExtendedType(extendedType);
        card.setN(new NType(contactInfo.getDisplay_name()));
        card.setFN(new FNType(contactInfo.getDisplay_name()));
        OrganizationInfo orgInfo = contactInfo.getOrganizationInfo();
        if (orgInfo != null) {
            if (orgInfo.getData1() != null) {
                OrgType orgType = new OrgType();
                orgType.setOrgName(orgInfo.getData1());
                card.setOrg(orgType);
            }
            if (orgInfo.getData4() != null) {
                TitleType titlType = new TitleType();
                titlType.setTitle(orgInfo.getData4());
                card.setTitle(titlType);
            }

        }
        if (contactInfo.getWebsiteInfos() != null) {
            for (int j = 0; j < contactInfo.getWebsiteInfos().size(); j++) {
                WebsiteInfo website = (WebsiteInfo) contactInfo.getWebsiteInfos().get(j);
                card.addUrl(new UrlType(website.getData1()));
            }
        }
        if (contactInfo.getNoteInfo() != null) {
            card.addNote(new NoteType(contactInfo.getNoteInfo().getData1()));//获取备注
        }
        UUID uuid = UUID.randomUUID();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        card.setVersion(versionType);
        UidType uidType = new UidType();
        uidType.setUid(uuid.toString());
        card.setUid(uidType);
        VCardWriter writer = new VCardWriter();
        writer.setVCard(card);
        try {
            stringBuilder.append(writer.buildVCardString());
            stringBuilder.append("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping as the other forms, except that type picks the UID source: 0 gives a random
     * UUID, 1 copies the contact's sourceid, and any other value leaves the UidType without a
     * value set.
     */
    private VCard localToVCard(LocalContactInfo contactInfo, int type) {
        VCard card = new VCardImpl();
        List<PhoneInfo> phone = contactInfo.getPhoneInfos();
        if (phone != null) {
            for (int j = 0; j < phone.size(); j++) {
                PhoneInfo contactInfo2 = phone.get(j);
                TelType tel = new TelType();
                tel.setTelephone(contactInfo2.getData1());
                tel.addParam(PhoneInfo.getPhoneType(contactInfo2.getData2()));
                card.addTel(tel);
            }
        }
        List<EmailInfo> email = contactInfo.getEmailInfos();
        if (email != null) {
            for (int j = 0; j < email.size(); j++) {
                EmailInfo email2 = email.get(j);
                EmailType emailType = new EmailType();
                emailType.setEmail(email2.getData1());
                emailType.addParam(EmailInfo.getEmailType(email2.getData2()));
                card.addEmail(emailType);
            }
        }
        List<AddressInfo> address = contactInfo.getAddressInfos();
        if (address != null) {
            for (int j = 0; j < address.size(); j++) {
                AddressInfo address2 = address.get(j);
                AdrType adr = new AdrType();
                adr.setStreetAddress(address2.getData1());
                adr.addParam(AddressInfo.getAdrType(address2.getData2()));
                card.addAdr(adr);
            }
        }

        if (contactInfo.getNickName() != null) {
            NicknameInfo nicknameInfo = contactInfo.getNickName();
            NicknameType nicknameType = new NicknameType();
            nicknameType.addNickname(nicknameInfo.getData1());
            card.setNickname(nicknameType);
        }
        if (!TextUtils.isEmpty(contactInfo.getDisplay_name())) {
            NameType nameType = new NameType();
            nameType.setName(contactInfo.getDisplay_name());
            card.setName(nameType);
        }
        ExtendedType extendedType = new ExtendedType();
        extendedType.setExtendedName("X-time");
        extendedType.setExtendedValue(String.valueOf(System.currentTimeMillis()));
        card.addExtendedType(extendedType);
        card.setN(new NType(contactInfo.getDisplay_name()));
        card.setFN(new FNType(contactInfo.getDisplay_name()));
        OrganizationInfo orgInfo = contactInfo.getOrganizationInfo();
        if (orgInfo != null) {
            if (orgInfo.getData1() != null) {
                OrgType orgType = new OrgType();
                orgType.setOrgName(orgInfo.getData1());
                card.setOrg(orgType);
            }
            if (orgInfo.getData4() != null) {
                TitleType titlType = new TitleType();
                titlType.setTitle(orgInfo.getData4());
                card.setTitle(titlType);
            }

        }
        if (contactInfo.getWebsiteInfos() != null) {
            for (int j = 0; j < contactInfo.getWebsiteInfos().size(); j++) {
                WebsiteInfo website = (WebsiteInfo) contactInfo.getWebsiteInfos().get(j);
                card.addUrl(new UrlType(website.getData1()));
            }
        }
        if (contactInfo.getNoteInfo() != null) {
            card.addNote(new NoteType(contactInfo.getNoteInfo().getData1()));//获取备注
        }
        UUID uuid = UUID.randomUUID();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        card.setVersion(versionType);
        UidType uidType = new UidType();
        // updateWithContacts passes 1, so a card keeps its contact's sourceid as its UID.
        switch (type) {
            case 0:
                uidType.setUid(uuid.toString());
                break;
            case 1:
                uidType.setUid(contactInfo.getSourceid());
                break;
            default:
                break;
        }
        card.setUid(uidType);
        return card;
    }

    /**
     * Looks up a server file id by file name, listing the remote folder again on each call;
     * returns the id of the first entry whose href equals sourceId, or null when sourceId is null
     * or no entry matches.
     */
    private String getFileId(String sourceId) {
        if (sourceId == null) {
            return null;
        }
        List<VCardInfo> vCardInfos = getVCardInfos();
        if (vCardInfos == null)
            return null;
        for (int i = 0; i < vCardInfos.size(); i++) {
            if (sourceId.equals(vCardInfos.get(i).getHref())) {
                return vCardInfos.get(i).getFileId();
            }
        }
        return null;
    }

    /**
     * Downloads and parses every backup file in this device's contacts folder into listNum, one
     * map of cards per file name, replacing any earlier result.
     */
    @Override
    public Map<String, Map<String, VCard>> getCardMap() {
        listNum = new HashMap<>();
        String remoteFolder = "来自" + android.os.Build.MODEL + "的备份";
        SmartPath dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                remoteFolder, false);
        dirSmartPath.appendSelf("通讯录", "通讯录", false);
        AbsFile[] absFile1 = remoteServer.listFiles(dirSmartPath, null);


        List<AbsFile> list = new ArrayList<>();
        // An empty listing returns the freshly reset, empty map.
        if (absFile1 == null || absFile1.length == 0) return listNum;
        for (int i = 0; i < absFile1.length; i++) {
            // Null entries are dropped before the loop, so later calls on a file are not made on
            // null.
            if (absFile1[i] != null) {
                list.add(absFile1[i]);
            }
        }
        for (AbsFile file : list) {
            // Uses contains rather than endsWith, so a name such as "x.vcf.bak" is also
            // downloaded.
            if (file != null && file.getFileName().contains(".vcf")) {
                SmartPath smartPath = dirSmartPath.appendBy(file.getFileName(), file.getFileId(), false);
                setMap(smartPath, file, new HashMap<>());
            }
        }
        return listNum;
    }

    /**
     * Downloads one file, splits it at BEGIN/END lines like parseData, and records the filled map
     * in listNum under the file name; it also returns the map.
     */
    private Map<String, VCard> setMap(SmartPath smartPath, AbsFile absFile, Map<String, VCard> vCards) {
        // A null entry or a name without ".vcf" returns the map unchanged and records nothing.
        if (absFile == null || !absFile.getFileName().contains(".vcf")) return vCards;
        String data = getVCardMessage((int) absFile.getFileSize(), smartPath);
        if (data == null || data.length() == 0) {
            // A file that downloads empty, or whose download fails, is still recorded with an
            // empty map.
            listNum.put(absFile.getFileName(), vCards);
            return vCards;
        }


        StringReader reader = new StringReader(data);
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(reader);
            String line = bufferedReader.readLine();
            if (line == null) return vCards;
            StringBuilder builder = null;
            VCard vCard = null;
            do {
                if (line.startsWith("BEGIN")) {
                    builder = new StringBuilder();
                    builder.append(line).append("\n");
                } else if (line.startsWith("END")) {
                    builder.append(line).append("\n");
                    String vcardString = builder.toString();
                    vCard = vCardEngine.parse(vcardString);
                    UidType uidType = vCard.getUid();
                    if (uidType != null) {
                        vCards.put(uidType.getUid(), vCard);
                    }
                } else {
                    builder.append(line).append("\n");
                }
                line = bufferedReader.readLine();
            } while (line != null);
            // The map is recorded only after the whole text is parsed, so a parse exception leaves
            // this file out of listNum even though the returned map may hold cards parsed before
            // it.
            listNum.put(absFile.getFileName(), vCards);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return vCards;
    }

    @Override
    public boolean isCardDav() {
        return false;
    }

    @Override
    public cn.fentelin.unetworking.transport.model.file.AbsFile[] getabs() {
        String remoteFolder = "来自" + android.os.Build.MODEL + "的备份";
        SmartPath dirSmartPath = rootSmartPath.appendBy(remoteFolder,
                remoteFolder, false);
        dirSmartPath.appendSelf("通讯录", "通讯录", false);
        AbsFile[] absFile1 = remoteServer.listFiles(dirSmartPath, null);
        return absFile1;
    }


}
