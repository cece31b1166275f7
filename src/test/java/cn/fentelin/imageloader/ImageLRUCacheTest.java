/*
 * Checks the in-memory ImageLRUCache, whose bound is counted in bitmap bytes: each value wraps a
 * 40 x 40 ARGB_8888 bitmap, so each one weighs 6400 bytes.
 */
package cn.fentelin.imageloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLRUCacheTest {

    private static LRUCacheValue value() {
        // 40 x 40 x 4 bytes = 6400 bytes
        return new LRUCacheValue(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 40, 40);
    }

    @Test
    public void storesAndEvictsLeastRecentlyUsedByBytes() {
        // A bound of 12800 bytes fits exactly two values, and a third would bring the total to
        // 19200.
        ImageLRUCache cache = new ImageLRUCache(2 * 6400);
        LRUCacheValue a = value();
        LRUCacheValue b = value();
        LRUCacheValue c = value();
        cache.add("a", a);
        cache.add("b", b);
        assertSame(a, cache.get("a")); // "a" becomes the most recently used

        cache.add("c", c); // over the byte bound: "b" goes

        // b is evicted rather than a, because reading a made b the least recently used.
        assertNull(cache.get("b"));
        assertSame(a, cache.get("a"));
        assertSame(c, cache.get("c"));
    }

    @Test
    public void deleteRemovesTheEntry() {
        // The bound of ten values rules out eviction, so only delete can remove "a".
        ImageLRUCache cache = new ImageLRUCache(10 * 6400);
        cache.add("a", value());
        cache.add("b", value());
        cache.delete("a");
        assertNull(cache.get("a"));
        assertNotNull(cache.get("b"));
    }
}
