/*
 * Carries an image for the viewer in one of two forms: a name and time, or a name, target path,
 * size and the ImageView waiting for the download. Parcelable lets it pass between components.
 * Equality and hashing use the name, path and size, but never the time or the view.
 */
package cn.fentelin.udrive.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * An image shown in the viewer: its name and time, or, while it downloads for display,
 * the local file it goes to and the view that waits for it (the view is not parcelled).
 */
public class ImageShowModel implements Parcelable {

    private String fileName;
    /**
     * Set only by the name-and-time constructor, so it is 0 in the download form.
     */
    private long fileTime;
    private String filePath;
    private long fileSize;
    /**
     * Null in the name-and-time form and after unparcelling, because writeToParcel never writes
     * it.
     */
    private ImageView imageView;

    public ImageShowModel(String fileName, long fileTime) {
        this.fileName = fileName;
        this.fileTime = fileTime;
    }

    public ImageShowModel(String fileName, ImageView imageView, String filePath, long fileSize) {
        this.fileName = fileName;
        this.imageView = imageView;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. Changing one order without
     * the other mixes up the values.
     */
    protected ImageShowModel(Parcel in) {
        fileName = in.readString();
        fileTime = in.readLong();
        filePath = in.readString();
        fileSize = in.readLong();
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileTime() {
        return fileTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Two download entries with the same name, path and size are equal even when their views or
     * times differ. For the name-and-time form, where the path is null and the size is 0, equality
     * comes down to the name alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageShowModel)) {
            return false;
        }
        ImageShowModel other = (ImageShowModel) o;
        return fileSize == other.fileSize
                && TextUtils.equals(fileName, other.fileName)
                && TextUtils.equals(filePath, other.filePath);
    }

    @Override
    public int hashCode() {
        int result = fileName == null ? 0 : fileName.hashCode();
        result = 31 * result + (filePath == null ? 0 : filePath.hashCode());
        // Folds the 64-bit size into an int by xoring its two halves, as Long.hashCode does.
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeLong(fileTime);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageShowModel> CREATOR = new Creator<ImageShowModel>() {
        @Override
        public ImageShowModel createFromParcel(Parcel in) {
            return new ImageShowModel(in);
        }

        @Override
        public ImageShowModel[] newArray(int size) {
            return new ImageShowModel[size];
        }
    };
}
