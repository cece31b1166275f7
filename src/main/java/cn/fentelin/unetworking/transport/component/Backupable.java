/*
 * Contract for backing up the device with the given id, given a callback.
 */
package cn.fentelin.unetworking.transport.component;

import cn.fentelin.unetworking.transport.callback.BackupCallback;

public interface Backupable {
//      实现APP备份接口
    void backup(int deviceId, BackupCallback callback);
}
