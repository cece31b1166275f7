/*
 * Interface for upload-related components; it declares no methods.
 */
package cn.fentelin.unetworking.transport.component;

public interface Uploadable {
}
