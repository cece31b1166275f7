package cn.fentelin.udrive.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.fentelin.unetworking.transport.data.SmartPath;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo to show in the thumbnail grid and the slide viewer, by its path on its server.
 */
public class PhotoThumbnail implements Parcelable {

    private final SmartPath path;

    public PhotoThumbnail(SmartPath path) {
        this.path = path;
    }

    public SmartPath getPath() {
        return path;
    }

    // SmartPath is not Parcelable: the name and id of each level are written, then appended back one by one
    protected PhotoThumbnail(Parcel in) {
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        in.readStringList(names);
        in.readStringList(ids);
        SmartPath p = new SmartPath();
        for (int i = 0; i < names.size() && i < ids.size(); i++) {
            p.appendSelf(names.get(i), ids.get(i), false);
        }
        path = p;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        SmartPath p = path == null ? new SmartPath() : path;
        dest.writeStringList(p.getNameHierarchy());
        dest.writeStringList(p.getIdHierarchy());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PhotoThumbnail> CREATOR = new Creator<PhotoThumbnail>() {
        @Override
        public PhotoThumbnail createFromParcel(Parcel in) {
            return new PhotoThumbnail(in);
        }

        @Override
        public PhotoThumbnail[] newArray(int size) {
            return new PhotoThumbnail[size];
        }
    };
}
