/*
 * Builds the video controller from view_video_controller and wires its extra buttons to listeners
 * supplied by the player screen. The speed panel and video list are filled here and hidden
 * whenever the controller hides. After showControl runs, pause/resume and seeking go to the DLNA
 * binder instead of the local player, with seek positions turned from milliseconds into whole
 * seconds. setLocalBinder alone does not switch this on.
 */
package cn.fentelin.udrive.preview.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.upnp.service.ClingUpnpService;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * The video player's controls: those of {@link CustomVideoController} plus back, cast ("push"),
 * back to the remote control ("desktop", while casting), subtitles, audio track, speed and the
 * list of videos. While casting ({@link #showControl}) play/pause and the seek bar steer the
 * renderer through {@link ClingUpnpService}.
 */
public class AndroidMediaController extends CustomVideoController {

    /**
     * The speeds showSpeed offers, in this order. The row exactly equal to the view's current
     * speed is highlighted.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    private ClingUpnpService.LocalBinder mLocalBinder;
    private boolean mCasting;
    private OnItemClickListener mVideoListSelectListener;

    private final View mPushView;
    private final View mDesktopView;
    private final TextView mChannelView;
    private final LinearLayout mSpeedPanel;
    private final RecyclerView mVideoList;
    private final BaseQuickAdapter<AbsFile, BaseViewHolder> mVideoAdapter;

    /** The previews ask for no fast-forward/rewind buttons, and there are none. */
    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, R.layout.view_video_controller);
        mPushView = findViewById(R.id.controller_push);
        mDesktopView = findViewById(R.id.controller_desktop);
        mChannelView = findViewById(R.id.controller_channel);
        mSpeedPanel = findViewById(R.id.controller_speed_panel);
        mVideoList = findViewById(R.id.controller_video_list);
        mVideoList.setLayoutManager(new LinearLayoutManager(context));
        // Each row shows only the file name. showVideoList fills the rows.
        mVideoAdapter = new BaseQuickAdapter<AbsFile, BaseViewHolder>(R.layout.item_video_list, new ArrayList<AbsFile>()) {
            @Override
            protected void convert(BaseViewHolder holder, AbsFile file) {
                holder.setText(R.id.tv_video_name, file.getFileName());
            }
        };
        mVideoAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // A pick closes the list and shows the controls again before passing the position
                // on to the caller's listener.
                mVideoList.setVisibility(GONE);
                show();
                if (mVideoListSelectListener != null) {
                    mVideoListSelectListener.onItemClick(adapter, view, position);
                }
            }
        });
        mVideoList.setAdapter(mVideoAdapter);
    }

    /**
     * Each setter looks up its view in the inflated layout and replaces any listener set earlier.
     */
    public void setBackClickListener(View.OnClickListener listener) {
        findViewById(R.id.controller_back).setOnClickListener(listener);
    }

    public void setPushClickListener(View.OnClickListener listener) {
        mPushView.setOnClickListener(listener);
    }

    public void setGetDesktopListener(View.OnClickListener listener) {
        mDesktopView.setOnClickListener(listener);
    }

    public void setChannelListener(View.OnClickListener listener) {
        mChannelView.setOnClickListener(listener);
    }

    public void setSubtitleListener(View.OnClickListener listener) {
        findViewById(R.id.controller_subtitle).setOnClickListener(listener);
    }

    public void setmDoubleSpeedListener(View.OnClickListener listener) {
        findViewById(R.id.controller_speed).setOnClickListener(listener);
    }

    public void setmVideoListListener(View.OnClickListener listener) {
        findViewById(R.id.controller_list).setOnClickListener(listener);
    }

    /** Told the position in the video list (the user files of MySubjects) that was picked. */
    public void setmVideoListSelcetListener(OnItemClickListener listener) {
        mVideoListSelectListener = listener;
    }

    /** A local file: no cast button. */
    public void hidePushView() {
        mPushView.setVisibility(GONE);
    }

    /** Lists the playback speeds; the one picked is set on {@code videoView}. */
    public void showSpeed(final IjkVideoViewTexture videoView) {
        // The panel is rebuilt on every call, so rows do not pile up and the highlight follows the
        // current speed.
        mSpeedPanel.removeAllViews();
        for (final float speed : SPEEDS) {
            TextView item = (TextView) View.inflate(getContext(), R.layout.item_channel, null);
            // The label is the float followed by x: 1.25 gives 1.25x, and 1 gives 1.0x because
            // float concatenation keeps one decimal.
            item.setText(speed + "x");
            item.setTextColor(getResources().getColor(speed == videoView.getSpeed() ? R.color.preview_selected : R.color.preview_text));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.setSpeed(speed);
                    mSpeedPanel.setVisibility(GONE);
                    show();
                }
            });
            mSpeedPanel.addView(item);
        }
        // The panels call show(0) while open and plain show() once a choice closes them.
        mSpeedPanel.setVisibility(VISIBLE);
        show(0);
    }

    /** Lists the videos (the user files of MySubjects) over {@code videoView}. */
    public void showVideoList(IjkVideoViewTexture videoView) {
        // Replaces the rows with the current user file list on each call, so the list reflects any
        // changes since it was last opened.
        mVideoAdapter.setList(MySubjects.getInstance().getUserFileSubject().getUserFiles());
        mVideoList.setVisibility(VISIBLE);
        show(0);
    }

    /** Shows the language of the audio track {@code videoView} plays. */
    public void setChannel(IjkVideoViewTexture videoView) {
        // The selected audio track is an index into getTrackInfo. With tracks [en, ja] and
        // selection 1, the label becomes the ja track's language. A negative or out-of-range index
        // shows the generic channel text instead.
        int track = videoView.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        ITrackInfo[] tracks = videoView.getTrackInfo();
        if (track >= 0 && track < tracks.length) {
            mChannelView.setText(tracks[track].getLanguage());
        } else {
            mChannelView.setText(R.string.preview_channel);
        }
    }

    /**
     * Only stores the binder. The controls keep driving the local player until showControl runs.
     */
    public void setLocalBinder(ClingUpnpService.LocalBinder localBinder) {
        mLocalBinder = localBinder;
    }

    /** The video is cast: the controls stay and steer the renderer; "desktop" opens the remote. */
    public void showControl(ClingUpnpService.LocalBinder localBinder) {
        mLocalBinder = localBinder;
        // Casting stays on from here, so later taps and seeks go to the renderer whenever a binder
        // is set.
        mCasting = true;
        mDesktopView.setVisibility(VISIBLE);
        show(0);
    }

    @Override
    public void hide() {
        // Closes both panels before hiding, so neither stays open over hidden controls.
        mSpeedPanel.setVisibility(GONE);
        mVideoList.setVisibility(GONE);
        super.hide();
    }

    @Override
    protected void doPauseResume() {
        // While casting with a binder, the button calls the binder's play. Without a binder it
        // falls back to the local player.
        if (mCasting && mLocalBinder != null) {
            mLocalBinder.play();
        } else {
            super.doPauseResume();
        }
    }

    @Override
    protected void seekTo(int msec) {
        if (mCasting && mLocalBinder != null) {
            // The renderer takes whole seconds: 90500 ms becomes 90, with the fraction dropped by
            // integer division.
            mLocalBinder.seek(msec / 1000);
        } else {
            super.seekTo(msec);
        }
    }
}
