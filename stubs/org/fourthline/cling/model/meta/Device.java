// Replacement for Cling's Device (org.fourthline.cling, not served by any registry): a UPnP device
// as the app names it, handing on to the device of the served fork org.jupnp.
package org.fourthline.cling.model.meta;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;

public class Device {

    private final org.jupnp.model.meta.Device<?, ?, ?> device;

    public Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    /** Friendly name, base URL and the other details of the device's description. */
    public DeviceDetails getDetails() {
        return device.getDetails();
    }

    public String getDisplayString() {
        return device.getDisplayString();
    }

    /** The service of that type on this device or an embedded one, or null. */
    public Service<?, ?> findService(ServiceType serviceType) {
        return device.findService(serviceType);
    }

    /** Two wrappers of one device (same UDN) are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Device && device.equals(((Device) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
