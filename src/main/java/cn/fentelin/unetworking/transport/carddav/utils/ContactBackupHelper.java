package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskItem;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

/**
 * Runs a contacts backup between the phone ({@link ContactLocalService}) and a remote side
 * ({@link ContactBackupService}): reads both, compares them, syncs them, restores cards into the phone.
 * Sync modes: 0 merge, 1 the phone wins (backup), 2 the server wins.
 * A CardDAV address book is synced card by card; a backup folder is written as one .vcf file.
 */
public class ContactBackupHelper {
    private static final String TAG = "ContactBackupHelper";

    public interface ContactBackupCallBack {
        void onItemSuccess();

        void onItemFailed();

        /** A sync or restore has ended. */
        void onFinal();

        /** A sync or restore has failed. */
        void onError();

        void onGetServerDataError();

        void onGetLocalDataError();

        /** getSyncData has compared both sides. */
        void onGetDataFinal();

        /** Contacts are about to be written into the phone. */
        default void onStart() {
        }

        /** Contacts were written to the server. */
        default void onPushSuccess() {
        }

        /** A contact was deleted (on either side). */
        default void onFeleteSuccess() {
        }

        /** The phone's contacts before an overwrite. */
        default void setOld(Map<String, LocalContactInfo> old) {
        }
    }

    private final ContactLocalService local;
    private final ContactBackupService remote;
    private ContactBackupCallBack callBack;

    private Map<String, LocalContactInfo> localMap;
    // CardDAV: the cards on the server; a backup folder: the cards of one backup file
    private List<VCardInfo> vCardInfos;
    private Map<String, VCard> remoteVCards;
    private ContactTaskInfo taskInfo;
    private long lastUpdate;
    private volatile boolean paused;

    public ContactBackupHelper(ContactLocalService local, ContactBackupService remote) {
        this.local = local;
        this.remote = remote;
    }

    public void setContactBackupCallBack(ContactBackupCallBack callBack) {
        this.callBack = callBack;
    }

    public void getLocalContactData() {
        localMap = local.getContactsMap();
        if (localMap == null) {
            callBack.onGetLocalDataError();
        }
    }

    public void getRemoteContactData(long lastUpdate) {
        loadRemote(lastUpdate, null);
    }

    /** Reads the server (or the named backup file); false, after onGetServerDataError, when it cannot. */
    private boolean loadRemote(long lastUpdate, String backupName) {
        this.lastUpdate = lastUpdate;
        vCardInfos = null;
        remoteVCards = null;
        if (remote.isCardDav()) {
            vCardInfos = remote.getVCardInfos();
        } else {
            remoteVCards = backupName == null ? remote.getVCards() : remote.getVCards(backupName);
        }
        if (vCardInfos == null && remoteVCards == null) {
            callBack.onGetServerDataError();
            return false;
        }
        return true;
    }

    public int getLocalCount() {
        return localMap == null ? 0 : localMap.size();
    }

    public int getServerCount() {
        if (vCardInfos != null) return vCardInfos.size();
        return remoteVCards == null ? 0 : remoteVCards.size();
    }

    public void getSyncData(long lastUpdate) {
        getSyncData(lastUpdate, null);
    }

    /** Reads both sides and compares them; backupName picks a backup file (null: the latest). */
    public void getSyncData(long lastUpdate, String backupName) {
        taskInfo = null;
        getLocalContactData();
        if (localMap == null || !loadRemote(lastUpdate, backupName)) {
            return;
        }
        List<LocalContactInfo> contacts = new ArrayList<>(localMap.values());
        taskInfo = vCardInfos != null ? remote.compare(vCardInfos, contacts, lastUpdate)
                : remote.compare(new HashMap<>(remoteVCards), contacts, lastUpdate);
        callBack.onGetDataFinal();
    }

    public int getTotalTask() {
        return taskInfo == null ? 0 : taskInfo.getTaskSum();
    }

    public String getUpdateMessage(int mode, long lastUpdate, Context context) {
        return (taskInfo == null ? new ContactTaskInfo() : taskInfo).getHintMsg(mode, lastUpdate, context);
    }

    public Map<String, VCard> getRemoteVCard() {
        if (remoteVCards == null && vCardInfos != null) {
            remoteVCards = new HashMap<>();
            for (VCardInfo info : vCardInfos) {
                VCard card = remote.getVCard(info);
                if (card != null) remoteVCards.put(info.getHref(), card);
            }
        }
        return remoteVCards;
    }

    public void pause() {
        paused = true;
    }

    public void sync(int mode) {
        paused = false;
        if (mode != 1) callBack.onStart();
        boolean ok;
        try {
            ok = remote.isCardDav() ? syncItems(mode) : syncFile(mode);
        } catch (Exception e) {
            Log.e(TAG, "sync: " + e);
            ok = false;
        }
        if (paused) return;
        if (ok) {
            callBack.onFinal();
        } else {
            callBack.onError();
        }
    }

    /** Runs each task of getSyncData the way getHintMsg announces it. */
    private boolean syncItems(int mode) {
        if (taskInfo == null || taskInfo.getTaskItems() == null) return true;
        for (ContactTaskItem item : taskInfo.getTaskItems()) {
            if (paused) break;
            boolean ok;
            try {
                ok = syncItem(item, mode);
            } catch (Exception e) {
                Log.e(TAG, "syncItem: " + e);
                ok = false;
            }
            if (ok) {
                callBack.onItemSuccess();
            } else {
                callBack.onItemFailed();
            }
        }
        return true;
    }

    private boolean syncItem(ContactTaskItem item, int mode) {
        LocalContactInfo contact = item.getLocalContactInfo();
        VCardInfo card = item.getvCardInfo();
        if (item.getOperateType() == ContactTaskItem.OPERATOR_UPDATE) {
            boolean localLatest = mode == 0 ? contact.getLastUpdate() > lastUpdate : mode == 1;
            if (!localLatest) {
                return local.updateContact(contact, card, remote.getVCard(card));
            }
            // addContact gives the card a new UID, and a server keeps one UID per href: replace the card
            remote.deleteContact(card);
            return push(contact);
        }
        if (card == null) {
            // only in the phone
            if (mode != 2) return push(contact);
            return deleted(local.deleteContact(contact));
        }
        // only on the server
        if (mode == 1) return deleted(remote.deleteContact(card));
        return local.addContact(remote.getVCard(card), card);
    }

    private boolean push(LocalContactInfo contact) {
        ContentValues values = remote.addContact(contact);
        if (values == null) return false;
        callBack.onPushSuccess();
        return local.updateMsg(contact, values);
    }

    private boolean deleted(boolean ok) {
        if (ok) callBack.onFeleteSuccess();
        return ok;
    }

    /** Backup folder: mode 1 writes the phone's contacts, 0 also restores what the phone lacks, 2 restores the file. */
    private boolean syncFile(int mode) throws InterruptedException {
        if (localMap == null) getLocalContactData();
        if (localMap == null) return false;
        Map<String, VCard> cards = remoteVCards == null ? new HashMap<String, VCard>() : remoteVCards;
        if (mode == 2) return restore(cards, 1);
        if (mode == 0 && !local.update(localMap, cards)) return false;
        // a contact never backed up gets its key (its id) as UID, which compare() looks up
        for (Map.Entry<String, LocalContactInfo> e : localMap.entrySet()) {
            if (TextUtils.isEmpty(e.getValue().getSourceid())) e.getValue().setSourceid(e.getKey());
        }
        // update() writes no file for a phone without contacts (a restore into an empty phone): nothing to wait for
        if (localMap.isEmpty()) return true;
        int before = count(remote.getabs());
        if (!remote.update(localMap, new HashMap<>(cards), System.currentTimeMillis(), mode)) return false;
        // update() returns while the upload still runs and cannot see it fail: wait for the new file
        for (int i = 0; count(remote.getabs()) <= before; i++) {
            if (i == 15) return false;
            Thread.sleep(200);
        }
        callBack.onPushSuccess();
        return local.refresh(localMap);
    }

    private static int count(AbsFile[] files) {
        return files == null ? 0 : files.length;
    }

    /**
     * Restores cards into the phone: recoveryType 0 adds the cards the phone lacks, 1 replaces the phone's
     * contacts. type is the kind of source (the recovery dialog passes 1, a backup); all restore alike.
     */
    public void Backop_local2(int type, Map<String, VCard> vCards, int recoveryType) {
        callBack.onStart();
        boolean ok = restore(vCards, recoveryType);
        getLocalContactData();
        if (ok) {
            callBack.onFinal();
        } else {
            callBack.onError();
        }
    }

    private boolean restore(Map<String, VCard> cards, int recoveryType) {
        Map<String, LocalContactInfo> current = local.getContactsMap();
        if (cards == null || current == null) return false;
        if (recoveryType == 1) {
            callBack.setOld(current);
            if (!local.delete()) return false;
            current = new HashMap<>();
        }
        return local.update(current, cards);
    }
}
