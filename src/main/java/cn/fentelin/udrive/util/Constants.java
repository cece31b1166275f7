package cn.fentelin.udrive.util;

/**
 * Constants shared by the LAN server discovery screens.
 */
public class Constants {

    /** Ports probed when scanning the LAN, one per protocol tab: samba, ftp, sftp, webdav, nfs. */
    public static final int[] OPTIONAL_PROTOCOL_PORTS = {445, 21, 22, 80, 2049};

    /** Names shown for {@link #OPTIONAL_PROTOCOL_PORTS}, same order. */
    public static final String[] OPTIONAL_PROTOCOL_NAMES = {"SAMBA", "FTP", "SFTP", "WebDAV", "NFS"};
}
