/*
 * Declares no methods; it is a bare type for backup callbacks.
 */
package cn.fentelin.unetworking.transport.callback;

public interface BackupCallback {
}
