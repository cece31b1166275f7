package cn.fentelin.udrive.model;

/**
 * One watched video: where it is, how far it was played and its thumbnail.
 */
public class VideoHistoryItem {

    private String url;             // full name path of the video
    private String imagepath;       // thumbnail (.jpg under filesDir/videohistory)
    private String percent;         // played fraction, 0..1 as a float string
    private String time;            // played position in ms, as a string
    private String filename;
    private boolean ischoosed;      // selected in the history screen
    private String name;
    private int currPosition;       // played position in ms
    private int from;               // 0 remote, 1 local
    private String server;          // saveToString()+" "+namePath+" "+idPath, null when local
    private long updateTime;
    private long size;

    public VideoHistoryItem(String url, String imagepath, String percent, String time, String filename,
                            boolean ischoosed, String name, int currPosition, int from, String server,
                            long updateTime, long size) {
        this.url = url;
        this.imagepath = imagepath;
        this.percent = percent;
        this.time = time;
        this.filename = filename;
        this.ischoosed = ischoosed;
        this.name = name;
        this.currPosition = currPosition;
        this.from = from;
        this.server = server;
        this.updateTime = updateTime;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public String getImagepath() {
        return imagepath;
    }

    public String getPercent() {
        return percent;
    }

    public String getTime() {
        return time;
    }

    public String getFilename() {
        return filename;
    }

    public boolean getIschoosed() {
        return ischoosed;
    }

    public void setIschoosed(boolean ischoosed) {
        this.ischoosed = ischoosed;
    }

    public String getName() {
        return name;
    }

    public int getCurrPosition() {
        return currPosition;
    }

    public int getFrom() {
        return from;
    }

    public String getServer() {
        return server;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "VideoHistoryItem{url=" + url + ", imagepath=" + imagepath + ", percent=" + percent
                + ", time=" + time + ", filename=" + filename + ", currPosition=" + currPosition
                + ", from=" + from + ", updateTime=" + updateTime + ", size=" + size + "}";
    }
}
