/*
 * Download component class implementing the empty Downloadable interface, with no members.
 */
package cn.fentelin.unetworking.transport.component;

public class downloadImpl implements Downloadable {
}
