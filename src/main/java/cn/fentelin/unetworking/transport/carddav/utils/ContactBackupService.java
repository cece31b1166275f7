package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentValues;

import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.List;
import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

/**
 * The remote side of a contacts backup: a CardDAV address book ({@link CardDavService})
 * or vCard files on a server ({@link CommonService}).
 */
public interface ContactBackupService {

    /** The cards on the server, without their content; null when the server cannot be read. */
    List<VCardInfo> getVCardInfos();

    /** The cards of the latest backup file, keyed by UID. */
    Map<String, VCard> getVCards();

    /** The cards of the backup file whose name ends with filepath. */
    Map<String, VCard> getVCards(String filepath);

    /** The cards on the server keyed by href. */
    Map<String, VCardInfo> getVCardInfo();

    VCard getVCard(VCardInfo vCardInfo);

    /** Whether the local contact still matches the remote card it was synced with. */
    boolean equals(VCardInfo vCardInfo, LocalContactInfo localContactInfo);

    /** Writes the local contacts (with the given cards) as a backup; action 1 drops the old cards. */
    boolean update(Map<String, LocalContactInfo> localMap, Map<String, VCard> contacts, long time, int action);

    boolean updateServer(Map<String, LocalContactInfo> localMap, Map<String, VCardInfo> contactMap,
                         ContactBackupHelper.ContactBackupCallBack callBack, int mode);

    ContactTaskInfo compare(Map<String, VCard> cards, List<LocalContactInfo> localContacts, long lastUpdate);

    ContactTaskInfo compare(List<VCardInfo> vCardInfos, List<LocalContactInfo> localContacts, long lastUpdate);

    boolean deleteContact(VCardInfo vCardInfo);

    /** Uploads one local contact; returns the raw-contact values (sync2..sync4) to store, or null. */
    ContentValues addContact(LocalContactInfo info);

    /** Every backup file's cards, keyed by file name. */
    Map<String, Map<String, VCard>> getCardMap();

    /** The files in the backup folder. */
    AbsFile[] getabs();

    boolean isCardDav();
}
