/*
 * A plain TextView with no behaviour of its own, built from layout XML through the attribute
 * constructor.
 */
package cn.fentelin.udrive.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** 登录协议下拉框（切换用户界面只持有它，不调用任何方法） */
public class DropSelectorProtocol extends TextView {

    public DropSelectorProtocol(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
