/*
 * Classifies file names by extension, splits and compares slash-separated paths, and formats byte
 * counts for display. getFileExtension maps a lower-cased suffix to an EXTENSION_ code, and
 * getMIMEType and getMIMEString build on that code to give a coarse MIME family. The path helpers
 * strip one trailing separator before splitting or comparing, so "a/" and "a" count as the same
 * folder.
 */
package cn.fentelin.unetworking.transport.util;

import android.text.TextUtils;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileUtil {

	/**
	 * Codes returned by getFileExtension; getMIMEType maps them to MIMETYPE values.
	 */
	public static final int EXTENSION_UNKNOWN = 0;
	public static final int EXTENSION_HTML = 1;
	public static final int EXTENSION_PPT = 2;
	public static final int EXTENSION_TXT = 3;
	public static final int EXTENSION_DOC = 4;
	public static final int EXTENSION_IMAGE = 11;
	public static final int EXTENSION_AUDIO = 12;
	public static final int EXTENSION_VIDEO = 13;

	public enum MIMETYPE {
		unknown, text, image, audio, video, zip, apk
	}

	private static final String HTML_EXTENSIONS = ".html";
	private static final String PPT_EXTENSIONS = ".ppt";
	private static final String[] DOCUMENT_EXTENSIONS = { ".doc", ".docx" };
	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".png", ".jpeg", ".bmp", ".gif"};
	private static final String[] AUDIO_EXTENSIONS = { ".m4a", ".mp3", ".wav" };
	private static final String[] VIDEO_EXTENSIONS = { ".mp4", ".3gp", ".rmvb", ".mkv", ".rm", ".mov"};
	private static final String[] TEXT_EXTENSIONS = { ".txt", ".ini", ".log"};
	private static final String[] APK_EXTENSIONS = { ".apk"};
	private static final String[] ZIP_EXTENSIONS = { ".rar", ".zip", ".7z"};

	private final static String strLevel[] = { "B", "KB", "MB", "GB" };

	/**
	 * This overload has no empty check, so the file's name must be non-null, unlike the String
	 * overload below.
	 */
	public static int getFileExtension(AbsFile file) {
		String fileName = file.getFileName();
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return EXTENSION_UNKNOWN;
		} else {
			// The suffix keeps its dot and is lower-cased, so "Photo.JPG" yields ".jpg" and
			// EXTENSION_IMAGE; only text after the last dot counts, so "a.tar.gz" is checked as
			// ".gz".
			String lowerCaseExtension = fileName.substring(dot).toLowerCase();
			if (lowerCaseExtension.equals(HTML_EXTENSIONS))
				return EXTENSION_HTML;
			if (lowerCaseExtension.equals(PPT_EXTENSIONS))
				return EXTENSION_PPT;
			if (ArrayContains(TEXT_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_TXT;
			if (ArrayContains(DOCUMENT_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_DOC;
			if (ArrayContains(IMAGE_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_IMAGE;
			if (ArrayContains(VIDEO_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_VIDEO;
			if (ArrayContains(AUDIO_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_AUDIO;
			return EXTENSION_UNKNOWN;
		}
	}
	public static int getFileExtension(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return EXTENSION_UNKNOWN;
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return EXTENSION_UNKNOWN;
		} else {
			String lowerCaseExtension = fileName.substring(dot).toLowerCase();
			if (lowerCaseExtension.equals(HTML_EXTENSIONS))
				return EXTENSION_HTML;
			if (lowerCaseExtension.equals(PPT_EXTENSIONS))
				return EXTENSION_PPT;
			if (ArrayContains(TEXT_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_TXT;
			if (ArrayContains(DOCUMENT_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_DOC;
			if (ArrayContains(IMAGE_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_IMAGE;
			if (ArrayContains(VIDEO_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_VIDEO;
			if (ArrayContains(AUDIO_EXTENSIONS, lowerCaseExtension))
				return EXTENSION_AUDIO;
			return EXTENSION_UNKNOWN;
		}
	}

	public static String getFileExtensionString(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return "";
		} else {
			// A trailing dot means an empty extension; otherwise the text after the last dot is
			// returned without the dot, so "a.tar.gz" gives "gz".
			if (fileName.endsWith("."))
				return "";
			return fileName.substring(dot + 1);
		}
	}

	/**
	 * @return 没有后缀名的文件名
	 */
	public static String getFileNameWithoutExtension(String fileName) {
		// Example: "a.b.c" gives "a.b", "readme" is returned as is, and ".bashrc" gives "" because
		// its dot is at index 0.
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return fileName;
		} else if (dot == 0) {
			return "";
		} else {
			return fileName.substring(0, dot);
		}
	}

	/**获取完整路径名中的文件名，调用前请保证其是一个文件而不是目录，否则会将最后一层目录当成文件名传出
	 *
	 * @param fullFileName 完整路径名
	 * @return 完整地址中的文件名
	 */
	public static String getFileNameFromPath(String fullFileName) {
		// Null or empty input gives null. One trailing separator is dropped first, so "/a/b/"
		// gives "b"; a name without a separator is returned whole.
		if( TextUtils.isEmpty(fullFileName))
			return null;
		if (fullFileName.endsWith(File.separator)) {
			fullFileName = fullFileName.substring(0, fullFileName.length()-1);
		}
		int slash = fullFileName.lastIndexOf(File.separator);
		if (slash < 0) {
			return fullFileName;
		} else {
			return fullFileName.substring(slash + 1, fullFileName.length());
		}
	}

	/**
	 * Exact, case-sensitive match, so callers lower-case the value first.
	 */
	private static boolean ArrayContains(String[] arr, String str) {
		for (String string : arr) {
			if (string.equals(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * byte转换为B/KB/MB/GB
	 */
	public static String getSizeFormat(long size) {
		// len holds the size times ten so one decimal survives integer division; each pass divides
		// by 1024 and moves up one unit. Example: 1600 gives 16000, then 160000/10240 = 15 at
		// level 1, printed "1.5 KB", so the decimal is truncated, not rounded. Sizes under 1024
		// print without a decimal, as 500 gives "500 B".
		int level = 0;
		long len = size * 10;
		long k = 10240;
		while ((len / k) > 0) {
			len *= 10;
			len /= k;
			level++;
		}
		if (level == 0)
			return len / 10 + " " + FileUtil.strLevel[level];
		else
			return len / 10f + " " + FileUtil.strLevel[level];
	}

	public static String getSpeedFormat(long speed) {
		// The input is taken as kilobytes per second and scaled to bytes, so 2 gives "2.0 KB/s".
		return FileUtil.getSizeFormat(speed * 1024) + "/s";
	}


	public static String getMIMEString(AbsFile file) {
		String type = "*";
		if (getMIMEType(file).toString().equals(MIMETYPE.unknown.toString()))
			type = "*";
		else
			type = getMIMEType(file).toString();
		return type + "/*";
	}

	public static String getMIMEString(String fileName) {
		String type = "*";
		if (getMIMEType(fileName).toString().equals(MIMETYPE.unknown.toString()))
			type = "*";
		else
			type = getMIMEType(fileName).toString();
		return type + "/*";
	}

	public static MIMETYPE getMIMEType(AbsFile file) {
		int type = getFileExtension(file);
		switch (type) {
		// HTML, DOC and PPT codes are all reported as text; any code not listed, including
		// EXTENSION_UNKNOWN, maps to unknown.
		case EXTENSION_IMAGE:
			return MIMETYPE.image;
		case EXTENSION_TXT:
			return MIMETYPE.text;
		case EXTENSION_HTML:
			return MIMETYPE.text;
		case EXTENSION_DOC:
			return MIMETYPE.text;
		case EXTENSION_PPT:
			return MIMETYPE.text;
		case EXTENSION_AUDIO:
			return MIMETYPE.audio;
		case EXTENSION_VIDEO:
			return MIMETYPE.video;
		default:
			return MIMETYPE.unknown;
		}
	}
	public static MIMETYPE getMIMEType(String fileName) {
		int type = getFileExtension(fileName);
		switch (type) {
		case EXTENSION_IMAGE:
			return MIMETYPE.image;
		case EXTENSION_TXT:
			return MIMETYPE.text;
		case EXTENSION_HTML:
			return MIMETYPE.text;
		case EXTENSION_DOC:
			return MIMETYPE.text;
		case EXTENSION_PPT:
			return MIMETYPE.text;
		case EXTENSION_AUDIO:
			return MIMETYPE.audio;
		case EXTENSION_VIDEO:
			return MIMETYPE.video;
		default:
			return MIMETYPE.unknown;
		}
	}

	/**查找目录集合2中相较于目录集合1而言独有的目录
	 * 区分大小写，忽略结尾的"/"
	 */
	public static List<String> findExclusiveFolderIgnoreEnding(Collection<String> folderSet1, Collection<String> folderSet2) {
		// The result keeps folderSet2's iteration order and any duplicates in it; each element is
		// checked against all of folderSet1, so cost grows with the product of both sizes.
		List<String> temp = new ArrayList<String>();
		for(String folder: folderSet2){
			if(!isFolderInSetIgnoreEnding(folderSet1, folder)){
				temp.add(folder);
			}
		}
		return temp;
	}

	/**判断一个目录名是否在目录集中，区分大小写，忽略结尾的"/"
	 */
	public static boolean isFolderInSetIgnoreEnding(Collection<String> folders, String folder){
		// Linear scan through compareFolderName, so a null entry or a null folder never matches.
		for(String setFolder: folders){
			if( compareFolderName(setFolder, folder))
				return true;
		}
		return false;
	}

	/**判断两个文件名/路径 是否相等，两个参数有一个排除掉结尾处的‘/’是否相等
	 */
	public static boolean fileNameEqualsIgnoreEnding(String fileName1, String fileName2){
		// Each argument loses one trailing separator before the exact comparison; both must be
		// non-null.
		if(fileName1.endsWith(File.separator)){
			fileName1 = fileName1.substring(0, fileName1.length()-1);
		}
		if(fileName2.endsWith(File.separator)){
			fileName2 = fileName2.substring(0, fileName2.length()-1);
		}
		return fileName1.equals(fileName2);
	}

	/**获取完整路径中的路径部分
	 */
	public static String getFolderPath(String fullPath){
		// Returns the parent part: "/a/b/" gives "/a", "/a" gives "/", and a name without a
		// separator, the root alone, or empty input gives null.
		if(TextUtils.isEmpty(fullPath))
			return null;
		if(fullPath.endsWith(File.separator)){
			if(fullPath.equals(File.separator))
				return null;
			else
				fullPath = fullPath.substring(0, fullPath.length() - 1);
		}
		int slash = fullPath.lastIndexOf(File.separator);
		if(slash == 0){
			return "/";
		}else if(slash < 0){
			return null;
		}else{
			return fullPath.substring(0, slash);
		}
	}

	/**获取完整路径中的目录名部分，忽略末尾的“/”
	 */
	public static String getFolderName(String fullPath){
		// Returns the last path element: "/a/b/" gives "b"; unlike getFileNameFromPath, a name
		// without a separator gives null, as do the root and empty input.
		if(TextUtils.isEmpty(fullPath))
			return null;
		if(fullPath.endsWith(File.separator)){
			if(fullPath.equals(File.separator)){
				return null;
			}else
				fullPath = fullPath.substring(0, fullPath.length() - 1);
		}
		int slash = fullPath.lastIndexOf(File.separator);
		if(slash < 0)
			return null;
		else
			return fullPath.substring(slash + 1, fullPath.length());
	}

	/**判断两个目录名是否相等，区分大小写，忽略结尾的"/"
	 */
	public static boolean compareFolderName(String setFolder, String folder){
		// Null on either side means not equal; only one trailing separator is removed, so "a//"
		// and "a" differ.
		if (setFolder == null || folder == null) {
			return false;
		}
		if (setFolder.endsWith(File.separator)) {
			 setFolder = setFolder.substring(0, setFolder.length()-1);
		}
		if (folder.endsWith(File.separator)) {
			folder = folder.substring(0, folder.length()-1);
		}
		return setFolder.equals(folder);
	}

}
