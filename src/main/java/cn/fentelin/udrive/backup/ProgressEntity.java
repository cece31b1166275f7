package cn.fentelin.udrive.backup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a backup run, sent from the backup service to its listeners.
 * index/allCount count this run; totalCount/allFileNum count all files of the kind.
 */
public class ProgressEntity implements Parcelable {

    public String path;                 // file being backed up
    public int index;                   // files done in this run
    public int totalCount;              // files backed up overall
    public int progress;                // percent of the current file
    public int allCount;                // files to back up in this run
    public int allFileNum;              // all local files of this kind
    public long allSize;                // size of all local files of this kind
    public long totalTransmittedSize;   // bytes sent so far

    public ProgressEntity(String path, int index, int totalCount, int progress, int allCount, int allFileNum,
                          long allSize) {
        this(path, index, totalCount, progress, allCount, allFileNum, 0L, allSize);
    }

    public ProgressEntity(String path, int index, int totalCount, int progress, int allCount, int allFileNum,
                          long totalTransmittedSize, long allSize) {
        this.path = path;
        this.index = index;
        this.totalCount = totalCount;
        this.progress = progress;
        this.allCount = allCount;
        this.allFileNum = allFileNum;
        this.totalTransmittedSize = totalTransmittedSize;
        this.allSize = allSize;
    }

    protected ProgressEntity(Parcel in) {
        path = in.readString();
        index = in.readInt();
        totalCount = in.readInt();
        progress = in.readInt();
        allCount = in.readInt();
        allFileNum = in.readInt();
        allSize = in.readLong();
        totalTransmittedSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(index);
        dest.writeInt(totalCount);
        dest.writeInt(progress);
        dest.writeInt(allCount);
        dest.writeInt(allFileNum);
        dest.writeLong(allSize);
        dest.writeLong(totalTransmittedSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProgressEntity> CREATOR = new Creator<ProgressEntity>() {
        @Override
        public ProgressEntity createFromParcel(Parcel in) {
            return new ProgressEntity(in);
        }

        @Override
        public ProgressEntity[] newArray(int size) {
            return new ProgressEntity[size];
        }
    };
}
