/*
 * Extends Robolectric's NsdManager shadow so discovery, registration and resolving meet within one
 * process. Registering a service reports it found to the discovery listeners of its type, and
 * unregistering reports it lost. Resolving answers with the loopback host and the registered port.
 */
package cn.fentelin.udrive.transmit.activity;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Test stand-in for Android's NSD service, on top of Robolectric's NsdManager: a service registered in
 * this process is found by the discoveries of its type, resolves to this host with its port, and is
 * lost when it is unregistered.
 */
@Implements(NsdManager.class)
public class ShadowNsdService extends ShadowNsdManager {

    /**
     * Applies only from SDK 33, as the annotation says; super records the registration first, so a
     * discovery listener that resolves inside onServiceFound finds it.
     */
    @Implementation(minSdk = 33)
    @Override
    protected void registerService(NsdServiceInfo serviceInfo, int protocolType, Executor executor,
            NsdManager.RegistrationListener listener) {
        super.registerService(serviceInfo, protocolType, executor, listener);
        for (NsdManager.DiscoveryListener discovery : discoveries(serviceInfo.getServiceType())) {
            discovery.onServiceFound(serviceInfo);
        }
    }

    @Implementation
    @Override
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        // Read before super.unregisterService, so the type and info reported as lost are those
        // that were registered.
        NsdServiceInfo serviceInfo = getRegisteredServiceInfo(listener);
        super.unregisterService(listener);
        for (NsdManager.DiscoveryListener discovery : discoveries(serviceInfo.getServiceType())) {
            discovery.onServiceLost(serviceInfo);
        }
    }

    /**
     * With no listener for the type, an empty list lets the loops above run zero times instead of
     * failing on null.
     */
    private List<NsdManager.DiscoveryListener> discoveries(String serviceType) {
        List<NsdManager.DiscoveryListener> listeners = getDiscoveryListeners(serviceType);
        return listeners == null ? Collections.<NsdManager.DiscoveryListener>emptyList() : listeners;
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        NsdManager.RegistrationListener registration = getRegistrationListener(serviceInfo);
        if (registration == null) {
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        NsdServiceInfo registered = getRegisteredServiceInfo(registration);
        // A new info carries only name, type and port from the registration plus the loopback
        // host, which matches the address the sender test expects.
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(registered.getServiceName());
        resolved.setServiceType(registered.getServiceType());
        resolved.setPort(registered.getPort());
        resolved.setHost(InetAddress.getLoopbackAddress());
        listener.onServiceResolved(resolved);
    }
}
