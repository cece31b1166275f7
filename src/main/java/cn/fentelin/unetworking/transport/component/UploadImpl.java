/*
 * Upload component class implementing Uploadable; it declares no members.
 */
package cn.fentelin.unetworking.transport.component;

public class UploadImpl implements Uploadable {
}
