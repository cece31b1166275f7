/*
 * Writes SRT and ASS subtitle files into a temporary folder and checks what SrtFileReader and
 * AssFileReader parse from them: cue times in milliseconds, text as HTML, order by start time,
 * extension and charset. The SRT test covers a file with a BOM and CRLF endings and a GBK file
 * with neither, and looks up which cue covers a given time. The ASS test reads its Dialogue lines
 * through the Events Format line.
 */
package cn.fentelin.udrive.subtitle.io.reader;

import static org.junit.Assert.assertEquals;

import cn.fentelin.udrive.subtitle.entity.SubtitleLine;
import cn.fentelin.udrive.subtitle.entity.Subtitles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SubtitleFileReaderTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Creates the file under the rule's folder, so it is removed after each test; the BOM bytes go
     * first, then the text encoded in the given charset, and an empty array writes no prefix.
     */
    private File write(String name, byte[] bom, String text, Charset charset) throws IOException {
        File file = mTmp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bom);
        out.write(text.getBytes(charset));
        out.close();
        return file;
    }

    private static void assertLine(SubtitleLine line, int start, int end, String html) {
        assertEquals(start, line.getStartTime());
        assertEquals(end, line.getEndTime());
        assertEquals(html, line.getSubtitleHtml());
    }

    @Test
    public void readsSrtBlocksSortedWithHtmlText() throws Exception {
        byte[] utf8Bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        // The cue numbered 2 comes first in the file but starts later, so the reader must sort by
        // start time; 01:02:03,004 is 3600000 + 120000 + 3000 + 4 = 3723004 ms.
        File srt = write("movie.srt", utf8Bom, "2\r\n"
                + "01:02:03,004 --> 01:02:04,000\r\n"
                + "你好\r\n"
                + "\r\n"
                + "1\r\n"
                + "00:00:01,000 --> 00:00:02,500\r\n"
                + "<i>Hello</i>\r\n"
                + "world\r\n", StandardCharsets.UTF_8);

        Subtitles subtitles = new SrtFileReader().readFile(srt);
        List<SubtitleLine> lines = subtitles.getSubtitleLines();
        assertEquals(2, lines.size());
        assertLine(lines.get(0), 1000, 2500, "<i>Hello</i><br/>world");
        assertLine(lines.get(1), 3723004, 3724000, "你好");
        assertEquals("srt", subtitles.getExt());
        assertEquals(StandardCharsets.UTF_8, subtitles.getDefaultCharset());
        // 1500 ms falls inside the first cue (1000 to 2500), while 3000 ms lies in the gap before
        // 3723004, which gives INDEX_BLANK.
        assertEquals(0, subtitles.locateSubtitleIndex(1500));
        assertEquals(Subtitles.INDEX_BLANK, subtitles.locateSubtitleIndex(3000));

        // a Chinese file without a BOM, in GBK
        File gbk = write("gbk.srt", new byte[0], "1\n00:00:05,000 --> 00:00:06,000\n中文字幕\n",
                Charset.forName("GBK"));
        assertLine(new SrtFileReader().readFile(gbk).getSubtitleLines().get(0), 5000, 6000, "中文字幕");
    }

    @Test
    public void readsAssDialoguesByTheirFormatLine() throws Exception {
        File ass = write("movie.ass", new byte[0], "[Script Info]\n"
                + "Title: test\n"
                + "\n"
                + "[V4+ Styles]\n"
                + "Format: Name, Fontname, Fontsize\n"
                + "Style: Default,Arial,20\n"
                + "\n"
                + "[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,1:00:00.05,1:00:01.00,Default,,0,0,0,,a < b\n"
                + "Comment: 0,0:00:00.00,0:00:09.00,Default,,0,0,0,,not shown\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\i1}Hi{\\i0}, there\\Nsecond line\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,English,,0,0,0,,{\\an8}Hello\n", StandardCharsets.UTF_8);

        Subtitles subtitles = new AssFileReader().readFile(ass);
        List<SubtitleLine> lines = subtitles.getSubtitleLines();
        // The Comment event is dropped and the two Dialogue events sharing 1.50 to 3.00 s become
        // one line, so three events yield two lines.
        assertEquals(2, lines.size());
        // dialogues with the same times are shown together
        assertLine(lines.get(0), 1500, 3000, "Hi, there<br/>second line<br/>Hello");
        // 1:00:00.05 counts hundredths, giving 3600000 + 50 = 3600050 ms, and the < in the text
        // comes back escaped for HTML.
        assertLine(lines.get(1), 3600050, 3601000, "a &lt; b");
        assertEquals("ass", subtitles.getExt());
    }
}
