/*
 * Binds images to ImageView widgets from a memory cache, a disk cache, local files or a remote
 * server. Disk and network work runs on a background pool, and the results are applied on the main
 * thread. A bind call tags the view with the request identifier and shows a memory-cached bitmap
 * at once when there is one. Otherwise it queues a task that calls loadBitmapFromDisk, which tries
 * the memory cache, then a local file or the disk cache, then a download written through the disk
 * cache. Tasks post a LoaderResult to mMainHandler, which applies it only if the view's tag still
 * matches, so a view reused for another request keeps its new image. One shared instance owns the
 * caches and the pool.
 */
package cn.fentelin.imageloader;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * Message codes for mMainHandler: a loaded bitmap to show, or a failure that shows the error
     * resource.
     */
    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_FAILED = 2;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = 1;
    /**
     * On a four-core device this gives at most five threads; idle threads above the core size stop
     * after KEEP_ALIVE seconds.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT + 1;
    private static final long KEEP_ALIVE = 10L;

    /**
     * Chunk size in bytes for copying downloaded data into the disk cache.
     */
    private static final int IO_BUFFER_SIZE = 1024;

    /**
     * View tag key under which each bind stores the request identifier; setTag with a key needs an
     * application resource id, hence the R.id value.
     */
    public static final int TAG_KEY_URI = R.id.imageView;

    private boolean changeshape = false;

    /**
     * Bound to the main looper, so handleMessage and every view change it makes run on the UI
     * thread, whichever pool thread sent the message.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    LoaderResult result = (LoaderResult) msg.obj;
                    ImageView imageView = result.entity.imageView;
                    Bitmap bitmap = result.bitmap;
                    String uri = (String) imageView.getTag(TAG_KEY_URI);

                    // A later bind or clearImageViewTag may have changed the tag while the task
                    // ran; applying only on a match keeps a stale image off a reused view.
                    if (uri.equals(result.entity.getIdentifier())) {
                        if(result.changeshape) {
                            imageView.setImageBitmap(bitmap);
                        }else {
                            imageView.setImageBitmap(bitmap);
                        }
                        if (result.entity.callback != null) {
                            result.entity.callback.onSuccess();
                        }
                        // Times are logged modulo 100000, the last five digits of the millisecond
                        // clock, to compare bind, start and apply moments; for example 1234567
                        // logs as 34567.
                        Log.i(TAG, "bind time" + result.bindTime % 100000 + " start time" + result.startTime % 100000 + " end time" + System.currentTimeMillis() % 100000);
                    } else {
                        Log.i(TAG, "set image bitmap,but url has changed");
                    }
                    break;
                case MESSAGE_POST_FAILED:
                    result = (LoaderResult) msg.obj;
                    imageView = result.entity.imageView;

                    uri = (String) imageView.getTag(TAG_KEY_URI);

                    if (uri.equals(result.entity.getIdentifier())) {
                        imageView.setImageResource(result.entity.errorResId);


                        if (result.entity.callback != null) {
                            result.entity.callback.onFailed();

                        }
                        // For failures the times were never set, so bind and start log as 0.
                        Log.i(TAG, "bind time" + result.bindTime % 100000 + " start time" + result.startTime % 100000 + " end time" + System.currentTimeMillis() % 100000);
                    } else {
                        Log.i(TAG, "set image bitmap,but url has changed");
                    }
                    break;
            }
        }
    };
    /**
     * volatile so that a thread passing the unsynchronized check in getInstance sees a fully
     * constructed object.
     */
    private static volatile ImageLoader instance;
    private ImageThreadPool imageThreadPool;
    private ImageLRUCache imageLRUCache;
    private ImageDiskLRUCache imageDiskLRUCache;

    /**
     * Private, so getInstance is the only way in and every caller shares one set of caches and one
     * pool.
     */
    private ImageLoader() {
        initLruCache();
        initDiskLruCache();
        initThreadPool();
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null)
                    instance = new ImageLoader();
            }
        }
        return instance;
    }

    private void initLruCache() {
        imageLRUCache = new ImageLRUCache();
    }

    public ImageDiskLRUCache getImageDiskLRUCache() {
        return imageDiskLRUCache;
    }

    private void initDiskLruCache() {
        imageDiskLRUCache = new ImageDiskLRUCache();

    }

    private void initThreadPool() {
        imageThreadPool = new ImageThreadPool(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS);
    }

    /**
     * Drops only tasks still waiting in the queue; tasks already running finish and still post
     * their results.
     */
    public void removeCachedTasks() {
        imageThreadPool.removeTasks();
    }

    public long getCachedImageSize() {
        // Reports 0 when the disk cache is absent.
        return imageDiskLRUCache != null ? imageDiskLRUCache.getDiskCacheSize() : 0;
    }

    public boolean removeAllCachedImages() {
        // Returns false without clearing anything when the disk cache is absent; otherwise returns
        // what clearCache reports.
        return imageDiskLRUCache != null && imageDiskLRUCache.clearCache();
    }

    public void clearImageViewTag(ImageView imageView) {
        // An empty tag can never equal an identifier, which always contains two '&' separators, so
        // mMainHandler discards any pending result for this view.
        imageView.setTag(TAG_KEY_URI, "");
    }

    /*
    * just load cached bitmap to immediately show on screen, not check for http, must call in UI thread
    * */
    public void bindBitmapImmediately(final RequestImageEntity entity) {
        // Unlike bindBitmap, this sets no tag, calls no callback and starts no load; on a cache
        // miss it only shows the loading resource.
        if (entity != null && entity.isValid()) {
            LRUCacheValue value = imageLRUCache.get(entity.getIdentifier());
            if (value != null) {
                entity.imageView.setImageBitmap(value.bitmap);
            } else {
                entity.imageView.setImageResource(entity.loadingResId);
            }
        }
    }

    public String getSDKImageLocation(RequestImageEntity entity) {
        // Looks up the disk cache location for this entity, keyed by its identifier.
        return imageDiskLRUCache.getFileCachePath(entity.getIdentifier());
    }

    /**
     * Same cache and pool flow as the one-argument bindBitmap, without its Glide shortcuts, and
     * the changeshape argument is copied into each LoaderResult.
     */
    public void bindBitmap(final RequestImageEntity entity, boolean changeshape) {
        final long bindTime = System.currentTimeMillis();
        if (entity != null && entity.isValid()) {
            // A zero or negative loadingResId means no placeholder is shown.
            if (entity.loadingResId > 0) {
                entity.imageView.setImageResource(entity.loadingResId);
            }
            if (entity.callback != null) {
                entity.callback.onStart();
            }

            // The tag must be set before any task starts so mMainHandler has something to compare
            // when the result arrives.
            entity.imageView.setTag(TAG_KEY_URI, entity.getIdentifier());
            Log.i(TAG, entity.getIdentifier());

            LRUCacheValue value = imageLRUCache.get(entity.getIdentifier());
            if (value != null) {
                if(changeshape) {
                    entity.imageView.setImageBitmap(value.bitmap);
                }else {
                    entity.imageView.setImageBitmap(value.bitmap);
                }
                // A memory hit is shown at once, and a sharper copy is loaded only when both
                // cached dimensions are strictly smaller than requested. For example, cached
                // 100x100 with a 200x150 request reloads, but a 200x100 request does not because
                // the height is not smaller.
                if (entity.isRequiredSizeValid() && value.reqHeight < entity.reqHeight && value.reqWidth < entity.reqWidth) {
                    Runnable loadBmpTask = new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            LRUCacheValue value = loadBitmapFromDisk(entity);
                            // If the upgrade fails nothing is posted, so the smaller bitmap
                            // already on screen stays and no failure callback fires.
                            if (value != null) {
                                imageLRUCache.add(entity.getIdentifier(), value);
                                LoaderResult result = new LoaderResult(entity, value.bitmap);
                                result.setBindTime(bindTime);
                                result.setStartTime(start);
                                result.setChangeShape(changeshape);
                                mMainHandler.obtainMessage(MESSAGE_POST_RESULT, result).sendToTarget();

                            }
                        }
                    };
                    imageThreadPool.execute(loadBmpTask);
                }
            } else {
                // Without a positive width and height nothing is decoded, so the failure is posted
                // at once; it still goes through the handler and is applied after this method
                // returns.
                if (entity.isRequiredSizeValid()) {
                    Runnable loadBmpTask = new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            LRUCacheValue value = loadBitmapFromDisk(entity);
                            if (value != null) {
                                // Caching under the identifier lets later binds of the same
                                // request show the bitmap immediately.
                                imageLRUCache.add(entity.getIdentifier(), value);
                                LoaderResult result = new LoaderResult(entity, value.bitmap);
                                result.setBindTime(bindTime);
                                result.setStartTime(start);
                                result.setChangeShape(changeshape);
                                mMainHandler.obtainMessage(MESSAGE_POST_RESULT, result).sendToTarget();
                            } else {
                                LoaderResult result = new LoaderResult(entity, null);
                                mMainHandler.obtainMessage(MESSAGE_POST_FAILED, result).sendToTarget();
                            }
                        }
                    };
                    imageThreadPool.execute(loadBmpTask);
                } else {
                    LoaderResult result = new LoaderResult(entity, null);
                    mMainHandler.obtainMessage(MESSAGE_POST_FAILED, result).sendToTarget();
                }
            }

        }
    }
    /**
     * Always queues a background load, with no memory-cache check here, and never stores the
     * result in the memory cache; loadBitmapFromDisk can still return a memory-cached value that
     * is large enough.
     */
    public void bindDiskBitmap(final RequestImageEntity entity) {
        final long bindTime = System.currentTimeMillis();
        if (entity != null && entity.isValid()) {
            if (entity.loadingResId > 0) {
                entity.imageView.setImageResource(entity.loadingResId);
            }
            if (entity.callback != null) {
                entity.callback.onStart();
            }

            entity.imageView.setTag(TAG_KEY_URI, entity.getIdentifier());
            Log.i(TAG, entity.getIdentifier());

                if (entity.isRequiredSizeValid()) {
                    Runnable loadBmpTask = new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            LRUCacheValue value = loadBitmapFromDisk(entity);
                            if (value != null) {

                                LoaderResult result = new LoaderResult(entity, value.bitmap);
                                result.setBindTime(bindTime);
                                result.setStartTime(start);

                                mMainHandler.obtainMessage(MESSAGE_POST_RESULT, result).sendToTarget();
                            } else {
                                LoaderResult result = new LoaderResult(entity, null);
                                mMainHandler.obtainMessage(MESSAGE_POST_FAILED, result).sendToTarget();
                            }
                        }
                    };
                    imageThreadPool.execute(loadBmpTask);
                } else {
                    LoaderResult result = new LoaderResult(entity, null);
                    mMainHandler.obtainMessage(MESSAGE_POST_FAILED, result).sendToTarget();
                }

        }
    }

    /**
     * Local-server images and gifs already on local storage go to Glide; everything else follows
     * the memory-cache, disk-cache and download path.
     */
    public void bindBitmap(final RequestImageEntity entity) {
        final long bindTime = System.currentTimeMillis();
        if (entity != null && entity.isValid()) {
            if (entity.loadingResId > 0) {
                entity.imageView.setImageResource(entity.loadingResId);
            }
            if (entity.callback != null) {
                entity.callback.onStart();
            }

            entity.imageView.setTag(TAG_KEY_URI, entity.getIdentifier());
            if(entity.server instanceof LocalServer)
            {
                // Glide takes over the view and the method returns, so no cache work runs and the
                // callback gets onStart but no onSuccess or onFailed from here.
                Glide.with(BaseApplication.getThis()).load(entity.path.namePath()).placeholder(R.drawable.list_file_photo).into(entity.imageView);
                return;
            }
            else
            {
                String fileExtension = FileUtil.getFileExtensionChar(entity.fileName);
                if(fileExtension.equals(".gif")) {
                    // gifs already downloaded to local storage are shown directly by Glide
                    String url =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile/" + entity.fileTime;
                    // This builds <external storage>/UFile/<fileTime>/<fileName>; for example,
                    // fileTime 42 and a.gif give .../UFile/42/a.gif. A gif not found there falls
                    // through to the normal path.
                    url = url + "/" + entity.fileName;
                    if(new File(url).exists()) {
                        Glide.with(BaseApplication.getThis()).load(url).placeholder(R.drawable.list_file_photo).into(entity.imageView);
                        return;
                    }
                }
            }

            entity.imageView.setTag(TAG_KEY_URI, entity.getIdentifier());
            Log.i(TAG, entity.getIdentifier());

            // Same memory-hit display and strictly-smaller upgrade rule as the two-argument
            // bindBitmap.
            LRUCacheValue value = imageLRUCache.get(entity.getIdentifier());
            if (value != null) {
                entity.imageView.setImageBitmap(value.bitmap);
                if (entity.isRequiredSizeValid() && value.reqHeight < entity.reqHeight && value.reqWidth < entity.reqWidth) {
                    Runnable loadBmpTask = new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            LRUCacheValue value = loadBitmapFromDisk(entity);
                            if (value != null) {
                                imageLRUCache.add(entity.getIdentifier(), value);
                                LoaderResult result = new LoaderResult(entity, value.bitmap);
                                result.setBindTime(bindTime);
                                result.setStartTime(start);
                                mMainHandler.obtainMessage(MESSAGE_POST_RESULT, result).sendToTarget();

                            }
                        }
                    };
                    imageThreadPool.execute(loadBmpTask);
                }
            } else {
                if (entity.isRequiredSizeValid()) {
                    Runnable loadBmpTask = new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            LRUCacheValue value = loadBitmapFromDisk(entity);
                            if (value != null) {
                                imageLRUCache.add(entity.getIdentifier(), value);
                                LoaderResult result = new LoaderResult(entity, value.bitmap);
                                result.setBindTime(bindTime);
                                result.setStartTime(start);
                                mMainHandler.obtainMessage(MESSAGE_POST_RESULT, result).sendToTarget();
                            } else {
                                LoaderResult result = new LoaderResult(entity, null);
                                mMainHandler.obtainMessage(MESSAGE_POST_FAILED, result).sendToTarget();
                            }
                        }
                    };
                    imageThreadPool.execute(loadBmpTask);
                } else {
                    LoaderResult result = new LoaderResult(entity, null);
                    mMainHandler.obtainMessage(MESSAGE_POST_FAILED, result).sendToTarget();
                }
            }

        }
    }

    /**
     * Runs on a pool thread and returns the best bitmap it can get for the entity, or null.
     */
    private LRUCacheValue loadBitmapFromDisk(final RequestImageEntity entity) {
        if (entity != null && entity.isValid()) {
            String uri = entity.getIdentifier();
            LRUCacheValue value = imageLRUCache.get(entity.getIdentifier());
            // A cached value at least as large in both dimensions is reused without touching disk
            // or network.
            if(value != null && value.reqWidth >= entity.reqWidth && value.reqHeight >= entity.reqHeight)
                return value;

            try {
                // Local files are decoded from their own path, never enter the disk cache, and no
                // download is tried for them.
                if (entity.server instanceof LocalServer) {
                    Bitmap bitmap = imageDiskLRUCache.loadFromDisk(entity.path.namePath(), entity.reqWidth, entity.reqHeight);
                    if (bitmap != null) {
                        return new LRUCacheValue(bitmap, entity.reqWidth, entity.reqHeight);
                    }
                }
                else {
                    // Remote images are looked up in the disk cache by identifier and downloaded
                    // into it only on a miss.
                    Bitmap bitmap = imageDiskLRUCache.loadFromCache(entity.getIdentifier(), entity.reqWidth, entity.reqHeight);
                    if (bitmap != null) {
                        Log.d(TAG, "loadFromCache bitmap from diskcache, url:" + uri);
                        return new LRUCacheValue(bitmap, entity.reqWidth, entity.reqHeight);
                    } else {
                        value = loadBitmapFromServer(entity);
                        Log.d(TAG, "loadFromCache bitmap from http, url:" + uri);
                    }
                }
            } catch (IOException e) {
                // A failed read or download is only logged; the method still returns normally.
                e.printStackTrace();
            }
            // falls back to the smaller in-memory value when nothing better was loaded
            return value;
        }
        return null;
    }

    /**
     * Downloads through the disk cache and then decodes the stored file at the requested size, so
     * the caller gets a bitmap scaled like any other disk-cache hit.
     */
    private LRUCacheValue loadBitmapFromServer(final RequestImageEntity entity) throws IOException {
        // Refused with an unchecked exception rather than an IOException, so loadBitmapFromDisk's
        // catch does not swallow it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("can not visit network from UI thread");
        }
        if (entity == null || !entity.isValid())
            throw new IOException("null entity");

        // The disk cache calls this writer with the stream to fill; it returns true only after the
        // whole source has been copied.
        ImageDiskLRUCache.DiskCacheWriter writer = new ImageDiskLRUCache.DiskCacheWriter() {
            @Override
            public boolean writeToStream(OutputStream os) {
                BytesReader bytesReader;
                AbsServer server = entity.server;
                // The same extra object goes to openFileInputStream and closeConnection, pairing
                // the setup and teardown of one transfer.
                Object extra = server.prepareForTransmitting();
                try {

                    bytesReader = server.openFileInputStream(entity.path, 0L, extra);

                    if (bytesReader != null && bytesReader.isValid()) {

                        byte[] data = new byte[IO_BUFFER_SIZE];
                        int len = 0;
                        // Copies in IO_BUFFER_SIZE chunks until read returns -1; each write uses
                        // len, so a short last chunk is written exactly.
                        while ((len = bytesReader.read(data)) != -1) {
                            os.write(data, 0, len);
                        }
                        bytesReader.closeFileConnection();

                        return true;
                    }
                    else {
                        throw new IOException("invalid input");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    // Runs on success and failure alike, so the server connection is closed even
                    // after an exception.
                    server.closeConnection(extra);

                }
                return false;
            }
        };
        imageDiskLRUCache.put(entity.getIdentifier(), writer);
        // The cache is read back even if the writer returned false; null here means nothing usable
        // was stored.
        Bitmap bitmap = imageDiskLRUCache.loadFromCache(entity.getIdentifier(), entity.reqWidth, entity.reqHeight);
        if (bitmap != null) {
            LRUCacheValue value = new LRUCacheValue(bitmap, entity.reqWidth, entity.reqHeight);
            return value;
        }
        return null;
    }

    /**
     * file must be the request identifier, the key both caches use; memory is cleared first, and a
     * disk removal failure is only logged.
     */
    public void deleteCache(String file){
        if (imageLRUCache != null) {
            imageLRUCache.delete(file);
        }
        if (imageDiskLRUCache != null) {
            try {
                imageDiskLRUCache.remove(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries one finished load from a pool thread to mMainHandler; bitmap is null for failures.
     */
    private class LoaderResult {
        public Bitmap bitmap;
        public RequestImageEntity entity;
        public long bindTime;
        public long startTime;
        public boolean changeshape = false;

        public LoaderResult(RequestImageEntity entity, Bitmap bitmap) {
            this.bitmap = bitmap;
            this.entity = entity;
        }

        public void setBindTime(long bindTime) {
            this.bindTime = bindTime;
        }
        public void setChangeShape(boolean changeshape)
        {
            this.changeshape = changeshape;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }
}
