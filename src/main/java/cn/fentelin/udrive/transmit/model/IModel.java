/*
 * Empty marker type that presenters keep as their model reference.
 */
package cn.fentelin.udrive.transmit.model;

public interface IModel {
}
