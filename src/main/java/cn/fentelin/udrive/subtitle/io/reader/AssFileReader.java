package cn.fentelin.udrive.subtitle.io.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.fentelin.udrive.subtitle.entity.SubtitleLine;

/**
 * Advanced SubStation Alpha / SubStation Alpha (.ass, .ssa): the "Dialogue:" lines of the
 * [Events] section, whose columns are named by its "Format:" line (Text last, so it may hold
 * commas). Times are "H:MM:SS.cc". Override blocks {\...} are dropped, \N becomes &lt;br/&gt;.
 * Dialogues with the same times (e.g. two languages in two styles) are shown together.
 */
public class AssFileReader extends SubtitleFileReader {

    // used when an [Events] section has no Format line
    private static final List<String> DEFAULT_FORMAT = Arrays.asList(
            "layer", "start", "end", "style", "name", "marginl", "marginr", "marginv", "effect", "text");

    private static final Pattern TIME = Pattern.compile("^\\s*(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?\\s*$");
    private static final Pattern OVERRIDE = Pattern.compile("\\{[^}]*\\}");
    // {\p1} .. {\p0}: vector drawing commands, not text
    private static final Pattern DRAWING = Pattern.compile("\\{[^}]*\\\\p[1-9][^}]*\\}");

    @Override
    protected List<SubtitleLine> parse(String text) {
        List<SubtitleLine> result = new ArrayList<>();
        boolean inEvents = false;
        List<String> format = DEFAULT_FORMAT;
        // index in result of the dialogue with given start and end times
        Map<Long, Integer> byTimes = new HashMap<>();
        for (String rawLine : text.split("\n")) {
            String line = rawLine.trim();
            if (line.startsWith("[")) {
                inEvents = line.equalsIgnoreCase("[Events]");
                continue;
            }
            if (!inEvents) {
                continue;
            }
            if (startsWithKey(line, "Format:")) {
                format = parseFormat(line.substring("Format:".length()));
            } else if (startsWithKey(line, "Dialogue:")) {
                SubtitleLine subtitle = parseDialogue(line.substring("Dialogue:".length()), format);
                if (subtitle != null) {
                    add(result, byTimes, subtitle);
                }
            }
        }
        return result;
    }

    private static boolean startsWithKey(String line, String key) {
        return line.regionMatches(true, 0, key, 0, key.length());
    }

    private static List<String> parseFormat(String columns) {
        List<String> format = new ArrayList<>();
        for (String column : columns.split(",")) {
            format.add(column.trim().toLowerCase(Locale.US));
        }
        return format;
    }

    private static SubtitleLine parseDialogue(String values, List<String> format) {
        // the last column (Text) takes the rest of the line, commas included
        String[] fields = values.split(",", format.size());
        int startIdx = format.indexOf("start");
        int endIdx = format.indexOf("end");
        int textIdx = format.indexOf("text");
        if (startIdx < 0 || endIdx < 0 || textIdx < 0 || fields.length <= Math.max(textIdx, Math.max(startIdx, endIdx))) {
            return null;
        }
        int start = toMillis(fields[startIdx]);
        int end = toMillis(fields[endIdx]);
        if (start < 0 || end < 0) {
            return null;
        }
        String raw = fields[textIdx];
        if (DRAWING.matcher(raw).find()) {
            return null;
        }
        String plain = OVERRIDE.matcher(raw).replaceAll("");
        String html = escapeHtml(plain.trim())
                .replace("\\N", "<br/>")
                .replace("\\n", " ")
                .replace("\\h", "&nbsp;");
        if (html.replace("<br/>", "").trim().isEmpty()) {
            return null;
        }
        return new SubtitleLine(start, end, html);
    }

    // joins a dialogue to an earlier one with exactly the same times
    private static void add(List<SubtitleLine> lines, Map<Long, Integer> byTimes, SubtitleLine subtitle) {
        Long key = ((long) subtitle.getStartTime() << 32) | (subtitle.getEndTime() & 0xFFFFFFFFL);
        Integer index = byTimes.get(key);
        if (index == null) {
            byTimes.put(key, lines.size());
            lines.add(subtitle);
            return;
        }
        SubtitleLine other = lines.get(index);
        lines.set(index, new SubtitleLine(other.getStartTime(), other.getEndTime(),
                other.getSubtitleHtml() + "<br/>" + subtitle.getSubtitleHtml()));
    }

    /** ms of "H:MM:SS.cc"; -1 when unreadable. */
    private static int toMillis(String time) {
        Matcher m = TIME.matcher(time);
        if (!m.matches()) {
            return -1;
        }
        int hours = Integer.parseInt(m.group(1));
        int minutes = Integer.parseInt(m.group(2));
        int seconds = Integer.parseInt(m.group(3));
        String fraction = m.group(4);
        int millis = fraction == null ? 0 : Integer.parseInt((fraction + "00").substring(0, 3));
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
    }
}
