/*
 * Shows remote images in ImageViews, downloading them first when needed. bind resolves a local
 * path under UFile named after the file time. It shows the file at once if the local length
 * matches, or queues an ImageShowModel and a download task. mHandler polls the open-task list
 * every 500 ms. When a queued model's task succeeds, it loads the image with Glide and drops both
 * the model and the task. getInstance gives the single shared instance.
 */
package cn.fentelin.udrive.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.ImageShowModel;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片管理类
 *
 */

public class ImageUtils {

    /**
     * Lazily created in getInstance. It is volatile so the double-checked lock publishes a fully
     * built object.
     */
    private static volatile ImageUtils instance;
    private static final String TAG = "ImageUtils";
    private ImageView imageView;
    private MyAbsTask task;
    private Context context;
    private AbsFile absFile;
    private String strPath;
    /**
     * Images waiting for a download. It is static and shared by every bind call until their task
     * succeeds.
     */
    private static ArrayList<ImageShowModel> list = new ArrayList<>();
    /**
     * Per-tick scratch lists of finished models and tasks. They are removed after the loops, so
     * the lists being walked are not changed during iteration.
     */
    private ArrayList<ImageShowModel> listFinish = new ArrayList<>();
    private ArrayList<MyAbsTask> taskFinish = new ArrayList<>();
    private static final int CMD_START = 11;
    /**
     * Each tick pairs every open task with every waiting model by name and byte size. The
     * hasMessages checks keep at most one tick queued.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_START:
                    List<MyAbsTask> list = TaskUtil.getInstance().getOpenTaskList();
                    listFinish.clear();
                    taskFinish.clear();
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (ImageUtils.list.size() > 0){
                                for (ImageShowModel m : ImageUtils.list){
                                    if (list.get(i).getFileName().equals(m.getFileName())
                                            && list.get(i).getFileSize() == m.getFileSize()) {
                                        task = list.get(i);
                                        if (!task.isSuccess()) {
                                            if (!mHandler.hasMessages(CMD_START)) {
                                                mHandler.sendEmptyMessageDelayed(CMD_START, 500);
                                            }
                                        } else {
                                            // Finished pairs are recorded here rather than removed
                                            // now, because both lists are still being iterated.
                                            taskFinish.add(task);
                                            listFinish.add(m);
                                            show(m);
                                            // A finished task still posts another tick, so any
                                            // other waiting images keep being checked.
                                            if (list.size() > 0 && !mHandler.hasMessages(CMD_START)){
                                                mHandler.sendEmptyMessageDelayed(CMD_START, 500);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Finished models and tasks are dropped together. A tick that finds nothing to
                    // match posts no follow-up, which ends polling.
                    ImageUtils.list.removeAll(listFinish);
                    TaskUtil.getInstance().getOpenTaskList().removeAll(taskFinish);
                    break;
            }
        }
    };


    public static ImageUtils getInstance() {
        if (instance == null) {
            // The lock is taken on ImageLoader.class, so it serializes only with other code
            // locking that same class.
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Binding the same model again while it is still waiting returns early, according to
     * ImageShowModel's equality. This avoids a second download.
     */
    public void bind(Context context,AbsFile absFile, ImageView imageView){
        this.context=context;
        this.imageView=imageView;
        Log.e(TAG, "bind: "+absFile.getFileName() );

        // The shared download directory is switched on every bind to this file's time-named
        // folder, so downloads from the same bind land where the path check expects them.
        strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile/"+ absFile.getFileTime() ;
        MyLocalHostServer.getInstance().setDownloadDir(strPath);
        File file = new File(strPath);
        if (!file.exists()){//如果不存在,则创建父级路径文件夹
            file.mkdirs();
        }else{//如果存在判断是否是文件
            if (file.isFile()){//如果是文件,则创建父级路径文件夹
                file.mkdirs();
            }
        }

        File dir = file;
        strPath = strPath + "/"+ absFile.getFileName();
        // A file name whose canonical path leaves the folder is ignored, with nothing shown or
        // downloaded.
        if (!isInsideDir(dir, new File(strPath))) {
            return;
        }
        ImageShowModel imageShowModel = new ImageShowModel(absFile.getFileName(),imageView,strPath,absFile.getFileSize());
        if (list.contains(imageShowModel) == true){ //去重
            return;
        }
        file = new File(strPath);
        if (file.exists()){
            // Equal sizes mean a complete copy, which is shown directly. Any other length is
            // deleted and downloaded again.
            if (file.length() == absFile.getFileSize()){
                show(imageShowModel);
            }else{
                file.delete();
                list.add(imageShowModel);
                download(absFile);
            }
        }else{
            list.add(imageShowModel);
            download(absFile);
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Glide loads the local path into the model's ImageView, showing the photo placeholder until
     * the load completes.
     */
    public void show(ImageShowModel imageView){
        RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                .load(imageView.getFilePath())
                .placeholder(R.drawable.list_file_photo);
        requestBuilder.into(imageView.getImageView());

    }

    private void download(AbsFile absFile) {
        AbsRemoteServer server = (AbsRemoteServer) absFile.getAttachedServer();
        MyLocalHostServer.getInstance().getDownloadPath();
        MyLocalHostServer localhost = MyLocalHostServer.getInstance();
        task = NormalTask.create(absFile, localhost,
                localhost.getDownloadPath(), 1,
                Configurations.getUploadSpeed(context));
        //不在队列中才加入

        if(!TaskUtil.getInstance().getOpenTaskList().contains(task)){
            // The task is added only if the open-task list does not already contain an equal task.
            TaskUtil.getInstance().insertTask(task);
        }

        // Polling starts at once unless a tick is already queued.
        if (!mHandler.hasMessages(CMD_START)){
            mHandler.sendEmptyMessage(CMD_START);
        }

        MySubjects.getInstance().getDownloadTaskSubject().Notify(); //回调以刷新下载任务
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getModeSubject().Notify();

    }

}
