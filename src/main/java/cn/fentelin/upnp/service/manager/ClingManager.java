package cn.fentelin.upnp.service.manager;

import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.entity.IDevice;

/**
 * Holds the media renderer chosen for casting, for the screens and {@code ClingUpnpService}.
 */
public class ClingManager {

    private static ClingManager instance;

    private ClingDevice mSelectedDevice;

    public static synchronized ClingManager getInstance() {
        if (instance == null) {
            instance = new ClingManager();
        }
        return instance;
    }

    /** The chosen renderer, or null before one is chosen. */
    public synchronized IDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    /** Makes {@code device} the chosen renderer; the one chosen before is no longer selected. */
    public synchronized void setSelectedDevice(ClingDevice device) {
        if (mSelectedDevice != null) {
            mSelectedDevice.setSelected(false);
        }
        device.setSelected(true);
        mSelectedDevice = device;
    }
}
