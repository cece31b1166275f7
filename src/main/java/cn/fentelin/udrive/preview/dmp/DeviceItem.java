package cn.fentelin.udrive.preview.dmp;

/**
 * The renderer chosen in the floating control panel ({@code CtrlPanelLayout}), which holds one
 * and reads nothing from it.
 */
public class DeviceItem {
}
