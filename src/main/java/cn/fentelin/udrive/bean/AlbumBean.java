package cn.fentelin.udrive.bean;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.List;

/**
 * A local album (folder of images or videos) in the upload picker.
 * The first "all images"/"all videos" entry has a null image list.
 */
public class AlbumBean {

    private String albumName;
    private List<AbsFile> imageList;
    private int imageNum;
    private String imageUrl;        // local path of the cover image

    public AlbumBean() {
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public List<AbsFile> getImageList() {
        return imageList;
    }

    public void setImageList(List<AbsFile> imageList) {
        this.imageList = imageList;
    }

    public int getImageNum() {
        return imageNum;
    }

    public void setImageNum(int imageNum) {
        this.imageNum = imageNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
