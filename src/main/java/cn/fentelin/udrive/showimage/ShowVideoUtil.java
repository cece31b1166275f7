/*
 * Builds a video list and video albums from the media store's external video table, grouping
 * entries by parent folder name and attaching each row's duration to its file object. The
 * singleton's shared list is refilled by createVideoBeans, which drops null, zero-size or unnamed
 * files, sorts newest first and records the newest path in a static field. createAlbumBeans uses
 * that path as the cover of its leading all-videos album when it is set, so calling
 * createVideoBeans first chooses that cover. Album lists are not filtered by size or name, so
 * their counts can exceed the shared list's size.
 */
package cn.fentelin.udrive.showimage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.udrive.bean.AlbumBean;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowVideoUtil {
    private static ShowVideoUtil instance;
    private List<AbsFile> allVideoBeanList;
    /**
     * Static, so it keeps its value across builds until a later createVideoBeans call with more
     * than one video overwrites it.
     */
    private static String fistImageUrl = "";
    private ShowVideoUtil(){
        allVideoBeanList = new ArrayList<>();
    }

    public static ShowVideoUtil getInstance(){
        if(instance == null){
            synchronized(ShowVideoUtil.class){
                if(instance == null){
                    instance = new ShowVideoUtil();
                }
            }
        }
        return instance;
    }

    public List<AbsFile> getAllVideoBeanList() {
        return allVideoBeanList;
    }

    /**
     * Replaces the shared list; a null here is tolerated by createVideoBeans, which makes a new
     * list, and by clearList, which returns early.
     */
    public void setAllVideoBeanList(List<AbsFile> allVideoBeanList) {
        this.allVideoBeanList = allVideoBeanList;
    }

    public void clearList(){
        if(allVideoBeanList == null) return ;
        if(allVideoBeanList.size() > 0){
            allVideoBeanList.clear();
        }
    }

    /* 获取所有视频 */
    public void createVideoBeans(Context context){
        if(context == null) return ;
        // Refilled in place, so holders of the list from getAllVideoBeanList see the new contents.
        if(allVideoBeanList == null){
            allVideoBeanList = new ArrayList<>();
        }else if(allVideoBeanList.size() > 0){
            allVideoBeanList.clear();
        }

        HashMap<String, List<AbsFile>> albumImage = getAlbumVideo(context);
        if(albumImage == null) return ;
        List<AbsFile> tempVideoList;
        for(Map.Entry<String, List<AbsFile>> entry : albumImage.entrySet()){
            tempVideoList = entry.getValue();
            if(tempVideoList == null || tempVideoList.size() <= 0) continue;
            for(AbsFile video : tempVideoList){
                if(video == null) continue;
                // Skips videos whose size is zero or negative, and those with an empty name, so
                // only the remaining entries reach the shared list.
                if(video.getFileSize() <= 0) continue;
                if(TextUtils.isEmpty(video.getFileName())) continue;
                allVideoBeanList.add(video);
            }
        }
        albumImage.clear();
        // A failure inside the sort is printed, and the list keeps whatever order it had reached.
        try{
            if(allVideoBeanList.size() > 0){
                Collections.sort(allVideoBeanList, new Comparator<AbsFile>() {
                    public int compare(final AbsFile object1, final AbsFile object2) {//降序
                        // The sign-based comparison avoids overflowing an int cast of the long
                        // difference; larger file times sort first.
                        long diff = object2.getFileTime() - object1.getFileTime();
                        if (diff > 0) {
                            return 1;
                        } else if (diff < 0) {
                            return -1;
                        }
                        return 0;
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        if(allVideoBeanList.size() > 1){
            // Taken after sorting, so it is the newest video's path; with exactly one video, the
            // previous value is kept.
            fistImageUrl = allVideoBeanList.get(0).getFullPath().namePath();
        }
        return ;
    }

    /* 获取全部相册 */
    public List<AlbumBean> createAlbumBeans(Context context){
        if(context == null) return null;
        List<AlbumBean> albumBeanList = null;
        HashMap<String, List<AbsFile>> albumImage = getAlbumVideo(context);
        if(albumImage == null) return null;
        albumBeanList = new ArrayList<>();
        /*增加全部视频相册*/
        AlbumBean tempAlbum = new AlbumBean();
        tempAlbum.setAlbumName("全部视频");
        tempAlbum.setImageList(null);
        tempAlbum.setImageNum(0);
        tempAlbum.setImageUrl("");
        albumBeanList.add(tempAlbum);
        /*增加全部视频相册 */
        int allImageNum = 0;
        for(Map.Entry<String, List<AbsFile>> entry : albumImage.entrySet()){
            String albumName = entry.getKey();
            List<AbsFile> imageList = entry.getValue();
            if(imageList == null || imageList.size() <= 0) continue;
            AlbumBean album = new AlbumBean();
            album.setAlbumName(albumName);
            album.setImageList(imageList);
            album.setImageUrl(imageList.get(0).getFullPath().namePath());
            allImageNum = allImageNum + imageList.size();
            album.setImageNum(imageList.size());
            albumBeanList.add(album);
        }
        if(albumBeanList.size() > 1){
            albumBeanList.get(0).setImageNum(allImageNum);
            // The fallback is the first folder album's cover, meaning the first video of whichever
            // folder the HashMap iterates first.
            if(fistImageUrl != null && fistImageUrl.length() > 0){
                albumBeanList.get(0).setImageUrl(fistImageUrl);
            }else{
                albumBeanList.get(0).setImageUrl(albumBeanList.get(1).getImageUrl());
            }

        }
        albumImage.clear();
        return albumBeanList;
    }

    /* 返回相册和视频信息 通过扫描系统库 */
    private HashMap<String, List<AbsFile>> getAlbumVideo(Context context){
        if(context == null) return null;
        HashMap<String, List<AbsFile>> albumVideo = new HashMap<>();
        Cursor mCursor = null;
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try{
            String key_DATA = MediaStore.Video.Media.DATA;
            String key_DURATION = MediaStore.Video.Media.DURATION;
            // 加载视频
            mCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (mCursor == null) {
                return null;
            }else if(mCursor.getCount() == 0){
                return null;
            }
            while (mCursor.moveToNext()) {
                String path = mCursor.getString(mCursor
                        .getColumnIndex(key_DATA));// 路径
                // The duration is read for each row and stored on the adapter with setDuration
                // before the file joins its album.
                long duration = mCursor.getLong(mCursor
                        .getColumnIndex(key_DURATION));
                Log.e("TAG", duration + ":" + duration);
                try{
                    // A path without a parent folder throws here, and only that row is skipped;
                    // folders with the same name in different places share one album.
                    String albumName = new File(path).getParentFile().getName();
                    if(!albumVideo.containsKey(albumName)){
                        List<AbsFile> newList = new ArrayList<>();
                        AbsFile newVideo = new LocalFileAdapter(new LocalServer(context), new File(path));
                        newVideo.setDuration(duration);
                        newList.add(newVideo);
                        albumVideo.put(albumName, newList);
                    }else{
                        AbsFile newVideo = new LocalFileAdapter(new LocalServer(context), new File(path));
                        newVideo.setDuration(duration);
                        albumVideo.get(albumName).add(newVideo);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception error){
            error.printStackTrace();
            return null;
        }finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return albumVideo;
    }
}
