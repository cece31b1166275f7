/*
 * Empty marker interface that BasePresenter implements as the presenter root type.
 */
package cn.fentelin.udrive.transmit.presenter;

public interface IPresenter {
}
