/*
 * Only a Builder: the alert dialog's builder with the subtitle hidden from the start.
 */
package cn.fentelin.udrive.dialog;

import android.content.Context;

/** 提示框：只显示一条提示，不带子标题 */
public class DialogMessage {

    public static class Builder extends DialogAlert.Builder {

        public Builder(Context context) {
            super(context);
            hideSubTitle();
        }
    }
}
