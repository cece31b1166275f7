/*
 * Classifies file names by their lowercase last extension into integer type codes, then maps those
 * codes to drawable icons, string labels and coarse MIME groups; it also offers path comparison,
 * size formatting, folder sizing and deletion helpers. getFileExtension is the central classifier,
 * and getResIdForExtension, getMIMEType and checkFileType each switch on its result, while
 * getFileExtensionAll uses a separate, broader set of tables that yields only four media
 * categories. The static field last is shared state: getFileExtensionChar writes it, and setAlways
 * and setDefault use it as a preference key prefix, so an extension must be read before a default
 * opener is stored. getMediaData and readFile query the platform media store through RxJava.
 */
package cn.fentelin.udrive.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import com.owncloud.android.lib.common.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * All members are static; the only mutable one is last, which is written without any
 * synchronization and is shared by every caller.
 */
public class FileUtil {

    private static final String REG_ILLEGAL_FOLDER = ".*[\n\r //]+.*";

    //text & doc
    public static final int EXTENSION_HTML = 1;
    /**
     * The EXTENSION_ codes are case labels in the switches of getResIdForExtension, getMIMEType
     * and checkFileType, so each value must stay distinct. Codes 1 to 4 and 11 to 14 and 26 stand
     * for groups of extensions held in arrays; the others stand for one extension each.
     */
    public static final int EXTENSION_PPT = 2;
    public static final int EXTENSION_TXT = 3;
    public static final int EXTENSION_DOC = 4;

    //otherType
    public static final int EXTENSION_UNKNOWN = 0;
    /**
     * Every extension string here includes the leading dot and is lowercase, because each lookup
     * compares against name.substring(lastIndexOf('.')) after toLowerCase; an entry with an
     * uppercase letter or without the dot would never match.
     */
    private static final String HTML_EXTENSIONS = ".html";

    /*                                    PPT                                  */
    private static final String[] PPT_EXTENSIONS = new String[]{".pptx", ".pptm", ".ppt", ".potx", ".potm", ".pot", ".ppsx", ".ppsm", ".pps", ".ppam", ".ppa"};

    /*                                    DOCUMENT                                  */
    private static final String[] DOCUMENT_EXTENSIONS = new String[]{".doc", ".docx"};

    /*                                    IMAGE                                  */
    public static final int EXTENSION_IMAGE = 11;
    /**
     * getFileExtension checks this array before the single-image constants, so any extension
     * listed here yields the group code EXTENSION_IMAGE rather than a more specific code.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[]{".jpeg", ".bmp", ".tif", ".pcx", ".tga", ".exif", ".fpx", ".svg", ".cdr", ".pcd", ".dxf", ".ufo", ".eps", ".raw", ".wmf", ".webp",".avif",".apng"};

    /*                                    AUDIO                                  */
    public static final int EXTENSION_AUDIO = 12;
    private static final String[] AUDIO_EXTENSIONS = new String[]{".m4a", ".cd", ".ogg", ".asf", ".ape", ".flac", ".aac"};

    /*                                    VIDEO                                  */
    public static final int EXTENSION_VIDEO = 13;
    /**
     * checkVideoName accepts these plus mp4, mov, wmv and avi; getFileExtension gives these the
     * group code EXTENSION_VIDEO and the four others their own codes, which getMIMEType folds back
     * into the video group.
     */
    private static final String[] VIDEO_EXTENSIONS = new String[]{".3gp", ".rmvb", ".mkv", ".rm", ".vob", ".asf", ".asx", ".mpg", ".mpeg", ".mpe", ".m4v", ".flv", ".f4v", ".ts"};

    /*                                    others                                  */
    private static final String[] TEXT_EXTENSIONS = new String[]{".txt", ".ini", ".text"};

    private static final String XML_EXTENSIONS = ".xml";
    public static final int EXTENSION_XML = 16;
    private static final String CHM_EXTENSIONS = ".chm";
    public static final int EXTENSION_CHM = 17;
    private static final String SKETCH_EXTENSIONS = ".sketch";
    public static final int EXTENSION_SKETCH = 18;
    private static final String JSON_EXTENSIONS = ".json";
    public static final int EXTENSION_JSON = 19;
    private static final String H_EXTENSIONS = ".h";
    public static final int EXTENSION_H = 20;
    private static final String DEB_EXTENSIONS = ".deb";
    public static final int EXTENSION_DEB = 21;
    private static final String XD_EXTENSIONS = ".xd";
    public static final int EXTENSION_XD = 22;
    private static final String PDF_EXTENSIONS = ".pdf";
    public static final int EXTENSION_PDF = 23;
    private static final String DWG_EXTENSIONS = ".dwg";
    public static final int EXTENSION_DWG = 24;
    private static final String PSD_EXTENSIONS = ".psd";
    public static final int EXTENSION_PSD = 25;
    private static final String[] ZIP_EXTENSIONS = new String[]{".rar", ".zip", ".7z"};
    public static final int EXTENSION_ZIP = 26;
    private static final String C_EXTENSIONS = ".c";
    public static final int EXTENSION_C = 27;
    private static final String DMG_EXTENSIONS = ".dmg";
    public static final int EXTENSION_DMG = 28;
    private static final String CSS_EXTENSIONS = ".css";
    public static final int EXTENSION_CSS = 29;
    private static final String AI_EXTENSIONS = ".ai";
    public static final int EXTENSION_AI = 30;
    private static final String EXE_EXTENSIONS = ".exe";
    public static final int EXTENSION_EXE = 15;
    private static final String RP_EXTENSIONS = ".rp";
    public static final int EXTENSION_RP = 31;
    private static final String[] EXCEL_EXTENSIONS = new String[]{".xlsx", ".xlsm", ".xlsb", ".xltx", ".xltm", ".xls", ".xlt", ".xml", ".xlam", ".xla", ".xlw", ".xlr"};
    public static final int EXTENSION_EXCEL = 14;
    private static final String MD_EXTENSIONS = ".md";
    public static final int EXTENSION_MD = 32;
    private static final String BT_EXTENSIONS = ".bt";
    public static final int EXTENSION_BT = 33;
    private static final String WPS_EXTENSIONS = ".wps";
    public static final int EXTENSION_WPS = 34;
    private static final String AEP_EXTENSIONS = ".aep";
    public static final int EXTENSION_AEP = 35;
    private static final String PRPROG_EXTENSIONS = ".prproj";
    public static final int EXTENSION_PRPROG = 36;
    private static final String TTF_EXTENSIONS = ".ttf";
    public static final int EXTENSION_TTF = 37;
    private static final String F_3DS_EXTENSIONS = ".3ds";
    public static final int EXTENSION_3DS = 38;
    private static final String CDR_EXTENSIONS = ".cdr";
    public static final int EXTENSION_CDR = 39;
    private static final String DLL_EXTENSIONS = ".dll";
    public static final int EXTENSION_DLL = 40;
    private static final String CMD_EXTENSIONS = ".cmd";
    public static final int EXTENSION_CMD = 41;
    private static final String PY_EXTENSIONS = ".py";
    public static final int EXTENSION_PY = 42;
    private static final String VCF_EXTENSIONS = ".vcf";
    public static final int EXTENSION_VCF = 43;
    private static final String GHO_EXTENSIONS = ".gho";
    public static final int EXTENSION_GHO = 44;
    private static final String LOG_EXTENSIONS = ".log";
    public static final int EXTENSION_LOG = 45;
    private static final String JAVA_EXTENSIONS = ".java";
    public static final int EXTENSION_JAVA = 46;
    private static final String SQL_EXTENSIONS = ".sql";
    public static final int EXTENSION_SQL = 47;
    private static final String ASP_EXTENSIONS = ".asp";
    public static final int EXTENSION_ASP = 48;
    private static final String JS_EXTENSIONS = ".js";
    public static final int EXTENSION_JS = 49;
    private static final String BAT_EXTENSIONS = ".bat";
    public static final int EXTENSION_BAT = 50;
    private static final String CPP_EXTENSIONS = ".cpp";
    public static final int EXTENSION_CPP = 51;
    private static final String MDF_EXTENSIONS = ".mdf";
    public static final int EXTENSION_MDF = 52;
    private static final String JAR_EXTENSIONS = ".jar";
    public static final int EXTENSION_JAR = 53;
    private static final String PHP_EXTENSIONS = ".php";
    public static final int EXTENSION_PHP = 54;
    private static final String IPA_EXTENSIONS = ".ipa";
    public static final int EXTENSION_IPA = 55;
    private static final String DEF_EXTENSIONS = ".def";
    public static final int EXTENSION_DEF = 56;
    private static final String ISO_EXTENSIONS = ".iso";
    public static final int EXTENSION_ISO = 57;
    private static final String PNG_EXTENSIONS = ".png";
    public static final int EXTENSION_PNG = 58;
    private static final String JPG_EXTENSIONS = ".jpg";
    public static final int EXTENSION_JPG = 59;
    private static final String GIF_EXTENSIONS = ".gif";
    public static final int EXTENSION_GIF = 60;
    private static final String BMP_EXTENSIONS = ".bmp";
    public static final int EXTENSION_BMP = 61;
    private static final String WAV_EXTENSIONS = ".wav";
    public static final int EXTENSION_WAV = 62;
    private static final String MP3_EXTENSIONS = ".mp3";
    public static final int EXTENSION_MP3 = 63;
    private static final String WMA_EXTENSIONS = ".wma";
    public static final int EXTENSION_WMA = 64;
    private static final String MP4_EXTENSIONS = ".mp4";
    public static final int EXTENSION_MP4 = 65;
    private static final String MOV_EXTENSIONS = ".mov";
    public static final int EXTENSION_MOV = 66;
    private static final String WMV_EXTENSIONS = ".wmv";
    public static final int EXTENSION_WMV = 67;
    private static final String AVI_EXTENSIONS = ".avi";
    public static final int EXTENSION_AVI = 68;
    private static final String APK_EXTENSIONS = ".apk";
    public static final int EXTENSION_APK = 69;
    private static final String JSP_EXTENSIONS = ".jsp";
    public static final int EXTENSION_JSP = 70;
    private static final String PKG_EXTENSIONS = ".pkg";
    public static final int EXTENSION_PKG = 71;
    private static final String LIB_EXTENSIONS = ".lib";
    public static final int EXTENSION_LIB = 72;

    /**
     * Public list used three ways: checkDocumentName tests names against it, and getMediaData and
     * readFile turn each entry into one LIKE clause of a media store query. Because the entries
     * are pasted into that SQL text, they must not contain a single quote.
     */
    public static final String[] DOC_DOCUMENT_EXTENSIONS = new String[]{".doc", ".docx", ".pdf", ".txt", ".dot", ".dotx", ".xls", ".xlsx", ".csv", ".xlt", ".xltx", ".ppt", ".pptx", ".pps", ".ppsx", ".pot", ".potx", ".ini", ".log"};

    /**
     * Takes the text from the last dot and lowercases it, so "Clip.MKV" gives ".mkv" and returns
     * true, while "clip" has no dot and returns false. A null name throws on lastIndexOf.
     */
    public static boolean checkVideoName(String name){
        int start = name.lastIndexOf(".");
        if(start==-1){
            return false;
        }
        name = name.substring(start);
        name = name.toLowerCase();
        return ArrayContains(VIDEO_EXTENSIONS, name) ||(MP4_EXTENSIONS.equals(name)) || (MOV_EXTENSIONS.equals(name)) || (WMV_EXTENSIONS.equals(name)) || (AVI_EXTENSIONS.equals(name));
    }

    /**
     * Same extension rule as checkVideoName: "song.FLAC" becomes ".flac" and is found in
     * AUDIO_EXTENSIONS; wav, mp3 and wma are matched through their single constants.
     */
    public static boolean checkAudioName(String name){
        int start = name.lastIndexOf(".");
        if(start==-1){
            return false;
        }
        name = name.substring(start);
        name = name.toLowerCase();
        return ArrayContains(AUDIO_EXTENSIONS, name) || WAV_EXTENSIONS.equals(name) || MP3_EXTENSIONS.equals(name) || WMA_EXTENSIONS.equals(name);
    }

    /**
     * "photo.JPG" becomes ".jpg" and matches JPG_EXTENSIONS; other image types are looked up in
     * IMAGE_EXTENSIONS.
     */
    public static boolean checkImageName(String name){
        int start = name.lastIndexOf(".");
        if(start==-1){
            return false;
        }
        name = name.substring(start);
        name = name.toLowerCase();
        return ArrayContains(IMAGE_EXTENSIONS, name) || PNG_EXTENSIONS.equals(name) || JPG_EXTENSIONS.equals(name) || GIF_EXTENSIONS.equals(name) || BMP_EXTENSIONS.equals(name);
    }

    /**
     * A name counts as a document if its lowercase extension appears in TEXT_EXTENSIONS or
     * DOC_DOCUMENT_EXTENSIONS, so "notes.ini" and "sheet.csv" both return true.
     */
    public static boolean checkDocumentName(String name){
        int start = name.lastIndexOf(".");
        if(start==-1){
            return false;
        }
        name = name.substring(start);
        name = name.toLowerCase();
        return ArrayContains(TEXT_EXTENSIONS, name) || ArrayContains(DOC_DOCUMENT_EXTENSIONS, name);
    }

    /**
     * A null or empty file name gives EXTENSION_UNKNOWN before the String overload runs; the file
     * argument itself must not be null.
     */
    public static int getFileExtension(AbsFile file) {
        String name = file.getFileName();
        if (TextUtils.isEmpty(name)) {
            return EXTENSION_UNKNOWN;
        }
        return getFileExtension(name);
    }

    /**
     * Returns one EXTENSION_ code for the last extension of the name, or EXTENSION_UNKNOWN for a
     * null or empty name, a name without a dot, or an extension found in no table.
     */
    public static int getFileExtension(String name) {
        if (TextUtils.isEmpty(name)) {
            return EXTENSION_UNKNOWN;
        }
        int start = name.lastIndexOf('.');
        if (start < 0) {
            return EXTENSION_UNKNOWN;
        }
        // Only the part after the last dot counts, so "backup.tar.gz" yields ".gz" and ends as
        // EXTENSION_UNKNOWN, and "Report.PDF" yields ".pdf".
        String extension = name.substring(start).toLowerCase();
        // Checks run top to bottom and the first match returns. An extension listed in more than
        // one table therefore takes the code of the earliest check, so reordering these blocks can
        // change results.
        if (extension.equals(HTML_EXTENSIONS)) {
            return EXTENSION_HTML;
        }
        if (extension.equals(XML_EXTENSIONS)) {
            return EXTENSION_XML;
        }
        if (ArrayContains(EXCEL_EXTENSIONS, extension)) {
            return EXTENSION_EXCEL;
        }
        if (extension.equals(EXE_EXTENSIONS)) {
            return EXTENSION_EXE;
        }
        if (extension.equals(PDF_EXTENSIONS)) {
            return EXTENSION_PDF;
        }
        if (extension.equals(PSD_EXTENSIONS)) {
            return EXTENSION_PSD;
        }
        if (ArrayContains(ZIP_EXTENSIONS, extension)) {
            return EXTENSION_ZIP;
        }
        if (ArrayContains(PPT_EXTENSIONS, extension)) {
            return EXTENSION_PPT;
        }
        if (ArrayContains(TEXT_EXTENSIONS, extension)) {
            return EXTENSION_TXT;
        }
        if (ArrayContains(DOCUMENT_EXTENSIONS, extension)) {
            return EXTENSION_DOC;
        }
        if (ArrayContains(IMAGE_EXTENSIONS, extension)) {
            return EXTENSION_IMAGE;
        }
        if (ArrayContains(VIDEO_EXTENSIONS, extension)) {
            return EXTENSION_VIDEO;
        }
        if (ArrayContains(AUDIO_EXTENSIONS, extension)) {
            return EXTENSION_AUDIO;
        }

        if (extension.equals(PNG_EXTENSIONS)) {
            return EXTENSION_PNG;
        }
        if (extension.equals(JPG_EXTENSIONS)) {
            return EXTENSION_JPG;
        }
        if (extension.equals(MP3_EXTENSIONS)) {
            return EXTENSION_MP3;
        }
        if (extension.equals(MP4_EXTENSIONS)) {
            return EXTENSION_MP4;
        }
        if (extension.equals(GIF_EXTENSIONS)) {
            return EXTENSION_GIF;
        }

        if (extension.equals(CHM_EXTENSIONS)) {
            return EXTENSION_CHM;
        }

        if (extension.equals(SKETCH_EXTENSIONS)) {
            return EXTENSION_SKETCH;
        }

        if (extension.equals(JSON_EXTENSIONS)) {
            return EXTENSION_JSON;
        }

        if (extension.equals(H_EXTENSIONS)) {
            return EXTENSION_H;
        }

        if (extension.equals(DEB_EXTENSIONS)) {
            return EXTENSION_DEB;
        }

        if (extension.equals(XD_EXTENSIONS)) {
            return EXTENSION_XD;
        }

        if (extension.equals(DWG_EXTENSIONS)) {
            return EXTENSION_DWG;
        }

        if (extension.equals(C_EXTENSIONS)) {
            return EXTENSION_C;
        }

        if (extension.equals(DMG_EXTENSIONS)) {
            return EXTENSION_DMG;
        }

        if (extension.equals(CSS_EXTENSIONS)) {
            return EXTENSION_CSS;
        }


        if (extension.equals(AI_EXTENSIONS)) {
            return EXTENSION_AI;
        }

        if (extension.equals(RP_EXTENSIONS)) {
            return EXTENSION_RP;
        }

        if (extension.equals(MD_EXTENSIONS)) {
            return EXTENSION_MD;
        }

        if (extension.equals(BT_EXTENSIONS)) {
            return EXTENSION_BT;
        }

        if (extension.equals(WPS_EXTENSIONS)) {
            return EXTENSION_WPS;
        }

        if (extension.equals(AEP_EXTENSIONS)) {
            return EXTENSION_AEP;
        }

        if (extension.equals(PRPROG_EXTENSIONS)) {
            return EXTENSION_PRPROG;
        }

        if (extension.equals(TTF_EXTENSIONS)) {
            return EXTENSION_TTF;
        }

        if (extension.equals(F_3DS_EXTENSIONS)) {
            return EXTENSION_3DS;
        }
        if (extension.equals(CDR_EXTENSIONS)) {
            return EXTENSION_CDR;
        }
        if (extension.equals(DLL_EXTENSIONS)) {
            return EXTENSION_DLL;
        }
        if (extension.equals(CMD_EXTENSIONS)) {
            return EXTENSION_CMD;
        }
        if (extension.equals(PY_EXTENSIONS)) {
            return EXTENSION_PY;
        }
        if (extension.equals(VCF_EXTENSIONS)) {
            return EXTENSION_VCF;
        }
        if (extension.equals(GHO_EXTENSIONS)) {
            return EXTENSION_GHO;
        }
        if (extension.equals(LOG_EXTENSIONS)) {
            return EXTENSION_LOG;
        }
        if (extension.equals(JAVA_EXTENSIONS)) {
            return EXTENSION_JAVA;
        }
        if (extension.equals(SQL_EXTENSIONS)) {
            return EXTENSION_SQL;
        }
        if (extension.equals(ASP_EXTENSIONS)) {
            return EXTENSION_ASP;
        }
        if (extension.equals(JS_EXTENSIONS)) {
            return EXTENSION_JS;
        }
        if (extension.equals(BAT_EXTENSIONS)) {
            return EXTENSION_BAT;
        }
        if (extension.equals(CPP_EXTENSIONS)) {
            return EXTENSION_CPP;
        }
        if (extension.equals(MDF_EXTENSIONS)) {
            return EXTENSION_MDF;
        }
        if (extension.equals(JAR_EXTENSIONS)) {
            return EXTENSION_JAR;
        }
        if (extension.equals(PHP_EXTENSIONS)) {
            return EXTENSION_PHP;
        }
        if (extension.equals(IPA_EXTENSIONS)) {
            return EXTENSION_IPA;
        }
        if (extension.equals(DEF_EXTENSIONS)) {
            return EXTENSION_DEF;
        }
        if (extension.equals(ISO_EXTENSIONS)) {
            return EXTENSION_ISO;
        }
        if (extension.equals(BMP_EXTENSIONS)) {
            return EXTENSION_BMP;
        }
        if (extension.equals(WAV_EXTENSIONS)) {
            return EXTENSION_WAV;
        }
        if (extension.equals(WMA_EXTENSIONS)) {
            return EXTENSION_WMA;
        }
        if (extension.equals(MOV_EXTENSIONS)) {
            return EXTENSION_MOV;
        }
        if (extension.equals(WMV_EXTENSIONS)) {
            return EXTENSION_WMV;
        }
        if (extension.equals(AVI_EXTENSIONS)) {
            return EXTENSION_AVI;
        }
        if (extension.equals(APK_EXTENSIONS)) {
            return EXTENSION_APK;
        }
        if (extension.equals(JSP_EXTENSIONS)) {
            return EXTENSION_JSP;
        }
        if (extension.equals(PKG_EXTENSIONS)) {
            return EXTENSION_PKG;
        }
        if (extension.equals(PRPROG_EXTENSIONS)) {
            return EXTENSION_PRPROG;
        }
        if (extension.equals(LIB_EXTENSIONS)) {
            return EXTENSION_LIB;
        }
        // Reached for any extension absent from all tables, including a bare trailing dot such as
        // "file.", which yields ".".
        return EXTENSION_UNKNOWN;
    }

    /**
     * A null file gets the generic icon instead of throwing; otherwise the directory flag is
     * checked before the name is used.
     */
    public static int getResIdForExtension(AbsFile file) {
        if (file == null) {
            return R.drawable.ufile_other_icon;
        }
        return getResIdForExtension(file.getFileName(), file.isDirectory());
    }
    /**
     * Directories always get the folder icon, whatever dots their name contains, so "photos.jpg"
     * as a folder still shows a folder.
     */
    public static int getResIdForExtension(String name, boolean isDirectory) {
        if (isDirectory) {
            return R.drawable.ufile_folder_icon;
        }
        int ext = getFileExtension(name);

        // Codes that have no case here fall to the generic icon; this includes EXTENSION_UNKNOWN
        // and EXTENSION_XML.
        switch (ext) {
            case EXTENSION_HTML:
                return R.drawable.ufile_html_icon;
            case EXTENSION_PPT:
                return R.drawable.ufile_ppt_icon;
            case EXTENSION_TXT:
                return R.drawable.ufile_txt_icon;
            case EXTENSION_DOC:
                return R.drawable.ufile_word_icon;
            case EXTENSION_IMAGE:
                return R.drawable.ufile_picture_icon;
            case EXTENSION_VIDEO:
                return R.drawable.ufile_video_icon;
            case EXTENSION_AUDIO:
                return R.drawable.ufile_music_icon;
            case EXTENSION_EXE:
                return R.drawable.ufile_exe_icon;
            case EXTENSION_PNG:
                return R.drawable.ufile_png_icon;
            case EXTENSION_JPG:
                return R.drawable.ufile_jpg_icon;
            case EXTENSION_MP3:
                return R.drawable.ufile_mp3_icon;
            case EXTENSION_MP4:
                return R.drawable.ufile_mp4_icon;
            case EXTENSION_GIF:
                return R.drawable.ufile_gif_icon;
            case EXTENSION_EXCEL:
                return R.drawable.ufile_excel_icon;
            case EXTENSION_CHM:
                return R.drawable.ufile_chm_icon;
            case EXTENSION_SKETCH:
                return R.drawable.ufile_sketch_icon;
            case EXTENSION_JSON:
                return R.drawable.ufile_json_icon;
            case EXTENSION_H:
                return R.drawable.ufile_h_icon;
            case EXTENSION_DEB:
                return R.drawable.ufile_deb_icon;
            case EXTENSION_XD:
                return R.drawable.ufile_xd_icon;
            case EXTENSION_PDF:
                return R.drawable.ufile_pdf_icon;
            case EXTENSION_DWG:
                return R.drawable.ufile_dwg_icon;
            case EXTENSION_PSD:
                return R.drawable.ufile_psd_icon;
            case EXTENSION_ZIP:
                return R.drawable.ufile_zip_icon;
            case EXTENSION_C:
                return R.drawable.ufile_c_icon;
            case EXTENSION_DMG:
                return R.drawable.ufile_dmg_icon;
            case EXTENSION_CSS:
                return R.drawable.ufile_css_icon;
            case EXTENSION_AI:
                return R.drawable.ufile_ai_icon;
            case EXTENSION_RP:
                return R.drawable.ufile_rp_icon;
            case EXTENSION_MD:
                return R.drawable.ufile_md_icon;
            case EXTENSION_BT:
                return R.drawable.ufile_bt_icon;
            case EXTENSION_WPS:
                return R.drawable.ufile_wps_icon;
            case EXTENSION_AEP:
                return R.drawable.ufile_aep_icon;
            case EXTENSION_PRPROG:
                return R.drawable.ufile_prproj_icon;
            case EXTENSION_TTF:
                return R.drawable.ufile_tff_icon;
            case EXTENSION_3DS:
                return R.drawable.ufile_3ds_icon;
            case EXTENSION_CDR:
                return R.drawable.ufile_cdr_icon;
            case EXTENSION_DLL:
                return R.drawable.ufile_dll_icon;
            case EXTENSION_CMD:
                return R.drawable.ufile_cmd_icon;
            case EXTENSION_PY:
                return R.drawable.ufile_py_icon;
            case EXTENSION_VCF:
                return R.drawable.ufile_vcf_icon;
            case EXTENSION_GHO:
                return R.drawable.ufile_gho_icon;
            case EXTENSION_LOG:
                return R.drawable.ufile_log_icon;
            case EXTENSION_JAVA:
                return R.drawable.ufile_java_icon;
            case EXTENSION_SQL:
                return R.drawable.ufile_sql_icon;
            case EXTENSION_ASP:
                return R.drawable.ufile_asp_icon;
            case EXTENSION_JS:
                return R.drawable.ufile_js_icon;
            case EXTENSION_BAT:
                return R.drawable.ufile_bat_icon;
            case EXTENSION_CPP:
                return R.drawable.ufile_cpp_icon;
            case EXTENSION_MDF:
                return R.drawable.ufile_mdf_icon;
            case EXTENSION_JAR:
                return R.drawable.ufile_jar_icon;
            case EXTENSION_PHP:
                return R.drawable.ufile_php_icon;
            case EXTENSION_IPA:
                return R.drawable.ufile_ipa_icon;
            case EXTENSION_DEF:
                return R.drawable.ufile_def_icon;
            case EXTENSION_ISO:
                return R.drawable.ufile_iso_icon;
            case EXTENSION_BMP:
                return R.drawable.ufile_bmp_icon;
            case EXTENSION_WAV:
                return R.drawable.ufile_wav_icon;
            case EXTENSION_WMA:
                return R.drawable.ufile_wma_icon;
            case EXTENSION_MOV:
                return R.drawable.ufile_mov_icon;
            case EXTENSION_WMV:
                return R.drawable.ufile_wmv_icon;
            case EXTENSION_AVI:
                return R.drawable.ufile_avi_icon;
            case EXTENSION_APK:
                return R.drawable.ufile_apk_icon;
            case EXTENSION_JSP:
                return R.drawable.ufile_jsp_icon;
            case EXTENSION_PKG:
                return R.drawable.ufile_pkg_icon;
            case EXTENSION_LIB:
                return R.drawable.ufile_lib_icon;
            default:
                return R.drawable.ufile_other_icon;

        }
    }

    /**
     * Linear scan with exact, case-sensitive equals, so callers lowercase the value first. A null
     * value returns false because no element equals null.
     */
    private static boolean ArrayContains(String[] array, String value) {
        for (String s : array) {
            if (s.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unit labels indexed by the number of times getSizeFormat divided by 1024; five entries cover
     * bytes through terabytes.
     */
    private static final String[] strLevel = new String[]{"B", "KB", "MB", "GB", "TB"};

    /**
     * Works in tenths of a unit, using integer arithmetic to keep one decimal digit. For 1536
     * bytes, s starts at 15360, one division gives 15 with index 1, and the result is "1.5 KB";
     * for 500, s is 5000, no division happens, and the result is "500 B". Inputs below 1024 TB
     * keep index within the five labels, and size times 10 must fit in a long.
     */
    public static String getSizeFormat(long size) {
        long s = size * 10;
        int index = 0;
        // The loop continues while the current value, in tenths, is at least 1024 whole units,
        // which means at least 10240 tenths.
        while (s / (1024 * 10) > 0) {
            // Multiplying by 10 before dividing by 10240 keeps tenths across the step. For
            // 1048576, it goes 10485760 to 10240 to 10, which prints as "1.0 MB"; each step
            // truncates rather than rounds.
            s = s * 10 / (1024 * 10);
            index++;
        }
        // Plain bytes are printed as a whole number; larger units use float division, so they
        // always show a decimal, for example "2.0 GB".
        if (index == 0) {
            return s / 10 + " " + strLevel[index];
        }
        return s / 10f + " " + strLevel[index];
    }

    /**
     * The input is taken in KB, since it is multiplied by 1024 before formatting. For example,
     * 1536 becomes 1572864 bytes and prints as "1.5 MB/s".
     */
    public static String getSpeedFormat(long speed) {
        return getSizeFormat(speed * 1024) + "/s";
    }

    /**
     * The constant names double as MIME top-level types in getMIMEString via toString, so renaming
     * a constant changes the produced MIME string.
     */
    public enum MIMETYPE {unknown, text, image, audio, video, zip, apk}

    public static String getMIMEString(AbsFile file) {
        String s = (getMIMEType(file).toString().equals(MIMETYPE.unknown.toString()) ? "*" : getMIMEType(file).toString());
        s += ("/*");
        return s;
    }

    public static String getMIMEString(String name) {
        String s = (getMIMEType(name).toString().equals(MIMETYPE.unknown.toString()) ? "*" : getMIMEType(name).toString());
        s += ("/*");
        return s;
    }

    /**
     * Folds the detailed codes into the enum groups. Word, slide, HTML and plain-text codes all
     * become text, and codes with no case, such as PDF or ZIP, become unknown.
     */
    public static MIMETYPE getMIMEType(AbsFile file) {
        int extension = getFileExtension(file);
        switch (extension) {
            case EXTENSION_HTML:
            case EXTENSION_TXT:
            case EXTENSION_DOC:
            case EXTENSION_PPT:
                return MIMETYPE.text;
            case EXTENSION_IMAGE:
                return MIMETYPE.image;
            case EXTENSION_VIDEO:
                return MIMETYPE.video;
            case EXTENSION_AUDIO:
                return MIMETYPE.audio;
            case EXTENSION_PNG:
            case EXTENSION_JPG:
            case EXTENSION_GIF:
            case EXTENSION_BMP:
                return MIMETYPE.image;
            case EXTENSION_MP3:
            case EXTENSION_WAV:
            case EXTENSION_WMA:
                return MIMETYPE.audio;
            case EXTENSION_MP4:
            case EXTENSION_MOV:
            case EXTENSION_WMV:
            case EXTENSION_AVI:
                return MIMETYPE.video;
            default:
                return MIMETYPE.unknown;
        }
    }

    /**
     * Same mapping as the AbsFile overload; the two switches must be kept in step so that a name
     * and its file give the same group.
     */
    public static MIMETYPE getMIMEType(String name) {
        int extension = getFileExtension(name);
        switch (extension) {
            case EXTENSION_HTML:
            case EXTENSION_TXT:
            case EXTENSION_DOC:
            case EXTENSION_PPT:
                return MIMETYPE.text;
            case EXTENSION_IMAGE:
                return MIMETYPE.image;
            case EXTENSION_VIDEO:
                return MIMETYPE.video;
            case EXTENSION_AUDIO:
                return MIMETYPE.audio;
            case EXTENSION_PNG:
            case EXTENSION_JPG:
            case EXTENSION_GIF:
            case EXTENSION_BMP:
                return MIMETYPE.image;
            case EXTENSION_MP3:
            case EXTENSION_WAV:
            case EXTENSION_WMA:
                return MIMETYPE.audio;
            case EXTENSION_MP4:
            case EXTENSION_MOV:
            case EXTENSION_WMV:
            case EXTENSION_AVI:
                return MIMETYPE.video;
            default:
                return MIMETYPE.unknown;
        }

    }

    /**
     * Returns a string resource id for the category label, not a type code. Slide and text files
     * are labelled as documents, and anything unlisted gets R.string.unknown_text.
     */
    public static int checkFileType(String name) {
        int type = getFileExtension(name);
        switch (type) {
            case EXTENSION_DOC:
            case EXTENSION_PPT:
            case EXTENSION_TXT:
                return R.string.doc;
            case EXTENSION_AUDIO:
                return R.string.audio;
            case EXTENSION_VIDEO:
                return R.string.video;
            case EXTENSION_IMAGE:
                return R.string.pictures;
            case EXTENSION_PNG:
            case EXTENSION_JPG:
            case EXTENSION_GIF:
            case EXTENSION_BMP:
                return R.string.pictures;
            case EXTENSION_MP3:
            case EXTENSION_WAV:
            case EXTENSION_WMA:
                return R.string.audio;
            case EXTENSION_MP4:
            case EXTENSION_MOV:
            case EXTENSION_WMV:
            case EXTENSION_AVI:
                return R.string.video;
            default:
                return R.string.unknown_text;
        }
    }

    /**
     * Keeps, in their original order, the entries of single that match no entry of multiple under
     * compareFolderName. Duplicates within single are all kept, and an empty multiple returns
     * every entry of single.
     */
    public static List<String> findExclusiveFolderIgnoreEnding(Collection<String> multiple, Collection<String> single) {
        List<String> unique = new ArrayList<>();
        for (String uf : single) {
            if (isFolderInSetIgnoreEnding(multiple, uf)) {
                continue;
            }
            unique.add(uf);
        }
        return unique;
    }

    /**
     * Linear search with compareFolderName, so "/a/" matches "/a". An empty set or a null
     * folderName returns false.
     */
    public static boolean isFolderInSetIgnoreEnding(Collection<String> set, String folderName) {
        for (String s : set) {
            if (compareFolderName(s, folderName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips at most one trailing separator from each side before comparing, so "/a/" equals "/a"
     * but "/a//" does not; a null on either side returns false.
     */
    public static boolean fileNameEqualsIgnoreEnding(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s1.endsWith(File.separator)) {
            s1 = s1.substring(0, s1.length() - 1);
        }
        if (s2.endsWith(File.separator)) {
            s2 = s2.substring(0, s2.length() - 1);
        }
        return s1.equals(s2);
    }

    /**
     * Returns the parent path without a trailing separator. "/a/b/" gives "/a", while "/a", "a",
     * "/" and an empty or null path give null, because a separator at index 0 or none at all is
     * treated as having no parent.
     */
    public static String getFolderPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (path.endsWith(File.separator)) {
                if (path.equals(File.separator)) {
                    return null;
                }
                path = path.substring(0, path.length() - 1);
            }
            int index = path.lastIndexOf(File.separator);

            // An index of 0 means the only separator is the root one, so top-level entries such as
            // "/a" have no reported parent.
            if (index <= 0) {
                return null;
            }
            return path.substring(0, index);
        }
        return null;
    }

    /**
     * Returns the last path segment. "/a/b/" gives "b", and "/a" gives null for the same index
     * rule as getFolderPath, so top-level names are not returned.
     */
    public static String getFolderName(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (path.endsWith(File.separator)) {
                if (path.equals(File.separator)) {
                    return null;
                }
                path = path.substring(0, path.length() - 1);
            }
            int index = path.lastIndexOf(File.separator);

            if (index <= 0) {
                return null;
            }
            return path.substring(index + 1, path.length());
        }
        return null;
    }

    /**
     * Same trailing-separator rule as fileNameEqualsIgnoreEnding: one separator is stripped from
     * each side, and a null on either side returns false.
     */
    public static boolean compareFolderName(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s1.endsWith(File.separator)) {
            s1 = s1.substring(0, s1.length() - 1);
        }
        if (s2.endsWith(File.separator)) {
            s2 = s2.substring(0, s2.length() - 1);
        }
        return s1.equals(s2);
    }

    /**
     * True only when inferiorFolder lies strictly below superiorFolder. "/tt" with "/tt/ffgh"
     * passes the first check, "/tt/" with "/tt/ffgh" passes the second, and "/tt" with "/ttx",
     * "/tt/" or "/tt" itself returns false. Neither argument may be null.
     */
    public static boolean isSuperiorFolder(String superiorFolder, String inferiorFolder) {
        if (inferiorFolder.startsWith(superiorFolder)) {
            //Compare from first character, eg： /tt/  /tt/ffgh:true   /tt/3 /tt ffgh:false
            String subString = inferiorFolder.substring(superiorFolder.length());
            if (subString.startsWith(File.separator) && subString.length() > 1) {
                return true;
            }
            if (superiorFolder.endsWith(File.separator) && subString.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The arguments are in the opposite order from isSuperiorFolder: the child path comes first
     * and the parent second.
     */
    public static boolean isSubFolder(String subFile, String parentFile) {
        return isSuperiorFolder(parentFile, subFile);
    }

    /**
     * A folder name is rejected when it is empty or null, or contains a space, a slash or a
     * newline; every other string is accepted.
     */
    public static boolean isFolderLegal(CharSequence folder) {
        if (TextUtils.isEmpty(folder)) {
            return false;
        }
        String name = folder.toString();
        if (name.contains(" ")) {
            return false;
        }
        if (name.contains("/")) {
            return false;
        }
        if (name.contains("\n")) {
            return false;
        }
        return true;
    }

    /**
     * Returns the lowercase extension with its dot, or "" when the name has no dot. The file and
     * its name must not be null.
     */
    public static String getFileExtensionChar(AbsFile file) {
        String name = file.getFileName();
        int start = name.lastIndexOf('.');
        if (start < 0) {
            return "";
        }
        // Also records the extension in last; a name without a dot returns early and leaves last
        // unchanged.
        String extension = last = name.substring(start).toLowerCase();
        return extension;
    }

    public static String getFileExtensionChar(String name) {

        int start = name.lastIndexOf('.');
        if (start < 0) {
            return "";
        }
        // Same side effect as the AbsFile overload: setAlways and setDefault use the extension
        // recorded here.
        String extension = last = name.substring(start).toLowerCase();
        return extension;
    }

    /**
     * Holds the extension from the most recent getFileExtensionChar call that found a dot, for
     * example ".pdf". It starts as "" and serves as the key prefix for the stored default opener.
     */
    private static String last = "";

    /**
     * Stores the chosen package, activity name and label under the keys last, last+"name" and
     * last+"app_name". getFileExtensionChar must run first for the intended file, or the values
     * land under whatever extension was read last.
     */
    public static void setAlways(String pkg, String name, String app_name, Context context) {
        SharedPreferencesUtils.getinstance(context).setStringValue(last, pkg);
        SharedPreferencesUtils.getinstance(context).setStringValue(last + "name", name);
        SharedPreferencesUtils.getinstance(context).setStringValue(last + "app_name", app_name);
    }

    /**
     * Writes "" to the three keys of the current last extension, which makes hasAlways return null
     * for that extension.
     */
    public static void setDefault(Context context) {
        SharedPreferencesUtils.getinstance(context).setStringValue(last, "");
        SharedPreferencesUtils.getinstance(context).setStringValue(last + "name", "");
        SharedPreferencesUtils.getinstance(context).setStringValue(last + "app_name", "");
    }

    /**
     * Reads the three values stored by setAlways for ext, which should be in getFileExtensionChar
     * form such as ".pdf". It returns null only when all three equal "", as after setDefault;
     * otherwise it returns package, name and label, in that order.
     */
    public static String[] hasAlways(String ext, Context context) {
        String pkg = SharedPreferencesUtils.getinstance(context).getStringValue(ext);
        String name = SharedPreferencesUtils.getinstance(context).getStringValue(ext + "name");
        String app_name = SharedPreferencesUtils.getinstance(context).getStringValue(ext + "app_name");
        if ("".equals(pkg) && "".equals(name) && "".equals(app_name)) {
            return null;
        }
        String[] info = new String[3];
        info[0] = pkg;
        info[1] = name;
        info[2] = app_name;

        return info;
    }

    /**
     * Returns 1 when the package name contains the fixed package fragment, and 0 for any other
     * package.
     */
    public static int selectApp(String pkg) {
        if (pkg.contains("cn.wps.moffice")) {
            return 1;
        }
        return 0;
    }

    /**
     * Finds apps that can view files of this name's extension by querying ACTION_VIEW against a
     * placeholder file. The file is named "mytext" plus the extension and sits in the UFile folder
     * on external storage.
     */
    public static List<ResolveInfo> getOpenApps(String filename, Context context) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile" + File.separator + "mytext" + getFileExtensionChar(filename);
        File file = new File(path);
        // The placeholder may stay empty because only its URI and extension are used for matching.
        // createNewFile does not create the UFile directory, and a failure here is only printed.
        if (!file.exists()) {    //这个空文件允许为空
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File data = new File(path);
        Uri contentUri;
        // API 24 and above get a FileProvider content URI, whose authority must match a provider
        // declared for the app; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            contentUri = FileProvider.getUriForFile(context, "cn.fentelin.udrive.provider", data);
        } else {
            contentUri = Uri.fromFile(data);
        }

        List<ResolveInfo> appInfos = new ArrayList<>();

        Intent switchIntent = new Intent(Intent.ACTION_VIEW);
        switchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        switchIntent.setData(contentUri);
        // Returns the activities the package manager resolves for the intent; the list is not
        // filtered or sorted here.
        return context.getPackageManager().queryIntentActivities(switchIntent, 8192);
    }

    /**
     * Same as the String overload, except that the extension comes from the AbsFile name; both
     * overloads update last through getFileExtensionChar.
     */
    public static List<ResolveInfo> getOpenApps(AbsFile absFile, Context context) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile" + File.separator + "mytext" + getFileExtensionChar(absFile);
        File file = new File(path);
        if (!file.exists()) {    //这个空文件允许为空
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File data = new File(path);
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= 24) {
            contentUri = FileProvider.getUriForFile(context, "cn.fentelin.udrive.provider", data);
        } else {
            contentUri = Uri.fromFile(data);
        }

        List<ResolveInfo> appInfos = new ArrayList<>();
        Intent switchIntent = new Intent(Intent.ACTION_VIEW);
        switchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        switchIntent.setData(contentUri);
        return context.getPackageManager().queryIntentActivities(switchIntent, 8192);
    }

    /**
     * Recursively sums the lengths of all regular files below file. If file is not a readable
     * directory, listFiles yields null and the resulting exception is caught, so that call
     * contributes what it has summed so far, which is 0 at the top level.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Depth-first delete: each child is removed with deleteThisPath true, so passing false empties
     * the folder but keeps it. It returns false for an empty path or when an exception is thrown,
     * and true otherwise, even if individual delete calls failed.
     */
    public static boolean deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFolderFile(files[i].getAbsolutePath(), true);
                    }
                }
                // A directory is removed only once it is empty, because File.delete cannot remove
                // a non-empty directory; any child that failed to delete therefore keeps its
                // parent in place.
                if (deleteThisPath) {
                    if (!file.isDirectory()) {
                        file.delete();
                    } else {
                        if (file.listFiles().length == 0) {
                            file.delete();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes only the regular files directly inside path: subdirectories and their contents, and
     * path itself, are kept. A path that is not a directory makes listFiles return null, and the
     * resulting exception is only printed.
     */
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            try {
                File file = new File(path);
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {

                    if (!files[i].isDirectory()) {
                        files[i].delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a cold Observable that queries the media store when subscribed, on whatever scheduler
     * the caller applies. Mode 2 lists audio, mode 3 lists video, and mode 5 lists documents
     * matching DOC_DOCUMENT_EXTENSIONS, newest first; any other mode yields an empty list.
     */
    public static Observable<List<AbsFile>> getMediaData(int mode, Context context) {

        // This list is created once per getMediaData call and captured by the mapper, so every
        // subscription to the returned Observable appends to the same list.
        List<AbsFile> files = new ArrayList<>();
        return Observable.just(context).map(new Func1<Context, List<AbsFile>>() {
            @Override
            public List<AbsFile> call(Context s) {
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = null;
                // Audio rows are sorted by the IS_MUSIC column and video rows by display name;
                // every row's DATA path becomes a LocalFileAdapter.
                if (mode == 2) {
                    cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.IS_MUSIC);
                } else if (mode == 3) {
                    cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.VideoColumns.DISPLAY_NAME);
                } else if (mode == 5) {
                    // The filter becomes "(DATA LIKE '%.doc' or DATA LIKE '%.docx' or ... or DATA
                    // LIKE '%.log')", with the parenthesis opened on the first entry and closed on
                    // the last, so DOC_DOCUMENT_EXTENSIONS needs at least two entries for it to
                    // balance.
                    Uri[] uris = new Uri[]{MediaStore.Files.getContentUri("external")};
                    String[] filters = new String[]{MediaStore.Images.Media.DATA};
                    StringBuilder sb = new StringBuilder("");
                    for (int i = 0; i < DOC_DOCUMENT_EXTENSIONS.length; i++) {
                        if (i == 0) {
                            sb.append("(" + MediaStore.Images.Media.DATA + " LIKE '%" + DOC_DOCUMENT_EXTENSIONS[i] + "'");
                        } else if (i == DOC_DOCUMENT_EXTENSIONS.length - 1) {
                            sb.append(" or " + MediaStore.Images.Media.DATA + " LIKE '%" + DOC_DOCUMENT_EXTENSIONS[i] + "')");
                        } else {
                            sb.append(" or " + MediaStore.Images.Media.DATA + " LIKE '%" + DOC_DOCUMENT_EXTENSIONS[i] + "'");
                        }
                    }
                    // Runs once, for the single external Files URI. A null cursor makes the whole
                    // mapping emit null instead of a list.
                    for (int i = 0; i < 1; i++) {
                        Cursor cursor1 = contentResolver.query(uris[i], filters, sb.toString(), null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
                        if (cursor1 == null) {
                            return null;
                        }
                        while (cursor1.moveToNext()) {
                            String data = cursor1.getString(cursor1.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                            //data格式：/storage/emulated/0/aaa/bbb.jpg
                            try {
                                AbsFile absFile = new LocalFileAdapter(new LocalServer(BaseApplication.getThis()), new File(data));
                                // Document entries with a reported size of 0 are dropped, and rows
                                // whose LocalFileAdapter cannot be built are skipped silently.
                                if (absFile.getFileSize() > 0) {
                                    files.add(absFile);
                                }
                            } catch (Exception e) {

                            }
                        }
                        cursor1.close();
                    }
                }
                // In mode 5 cursor is still null here, so the documents gathered above are
                // returned. An audio or video query that returns no rows also returns the list as
                // it stands.
                if (cursor == null || cursor.getCount() == 0) {
                    return files;
                }
                while (cursor.moveToNext()) {
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    //data格式：/storage/emulated/0/aaa/bbb.jpg
                    try {
                        AbsFile absFile = new LocalFileAdapter(new LocalServer(BaseApplication.getThis()), new File(data));
                        files.add(absFile);
                    } catch (Exception e) {

                    }
                }
                cursor.close();
                return files;
            }
        });
    }


    /**
     * Receives the parent folders of matching documents, on the Android main thread.
     */
    public interface IReadCallBack {
        void callBack(List<String> data);
    }

    /**
     * Queries documents matching DOC_DOCUMENT_EXTENSIONS on the io scheduler, then hands the
     * parent folder of each one to callBack on the main thread. The filters argument is not read;
     * the query always uses DOC_DOCUMENT_EXTENSIONS.
     */
    public static void readFile(String[] filters, Context context, IReadCallBack callBack) {
        Observable ob = Observable.just(context).map(new Func1<Context, List<String>>() {
            @Override
            public List<String> call(Context s) {
                List<String> files = new ArrayList<>();
                Uri[] uris = new Uri[]{MediaStore.Files.getContentUri("external")};
                String[] _filters = new String[]{MediaStore.Audio.AudioColumns.DATA};
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < DOC_DOCUMENT_EXTENSIONS.length; i++) {
                    if (i == 0) {
                        sb.append("(" + MediaStore.Files.FileColumns.DATA + " LIKE '%" + DOC_DOCUMENT_EXTENSIONS[i] + "'");
                    } else if (i == DOC_DOCUMENT_EXTENSIONS.length - 1) {
                        sb.append(" or " + MediaStore.Files.FileColumns.DATA + " LIKE '%" + DOC_DOCUMENT_EXTENSIONS[i] + "')");
                    } else {
                        sb.append(" or " + MediaStore.Files.FileColumns.DATA + " LIKE '%" + DOC_DOCUMENT_EXTENSIONS[i] + "'");
                    }
                }
                ContentResolver contentResolver = context.getContentResolver();
                for (int i = 0; i < 1; i++) {
                    Cursor cursor = contentResolver.query(uris[i], _filters, sb.toString(), null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
                    if (cursor == null) {
                        return null;
                    }
                    // The rows arrive sorted by DATE_ADDED descending and are read from last to
                    // first, so the list ends up oldest first.
                    boolean hasFile = cursor.moveToLast();
                    if (hasFile) {
                        do {
                            files.add(cursor.getString(0));
                        } while (cursor.moveToPrevious());
                    }
                    cursor.close();
                }
                return files;

            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
        // A null result from a missing cursor becomes an empty list for the callback. Errors are
        // only printed, and callBack is not invoked for them.
        ob.subscribe(new Action1<List<String>>() {
            @Override
            public void call(List<String> files) {
                List<String> files1 = new ArrayList<>();

                if (files != null)
                for (String s : files) {
                    // Cuts each path at its last slash, so "/storage/emulated/0/aaa/bbb.doc" gives
                    // "/storage/emulated/0/aaa". A folder appears once for every matching file in
                    // it, since duplicates are not removed.
                    files1.add(s.substring(0, s.lastIndexOf("/")));
                }
                callBack.callBack(files1);

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * A null file returns 0, which equals EXTENSION_UNKNOWN.
     */
    public static int getFileExtensionAll(AbsFile absFile) {
        if (absFile == null) {
            return 0;
        }
        return getFileExtensionAll(absFile.getFileName());
    }

    /**
     * These tables are used only by getFileExtensionAll and are broader than the ones above; for
     * example, ".psd", ".png" and ".gif" all count as images here.
     */
    private static final String[] WECHAT_IMAGE_EXTENSIONS = new String[]{".webp", ".bmp", ".pcx", ".tif", ".jpeg", ".tga", ".exif", ".fpx", ".svg", ".psd", ".cdr", ".pcd", ".dxf", ".ufo", ".eps", ".al", ".raw", ".png", ".wmf", ".flic", ".gif", ".jpg"};
    private static final String[] WECHAT_VIDEO_EXTENSIONS = new String[]{".mp4", ".3gp", ".rmvb", ".mkv", ".rm", ".mov", ".vob", ".mp4", ".wmv", ".asf", ".asx", ".mpg", ".mpeg", ".mpe", ".m4v", ".avi", ".dat", ".flv", ".f4v", ".ts", ".dv"};
    public static final String[] WECHAT_DOCUMENT_EXTENSIONS = new String[]{".doc", ".docx", ".pdf", ".txt", ".dot", ".dotx", ".xls", ".xlsx", ".csv", ".xlt", ".xltx", ".ppt", ".pptx", ".pps", ".ppsx", ".pot", ".potx", ".txt", ".ini", ".log"};
    private static final String[] WECHAT_AUDIO_EXTENSIONS = new String[]{".m4a", ".mp3", ".wav", ".cd", ".ogg", ".asf", ".wma", ".ape", ".flac", ".aac"};

    /**
     * Returns only EXTENSION_IMAGE, EXTENSION_VIDEO, EXTENSION_AUDIO, EXTENSION_DOC or
     * EXTENSION_UNKNOWN, checking the tables in that order, so ".asf", which is listed for both
     * video and audio, resolves to video. The name must not be null.
     */
    public static int getFileExtensionAll(String name) {
        int start = name.lastIndexOf('.');
        if (start < 0) {
            return EXTENSION_UNKNOWN;
        }
        String extension = name.substring(start).toLowerCase();
        if (ArrayContains(WECHAT_IMAGE_EXTENSIONS, extension)) {
            return EXTENSION_IMAGE;
        }
        if (ArrayContains(WECHAT_VIDEO_EXTENSIONS, extension)) {
            return EXTENSION_VIDEO;
        }
        if (ArrayContains(WECHAT_AUDIO_EXTENSIONS, extension)) {
            return EXTENSION_AUDIO;
        }
        if (ArrayContains(WECHAT_DOCUMENT_EXTENSIONS, extension)) {
            return EXTENSION_DOC;
        }
        return EXTENSION_UNKNOWN;
    }

    /**
     * Returns a new list, in the original order, of the files whose getFileExtensionAll category
     * equals type. A null list gives an empty result, null elements are skipped, and type should
     * be one of the five codes that getFileExtensionAll returns.
     */
    public static List<AbsFile> getTypeAbsfile(List<AbsFile> list, int type) {
        List<AbsFile> files = new ArrayList<>();
        if (list == null) {
            return files;
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == null)
                continue;
            int absType = FileUtil.getFileExtensionAll(list.get(i));
            if (type == absType)
                files.add(list.get(i));
        }
        return files;
    }
}
