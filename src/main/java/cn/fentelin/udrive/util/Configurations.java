/*
 * Keeps app settings in one multi-process SharedPreferences file and mirrors the most-read ones in
 * static fields so their getters need no Context. loadData must run before plain getters such as
 * isWifiOnly or getDefaultLocalRootPath reflect stored values; until then those getters return the
 * field defaults. Setters that mirror a field update it first and then commit the same value
 * synchronously, returning the commit result. Many keys pass through getSpKey, which scopes them
 * to the current server address, while the root dir, server identifier, language and search flags
 * use bare keys shared by every server. Backup folder lists and upload folders are cached in
 * static collections, serialized as fastjson arrays, and written back whole on each change.
 */
package cn.fentelin.udrive.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.udrive.backup.BackupPathEntity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members; the public constructor adds nothing, so instances carry no state of
 * their own.
 */
public class Configurations {

    public final static String VERSION_URL = "https://www.vendor.example/upgrade/android/cloud_version.xml";

    private static final String TAG = "Configurations";
    //sp
    private static final String SP_NAME = "U_CLOUD";

    public static final int DB_VERSION = 11;
    public static final String DB_NAME = "TRANSMISSION_TASK";
    private static final String VERSION_NAME = "VERSION_NAME";
    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";
    public static final String DOWNLOAD_SPEED = "DOWNLOAD_SPEED";
    public static final String UPLOAD_SPEED = "UPLOAD_SPEED";
    //user defined default local root directory
    public static final String ROOT_DIR = "ROOT_DIR";

    /**
     * 是否只 wifi 传输文件
     */
    public static final String WIFI_ONLY = "WIFI_ONLY";
    /**
     * 是否只 wifi 同步文件
     */
    public static final String WIFI_ONLY_BACKUP = "WIFI_ONLY_BACKUP";

    public Configurations() {  }

    /**
     * Values stored under IDENTIFIER by setServerIdentifier; SERVER_IDENTIFY_IP is also the
     * default loadData uses when nothing is stored.
     */
    public static final int SERVER_IDENTIFY_IP = 0;
    public static final int SERVER_IDENTIFY_ALIAS = 1;

    public static final String IDENTIFIER = "IDENTIFIER";
    public static final String CLASTUPDATETIME = "CLASTUPDATETIME";
    public static final String CONTACT_BACKUP_NUM = "CONTACT_BACKUP_NUM";
    public static final String LANGUAGE = "LANGUAGE";

    //文件搜索-区分大小写
    public static final String SEARCH_CASE_SENSITIVE = "SEARCH_CASE_SENSITIVE";
    //全字匹配
    public static final String SEARCH_WHOLE_WORD_MATCHING = "SEARCH_WHOLE_WORD_MATCHING";
    //从根目录开始搜索
    public static final String SEARCH_FROM_ROOT = "SEARCH_FROM_ROOT";
    //只搜索文件
    public static final String SEARCH_FILES_ONLY = "SEARCH_FILES_ONLY";
	
    /**
     * backup task
     */
    /**
     * 是否为自动备份
     */
    public static final String BACKUP_SERVER_AUTO_START_PHOTO = "BACKUP_SERVER_AUTO_START_PHOTO";
    public static final String BACKUP_SERVER_AUTO_START_VIDEO = "BACKUP_SERVER_AUTO_START_VIDEO";
    public static final String BACKUP_SERVER_AUTO_START_CONTACT = "BACKUP_SERVER_AUTO_START_CONTACT";
    public static final String BACKUP_SERVER_AUTO_START_AUDIO = "BACKUP_SERVER_AUTO_START_AUDIO";
    public static final String BACKUP_SERVER_AUTO_START_DOC = "BACKUP_SERVER_AUTO_START_DOC";
    public static final String BACKUP_SERVER_AUTO_START_FOLDER = "BACKUP_SERVER_AUTO_START_FOLDER";
    public static final String BACKUP_SERVER_AUTO_START_WEIXIN_IMAGE = "BACKUP_SERVER_AUTO_START_WEIXIN_IMAGE";
    public static final String BACKUP_SERVER_AUTO_START_WEIXIN_VIDEO = "BACKUP_SERVER_AUTO_START_WEIXIN_VIDEO";
    public static final String BACKUP_SERVER_AUTO_START_WEIXIN_DOC = "BACKUP_SERVER_AUTO_START_WEIXIN_DOC";
    public static final String BACKUP_SERVER_AUTO_START_WEIXIN_OTHER = "BACKUP_SERVER_AUTO_START_WEIXIN_OTHER";
    public static final String BACKUP_SERVER_ALBUM_FOLDER_ID = "BACKUP_SERVER_ALBUM_FOLDER_ID";
    public static final String BACKUP_SERVER_VIDEO_FOLDER_ID = "BACKUP_SERVER_VIDEO_FOLDER_ID";
    public static final String BACKUP_SERVER_FILES_FOLDER_ID = "BACKUP_SERVER_FILES_FOLDER_ID";
    public static final String BACKUP_SERVER_AUDIO_FOLDER_ID = "BACKUP_SERVER_AUDIO_FOLDER_ID";
    public static final String BACKUP_SERVER_DOC_FOLDER_ID = "BACKUP_SERVER_DOC_FOLDER_ID";
    public static final String BACKUP_SERVER_WECHAT_FOLDER_ID = "BACKUP_SERVER_WECHAT_FOLDER_ID";
    public static final String BACKUP_SERVER_STR = "BACKUP_SERVER_STR";
    public static final String BACKUP_SERVER_ID = "BACKUP_SERVER_ID";
    public static final String BACKUP_SERVER_NAME_PATH = "BACKUP_SERVER_NAME_PATH";
    public static final String BACKUP_SERVER_ID_PATH = "BACKUP_SERVER_ID_PATH";
    public static final String BACKUP_SERVER_MODEL_NAME = "BACKUP_SERVER_MODEL_NAME";
    public static final String BACKUP_SERVER_MODEL_ID = "BACKUP_SERVER_MODEL_ID";
    /**
     * 监听路径
     */
    public static final String BACKUP_ALBUM_PATHS = "BACKUP_ALBUM_PATHS";
    public static final String BACKUP_VIDEO_FOLDERS = "BACKUP_VIDEO_FOLDERS";
    public static final String BACKUP_FILE_FOLDERS = "BACKUP_FILE_FOLDERS";
    public static final String BACKUP_AUDIO_FOLDERS = "BACKUP_AUDIO_FOLDERS";
    public static final String BACKUP_DOC_FOLDERS = "BACKUP_DOC_FOLDERS";
    public static final String BACKUP_WECHAT_FOLDERS = "BACKUP_WECHAT_FOLDERS";
    public static final String BACKUP_LOCAL_FOLDERS = "BACKUP_LOCAL_FOLDERS";

    public static final String BACKUP_DEFAULT_PATH = "BACKUP_DEFAULT_PATH";

    public static final String UPLOAD_LOCAL_FOLDERS = "UPLOAD_LOCAL_FOLDERS";

    public static final String VIDEO_WATCH_PROGRESS = "VIDEO_WATCH_PROGRESS";
    public static final String VIDEO_WATCH_URL = "VIDEO_WATCH_URL";

    // separates key and value when a map is stored as a string set
    private static final String SEPARATOR = ";";


    /**
     * Guards loadData so that repeat calls without force keep the in-memory values instead of
     * rereading the file.
     */
    private static boolean initialized = false;
    /**
     * Opens the file named SP_NAME in multi-process mode; every accessor calls this anew instead
     * of holding a reference, so each call needs a Context.
     */
    public static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
    }
    /**
     * Scratch holder for the last serialized local-folder set; setBackupLocalFolders,
     * getBackupLocalFolders and addBackupLocalFolders each overwrite it, so its contents only
     * matter within one of those calls.
     */
    private static JSONArray array = new JSONArray();

    /**
     * Cache of local backup folders keyed by the id passed to the local-folder methods; a missing
     * entry means that list has not been read from preferences yet.
     */
    private static Map<Integer, Set<String>> localPaths = new HashMap<>();

    private static String mDefaultLocalRootPath = "";
    /**
     * Default true matches the default loadData uses when WIFI_ONLY was never written; volatile so
     * a change made on one thread is seen by readers on other threads.
     */
    private static volatile boolean wifiOnly = true;
    /**
     * Defaults to false, the same default loadData uses for the server-scoped WIFI_ONLY_BACKUP
     * key.
     */
    private static volatile boolean wifiOnly_backup = false;

    private static int serverIdentifier = SERVER_IDENTIFY_IP;
    /**
     * -1 means no explicit choice; getLanguage and getCurLocale then fall back to the device
     * locale.
     */
    private static int language = -1;

    private static boolean caseSensitive = false;
    private static boolean wholeWordMatching = false;
    private static boolean searchFromRoot = false;
    private static boolean searchFilesOnly = false;

    /**
     * Upload folders use one cached set and one serialized array across all task types;
     * addUploadLocalFolders and getUploadLocalFolders keep the two in step.
     */
    private static JSONArray uploadArray = new JSONArray();
    private static Set<String> uploadLocalPaths = new HashSet<>();

    public static boolean isWifiOnly() {
        return wifiOnly;
    }

    /**
     * Updates the in-memory flag before the commit, so isWifiOnly reflects the new value even if
     * the commit returns false; the key is server-scoped via getSpKey.
     */
    public static boolean setWifiOnly(boolean wifiOnly, Context context) {
        Configurations.wifiOnly = wifiOnly;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(getSpKey(WIFI_ONLY), Configurations.wifiOnly);
        return editor.commit();
    }

    public static int getServerIdentifier() {
        return serverIdentifier;
    }

    /**
     * Stored under the bare IDENTIFIER key, so the choice is shared across servers; the named
     * values are SERVER_IDENTIFY_IP and SERVER_IDENTIFY_ALIAS, but any int is accepted and stored.
     */
    public static boolean setServerIdentifier(int serverIdentifier, Context context) {
        Configurations.serverIdentifier = serverIdentifier;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putInt(IDENTIFIER, Configurations.serverIdentifier);
        return editor.commit();
    }

    public static final int LANGUAGE_ENGLISH = 0;
    public static final int LANGUAGE_SIMPLE_CHINESE = 1;
    public static final int LANGUAGE_TRADITIONAL_CHINESE = 2;

    /**
     * Accepts any int; values outside 0 to 2 make getCurLocale fall back to the device locale, and
     * negative ones also make getLanguage resolve the device locale again.
     */
    public static boolean setLanguage(int language, Context context) {
        Configurations.language = language;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putInt(LANGUAGE, Configurations.language);
        return editor.commit();
    }

    /**
     * Resolves the -1 sentinel lazily from the device locale and caches the result in the field
     * without committing it to preferences. Example: device locale en_US gives Locale.ENGLISH, so
     * the result is 0; zh_TW gives 2; zh_HK or fr_FR fall through to 1.
     */
    public static int getLanguage() {
        if (language < 0) {
            // Passing null works because getCurLocale does not read its Context; with language
            // still negative it lands in the default branch and asks loadDefaultLanguage.
            Locale locale = getCurLocale(null);
            if (locale.equals(Locale.ENGLISH)) {
                language = LANGUAGE_ENGLISH;
            } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                language = LANGUAGE_TRADITIONAL_CHINESE;
            } else {
                language = LANGUAGE_SIMPLE_CHINESE;
            }
        }
        return language;
    }

    /**
     * Maps the language code to a Locale; any code other than 0, 1 or 2, including the -1
     * sentinel, defers to the device locale through loadDefaultLanguage.
     */
    public static Locale getCurLocale(Context context) {
        switch (language) {
            case LANGUAGE_ENGLISH:
                return Locale.ENGLISH;
            case LANGUAGE_SIMPLE_CHINESE:
                return Locale.SIMPLIFIED_CHINESE;
            case LANGUAGE_TRADITIONAL_CHINESE:
                return Locale.TRADITIONAL_CHINESE;
            default:
                return loadDefaultLanguage();
        }
    }

    /**
     * Reduces the device locale to one of the three supported ones: any locale whose string form
     * starts with "en" (en, en_US, en_GB) becomes plain English, exactly zh_TW stays Traditional
     * Chinese, and everything else, zh_HK included, becomes Simplified Chinese.
     */
    private static Locale loadDefaultLanguage() {
        Locale locale = Locale.getDefault();
        String defLang = locale.toString();
        if (defLang.startsWith("en")) {
            return Locale.ENGLISH;
        }
        if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return locale;
        }
        return Locale.SIMPLIFIED_CHINESE;
    }

    /**
     * Copies stored settings into the static fields; skipped on repeat calls unless force is true.
     * The backup-folder and upload caches are not touched here; they load lazily in their own
     * getters.
     */
    public static void loadData(Context context, boolean force) {
        if (!initialized || force) {
            mDefaultLocalRootPath = getSP(context).getString(ROOT_DIR, "");
            wifiOnly = getSP(context).getBoolean(getSpKey(WIFI_ONLY), true);
            serverIdentifier = getSP(context).getInt(IDENTIFIER, SERVER_IDENTIFY_IP);
            // Reads back -1 when no language was chosen, which replaces any value getLanguage had
            // resolved and cached.
            language = getSP(context).getInt(LANGUAGE, -1);

            caseSensitive = getSP(context).getBoolean(SEARCH_CASE_SENSITIVE, false);
            wholeWordMatching = getSP(context).getBoolean(SEARCH_WHOLE_WORD_MATCHING, false);
            searchFromRoot = getSP(context).getBoolean(SEARCH_FROM_ROOT, false);
            searchFilesOnly = getSP(context).getBoolean(SEARCH_FILES_ONLY,false);
            wifiOnly_backup = getSP(context).getBoolean(getSpKey(WIFI_ONLY_BACKUP), false);

        }
        initialized = true;
    }

    /**
     * Defaults to true, so a fresh install or cleared data reads as a first launch until
     * setLaunched commits false.
     */
    public static boolean isFirstTimeLaunch(Context context) {
        return getSP(context).getBoolean(FIRST_LAUNCH, true);
    }

    public static boolean setLaunched(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(FIRST_LAUNCH, false);
        return editor.commit();
    }

    public static String getVersionName(Context context) {
        return getSP(context).getString(VERSION_NAME, "");
    }

    public static boolean setVersionName(String versionName, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(VERSION_NAME, versionName);
        return editor.commit();
    }

    /**
     * While any task of type 1 is running, scales the stored figure by 1024 and divides it by the
     * number of type 1 tasks in the transmitting list, giving a per-task share. Example: stored
     * 2.0 with 4 transmitting tasks gives 2.0 * 1024 / 4 = 512. With none running, the stored
     * value is returned unscaled.
     */
    public static float getDownloadSpeed(Context context) {
        if (TaskUtil.getInstance().getRunningTaskList(1).size() > 0) {
            return getSP(context).getFloat(DOWNLOAD_SPEED, 0)*1024 / TaskUtil.getInstance().getTransmissingTaskList(1).size();
        } else {
            return getSP(context).getFloat(DOWNLOAD_SPEED, 0);
        }
    }

    /**
     * Raw stored value with no scaling or division; 0 when never set.
     */
    public static float getDownloadSpeedShow(Context context) {
        return getSP(context).getFloat(DOWNLOAD_SPEED, 0);
    }

    /**
     * The speed setters write only to preferences; there is no static mirror, so the speed getters
     * read the file on every call.
     */
    public static boolean setDownloadSpeed(float speed, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putFloat(DOWNLOAD_SPEED, speed);
        return editor.commit();
    }

    /**
     * Same scheme as getDownloadSpeed but with task type 0; example: stored 1.5 with 3
     * transmitting tasks gives 1.5 * 1024 / 3 = 512.
     */
    public static float getUploadSpeed(Context context) {
        if (TaskUtil.getInstance().getRunningTaskList(0).size() > 0) {
            return getSP(context).getFloat(UPLOAD_SPEED, 0)*1024 / TaskUtil.getInstance().getTransmissingTaskList(0).size();
        } else {
            return getSP(context).getFloat(UPLOAD_SPEED, 0);
        }
    }

    public static float getUploadSpeedShow(Context context) {
        return getSP(context).getFloat(UPLOAD_SPEED, 0);
    }

    public static boolean setUploadSpeed(float speed, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putFloat(UPLOAD_SPEED, speed);
        return editor.commit();
    }

    public static String getDefaultLocalRootPath() {
        return mDefaultLocalRootPath;
    }

    /**
     * Stored under the bare ROOT_DIR key, so the path is shared by all servers; loadData supplies
     * an empty string when none was set.
     */
    public static boolean setDefaultLocalRootPath(String rootPath, Context context) {
        mDefaultLocalRootPath = rootPath;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(ROOT_DIR, mDefaultLocalRootPath);
        return editor.commit();
    }

    public static boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * The four search flags are global rather than server-scoped and take effect in memory at
     * once; they are read back from the file only by loadData.
     */
    public static boolean setCaseSensitive(boolean caseSensitive, Context context) {
        Configurations.caseSensitive = caseSensitive;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(SEARCH_CASE_SENSITIVE, Configurations.caseSensitive);
        return editor.commit();
    }

    public static boolean isWholeWordMatching() {
        return wholeWordMatching;
    }

    public static boolean setWholeWordMatching(boolean wholeWordMatching, Context context) {
        Configurations.wholeWordMatching = wholeWordMatching;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(SEARCH_WHOLE_WORD_MATCHING, Configurations.wholeWordMatching);
        return editor.commit();
    }

    public static boolean isSearchFromRoot() {
        return searchFromRoot;
    }

    public static boolean setSearchFromRoot(boolean searchFromRoot, Context context) {
        Configurations.searchFromRoot = searchFromRoot;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(SEARCH_FROM_ROOT, Configurations.searchFromRoot);
        return editor.commit();
    }

    public static boolean isSearchFilesOnly() {
        return searchFilesOnly;
    }

    public static boolean setSearchFilesOnly(boolean searchFilesOnly, Context context) {
        Configurations.searchFilesOnly = searchFilesOnly;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(SEARCH_FILES_ONLY, Configurations.searchFilesOnly);
        return editor.commit();
    }

    /**
     * backup service
     *
     * @param context
     * @param entity
     */
    public synchronized static boolean setBackupPathEntity(BackupPathEntity entity,Context context) {
        // Synchronized on the class together with removeBackupPath, so a save and a removal do not
        // interleave their edits; all twelve fields go into one commit. The entity's
        // wechatBackupPath is written under BACKUP_SERVER_WECHAT_FOLDER_ID.
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(BACKUP_SERVER_STR, entity.serverString);
        editor.putString(BACKUP_SERVER_ID, entity.serverId);
        editor.putString(BACKUP_SERVER_NAME_PATH, entity.namePath);
        editor.putString(BACKUP_SERVER_ID_PATH, entity.idPath);
        editor.putString(BACKUP_SERVER_MODEL_NAME, entity.modelName);
        editor.putString(BACKUP_SERVER_MODEL_ID, entity.modelId);
        editor.putString(BACKUP_SERVER_ALBUM_FOLDER_ID, entity.photoCategoryId);
        editor.putString(BACKUP_SERVER_VIDEO_FOLDER_ID, entity.videoCategoryId);
        editor.putString(BACKUP_SERVER_FILES_FOLDER_ID, entity.folderCategoryId);
        editor.putString(BACKUP_SERVER_AUDIO_FOLDER_ID, entity.audioCategoryId);
        editor.putString(BACKUP_SERVER_DOC_FOLDER_ID, entity.docCategoryId);
        editor.putString(BACKUP_SERVER_WECHAT_FOLDER_ID, entity.wechatBackupPath);
        return editor.commit();
    }

    public static BackupPathEntity getBackupPathEntity(Context context) {
        // Every field is read with "" as default, so with nothing saved each constructor argument
        // is an empty string rather than null.
        String serverString = getSP(context).getString(BACKUP_SERVER_STR, "");
        String serverId = getSP(context).getString(BACKUP_SERVER_ID, "");
        String namePath = getSP(context).getString(BACKUP_SERVER_NAME_PATH, "");
        String idPath = getSP(context).getString(BACKUP_SERVER_ID_PATH, "");
        String serverName = getSP(context).getString(BACKUP_SERVER_MODEL_NAME, "");
        String serverModelId = getSP(context).getString(BACKUP_SERVER_MODEL_ID, "");
        String photoFolderId = getSP(context).getString(BACKUP_SERVER_ALBUM_FOLDER_ID, "");
        String videoFolderId = getSP(context).getString(BACKUP_SERVER_VIDEO_FOLDER_ID, "");
        String folderCategoryId = getSP(context).getString(BACKUP_SERVER_FILES_FOLDER_ID, "");
        String audioCategoryId = getSP(context).getString(BACKUP_SERVER_AUDIO_FOLDER_ID, "");
        String docCategoryId = getSP(context).getString(BACKUP_SERVER_DOC_FOLDER_ID, "");
        String wechatBackupPath = getSP(context).getString(BACKUP_SERVER_WECHAT_FOLDER_ID, "");
        return new BackupPathEntity(serverString, serverId, namePath, idPath, serverName, serverModelId,
                photoFolderId, videoFolderId, folderCategoryId, audioCategoryId, docCategoryId, wechatBackupPath);
    }

    public synchronized static boolean removeBackupPath(Context context) {
        // Removes the server, path, model and album, video and files folder-id keys in one commit;
        // later getBackupPathEntity calls see "" for those fields.
        Log.e(TAG, "removeBackupPath: ");
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.remove(BACKUP_SERVER_STR);
        editor.remove(BACKUP_SERVER_ID);
        editor.remove(BACKUP_SERVER_NAME_PATH);
        editor.remove(BACKUP_SERVER_ID_PATH);
        editor.remove(BACKUP_SERVER_MODEL_NAME);
        editor.remove(BACKUP_SERVER_MODEL_ID);
        editor.remove(BACKUP_SERVER_ALBUM_FOLDER_ID);
        editor.remove(BACKUP_SERVER_VIDEO_FOLDER_ID);
        editor.remove(BACKUP_SERVER_FILES_FOLDER_ID);
        return editor.commit();
    }

    /**
     * login
     *
     * @param isLocal  是否在局域网
     * @param nickname nickname
     * @param password password
     */
    public static boolean AccountLegal(boolean isLocal, String nickname, String password) {
        // On the local network the credentials are not checked at all; otherwise both nickname and
        // password must be non-null and non-empty, so ("bob", "") is rejected.
        if (isLocal) {
            return true;
        } else {
            return !(TextUtils.isEmpty(nickname) || TextUtils.isEmpty(password));
        }
    }

    /**
     * Encodes each entry as key;value, e.g. "/sdcard/DCIM" mapped to "42" becomes
     * "/sdcard/DCIM;42"; a null map yields an empty set, which clears the stored list when
     * written.
     */
    private static Set<String> convertMapToSet(HashMap<String, String> map) {
        Set<String> set = new HashSet<>();
        if (map != null) {
            for (Map.Entry<String, String> entity : map.entrySet()) {
                set.add(entity.getKey() + SEPARATOR + entity.getValue());
            }
        }
        return set;
    }

    /**
     * Inverse of convertMapToSet: only strings that split into exactly two parts become entries.
     * "a;b" maps a to b, while "a;b;c" (a separator inside a key or value) and "a;" (split drops
     * the trailing empty part) are skipped. A null set yields an empty map.
     */
    private static HashMap<String, String> convertSetToMap(Set<String> set) {
        HashMap<String, String> map = new HashMap<>();
        if (set != null) {
            for (String str : set) {
                String[] strs = str.split(SEPARATOR);
                if (strs.length == 2) {
                    map.put(strs[0], strs[1]);
                }
            }
        }
        return map;
    }

    /**
     * Codes: 0 album, 1 video, 3 audio, 4 doc, 5 WeChat, 6 files; any other code, 2 included,
     * leaves set null and yields an empty map. Each call builds a fresh map, so edits must be
     * saved through setBackupMonitorPath.
     */
    public static HashMap<String, String> getBackupMonitorPath(Context context, int i) {
        Set<String> set = null;
        switch (i) {
            case 0:
                set = getSP(context).getStringSet(getSpKey(BACKUP_ALBUM_PATHS), null);
                break;
            case 1:
                set = getSP(context).getStringSet(getSpKey(BACKUP_VIDEO_FOLDERS), null);
                break;
            case 6:
                set = getSP(context).getStringSet(getSpKey(BACKUP_FILE_FOLDERS), null);
                break;
            case 5:
                set = getSP(context).getStringSet(getSpKey(BACKUP_WECHAT_FOLDERS), null);
                break;
            case 4:
                set = getSP(context).getStringSet(getSpKey(BACKUP_DOC_FOLDERS), null);
                break;
            case 3:
                set = getSP(context).getStringSet(getSpKey(BACKUP_AUDIO_FOLDERS), null);
                break;
            default:
                break;
        }
        if (set != null) {
            return convertSetToMap(set);
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * Uses the same code table as getBackupMonitorPath and replaces the whole stored set; an
     * unknown code leaves the editor empty and just returns the commit result.
     */
    public static boolean setBackupMonitorPath(Context context, HashMap<String, String> map, int i) {
        SharedPreferences.Editor editor = getSP(context).edit();

        switch (i) {
            case 0:
                editor.putStringSet(getSpKey(BACKUP_ALBUM_PATHS), convertMapToSet(map));
                break;
            case 1:
                editor.putStringSet(getSpKey(BACKUP_VIDEO_FOLDERS), convertMapToSet(map));
                break;
            case 5:
                editor.putStringSet(getSpKey(BACKUP_WECHAT_FOLDERS), convertMapToSet(map));
                break;
            case 4:
                editor.putStringSet(getSpKey(BACKUP_DOC_FOLDERS), convertMapToSet(map));
                break;
            case 3:
                editor.putStringSet(getSpKey(BACKUP_AUDIO_FOLDERS), convertMapToSet(map));
                break;
            case 6:
                editor.putStringSet(getSpKey(BACKUP_FILE_FOLDERS), convertMapToSet(map));
                break;
            default:
                break;
        }
        return editor.commit();
    }

    /**
     * Maps codes 0 to 10 to per-category auto-start keys (2 is contacts, 7 to 10 the WEIXIN ones,
     * 5 has no key); unmapped codes return false without reading. Stored keys are server-scoped
     * and default to false.
     */
    public static boolean getAutoBackup(Context context, int i) {
        String key = null;
        switch (i) {
            case 0:
                key = BACKUP_SERVER_AUTO_START_PHOTO;
                break;
            case 1:
                key = BACKUP_SERVER_AUTO_START_VIDEO;
                break;
            case 3:
                key = BACKUP_SERVER_AUTO_START_AUDIO;
                break;
            case 4:
                key = BACKUP_SERVER_AUTO_START_DOC;
                break;
            case 2:
                key = BACKUP_SERVER_AUTO_START_CONTACT;
                break;
            case 6:
                key = BACKUP_SERVER_AUTO_START_FOLDER;
                break;
            case 7:
                key = BACKUP_SERVER_AUTO_START_WEIXIN_IMAGE;
                break;
            case 8:
                key = BACKUP_SERVER_AUTO_START_WEIXIN_VIDEO;
                break;
            case 10:
                key = BACKUP_SERVER_AUTO_START_WEIXIN_OTHER;
                break;
            case 9:
                key = BACKUP_SERVER_AUTO_START_WEIXIN_DOC;
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(key)) {
            return getSP(context).getBoolean(getSpKey(key), false);
        }
        return false;
    }

    /**
     * Mirrors getAutoBackup's code table; for an unmapped code nothing is written and false is
     * returned.
     */
    public static boolean setAutoBackup(Context context, int i, boolean value) {
        String key = null;
        switch (i) {
            case 0:
                key = BACKUP_SERVER_AUTO_START_PHOTO;
                break;
            case 1:
                key = BACKUP_SERVER_AUTO_START_VIDEO;
                break;
            case 3:
                key = BACKUP_SERVER_AUTO_START_AUDIO;
                break;
            case 4:
                key = BACKUP_SERVER_AUTO_START_DOC;
                break;
            case 2:
                key = BACKUP_SERVER_AUTO_START_CONTACT;
                break;
            case 6:
                key = BACKUP_SERVER_AUTO_START_FOLDER;
                break;
            case 7:
                key = BACKUP_SERVER_AUTO_START_WEIXIN_IMAGE;
                break;
            case 8:
                key = BACKUP_SERVER_AUTO_START_WEIXIN_VIDEO;
                break;
            case 10:
                key = BACKUP_SERVER_AUTO_START_WEIXIN_OTHER;
                break;
            case 9:
                key = BACKUP_SERVER_AUTO_START_WEIXIN_DOC;
                break;
            default:
                break;
        }

        Log.e(TAG, "setAutoBackup: " + key);
        if (!TextUtils.isEmpty(key)) {
            return getSP(context).edit().putBoolean(getSpKey(key), value).commit();
        }
        return false;
    }
    /**
     * Remembers a local folder used for uploads.
     * 
     * @param mcontext
     * @param path
     * @param taskType
     */
    public static void addUploadLocalFolders(Context mcontext, String path, int taskType) {
        // Null or empty paths are ignored. The path joins the shared set, which is then serialized
        // whole through fastjson into a JSON array string and stored under the key for taskType;
        // the commit result is discarded. Example: set {"/a"} plus "/b" stores ["/a","/b"], in
        // HashSet iteration order.
        if (path != null && path.length() != 0) {

            if (uploadLocalPaths == null) {
                uploadLocalPaths = new HashSet<>();
            }
            uploadLocalPaths.add(path);
            uploadArray = JSONArray.parseArray(JSON.toJSONString(uploadLocalPaths));
            SharedPreferences.Editor editor = getSP(mcontext).edit();
            editor.putString(getSpKey(UPLOAD_LOCAL_FOLDERS + taskType), uploadArray.toString());
            editor.commit();
        }
    }

    public static Set<String> getUploadLocalFolders(Context mcontext, int taskType) {
        // Reads preferences only while the cached set is empty; once it holds paths, the cached
        // set is returned directly. The returned set is the live cache, so changes made by a
        // caller show up in later calls.
        if (uploadLocalPaths == null || uploadLocalPaths.size() == 0) {
            uploadLocalPaths = new HashSet<>();
            uploadArray = JSONArray.parseArray(getSP(mcontext).getString( getSpKey(UPLOAD_LOCAL_FOLDERS + taskType), ""));
            Set<String> set = null;
            // Turns a missing or empty stored array into an empty set, so the cache is never left
            // null here.
            if (uploadArray != null && uploadArray.size() > 0) {
                List<String> list = JSONObject.parseArray(uploadArray.toJSONString(), String.class);
                set = new HashSet<>(list);
            } else {
                set = new HashSet<>();
            }
            uploadLocalPaths.addAll(set);
        }
        return uploadLocalPaths;
    }
    /**
     * Scopes a key to the current server: WIFI_ONLY becomes "u_cloud_" + Contracts.BASIC_URL +
     * "_WIFI_ONLY", so a different BASIC_URL reads a separate set of these settings. Ids are
     * appended directly, e.g. BACKUP_LOCAL_FOLDERS with id 3 ends in "_BACKUP_LOCAL_FOLDERS3".
     */
    public static String getSpKey(String key){
        return "u_cloud" + "_" + Contracts.BASIC_URL + "_" + key;
    }

    public static boolean isWifiOnlyBackUp() {
        return wifiOnly_backup;
    }

    /**
     * Server-scoped like WIFI_ONLY; the volatile field is set before the commit.
     */
    public static boolean setWifiOnlyBackUp(boolean wifiOnly, Context context) {
        wifiOnly_backup = wifiOnly;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(getSpKey(WIFI_ONLY_BACKUP), wifiOnly);
        return editor.commit();
    }

    public static boolean setDefalutBackupPath(String path, Context context){
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(getSpKey(BACKUP_DEFAULT_PATH), path);
        return editor.commit();
    }

    /**
     * Server-scoped; reads back "" when no default backup path was stored.
     */
    public static String getDefalutBackupPath(Context context){
        return getSP(context).getString(getSpKey(BACKUP_DEFAULT_PATH), "");
    }

    public static boolean getAllAutoBackup(Context context) {
        return true;
    }

    /**
     * An empty set resets the cached list for id; otherwise the paths are merged into the existing
     * cached set, or, with none cached, the caller's set itself becomes the cache. Example: cached
     * {"/a"} plus {"/b"} stores ["/a","/b"]. The whole set is then serialized and written under
     * the server-scoped key with id appended.
     */
    public static boolean setBackupLocalFolders(Context context, int id, Set set) {
        if (set.size() == 0) {
            localPaths.put(id, new HashSet<String>());
        } else if (localPaths.get(id) != null) {
            Set<String> paths = localPaths.get(id);
            paths.addAll(set);
            localPaths.put(id, paths);
        } else {
            localPaths.put(id, set);
        }
        array = JSONArray.parseArray(JSON.toJSONString(localPaths.get(id)));

        SharedPreferences.Editor editor = getSP(context).edit();
        // The fallback stores "" so getBackupLocalFolders reads it back as an empty set.
        if (array != null) {
            editor.putString(getSpKey(BACKUP_LOCAL_FOLDERS) + id, array.toString());
        } else {
            editor.putString(getSpKey(BACKUP_LOCAL_FOLDERS) + id, "");
        }

        return editor.commit();

    }

    /**
     * Writes the same server-scoped BACKUP_WECHAT_FOLDERS key as setBackupMonitorPath with code 5,
     * replacing its whole set.
     */
    public static boolean setBackupWeChatFolders(HashMap<String, String> map, Context context){
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putStringSet(getSpKey(BACKUP_WECHAT_FOLDERS), convertMapToSet(map));
        return editor.commit();
    }

    /**
     * Loads the list for id on first request and caches it, empty when nothing is stored; later
     * calls skip preferences. Returns the live cached set, so caller edits change the cache.
     */
    public static Set getBackupLocalFolders(Context context, int id) {
        if (localPaths.get(id) == null) {
            array = JSONArray.parseArray(getSP(context).getString(getSpKey(BACKUP_LOCAL_FOLDERS) + id, ""));
            Set<String> set = null;
            if (array != null && array.size() > 0) {
                List<String> list = JSONObject.parseArray(array.toJSONString(), String.class);
                set = new HashSet<>(list);
            } else {
                set = new HashSet<>();
            }
            localPaths.put(id, set);
        }
        return localPaths.get(id);
    }

    /**
     * Adds dir to the cached set for id, creating the set if absent, and rewrites the full JSON
     * array; only the in-memory set is consulted, so the written array holds exactly what the
     * cache has for id.
     */
    public static void addBackupLocalFolders(Context mcontext, int id, String dir) {
        if (localPaths.get(id) != null) {
            localPaths.get(id).add(dir);
        } else {
            Set<String> set = new HashSet<>();
            set.add(dir);
            localPaths.put(id, set);
        }
        array = JSONArray.parseArray(JSON.toJSONString(localPaths.get(id)));
        SharedPreferences.Editor editor = getSP(mcontext).edit();
        editor.putString(getSpKey(BACKUP_LOCAL_FOLDERS) + id, array.toString());
        editor.commit();
    }
    
    /**
     * Stored under a server-scoped key; returns the commit result boxed as Boolean.
     */
    public static Boolean setContactLastUpdateTime(long l, Context mcontext){
        SharedPreferences.Editor editor = getSP(mcontext).edit();
        editor.putLong(getSpKey(CLASTUPDATETIME), l);
        return editor.commit();
    }
    
    /**
     * -1 means no time has been stored for the current server.
     */
    public static long getContactLastUpdateTime(Context mcontext){
        return getSP(mcontext).getLong(getSpKey(CLASTUPDATETIME), -1);
    }

    public static boolean setContactBackupNum(Context mcontext,String s){
        SharedPreferences.Editor editor = getSP(mcontext).edit();
        editor.putString(getSpKey(CONTACT_BACKUP_NUM), s);
        return editor.commit();
    }

    /**
     * Kept as a string under a server-scoped key; returns "" when unset.
     */
    public static String getContactBackupNum(Context context){
        return getSP(context).getString(getSpKey(CONTACT_BACKUP_NUM), "");
    }

}
