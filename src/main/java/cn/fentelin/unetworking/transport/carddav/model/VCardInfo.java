/*
 * Holds one remote vCard. CardDavXmlUtils.getVCards fills in only the href and the ETag, and
 * leaves the id, time and length fields at their defaults. used starts as false.
 */
package cn.fentelin.unetworking.transport.carddav.model;

/**
 * One vCard on the remote side: a CardDAV resource (href + ETag) or a .vcf file (name, id, time, size).
 */
public class VCardInfo {
    // 资源名，如 xxx.vcf
    private String href;
    /**
     * The ETag text as read from the server's answer; getVCards skips any response that has none.
     */
    private String eTag;
    private String fileId;
    private long modifyTime;
    private long fileLength;
    // 是否已与本地联系人配对
    private boolean used = false;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
