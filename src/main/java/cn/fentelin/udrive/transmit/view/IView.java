package cn.fentelin.udrive.transmit.view;

/**
 * A screen that a transmit presenter drives.
 */
public interface IView {
}
