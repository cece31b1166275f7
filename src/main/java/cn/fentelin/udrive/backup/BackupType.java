/*
 * Integer codes for backup kinds, used as switch keys by BackupPathEntity to choose and set
 * category folders.
 */
package cn.fentelin.udrive.backup;

public class BackupType {
    public static final int PHOTO = 0;
    public static final int VIDEO = 1;
    public static final int CONTACT = 2;
    public static final int AUDIO = 3;
    public static final int DOC = 4;
    public static final int WEIXIN = 5;
    public static final int FILES = 6;
    public static final int WEIXIN_IMAGE = 7;
    public static final int WEIXIN_VIDEO = 8;
    public static final int WEIXIN_DOC = 9;
    public static final int WEIXIN_OTHER = 10;
}
