package cn.fentelin.udrive.subtitle.io.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.fentelin.udrive.subtitle.entity.SubtitleLine;

/**
 * SubRip (.srt): numbered blocks of a time line "HH:MM:SS,mmm --> HH:MM:SS,mmm" and text lines,
 * separated by blank lines. The text keeps its tags (&lt;i&gt;, &lt;b&gt;, &lt;font&gt;) as HTML.
 */
public class SrtFileReader extends SubtitleFileReader {

    private static final String TIME = "(\\d+):(\\d{1,2}):(\\d{1,2})(?:[,.](\\d{1,3}))?";
    private static final Pattern TIME_LINE = Pattern.compile("^\\s*" + TIME + "\\s*-->\\s*" + TIME);
    private static final Pattern INDEX_LINE = Pattern.compile("^\\s*\\d+\\s*$");

    @Override
    protected List<SubtitleLine> parse(String text) {
        List<SubtitleLine> result = new ArrayList<>();
        String[] lines = text.split("\n", -1);
        int i = 0;
        while (i < lines.length) {
            Matcher m = TIME_LINE.matcher(lines[i]);
            if (!m.find()) {
                i++;
                continue;
            }
            int start = toMillis(m, 1);
            int end = toMillis(m, 5);
            i++;
            StringBuilder html = new StringBuilder();
            while (i < lines.length && lines[i].trim().length() > 0 && !startsNextBlock(lines, i)) {
                if (html.length() > 0) {
                    html.append("<br/>");
                }
                html.append(lines[i].trim());
                i++;
            }
            if (html.length() > 0) {
                result.add(new SubtitleLine(start, end, html.toString()));
            }
        }
        return result;
    }

    // a block number followed by a time line: the blank line before it is missing
    private static boolean startsNextBlock(String[] lines, int i) {
        return INDEX_LINE.matcher(lines[i]).matches() && i + 1 < lines.length
                && TIME_LINE.matcher(lines[i + 1]).find();
    }

    private static int toMillis(Matcher m, int group) {
        int hours = Integer.parseInt(m.group(group));
        int minutes = Integer.parseInt(m.group(group + 1));
        int seconds = Integer.parseInt(m.group(group + 2));
        String fraction = m.group(group + 3);
        int millis = 0;
        if (fraction != null) {
            // ",5" is half a second, ",05" fifty ms
            millis = Integer.parseInt((fraction + "00").substring(0, 3));
        }
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
    }
}
