package cn.fentelin.udrive.subtitle.entity;

/**
 * One subtitle: shown from startTime to endTime (ms from the start of the video),
 * its text as HTML (lines joined with &lt;br/&gt;).
 */
public class SubtitleLine {

    private final int startTime;
    private final int endTime;
    private final String subtitleHtml;

    public SubtitleLine(int startTime, int endTime, String subtitleHtml) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.subtitleHtml = subtitleHtml;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public String getSubtitleHtml() {
        return subtitleHtml;
    }
}
