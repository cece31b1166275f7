/*
 * Turns registry events into device-list updates. Only devices that offer an AVTransport service
 * pass. Each one is wrapped in a new ClingDevice around the display Device type, so receivers must
 * match entries by equals rather than by identity.
 */
package cn.fentelin.upnp.listener;

import android.util.Log;

import cn.fentelin.upnp.entity.ClingDevice;

import org.fourthline.cling.model.meta.Device;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Watches the UPnP registry and reports the media renderers (devices that have an AVTransport
 * service), local or remote, to its {@link DeviceListChangedListener}.
 */
public class BrowseRegistryListener extends DefaultRegistryListener {

    private static final String TAG = "BrowseRegistryListener";
    private static final UDAServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");

    /**
     * Events that arrive before this is set are dropped, not kept for later.
     */
    private DeviceListChangedListener mOnDeviceListChangedListener;

    public void setOnDeviceListChangedListener(DeviceListChangedListener listener) {
        mOnDeviceListChangedListener = listener;
    }

    @Override
    public void deviceAdded(Registry registry, org.jupnp.model.meta.Device device) {
        // Devices without AVTransport are ignored here and in deviceRemoved alike, so every
        // reported removal concerns a device that could have been reported as added.
        if (mOnDeviceListChangedListener != null && device.findService(AV_TRANSPORT) != null) {
            Log.d(TAG, "renderer added: " + device.getDisplayString());
            mOnDeviceListChangedListener.onDeviceAdded(new ClingDevice(new Device(device)));
        }
    }

    @Override
    public void deviceRemoved(Registry registry, org.jupnp.model.meta.Device device) {
        if (mOnDeviceListChangedListener != null && device.findService(AV_TRANSPORT) != null) {
            Log.d(TAG, "renderer removed: " + device.getDisplayString());
            mOnDeviceListChangedListener.onDeviceRemoved(new ClingDevice(new Device(device)));
        }
    }
}
