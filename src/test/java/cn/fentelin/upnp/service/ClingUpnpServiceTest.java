package cn.fentelin.upnp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import cn.fentelin.udrive.preview.utils.Utils;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.manager.ClingManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Casting through ClingUpnpService to a MediaRenderer that the test runs as a jupnp local device in
 * the service's own registry (the surefire setting keeps jupnp on the loopback interface).
 */
@RunWith(RobolectricTestRunner.class)
public class ClingUpnpServiceTest {

    private static final String NAME = "UDrive Test Renderer";
    private static final String URL = "http://localhost/movie.mp4";

    @Test
    public void castsAUrlAndSteersTheRenderer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ClingUpnpService> service = Robolectric.buildService(ClingUpnpService.class).create();
        Intent intent = new Intent(app, ClingUpnpService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ClingUpnpService.class), service.get().onBind(intent));
        final ClingUpnpService.LocalBinder[] bound = new ClingUpnpService.LocalBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (ClingUpnpService.LocalBinder) binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(ClingUpnpService.ACTION_PLAY_UPDATE);
        filter.addAction(ClingUpnpService.ACTION_TRANSPORT_INFO);
        filter.addAction(ClingUpnpService.ACTION_PAUSE);
        filter.addAction(ClingUpnpService.ACTION_STOP);
        app.registerReceiver(receiver, filter);
        try {
            waitFor("the binder", () -> bound[0] != null);
            final ClingUpnpService.LocalBinder binder = bound[0];
            final Renderer renderer = new Renderer();
            binder.getRegistry().addDevice(renderer.device);

            waitFor("the renderer in the list", () -> find(binder.getDevices()) != null);
            ClingDevice device = find(binder.getDevices());
            ClingManager.getInstance().setSelectedDevice(device);
            binder.setSelectedDevice(device.getDevice());

            binder.playNew(URL, "movie.mp4", 1);
            waitFor("playing", () -> binder.getState() == 1);
            assertEquals(URL, renderer.transport.uri);
            assertEquals(TransportState.PLAYING, renderer.transport.state);
            assertEquals(URL, binder.getUrl());
            waitFor("the transport info", () -> received(broadcasts, ClingUpnpService.ACTION_TRANSPORT_INFO) != null);
            assertEquals("movie.mp4", received(broadcasts, ClingUpnpService.ACTION_TRANSPORT_INFO).getStringExtra("name"));

            binder.play(); // the play/pause button pauses
            waitFor("paused", () -> binder.getState() == 2);
            assertEquals(TransportState.PAUSED_PLAYBACK, renderer.transport.state);
            waitFor("the pause broadcast", () -> received(broadcasts, ClingUpnpService.ACTION_PAUSE) != null);
            binder.play();
            waitFor("resumed", () -> binder.getState() == 1);
            assertEquals(TransportState.PLAYING, renderer.transport.state);

            binder.seek(61);
            waitFor("the update at the new position", () -> {
                Intent update = received(broadcasts, ClingUpnpService.ACTION_PLAY_UPDATE);
                return update != null && Utils.getRealTime(update.getStringExtra("RelTime")) == 61;
            });
            Intent update = received(broadcasts, ClingUpnpService.ACTION_PLAY_UPDATE);
            assertEquals(Renderer.DURATION_SECONDS, Utils.getRealTime(update.getStringExtra("TrackDuration")));
            assertEquals(URL, update.getStringExtra("NowUrl"));

            binder.addVolume();
            waitFor("a louder renderer", () -> renderer.volume.volume == 55);
            binder.mute(true);
            waitFor("a muted renderer", () -> renderer.volume.mute);

            binder.stop();
            waitFor("stopped", () -> binder.getState() == 3);
            assertEquals(TransportState.STOPPED, renderer.transport.state);
            waitFor("the stop broadcast", () -> received(broadcasts, ClingUpnpService.ACTION_STOP) != null);
        } finally {
            app.unregisterReceiver(receiver);
            service.destroy();
        }
    }

    private static ClingDevice find(List<ClingDevice> devices) {
        for (ClingDevice device : devices) {
            if (NAME.equals(device.getDevice().getDetails().getFriendlyName())) {
                return device;
            }
        }
        return null;
    }

    /** The last broadcast of that action. */
    private static Intent received(List<Intent> broadcasts, String action) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A MediaRenderer that only holds what it is told. */
    @SuppressWarnings("unchecked")
    static class Renderer {
        static final int DURATION_SECONDS = 300;

        final LocalDevice device;
        final Transport transport;
        final Volume volume;

        Renderer() throws Exception {
            LocalService<Transport> avTransport = new AnnotationLocalServiceBinder().read(Transport.class);
            DefaultServiceManager<Transport> transportManager = new DefaultServiceManager<>(avTransport, Transport.class);
            avTransport.setManager(transportManager);
            LocalService<Volume> renderingControl = new AnnotationLocalServiceBinder().read(Volume.class);
            DefaultServiceManager<Volume> volumeManager = new DefaultServiceManager<>(renderingControl, Volume.class);
            renderingControl.setManager(volumeManager);
            transport = transportManager.getImplementation();
            volume = volumeManager.getImplementation();
            device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                    new UDADeviceType("MediaRenderer", 1), new DeviceDetails(NAME),
                    new LocalService[]{avTransport, renderingControl});
        }
    }

    public static class Transport extends AbstractAVTransportService {
        volatile String uri;
        volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
        volatile long position;

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String metaData) {
            uri = currentURI;
            state = TransportState.STOPPED;
            position = 0;
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            String time = ModelUtil.toTimeString(position);
            return new PositionInfo(1, ModelUtil.toTimeString(Renderer.DURATION_SECONDS), uri, time, time);
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            state = TransportState.PLAYING;
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            state = TransportState.STOPPED;
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            position = ModelUtil.fromTimeString(target);
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(uri, "");
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            return new TransportAction[]{TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String metaData) {
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) {
        }
    }

    public static class Volume extends AbstractAudioRenderingControl {
        volatile int volume = 50;
        volatile boolean mute;

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channelName) {
            return mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channelName, boolean desiredMute) {
            mute = desiredMute;
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channelName) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            volume = desiredVolume.getValue().intValue();
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }
}
