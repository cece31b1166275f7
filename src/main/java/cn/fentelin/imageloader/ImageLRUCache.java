package cn.fentelin.imageloader;

import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps, bounded by the bytes the bitmaps take.
 */
public class ImageLRUCache {
    private final LruCache<String, LRUCacheValue> mCache;

    /** Uses an eighth of the memory the VM may take. */
    public ImageLRUCache() {
        this((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));
    }

    ImageLRUCache(int maxBytes) {
        mCache = new LruCache<String, LRUCacheValue>(maxBytes) {
            @Override
            protected int sizeOf(String key, LRUCacheValue value) {
                return value.bitmap != null ? value.bitmap.getByteCount() : 0;
            }
        };
    }

    public LRUCacheValue get(String key) {
        if (key == null) {
            return null;
        }
        return mCache.get(key);
    }

    public void add(String key, LRUCacheValue value) {
        if (key == null || value == null || value.bitmap == null) {
            return;
        }
        mCache.put(key, value);
    }

    public void delete(String key) {
        if (key != null) {
            mCache.remove(key);
        }
    }
}
