/*
 * Declares an empty class with no fields or methods.
 */
package cn.fentelin.udrive.adapter;

public class AdapterBackupShare2 {
}
