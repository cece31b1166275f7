/*
 * Android service that runs a jupnp UPnP stack while it exists. onCreate starts the stack,
 * registers the renderer listener that fills mDevices, and schedules a one-second poller;
 * onDestroy undoes these in reverse order. Clients drive playback through LocalBinder. Its
 * commands look up the needed service on the renderer that ClingManager has chosen and send
 * asynchronous control-point actions. Results come back on callbacks that update the shared mUrl
 * and mState and report through broadcast intents, and the poller reads mState to decide whether
 * to ask for the position.
 */
package cn.fentelin.upnp.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.entity.IDevice;
import cn.fentelin.upnp.listener.BrowseRegistryListener;
import cn.fentelin.upnp.listener.DeviceListChangedListener;
import cn.fentelin.upnp.service.manager.ClingManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.support.renderingcontrol.callback.GetVolume;
import org.jupnp.support.renderingcontrol.callback.SetMute;
import org.jupnp.support.renderingcontrol.callback.SetVolume;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * DLNA control point: finds the media renderers on the network and casts a URL to the chosen one
 * (the one {@link ClingManager} holds), through the UPnP stack of org.jupnp. While a cast plays or
 * is paused it sends the renderer's position every second as
 * {@code com.zxt.droiddlna.action.play.update}; it also sends {@code com.transport.info} when the
 * renderer takes a new URL, {@code com.zxt.droiddlna.action.play/pause/stop} when the renderer
 * did so, {@code com.zxt.droiddlna.action.video/audio.play.error} when a cast fails, and
 * {@code com.connection.failed} when no renderer is chosen or it does not answer.
 */
public class ClingUpnpService extends android.app.Service {

    private static final String TAG = "ClingUpnpService";

    /**
     * Intent actions of the broadcasts sent below; receivers must register for these exact
     * strings.
     */
    public static final String ACTION_PLAY_UPDATE = "com.zxt.droiddlna.action.play.update";
    public static final String ACTION_PLAY = "com.zxt.droiddlna.action.play";
    public static final String ACTION_PAUSE = "com.zxt.droiddlna.action.pause";
    public static final String ACTION_STOP = "com.zxt.droiddlna.action.stop";
    public static final String ACTION_VIDEO_PLAY_ERROR = "com.zxt.droiddlna.action.video.play.error";
    public static final String ACTION_AUDIO_PLAY_ERROR = "com.zxt.droiddlna.action.audio.play.error";
    public static final String ACTION_TRANSPORT_INFO = "com.transport.info";
    public static final String ACTION_CONNECTION_FAILED = "com.connection.failed";

    /** States of {@link LocalBinder#getState()}. */
    private static final int STATE_IDLE = 0;
    /**
     * The callbacks move mState through these values. A new cast is LOADING, and its result makes
     * it PLAYING or ERROR. Later commands move it to PAUSED, PLAYING or STOPPED. IDLE holds only
     * before the first cast, unless setState sets it.
     */
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_STOPPED = 3;
    private static final int STATE_LOADING = 4;
    private static final int STATE_ERROR = 5;

    /**
     * playNew treats any other media type as video, including 1.
     */
    private static final int MEDIA_TYPE_AUDIO = 2;
    /**
     * Volume points added or removed per addVolume or subVolume call, on the 0-100 scale.
     */
    private static final int VOLUME_STEP = 5;

    /**
     * Service types looked up on the chosen renderer: AVTransport for playback, RenderingControl
     * for volume and mute.
     */
    private static final UDAServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");
    private static final UDAServiceType RENDERING_CONTROL = new UDAServiceType("RenderingControl");

    private final LocalBinder mBinder = new LocalBinder();
    /**
     * Copy-on-write, because registry callbacks may change the list on threads other than the
     * binder callers that copy or search it. Its iteration never throws
     * ConcurrentModificationException.
     */
    private final List<ClingDevice> mDevices = new CopyOnWriteArrayList<>();
    private final BrowseRegistryListener mRegistryListener = new BrowseRegistryListener();
    /**
     * Created in onCreate and shut down in onDestroy; every binder call relies on it being
     * started.
     */
    private UpnpService mUpnpService;
    private ScheduledExecutorService mPositionPoller;

    /**
     * These are volatile because the binder caller, the poller thread and the action callbacks all
     * read and write them without a lock.
     */
    private volatile String mUrl = "";
    private volatile int mState = STATE_IDLE;

    @Override
    public void onCreate() {
        super.onCreate();
        // The callback is set before the listener is registered, so no renderer event can meet a
        // null callback. contains keeps the same device from being added twice, since ClingDevice
        // equality follows the wrapped device.
        mRegistryListener.setOnDeviceListChangedListener(new DeviceListChangedListener() {
            @Override
            public void onDeviceAdded(IDevice device) {
                if (!mDevices.contains(device)) {
                    mDevices.add((ClingDevice) device);
                }
            }

            @Override
            public void onDeviceRemoved(IDevice device) {
                // remove uses the same equals, so the fresh wrapper from the removal event drops
                // the stored entry.
                mDevices.remove(device);
            }
        });
        mUpnpService = new UpnpServiceImpl(new Configuration());
        mUpnpService.startup(); // also starts a search of the network, answered later
        mUpnpService.getRegistry().addListener(mRegistryListener);
        // Fixed delay, not fixed rate: each tick starts one second after the previous one ends. A
        // tick only sends its query asynchronously and then returns.
        mPositionPoller = Executors.newSingleThreadScheduledExecutor();
        mPositionPoller.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                pollPosition();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The poller stops first so that no tick uses the stack while it shuts down. The listener
        // is then detached before the stack itself shuts down.
        mPositionPoller.shutdownNow();
        mUpnpService.getRegistry().removeListener(mRegistryListener);
        mUpnpService.shutdown();
        super.onDestroy();
    }

    private void pollPosition() {
        // Only a cast that is playing or paused is polled. During LOADING, STOPPED, ERROR or IDLE
        // the tick returns without network traffic.
        if (mState != STATE_PLAYING && mState != STATE_PAUSED) {
            return;
        }
        // If the cast is playing or paused but no renderer is chosen, this lookup fails and
        // broadcasts again on every one-second tick.
        Service<?, ?> avTransport = selectedService(AV_TRANSPORT);
        if (avTransport == null) {
            return;
        }
        execute(new GetPositionInfo(avTransport) {
            @Override
            public void received(ActionInvocation<?> invocation, PositionInfo positionInfo) {
                // The extras carry the renderer's own strings as reported. NowUrl is its current
                // track URI and is not checked against mUrl.
                Intent intent = new Intent(ACTION_PLAY_UPDATE);
                intent.putExtra("TrackDuration", positionInfo.getTrackDuration());
                intent.putExtra("RelTime", positionInfo.getRelTime());
                intent.putExtra("NowUrl", positionInfo.getTrackURI());
                sendBroadcast(intent);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // A failed poll is only logged; the next tick tries again.
                Log.e(TAG, "GetPositionInfo: " + defaultMsg);
            }
        });
    }

    /** The service of that type on the chosen renderer, or null (then com.connection.failed is sent). */
    private Service<?, ?> selectedService(UDAServiceType type) {
        // The choice is read from ClingManager on every call, so a later setSelectedDevice takes
        // effect on the next command.
        Device device = mBinder.getSelectedDevice();
        Service<?, ?> service = device == null ? null : device.findService(type);
        if (service == null) {
            Log.e(TAG, "no chosen renderer with " + type);
            sendBroadcast(new Intent(ACTION_CONNECTION_FAILED));
        }
        return service;
    }

    private void execute(ActionCallback callback) {
        // The action is handed to the stack's control point and this returns at once; the result
        // arrives later on the callback.
        mBinder.getControlPoint().execute(callback);
    }

    /**
     * Shared failure path for commands after a cast has started. An error reply from the renderer
     * is only logged, while no reply at all also sends com.connection.failed. In both cases mState
     * stays as it was.
     */
    private void onFailure(String action, UpnpResponse operation, String defaultMsg) {
        Log.e(TAG, action + ": " + defaultMsg);
        if (operation == null) { // no answer from the renderer
            sendBroadcast(new Intent(ACTION_CONNECTION_FAILED));
        }
    }

    /** DIDL-Lite that names the item to the renderer. */
    private static String metadata(String url, String title, int mediaType) {
        // The resource is offered as http-get, with every field after the protocol left as a
        // wildcard.
        Res res = new Res(new ProtocolInfo("http-get:*:*:*"), null, url);
        DIDLContent content = new DIDLContent();
        if (mediaType == MEDIA_TYPE_AUDIO) {
            // Both item types use id 1 under parent 0 with the given title; the remaining text
            // fields of MusicTrack are empty strings.
            content.addItem(new MusicTrack("1", "0", title, "", "", "", res));
        } else {
            content.addItem(new VideoItem("1", "0", title, "", res));
        }
        try {
            return new DIDLParser().generate(content);
        } catch (Exception e) {
            Log.e(TAG, "metadata", e);
            // If the DIDL text cannot be generated, the cast still goes ahead with empty metadata.
            return "";
        }
    }

    /**
     * Binder that onBind returns to clients in the same process. All its methods act on the
     * enclosing service's state and return before the renderer answers.
     */
    public class LocalBinder extends Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return mUpnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return mUpnpService.getControlPoint();
        }

        /** The media renderers found so far. */
        public List<ClingDevice> getDevices() {
            // Returns a snapshot copy, so callers can keep or change it without touching mDevices.
            return new ArrayList<>(mDevices);
        }

        /** The chosen renderer, or null. */
        public Device getSelectedDevice() {
            IDevice<?> selected = ClingManager.getInstance().getSelectedDevice();
            // The cast assumes ClingManager holds an IDevice that wraps a Device, as the
            // ClingDevice entries here do.
            return selected == null ? null : (Device) selected.getDevice();
        }

        /** Chooses the renderer that casts from now on (the same choice as ClingManager's). */
        public void setSelectedDevice(Device device) {
            // Example: if the registry already reported this device, indexOf finds its list entry
            // by equals and that same object is stored, so the list and ClingManager share one
            // object. Otherwise the new wrapper is stored.
            ClingDevice clingDevice = new ClingDevice(device);
            int index = mDevices.indexOf(clingDevice);
            ClingManager.getInstance().setSelectedDevice(index >= 0 ? mDevices.get(index) : clingDevice);
        }

        /** The URL cast last, "" before any. */
        public String getUrl() {
            return mUrl;
        }

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            // Overwrites the state without any check. The state also decides whether the poller
            // runs and whether play() pauses or plays.
            mState = state;
        }

        /** Casts {@code url} to the chosen renderer and plays it; mediaType 1 is video, 2 audio. */
        public void playNew(final String url, final String title, final int mediaType) {
            // A null service has already been reported by selectedService, so playNew returns with
            // mUrl and mState unchanged.
            final Service<?, ?> avTransport = selectedService(AV_TRANSPORT);
            if (avTransport == null) {
                return;
            }
            // mUrl and LOADING are set before the request goes out, so getUrl and getState show
            // the new cast at once. The poller stays quiet until Play succeeds.
            mUrl = url;
            mState = STATE_LOADING;
            execute(new SetAVTransportURI(avTransport, url, metadata(url, title, mediaType)) {
                @Override
                public void success(ActionInvocation invocation) {
                    // Play is sent only after the renderer has accepted the new URI, so the two
                    // actions never race. com.transport.info goes out first, with the URL and
                    // title.
                    Intent intent = new Intent(ACTION_TRANSPORT_INFO);
                    intent.putExtra("playURI", url);
                    intent.putExtra("name", title);
                    sendBroadcast(intent);
                    execute(new Play(avTransport) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            mState = STATE_PLAYING;
                            sendBroadcast(new Intent(ACTION_PLAY));
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            playFailed(defaultMsg);
                        }
                    });
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    playFailed(defaultMsg);
                }

                // A failure of SetAVTransportURI or of the Play that follows ends here. The state
                // becomes ERROR and the error broadcast is chosen by media type.
                // com.connection.failed is not sent, even when the renderer did not answer.
                private void playFailed(String defaultMsg) {
                    Log.e(TAG, "playNew " + url + ": " + defaultMsg);
                    mState = STATE_ERROR;
                    sendBroadcast(new Intent(mediaType == MEDIA_TYPE_AUDIO ? ACTION_AUDIO_PLAY_ERROR : ACTION_VIDEO_PLAY_ERROR));
                }
            });
        }

        /** Play/pause button: pauses a playing cast, else plays. */
        public void play() {
            // Example: in PLAYING this pauses. In PAUSED, STOPPED, LOADING, ERROR or IDLE it sends
            // Play, so it also sends Play after a stop.
            if (mState == STATE_PLAYING) {
                pause();
                return;
            }
            Service<?, ?> avTransport = selectedService(AV_TRANSPORT);
            if (avTransport == null) {
                return;
            }
            execute(new Play(avTransport) {
                @Override
                public void success(ActionInvocation invocation) {
                    mState = STATE_PLAYING;
                    sendBroadcast(new Intent(ACTION_PLAY));
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    onFailure("Play", operation, defaultMsg);
                }
            });
        }

        public void pause() {
            Service<?, ?> avTransport = selectedService(AV_TRANSPORT);
            if (avTransport == null) {
                return;
            }
            execute(new Pause(avTransport) {
                @Override
                public void success(ActionInvocation invocation) {
                    // The state changes only when the renderer reports success, so a failed pause
                    // leaves PLAYING and the poller keeps running.
                    mState = STATE_PAUSED;
                    sendBroadcast(new Intent(ACTION_PAUSE));
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    onFailure("Pause", operation, defaultMsg);
                }
            });
        }

        public void stop() {
            Service<?, ?> avTransport = selectedService(AV_TRANSPORT);
            if (avTransport == null) {
                return;
            }
            execute(new Stop(avTransport) {
                @Override
                public void success(ActionInvocation invocation) {
                    // STOPPED ends the position polling; mUrl is kept.
                    mState = STATE_STOPPED;
                    sendBroadcast(new Intent(ACTION_STOP));
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    onFailure("Stop", operation, defaultMsg);
                }
            });
        }

        /** Moves the cast to {@code seconds} from the start. */
        public void seek(int seconds) {
            Service<?, ?> avTransport = selectedService(AV_TRANSPORT);
            if (avTransport == null) {
                return;
            }
            // ModelUtil.toTimeString formats the seconds as hours, minutes and seconds, so 75
            // becomes "00:01:15". Success changes no state.
            execute(new Seek(avTransport, ModelUtil.toTimeString(seconds)) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    onFailure("Seek", operation, defaultMsg);
                }
            });
        }

        public void mute(boolean mute) {
            Service<?, ?> renderingControl = selectedService(RENDERING_CONTROL);
            if (renderingControl == null) {
                return;
            }
            // Mute and unmute change no service state and broadcast nothing on success.
            execute(new SetMute(renderingControl, mute) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    onFailure("SetMute", operation, defaultMsg);
                }
            });
        }

        public void addVolume() {
            changeVolume(VOLUME_STEP);
        }

        public void subVolume() {
            changeVolume(-VOLUME_STEP);
        }

        /** Reads the renderer's volume (0-100) and sets it {@code step} higher or lower. */
        private void changeVolume(final int step) {
            final Service<?, ?> renderingControl = selectedService(RENDERING_CONTROL);
            if (renderingControl == null) {
                return;
            }
            execute(new GetVolume(renderingControl) {
                @Override
                public void received(ActionInvocation<?> invocation, int currentVolume) {
                    // Example: 98 plus 5 is clamped to 100, and 3 minus 5 is clamped to 0.
                    long volume = Math.max(0, Math.min(100, currentVolume + step));
                    // SetVolume is nested in the success of GetVolume, so a failed read sends no
                    // SetVolume.
                    execute(new SetVolume(renderingControl, volume) {
                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            onFailure("SetVolume", operation, defaultMsg);
                        }
                    });
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    onFailure("GetVolume", operation, defaultMsg);
                }
            });
        }
    }

    /**
     * jupnp's configuration, which skips loopback interfaces; this one also takes a loopback interface
     * named in jupnp's own setting {@code org.jupnp.network.useInterfaces} (such as "lo"), so that a
     * run (the tests) can keep all UPnP traffic on this machine.
     */
    private static class Configuration extends DefaultUpnpServiceConfiguration {

        Configuration() {
            // false: no refusal of Android (jupnp 3 names an Android configuration it no longer ships)
            super(NetworkAddressFactoryImpl.DEFAULT_TCP_HTTP_LISTEN_PORT,
                    NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false);
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    // A loopback interface passes only when it is listed in useInterfaces and is
                    // up; every other interface gets jupnp's normal test.
                    if (iface.isLoopback() && useInterfaces.contains(iface.getName())) {
                        return iface.isUp();
                    }
                    return super.isUsableNetworkInterface(iface);
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                    if (address.isLoopbackAddress() && useInterfaces.contains(iface.getName())) {
                        // On such a listed loopback interface only IPv4 addresses are used, so the
                        // IPv6 loopback address is skipped.
                        return address instanceof Inet4Address;
                    }
                    return super.isUsableAddress(iface, address);
                }
            };
        }
    }
}
