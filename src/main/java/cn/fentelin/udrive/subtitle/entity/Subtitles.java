/*
 * Holds a parsed subtitle track with its extension and charset, sorts its lines by start time, and
 * finds which line covers a given playback time.
 */
package cn.fentelin.udrive.subtitle.entity;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Subtitles {
    /**
     * 已过最后一条字幕。
     */
    public static final int INDEX_END = -1;
    /**
     * 字幕之间的空白。
     */
    public static final int INDEX_BLANK = -2;
    static final Comparator<SubtitleLine> COMPARATOR = new Comparator<SubtitleLine>() {
        @Override
        public int compare(SubtitleLine o1, SubtitleLine o2) {
            // Orders lines by start time ascending; because Collections.sort is stable, lines with
            // equal starts keep their relative order.
            return o1.getStartTime() - o2.getStartTime();
        }
    };
    private String ext;
    private Charset defaultCharset;
    private List<SubtitleLine> subtitleLines;

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public Charset getDefaultCharset() {
        return defaultCharset;
    }

    public void setDefaultCharset(Charset defaultCharset) {
        this.defaultCharset = defaultCharset;
    }

    public List<SubtitleLine> getSubtitleLines() {
        return subtitleLines;
    }

    public void setSubtitleLines(List<SubtitleLine> subtitleLines) {
        this.subtitleLines = subtitleLines;
    }

    public void prepare() {
        // 首先排序
        sort();

    }

    private void sort() {
        if (subtitleLines != null && subtitleLines.size() > 0)
        Collections.sort(subtitleLines, COMPARATOR);
    }

    public int locateSubtitleIndex(int time) {
        int idx = 0;
        for (SubtitleLine subline : subtitleLines) {
            if (subline.getStartTime() > time) {
                return INDEX_BLANK;
            }
            if (subline.getStartTime() <= time && subline.getEndTime() >= time) {
                return idx;
            }
            idx ++;
        }
        return INDEX_END;
    }
}
