package cn.fentelin.udrive.model;

/**
 * A share link created for a remote file, as stored in the ShareLink_info table.
 */
public class ShareLink implements Comparable<ShareLink> {

    private int id;
    private int absfile_type;       // 0 folder, otherwise file
    private String time;            // days the link stays valid, "" for no limit
    private String absfile_name;
    private String create_time;     // epoch milliseconds
    private int link_type;          // 1 download, otherwise upload
    private String link;            // uuid of the link on the server
    private String sender;
    private String message;
    private String down_base_url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAbsfile_type() {
        return absfile_type;
    }

    public void setAbsfile_type(int absfile_type) {
        this.absfile_type = absfile_type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAbsfile_name() {
        return absfile_name;
    }

    public void setAbsfile_name(String absfile_name) {
        this.absfile_name = absfile_name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getLink_type() {
        return link_type;
    }

    public void setLink_type(int link_type) {
        this.link_type = link_type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDown_base_url() {
        return down_base_url;
    }

    public void setDown_base_url(String down_base_url) {
        this.down_base_url = down_base_url;
    }

    // newest first: later rows have larger ids
    @Override
    public int compareTo(ShareLink o) {
        return o.id - id;
    }
}
