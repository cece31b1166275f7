/*
 * Holds a cached bitmap with the size it was requested at, which loaders compare against new
 * requests.
 */
package cn.fentelin.imageloader;

import android.graphics.Bitmap;

public class LRUCacheValue {
    public Bitmap bitmap;
    public int reqWidth;
    public int reqHeight;

    LRUCacheValue(Bitmap bitmap, int reqWidth, int reqHeight) {
        this.bitmap = bitmap;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

}
