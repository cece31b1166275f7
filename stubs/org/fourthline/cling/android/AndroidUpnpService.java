// Replacement for Cling's AndroidUpnpService (org.fourthline.cling, not served by any registry): what
// an Android service hands out of its UPnP stack, here the stack of the served fork org.jupnp.
package org.fourthline.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    /** The known devices, local and remote. */
    Registry getRegistry();

    /** Runs actions on the devices' services. */
    ControlPoint getControlPoint();
}
