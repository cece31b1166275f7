package cn.fentelin.udrive.preview.dmc;

import cn.fentelin.upnp.service.ClingUpnpService;

/**
 * Playback control of the chosen DLNA renderer (digital media controller), through
 * {@link ClingUpnpService}.
 */
public class DMCControl {

    private final ClingUpnpService.LocalBinder mBinder;
    private boolean mMute;

    public DMCControl(ClingUpnpService.LocalBinder binder) {
        mBinder = binder;
    }

    public void play() {
        mBinder.play();
    }

    public void pause() {
        mBinder.pause();
    }

    /** 1 turns the renderer's volume up a step, 0 down. */
    public void getVolume(int up) {
        if (up == 1) {
            mBinder.addVolume();
        } else {
            mBinder.subVolume();
        }
    }

    /** Toggles the renderer's mute. */
    public void getMute() {
        mMute = !mMute;
        mBinder.mute(mMute);
    }
}
