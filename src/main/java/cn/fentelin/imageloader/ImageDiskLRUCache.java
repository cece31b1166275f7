package cn.fentelin.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.fentelin.udrive.application.BaseApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disk cache of downloaded images. Each entry is one file in the cache folder, named by the MD5 of
 * its key; past the size bound the least recently used files are deleted. A file's last-modified
 * time is its last use, so the order survives a restart.
 */
public class ImageDiskLRUCache {
    private static final String TAG = "ImageDiskLRUCache";

    private static final String CACHE_DIR_NAME = "images";
    private static final long DISK_CACHE_SIZE = 50L * 1024 * 1024;
    private static final String TEMP_SUFFIX = ".tmp";
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    /** Writes the content of an entry; returns false when nothing valid was written. */
    public interface DiskCacheWriter {
        boolean writeToStream(OutputStream os);
    }

    private final File mCacheDir;
    private final long mMaxSize;
    private long mSize;
    // file name -> length, least recently used first
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(16, 0.75f, true);

    public ImageDiskLRUCache() {
        this(new File(BaseApplication.getThis().getCacheDir(), CACHE_DIR_NAME), DISK_CACHE_SIZE);
    }

    ImageDiskLRUCache(File cacheDir, long maxSize) {
        mCacheDir = cacheDir;
        mMaxSize = maxSize;
        if (!mCacheDir.exists() && !mCacheDir.mkdirs()) {
            Log.w(TAG, "cannot create " + mCacheDir);
        }
        readEntries();
    }

    /** Rebuilds the index from the files in the folder, oldest use first. */
    private synchronized void readEntries() {
        mEntries.clear();
        mSize = 0;
        File[] files = mCacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            if (file.getName().endsWith(TEMP_SUFFIX)) {
                // left over from an interrupted write
                file.delete();
                continue;
            }
            mEntries.put(file.getName(), file.length());
            mSize += file.length();
        }
        trimToSize();
    }

    public synchronized long getDiskCacheSize() {
        return mSize;
    }

    /** Deletes every cached file; false if some could not be deleted. */
    public synchronized boolean clearCache() {
        if (!mCacheDir.exists()) {
            mEntries.clear();
            mSize = 0;
            return true;
        }
        try {
            DiskLruCache.deleteContents(mCacheDir);
            mEntries.clear();
            mSize = 0;
            return true;
        } catch (IOException e) {
            Log.w(TAG, "clearCache", e);
            readEntries();
            return false;
        }
    }

    /** Path of the file that holds (or would hold) the entry of {@code key}. */
    public String getFileCachePath(String key) {
        return new File(mCacheDir, hashKey(key)).getAbsolutePath();
    }

    /** Decodes a local image file, sampled down towards the requested size. */
    public Bitmap loadFromDisk(String localPath, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(localPath, reqWidth, reqHeight);
    }

    /** Decodes the cached entry of {@code key}, or null if there is none. */
    public Bitmap loadFromCache(String key, int reqWidth, int reqHeight) {
        if (key == null) {
            return null;
        }
        String name = hashKey(key);
        File file = new File(mCacheDir, name);
        synchronized (this) {
            Long length = mEntries.get(name); // marks it as recently used
            if (length == null || !file.isFile()) {
                if (length != null) {
                    mEntries.remove(name);
                    mSize -= length;
                }
                return null;
            }
            file.setLastModified(System.currentTimeMillis());
        }
        Bitmap bitmap = decodeSampledBitmap(file.getAbsolutePath(), reqWidth, reqHeight);
        if (bitmap == null) {
            // not an image: drop it so that it is fetched again
            Log.w(TAG, "cannot decode cached " + key);
            try {
                remove(key);
            } catch (IOException e) {
                Log.w(TAG, "remove", e);
            }
        }
        return bitmap;
    }

    /** Stores what {@code writer} writes as the entry of {@code key}, then trims the cache. */
    public void put(String key, DiskCacheWriter writer) throws IOException {
        if (key == null || writer == null) {
            return;
        }
        if (!mCacheDir.exists() && !mCacheDir.mkdirs()) {
            throw new IOException("cannot create " + mCacheDir);
        }
        String name = hashKey(key);
        File temp = File.createTempFile(name, TEMP_SUFFIX, mCacheDir);
        try {
            boolean written;
            OutputStream os = new BufferedOutputStream(new FileOutputStream(temp), IO_BUFFER_SIZE);
            try {
                written = writer.writeToStream(os);
            } finally {
                os.close();
            }
            long length = temp.length();
            if (!written || length == 0) {
                return;
            }
            synchronized (this) {
                if (!temp.renameTo(new File(mCacheDir, name))) {
                    throw new IOException("cannot rename " + temp);
                }
                Long old = mEntries.put(name, length);
                if (old != null) {
                    mSize -= old;
                }
                mSize += length;
                trimToSize();
            }
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    public synchronized void remove(String key) throws IOException {
        if (key == null) {
            return;
        }
        String name = hashKey(key);
        Long length = mEntries.remove(name);
        if (length != null) {
            mSize -= length;
        }
        File file = new File(mCacheDir, name);
        if (file.exists() && !file.delete()) {
            throw new IOException("failed to delete " + file);
        }
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            File file = new File(mCacheDir, eldest.getKey());
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "cannot evict " + file);
            }
            mSize -= eldest.getValue();
            it.remove();
        }
    }

    /** Decodes an image file with the largest power-of-two sampling that keeps it at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(path), IO_BUFFER_SIZE);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + path, e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    static String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
