/*
 * Watches one directory with Android's FileObserver and forwards finished files to an auto-backup
 * service. The constructor subscribes to MODIFY, CLOSE_WRITE, MOVED_TO and CREATE events. onEvent
 * logs every event through watchLog. Only CLOSE_WRITE or MOVED_TO events whose full path passes
 * the filter reach service.onFindModifiedFile. As with any FileObserver, no events arrive until
 * startWatching is called.
 */
package cn.fentelin.udrive.backup.service.util;

import android.os.FileObserver;
import android.util.Log;

import cn.fentelin.udrive.backup.service.auto.IAutoBackupService;

import java.io.File;
import java.io.FileFilter;

public class MyFileObserver extends FileObserver {


    /**
     * Watched directory; event paths arrive relative to it, so it is joined with "/" to form full
     * paths.
     */
    private String path;
    private FileFilter fileFilter;
    private IAutoBackupService service;

    private static final String TAG = "MyFileObserver";

    public MyFileObserver(String path, IAutoBackupService service, FileFilter fileFilter) {
        super(path, MODIFY|CLOSE_WRITE|MOVED_TO|CREATE);
        this.path = path;
        this.service=service;
        this.fileFilter=fileFilter;
    }

    @Override
    public void onEvent(int event, String path) {
        // Events about the watched directory itself carry no name and are dropped.
        if (path==null){
            return;
        }
        // Masking with ALL_EVENTS strips extra flag bits so the value can equal a single event
        // constant.
        int event2=event&FileObserver.ALL_EVENTS;       //取出真实的event
        watchLog(event2,path);
        // Acting only on CLOSE_WRITE and MOVED_TO waits until a file is complete; MODIFY and
        // CREATE are subscribed but only logged.
        if (event2== FileObserver.CLOSE_WRITE||event2==FileObserver.MOVED_TO){        //文件创建和拷贝
            if (fileFilter.accept(new File(this.path +"/"+path))){
                service.onFindModifiedFile(this.path +"/"+path);
            }
        }

    }

    /**
     * Values that match no case, such as combined masks, are logged as their raw number.
     */
    public void watchLog(int event,String path){
        switch (event){       //当前文件发生的事件

            //文件访问
            case FileObserver.ACCESS:
                Log.i(TAG,"ACCESS:"+path);
                break;

            case FileObserver.ATTRIB:
                Log.i(TAG,"ATTRIB:"+path);
                break;

            case FileObserver.CLOSE_NOWRITE:
                Log.i(TAG,"CLOSE_NOWRITE:"+path);
                break;

            case FileObserver.CLOSE_WRITE:
                Log.i(TAG,"CLOSE_WRITE:"+path);
                break;

            case FileObserver.CREATE:
                Log.i(TAG,"CREATE:"+path);
                break;

            case FileObserver.DELETE:
                Log.i(TAG,"DELETE:"+path);
                break;

            case FileObserver.DELETE_SELF:
                Log.i(TAG,"DELETE_SELF:"+path);
                break;

            case FileObserver.MODIFY:
                Log.i(TAG,"MODIFY:"+path);
                break;

            case FileObserver.MOVE_SELF:
                Log.i(TAG,"MOVE_SELF:"+path);
                break;

            case FileObserver.MOVED_FROM:
                Log.i(TAG,"MOVED_FROM:"+path);
                break;

            case FileObserver.MOVED_TO:
                Log.i(TAG,"MOVED_TO:"+path);
                break;

            case FileObserver.OPEN:
                Log.i(TAG,"OPEN:"+path);
                break;

            default:
                Log.i(TAG,event+":"+path);
                break;
        }
    }


}
