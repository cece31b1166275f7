package cn.fentelin.upnp.entity;

import org.fourthline.cling.model.meta.Device;

/**
 * A media renderer in the device lists, and whether it is the one chosen for casting.
 */
public class ClingDevice implements IDevice<Device> {

    private final Device mDevice;
    private boolean mSelected;

    public ClingDevice(Device device) {
        mDevice = device;
    }

    @Override
    public Device getDevice() {
        return mDevice;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /** Two entries of one device are equal, so that lists hold each device once. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ClingDevice && mDevice.equals(((ClingDevice) o).mDevice);
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }
}
