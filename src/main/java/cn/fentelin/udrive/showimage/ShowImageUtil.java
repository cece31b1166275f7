/*
 * Builds an image list and an album list from the device's media store, keeping JPEG, PNG and GIF
 * entries and grouping them by the name of each file's parent folder. The singleton holds one
 * shared list, which createImageBeans refills and sorts newest first, and a static cover path that
 * createImageBeans records. createAlbumBeans reads that path for its leading all-images album, so
 * calling createImageBeans first decides that cover. Each build runs a fresh query; a null query
 * result leaves the list empty, or makes createAlbumBeans return null.
 */
package cn.fentelin.udrive.showimage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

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

public class ShowImageUtil {
    private static ShowImageUtil instance;

    private List<AbsFile> allImageBeanList;
    /**
     * Static and kept across builds, so a cover recorded by an earlier createImageBeans call
     * survives until a later call with more than one image replaces it.
     */
    private static String fistImageUrl = "";

    private ShowImageUtil(){
        allImageBeanList = new ArrayList<>();
    }

    public static ShowImageUtil getInstance(){
        if(instance == null){
            synchronized(ShowImageUtil.class){
                if(instance == null){
                    instance = new ShowImageUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live shared list itself, so clearList or a later createImageBeans call changes
     * what a caller is holding.
     */
    public List<AbsFile> getAllImageBaenList(){
        return allImageBeanList;
    }

    public void clearList(){
        if(allImageBeanList == null) return ;
        if(allImageBeanList.size() > 0){
            allImageBeanList.clear();
        }
    }

    /* 获取全部图片 */
    public void createImageBeans(Context context){
        if(context == null) return ;
        // Reuses the same list object rather than replacing it, so references obtained from
        // getAllImageBaenList see the refilled contents.
        if(allImageBeanList == null){
            allImageBeanList = new ArrayList<>();
        }else if(allImageBeanList.size() > 0){
            allImageBeanList.clear();
        }

        HashMap<String, List<AbsFile>> albumImage = getAlbumImage(context);
        if(albumImage == null) return ;
        for(Map.Entry<String, List<AbsFile>> entry : albumImage.entrySet()){
            List<AbsFile> imageList = entry.getValue();
            if(imageList == null || imageList.size() <= 0) continue;
            for(AbsFile item : imageList){
                allImageBeanList.add(item);
            }
        }
        albumImage.clear();
        if(allImageBeanList.size() > 1){
                // The cover path is taken before sorting, from whichever album the HashMap
                // iteration yields first, and only when at least two images were found.
                fistImageUrl = allImageBeanList.get(0).getFullPath().namePath();
        }
        if (allImageBeanList.size() >= 2) {
            Collections.sort(allImageBeanList, new Comparator<AbsFile>() {
                public int compare(final AbsFile object1, final AbsFile object2) {//降序
                    // Compares by sign instead of casting the long difference to int, which could
                    // overflow and flip the order; larger file times come first.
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
        return ;
    }

    /* 获取全部相册 */
    public List<AlbumBean> createAlbumBeans(Context context){
        if(context == null) return null;
        List<AlbumBean> albumBeanList = null;
        HashMap<String, List<AbsFile>> albumImage = getAlbumImage(context);
        if(albumImage == null) return null;
        albumBeanList = new ArrayList<>();
        /*增加全部图片相册*/
        AlbumBean tempAlbum = new AlbumBean();
        tempAlbum.setAlbumName("全部图片");
        tempAlbum.setImageList(null);
        tempAlbum.setImageNum(0);
        tempAlbum.setImageUrl("");
        albumBeanList.add(tempAlbum);
        /*增加全部图片相册 */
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
        // Runs only when a real album exists: for example, albums of 3 and 2 images give slot 0 a
        // count of 5, with the recorded cover or else the first real album's cover.
        if(albumBeanList.size() > 1){
            albumBeanList.get(0).setImageNum(allImageNum);
            if(fistImageUrl != null && fistImageUrl.length() > 0){
                albumBeanList.get(0).setImageUrl(fistImageUrl);
            }else{
                albumBeanList.get(0).setImageUrl(albumBeanList.get(1).getImageUrl());
            }

        }
        albumImage.clear();
        return albumBeanList;
    }

    /* 返回相册和图片信息 */
    private HashMap<String, List<AbsFile>> getAlbumImage(Context context){
        if(context == null) return null;
        HashMap<String, List<AbsFile>> albumImage = new HashMap<>();
        Cursor mCursor = null;
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        try {
            /* 只查询jpeg和png,gif的图片 */
            mCursor = mContentResolver.query(mImageUri, null,
                    MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[]{"image/jpeg", "image/png", "image/gif"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");

            // Both a null cursor and an empty cursor return null, which both callers treat as
            // nothing to show.
            if (mCursor == null) {
                return null;
            }else if(mCursor.getCount() == 0){
                return null;
            }

            while (mCursor.moveToNext()) {
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));// 路径
                mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                try{
                    // The album key is the bare folder name, so folders with the same name under
                    // different paths merge into one album; a path with no parent folder throws,
                    // and the catch below skips that row.
                    String albumName = new File(path).getParentFile().getName();
                    if(!albumImage.containsKey(albumName)){
                        List<AbsFile> newList = new ArrayList<>();
                        AbsFile newFile = new LocalFileAdapter(new LocalServer(context), new File(path));
                        // Files whose adapter reports an empty name are left out, and a new album
                        // is registered only when its first file is kept.
                        if(!TextUtils.isEmpty(newFile.getFileName())){
                            newList.add(newFile);
                            albumImage.put(albumName, newList);
                        }
                    }else{
                        AbsFile newFile = new LocalFileAdapter(new LocalServer(context), new File(path));
                        if(!TextUtils.isEmpty(newFile.getFileName())){
                            albumImage.get(albumName).add(newFile);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            // When the query or the read loop fails, the method returns null instead of a partial
            // map.
            if (mCursor != null) {
                mCursor.close();
            }
            return null;
        }finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return albumImage;
    }

}
