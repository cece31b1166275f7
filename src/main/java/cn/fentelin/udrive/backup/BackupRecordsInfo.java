/*
 * Describes one backup run for display and transfer: its id, a type code, its time,
 * success/fail/total counts held both as text and as ints, and a status text. It is Parcelable so
 * it can travel between components. It is Comparable so a sorted list puts the highest id first.
 * The no-argument constructor leaves fixed default strings until the setters replace them.
 */
package cn.fentelin.udrive.backup;

import android.os.Parcel;
import android.os.Parcelable;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;

public class BackupRecordsInfo implements Parcelable, Comparable<BackupRecordsInfo> {
    private int id;
    private int type = 0;
    private String time = "1";
    private String success = "2";
    private String fail = "3";
    private String total = "4";
    /**
     * Field initializers run for every constructor, including the full and Parcel ones.
     * BaseApplication.getThis must already be set or construction throws, and the loaded text is
     * then overwritten when ori is passed in.
     */
    private String ori = BaseApplication.getThis().getString(R.string.backup_fail);
    /**
     * Defaults to 0 independently of the string total; nothing here keeps the two in step.
     */
    private int all = 0;
    private int successn;
    private int failn;

    public int getAll() {
        return all;
    }

    public void setAll(int all) {
        this.all = all;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getFail() {
        return fail;
    }

    public void setFail(String fail) {
        this.fail = fail;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getOri() {
        return ori;
    }

    public void setOri(String ori) {
        this.ori = ori;
    }


    /**
     * Parameter order differs from field and Parcel order: total and ori come before all, success
     * and fail. Neighbouring parameters share types, so a positional mix-up still compiles.
     */
    public BackupRecordsInfo(int id, int type, String time, String total, String ori, int all, String success, String fail, int successn, int failn) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.total = total;
        this.ori = ori;
        this.all = all;
        this.success = success;
        this.fail = fail;
        this.successn = successn;
        this.failn = failn;
    }

    public BackupRecordsInfo() {
    }

    public int getSuccessn() {
        return successn;
    }

    public void setSuccessn(int successn) {
        this.successn = successn;
    }

    public int getFailn() {
        return failn;
    }

    public void setFailn(int failn) {
        this.failn = failn;
    }

    @Override
    public String toString() {
        return "BackupRecordsInfo{" +
                "id=" + id +
                ", type=" + type +
                ", time='" + time + '\'' +
                ", success='" + success + '\'' +
                ", fail='" + fail + '\'' +
                ", total='" + total + '\'' +
                ", ori='" + ori + '\'' +
                ", all=" + all +
                ", successn=" + successn +
                ", failn=" + failn +
                '}';
    }


    /**************** Parcelable api implements start *******************/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor below. Ints and strings interleave,
        // so a shift misreads types, not just values.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(time);
        dest.writeString(success);
        dest.writeString(fail);
        dest.writeString(total);
        dest.writeString(ori);
        dest.writeInt(all);
        dest.writeInt(successn);
        dest.writeInt(failn);
    }

    /**
     * Restores fields in exactly the order writeToParcel wrote them.
     */
    protected BackupRecordsInfo(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        time = in.readString();
        success = in.readString();
        fail = in.readString();
        total = in.readString();
        ori = in.readString();
        all = in.readInt();
        successn = in.readInt();
        failn = in.readInt();
    }

    public static final Creator<BackupRecordsInfo> CREATOR = new Creator<BackupRecordsInfo>() {
        @Override
        public BackupRecordsInfo createFromParcel(Parcel in) {
            return new BackupRecordsInfo(in);
        }

        @Override
        public BackupRecordsInfo[] newArray(int size) {
            return new BackupRecordsInfo[size];
        }
    };
    /**************** Parcelable api implements end **********************/

    @Override
    public int compareTo(BackupRecordsInfo o) {
        // Larger ids sort first. For ids 3 and 5, comparing record 3 to record 5 returns 5 - 3 =
        // 2, which places record 3 after record 5.
        return o.id - id;
    }
}
