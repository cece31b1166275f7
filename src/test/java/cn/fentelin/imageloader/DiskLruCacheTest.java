/*
 * Tests DiskLruCache.deleteContents: it empties a folder, nested subfolders included, but keeps
 * the folder, and it throws IOException for a plain file or a missing path.
 */
package cn.fentelin.imageloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deleteContentsEmptiesTheFolderAndKeepsIt() throws IOException {
        // Holds a file at the top level and a second one two levels down, so the deletion has to
        // recurse.
        File dir = tmp.newFolder("videohistory");
        assertTrue(new File(dir, "a.png").createNewFile());
        File sub = new File(dir, "sub/deeper");
        assertTrue(sub.mkdirs());
        assertTrue(new File(sub, "b.png").createNewFile());

        DiskLruCache.deleteContents(dir);

        // The folder itself must survive, with nothing left inside it.
        assertTrue(dir.isDirectory());
        assertArrayEquals(new String[0], dir.list());
    }

    @Test
    public void deleteContentsThrowsWhenNotAFolder() throws IOException {
        File file = tmp.newFile("plain");
        try {
            DiskLruCache.deleteContents(file);
            fail("expected IOException");
        } catch (IOException expected) {
        }
        try {
            // A path that does not exist is rejected just like a plain file.
            DiskLruCache.deleteContents(new File(tmp.getRoot(), "missing"));
            fail("expected IOException");
        } catch (IOException expected) {
        }
    }
}
