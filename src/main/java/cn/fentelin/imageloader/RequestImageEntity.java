/*
 * Describes one image request: source server and path, target view, decode size, placeholder and
 * error resources, and callbacks. isValid and isRequiredSizeValid gate loading, and getIdentifier
 * builds the key for the caches and view tags.
 */
package cn.fentelin.imageloader;

import android.widget.ImageView;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

public class RequestImageEntity{
    public int reqWidth;
    public int reqHeight;
    public int loadingResId;
    public int errorResId;
    public AbsServer server;
    public ImageView imageView;
    public SmartPath path;
    public RequestCallback callback;
    public long fileTime;
    public String fileName = "";


    boolean isValid() {
        if(server == null || path == null || imageView==null)
            return false;

        return true;
    }
    boolean isRequiredSizeValid() {
        if(reqHeight <= 0 || reqWidth <=0)
            return false;

        return true;
    }
    /**
     * Joins server identifier, name path and id path with '&'; for example, s1, /a.jpg and 7 give
     * s1&/a.jpg&7. Call it only when isValid holds, since it dereferences server and path.
     */
    public String getIdentifier(){
        StringBuilder builder = new StringBuilder();
        builder.append(server.getServerIdentifier()).append("&")
                .append(path.namePath()).append("&")
                .append(path.idPath());
        return builder.toString();
    }

    /**
     * onStart fires when a bind begins; onSuccess or onFailed follow on the main thread when a
     * loader result is applied.
     */
    public interface RequestCallback {
        public void onSuccess();
        public void onFailed();
        public void onStart();
    }
}
