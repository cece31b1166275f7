/*
 * Shared presenter state: a weakly held view and a model, both assigned by subclass constructors.
 */
package cn.fentelin.udrive.transmit.presenter;

import cn.fentelin.udrive.transmit.model.IModel;
import cn.fentelin.udrive.transmit.view.IView;

import java.lang.ref.WeakReference;

public class BasePresenter implements IPresenter {
    protected WeakReference<IView> iViewWeakReference;
    protected IModel iModel;
}
