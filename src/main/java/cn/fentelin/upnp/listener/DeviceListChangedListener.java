package cn.fentelin.upnp.listener;

import cn.fentelin.upnp.entity.IDevice;

/**
 * Told when a media renderer appears on the network or leaves it.
 */
public interface DeviceListChangedListener {

    void onDeviceAdded(IDevice device);

    void onDeviceRemoved(IDevice device);
}
