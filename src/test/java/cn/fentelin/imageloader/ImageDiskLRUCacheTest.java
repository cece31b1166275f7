/*
 * Exercises ImageDiskLRUCache against a real temporary folder, with Robolectric running native
 * graphics so Bitmap compress and decode handle real PNG data. setUp encodes one solid 64 x 32
 * image to PNG bytes for each test. writer wraps those bytes in a DiskCacheWriter whose boolean
 * result tells the cache whether the write succeeded. The tests read the cache back through its
 * file paths, the byte total from getDiskCacheSize, the folder listing and sampled loads, covering
 * failed and undecodable entries, eviction, removal, clearing and reopening.
 */
package cn.fentelin.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Native graphics runs real image encoding and decoding, which the byte lengths and the sampled
 * widths and heights asserted below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDiskLRUCacheTest {
    /**
     * JUnit gives each test a fresh temporary folder and deletes it afterwards, so cache files
     * never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The cache folder is the subfolder "images", so loadFromDiskDecodesALocalFileSampled can put
     * a file in the temporary root, outside the cache.
     */
    private File dir;
    private byte[] png; // a 64 x 32 PNG

    @Before
    public void setUp() throws IOException {
        dir = tmp.newFolder("images");
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Asserting the encode result keeps a failed encode from turning into confusing size
        // mismatches later, since png would then hold no image.
        assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos));
        png = bos.toByteArray();
    }

    /**
     * The writer always writes all of data first and only then returns ok. An IOException from the
     * stream returns false whatever ok is. Passing ok=false therefore models a writer that put
     * bytes on disk but reported failure.
     */
    private static ImageDiskLRUCache.DiskCacheWriter writer(final byte[] data, final boolean ok) {
        return new ImageDiskLRUCache.DiskCacheWriter() {
            @Override
            public boolean writeToStream(OutputStream os) {
                try {
                    os.write(data);
                } catch (IOException e) {
                    return false;
                }
                return ok;
            }
        };
    }

    @Test
    public void putStoresUnderMd5AndReadsBackSampled() throws IOException {
        // A bound of 1 MiB is far above one PNG, so no entry in this test is evicted.
        ImageDiskLRUCache cache = new ImageDiskLRUCache(dir, 1024 * 1024);
        cache.put("abc", writer(png, true));

        File file = new File(cache.getFileCachePath("abc"));
        // The file is named by a fixed 32-character hex digest of the key rather than by the key
        // text, and it sits directly in dir with no subfolder.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", file.getName());
        assertEquals(dir, file.getParentFile());
        // The stored file is exactly the writer's bytes, and the reported cache size is the sum of
        // the file lengths.
        assertEquals(png.length, file.length());
        assertEquals(png.length, cache.getDiskCacheSize());

        Bitmap full = cache.loadFromCache("abc", 64, 32);
        assertEquals(64, full.getWidth());
        // The expected 16 x 8 is a quarter of the stored 64 x 32 on each side.
        Bitmap sampled = cache.loadFromCache("abc", 16, 8);
        assertEquals(16, sampled.getWidth());
        assertEquals(8, sampled.getHeight());
        // An unknown key gives null rather than an exception.
        assertNull(cache.loadFromCache("other", 16, 8));

        // a new instance on the same folder finds the entry
        ImageDiskLRUCache reopened = new ImageDiskLRUCache(dir, 1024 * 1024);
        // A fresh instance reports the same size, so the constructor rebuilds its accounting from
        // the files already in the folder.
        assertEquals(png.length, reopened.getDiskCacheSize());
        assertNotNull(reopened.loadFromCache("abc", 64, 32));
    }

    @Test
    public void failedOrUndecodableEntriesAreNotKept() throws IOException {
        ImageDiskLRUCache cache = new ImageDiskLRUCache(dir, 1024 * 1024);
        // A writer that reports false leaves nothing behind: the load misses, no bytes are counted
        // and the folder stays empty.
        cache.put("failed", writer(png, false));
        assertNull(cache.loadFromCache("failed", 64, 32));
        assertEquals(0, cache.getDiskCacheSize());
        assertEquals(0, dir.list().length);

        // Undecodable bytes that are reported as written are kept and counted, here 3 bytes, until
        // a load tries them.
        cache.put("garbage", writer(new byte[]{1, 2, 3}, true));
        assertEquals(3, cache.getDiskCacheSize());
        // The failed decode deletes the entry, so the size drops back from 3 to 0 and the file is
        // gone.
        assertNull(cache.loadFromCache("garbage", 64, 32));
        assertEquals(0, cache.getDiskCacheSize());
        assertFalse(new File(cache.getFileCachePath("garbage")).exists());
    }

    @Test
    public void evictsLeastRecentlyUsedPastTheBound() throws IOException {
        // The bound holds two and a half images. With a 1000-byte PNG, for example, the bound is
        // 2500: a and b use 2000, adding c would make 3000, and evicting one entry brings the
        // total back to 2000.
        ImageDiskLRUCache cache = new ImageDiskLRUCache(dir, png.length * 2 + png.length / 2);
        cache.put("a", writer(png, true));
        cache.put("b", writer(png, true));
        assertNotNull(cache.loadFromCache("a", 64, 32)); // "a" becomes the most recently used

        // The put goes over the bound, so b, now the least recently used entry, is the one
        // evicted.
        cache.put("c", writer(png, true));

        // Eviction deletes the file itself, not just the cache's record of it.
        assertFalse(new File(cache.getFileCachePath("b")).exists());
        assertNull(cache.loadFromCache("b", 64, 32));
        assertNotNull(cache.loadFromCache("a", 64, 32));
        assertNotNull(cache.loadFromCache("c", 64, 32));
        // Exactly two images remain after the eviction.
        assertEquals(2L * png.length, cache.getDiskCacheSize());
    }

    @Test
    public void removeAndClear() throws IOException {
        ImageDiskLRUCache cache = new ImageDiskLRUCache(dir, 1024 * 1024);
        cache.put("a", writer(png, true));
        cache.put("b", writer(png, true));

        cache.remove("a");
        // Removing a key that was never stored must neither throw nor change the byte total.
        cache.remove("never-stored");
        assertFalse(new File(cache.getFileCachePath("a")).exists());
        assertNull(cache.loadFromCache("a", 64, 32));
        // Only b's bytes are still counted.
        assertEquals(png.length, cache.getDiskCacheSize());

        // clearCache reports success, resets the byte total and empties the folder, so later loads
        // miss.
        assertTrue(cache.clearCache());
        assertEquals(0, cache.getDiskCacheSize());
        assertEquals(0, dir.list().length);
        assertNull(cache.loadFromCache("b", 64, 32));
    }

    @Test
    public void loadFromDiskDecodesALocalFileSampled() throws IOException {
        File local = tmp.newFile("photo.png");
        FileOutputStream os = new FileOutputStream(local);
        os.write(png);
        os.close();
        ImageDiskLRUCache cache = new ImageDiskLRUCache(dir, 1024 * 1024);

        // A 30 x 10 request on the 64 x 32 image gives width 32, half the stored width; a quarter,
        // 16, would fall below the requested 30.
        assertEquals(32, cache.loadFromDisk(local.getPath(), 30, 10).getWidth());
        // A 0 x 0 request gives the full 64-pixel width, with no reduction.
        assertEquals(64, cache.loadFromDisk(local.getPath(), 0, 0).getWidth());
        // A path that does not exist gives null.
        assertNull(cache.loadFromDisk(new File(tmp.getRoot(), "missing.png").getPath(), 30, 10));
        // Decoding a file outside the cache adds nothing to the cache's byte total.
        assertEquals(0, cache.getDiskCacheSize());
    }
}
