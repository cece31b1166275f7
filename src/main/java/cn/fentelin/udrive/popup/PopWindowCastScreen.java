/*
 * PopupWindow subclass that adds no fields or behavior of its own.
 */
package cn.fentelin.udrive.popup;

import android.widget.PopupWindow;

public class PopWindowCastScreen extends PopupWindow {
}
