package cn.fentelin.udrive.preview.dmp;

/**
 * A media item of the floating control panel's list ({@code CtrlPanelLayout}), which holds a list
 * of them and reads nothing from them.
 */
public class ContentItem {
}
