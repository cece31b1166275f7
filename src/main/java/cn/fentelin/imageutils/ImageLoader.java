package cn.fentelin.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import cn.fentelin.imageloader.ImageDiskLRUCache;
import cn.fentelin.imageloader.ImageThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Loads thumbnails of local photos and videos in the background and keeps them in memory,
 * keyed by path and requested size; remote ones are first fetched through a StreamDownloader.
 */
public class ImageLoader {
    private static final String TAG = "LocalImageLoader";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT, 4));
    private static final long KEEP_ALIVE = 10L;

    private static volatile ImageLoader sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final ImageThreadPool mThreadPool;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // the path each view shows last, so that a late result does not land on a recycled view
    private final Map<ImageView, String> mBoundPaths = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final int mDefaultSize;

    private ImageLoader(Context context) {
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        mMemoryCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        mThreadPool = new ImageThreadPool(CORE_POOL_SIZE, CORE_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS);
        mDefaultSize = context.getResources().getDisplayMetrics().widthPixels;
    }

    public static ImageLoader getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /** The bitmap already loaded for this path and size, or null. */
    public Bitmap loadBitmapFromMemCache(String uri, int width, int height) {
        if (uri == null) {
            return null;
        }
        return mMemoryCache.get(cacheKey(uri, width, height));
    }

    /** Shows the local image file, sampled down to about width x height. */
    public void bindLocalBitmap(String path, ImageView imageView, int width, int height) {
        bind(path, null, imageView, width, height, false);
    }

    /** Shows a frame of the local video file, no larger than width x height. */
    public void bindLocalVideoThumbnail(String path, ImageView imageView, int width, int height) {
        bind(path, null, imageView, width, height, true);
    }

    /** Shows a remote image, or a frame of a remote video: the downloader fetches the file into the disk cache first. */
    public void bindRemoteThumbnail(String path, StreamDownloader downloader, ImageView imageView, int width, int height, boolean video) {
        bind(path, downloader, imageView, width, height, video);
    }

    private void bind(final String path, final StreamDownloader downloader, final ImageView imageView, int width, int height, final boolean video) {
        if (path == null || imageView == null) {
            return;
        }
        mBoundPaths.put(imageView, path);
        final String key = cacheKey(path, width, height);
        Bitmap cached = mMemoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // views not laid out yet report 0: fall back to the screen width
        final int reqWidth = width > 0 ? width : mDefaultSize;
        final int reqHeight = height > 0 ? height : mDefaultSize;
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String file = downloader == null ? path : fetch(path, downloader);
                final Bitmap bitmap = file == null ? null : video ? decodeVideoThumbnail(file, reqWidth, reqHeight)
                        : ImageDiskLRUCache.decodeSampledBitmap(file, reqWidth, reqHeight);
                if (bitmap == null) {
                    Log.w(TAG, "cannot load " + path);
                    return;
                }
                mMemoryCache.put(key, bitmap);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(mBoundPaths.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** The local copy of a remote file in the image disk cache, downloaded if it is not there; null if that fails. */
    private static String fetch(final String path, final StreamDownloader downloader) {
        ImageDiskLRUCache cache = cn.fentelin.imageloader.ImageLoader.getInstance().getImageDiskLRUCache();
        String key = downloader.getURLString(path);
        File file = new File(cache.getFileCachePath(key));
        if (!file.isFile()) {
            try {
                cache.put(key, new ImageDiskLRUCache.DiskCacheWriter() {
                    @Override
                    public boolean writeToStream(OutputStream os) {
                        return downloader.downloadToStream(path, os);
                    }
                });
            } catch (IOException e) {
                Log.w(TAG, "cannot fetch " + path, e);
            }
        }
        return file.isFile() ? file.getPath() : null;
    }

    private static Bitmap decodeVideoThumbnail(String path, int width, int height) {
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            return null;
        }
        if (frame.getWidth() > width || frame.getHeight() > height) {
            // crop and scale to the requested size
            return ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return frame;
    }

    private static String cacheKey(String path, int width, int height) {
        return path + "#" + width + "x" + height;
    }
}
