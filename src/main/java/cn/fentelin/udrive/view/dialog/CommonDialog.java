/*
 * Shows one non-cancelable ProgressDialog per instance, created on the first show and reused for
 * later messages; dismissing it keeps it for the next show.
 */
package cn.fentelin.udrive.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import cn.fentelin.udrive.R;

/** 加载中的提示框 */
public class CommonDialog {

    private Context mContext;
    private ProgressDialog mLoadingDialog;

    public CommonDialog(Context context) {
        mContext = context;
    }

    public void showLoadingDialog() {
        showLoadingDialog(mContext.getString(R.string.loading));
    }

    public void showLoadingDialog(String message) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(mContext);
            mLoadingDialog.setCancelable(false);
        }
        // Setting the message on a dialog that is already showing changes its text without opening
        // a second dialog.
        mLoadingDialog.setMessage(message);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
