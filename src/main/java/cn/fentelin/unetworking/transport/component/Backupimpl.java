/*
 * Concrete Backupable; its backup method receives a phone id and a callback.
 */
package cn.fentelin.unetworking.transport.component;

import cn.fentelin.unetworking.transport.callback.BackupCallback;

public class Backupimpl implements Backupable{

    @Override
    public void backup(int phoneId, BackupCallback callback) {

    }
}
