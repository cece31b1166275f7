/*
 * Holds where one device's backups go on a bound remote server, and carries that across processes
 * as a Parcelable. The server's bind string is kept as text, and getServer turns it back into a
 * server object. The backup root is a name/id pair, and getBackupModelPath appends the device's
 * name/id below it. Per-kind category folders are looked up and set by BackupType code. Fields go
 * into and come out of a Parcel in one fixed order, which both sides must share.
 */
package cn.fentelin.udrive.backup;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

public class BackupPathEntity implements Parcelable {
    private static final String TAG = "BackupPathEntity";
    public String serverString; //对应服务器的绑定参数
    public String serverId;     //服务器id，对应服务器(绑定参数),保证唯一性，绑定不可变
    public String namePath;     //备份根目录，根据服务器类型，与上面的id共同取值
    public String idPath;       //备份根目录，根据服务器类型，与上面的name共同取值
    public String modelName;     //备份子目录，设备唯一标识的name，该设备手段修改(比如用户自定义)
    public String modelId;      //设备唯一标识，保证唯一性，不可变
    public String photoCategoryId; //分类
    public String videoCategoryId; //分类
    public String folderCategoryId; //分类
    public String audioCategoryId; //分类
    public String docCategoryId; //分类
    /**
     * Serves as the WEIXIN category folder in getCategoryPath, but setCategoryId never changes it;
     * it is set only through a constructor or a Parcel.
     */
    public String wechatBackupPath;
    public BackupPathEntity(
            String serverString,
            String serverId,
            String namePath,
            String idPath,
            String modelName,
            String modelId,
            String photoCategoryId,
            String videoCategoryId,
            String folderCategoryId,
            String audioCategoryId,
            String docCategoryId,
            String wechatBackupPath) {
        this.serverString = serverString;
        this.serverId = serverId;
        this.namePath = namePath;
        this.idPath = idPath;
        this.modelName = modelName;
        this.modelId = modelId;
        this.photoCategoryId = photoCategoryId;
        this.videoCategoryId = videoCategoryId;
        this.folderCategoryId = folderCategoryId;
        this.audioCategoryId = audioCategoryId;
        this.docCategoryId = docCategoryId;
        this.wechatBackupPath = wechatBackupPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor exactly. A field
        // added or moved in one place but not the other shifts every later field.
        dest.writeString(serverString);
        dest.writeString(serverId);
        dest.writeString(namePath);
        dest.writeString(idPath);
        dest.writeString(modelName);
        dest.writeString(modelId);
        dest.writeString(photoCategoryId);
        dest.writeString(videoCategoryId);
        dest.writeString(folderCategoryId);
        dest.writeString(audioCategoryId);
        dest.writeString(docCategoryId);
        dest.writeString(wechatBackupPath);
    }

    /**
     * Lets the platform rebuild instances from a Parcel when this object crosses processes or is
     * unpacked from a Bundle.
     */
    public static final Creator<BackupPathEntity> CREATOR = new Creator<BackupPathEntity>() {
        @Override
        public BackupPathEntity createFromParcel(Parcel source) {
            return new BackupPathEntity(source);
        }

        @Override
        public BackupPathEntity[] newArray(int size) {
            return new BackupPathEntity[size];
        }
    };


    /**
     * Reads the same twelve strings in the order writeToParcel wrote them; null fields come back
     * as null.
     */
    private BackupPathEntity(Parcel source) {
        serverString = source.readString();
        serverId = source.readString();
        namePath = source.readString();
        idPath = source.readString();
        modelName = source.readString();
        modelId = source.readString();
        photoCategoryId = source.readString();
        videoCategoryId = source.readString();
        folderCategoryId = source.readString();
        audioCategoryId = source.readString();
        docCategoryId = source.readString();
        wechatBackupPath = source.readString();
    }

    /**
     * Parses serverString on each call, so nothing is cached and a changed string takes effect on
     * the next call.
     */
    public AbsRemoteServer getServer(final Context context) {
        return AbsRemoteServer.loadFromString(context, serverString);
    }

    public SmartPath getBackupPath() {
        return new SmartPath(namePath, idPath, true);
    }

    /**
     * Builds on getBackupPath, so the result is the root path with the device's modelName and
     * modelId joined under it.
     */
    public SmartPath getBackupModelPath() {
        /** 加入设备型号*/
        return getBackupPath().appendBy(modelName, modelId, false);
    }

    //获取图片视频文档文件夹
    public SmartPath getCategoryPath(int type) {
        // Category folders use the same string as both name and id. Codes with no case here, such
        // as CONTACT or the WEIXIN_ subtypes, return null, so callers must check the result.
        switch (type) {
            case BackupType.PHOTO:
                return new SmartPath(photoCategoryId, photoCategoryId, true);
            case BackupType.VIDEO:
                return new SmartPath(videoCategoryId, videoCategoryId, true);
            case BackupType.AUDIO:
                return new SmartPath(audioCategoryId, audioCategoryId, true);
            case BackupType.DOC:
                return new SmartPath(docCategoryId, docCategoryId, true);
            case BackupType.WEIXIN:
                return new SmartPath(wechatBackupPath, wechatBackupPath, true);
            case BackupType.FILES:
                return new SmartPath(folderCategoryId, folderCategoryId, true);
        }
        return null;
    }

    @Override
    public String toString() {
        return "BackupPathEntity{" +
                "serverString='" + serverString + '\'' +
                ", serverId='" + serverId + '\'' +
                ", namePath='" + namePath + '\'' +
                ", idPath='" + idPath + '\'' +
                ", modelName='" + modelName + '\'' +
                ", modelId='" + modelId + '\'' +
                ", photoCategoryId='" + photoCategoryId + '\'' +
                ", videoCategoryId='" + videoCategoryId + '\'' +
                ", folderCategoryId='" + folderCategoryId + '\'' +
                ", audioCategoryId='" + audioCategoryId + '\'' +
                ", docCategoryId='" + docCategoryId + '\'' +
                ", wechatBackupPath='" + wechatBackupPath + '\'' +
                '}';
    }

    /**
     * Only PHOTO, VIDEO, AUDIO and DOC are stored. FILES, WEIXIN and any other code leave every
     * field unchanged, so getCategoryPath keeps returning the old folder for those.
     */
    public void setCategoryId(int type, String categoryId) {
        switch (type) {
            case BackupType.PHOTO:
                photoCategoryId = categoryId;
                break;
            case BackupType.VIDEO:
                videoCategoryId = categoryId;
                break;
            case BackupType.AUDIO:
                audioCategoryId = categoryId;
                break;
            case BackupType.DOC:
                docCategoryId = categoryId;
        }
    }
}
