/*
 * Full-screen video player that plays a playlist taken from the shared selected-files subject,
 * either straight from local paths or from a remote server. For remote files the playback URL and
 * request headers are fetched on a worker thread and handed to InnerHandler on the UI thread,
 * which starts the player. The URL, position and header map are saved in onSaveInstanceState and
 * rebuilt in onCreate, so a recreated activity can resume from the map alone. A worker thread also
 * finds subtitle files next to the video and downloads them to a local folder, and the shown line
 * follows the player position every 500 ms. Vertical swipes change window brightness or music
 * volume, and a bound UPnP service plus a broadcast receiver handle casting; onDestroy saves a
 * frame image and a history entry.
 */
package cn.fentelin.udrive.preview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.activity.DesktopContorl;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.VideoHistoryItem;
import cn.fentelin.udrive.popup.PopSelectChannel;
import cn.fentelin.udrive.popup.PopSelectPushDevice;
import cn.fentelin.udrive.popup.PopSelectSubtitle;
import cn.fentelin.udrive.preview.utils.Utils;
import cn.fentelin.udrive.preview.view.AndroidMediaController;
import cn.fentelin.udrive.preview.view.CustomVideoController;
import cn.fentelin.udrive.preview.view.IjkVideoViewTexture;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.subtitle.entity.SubtitleLine;
import cn.fentelin.udrive.subtitle.entity.Subtitles;
import cn.fentelin.udrive.subtitle.io.reader.AssFileReader;
import cn.fentelin.udrive.subtitle.io.reader.SrtFileReader;
import cn.fentelin.udrive.subtitle.io.reader.SubtitleFileReader;
import cn.fentelin.udrive.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.TransmissionListener;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.upnp.service.manager.ClingManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.model.meta.Device;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * The activity is also the callback for the subtitle and audio-channel popups, so a choice made in
 * either popup comes back through onSelectSubtitle or onSelectChannel.
 */
public class VideoPreview extends BaseActivity implements PopSelectSubtitle.onSelectSubtitleListener, PopSelectChannel.onSelectChannelListener {

    private static final String TAG = "VideoPreview";

    /**
     * Folder under the app files directory that holds frame snapshots; onDestroy builds the
     * thumbnail path from this constant, while saveImageToGallery uses the same literal, so the
     * two must stay equal.
     */
    public static final String dirName = "videohistory";
    public static final String URLPATH = "URLPATH";
    public static final String PictureT = ".jpg";

    /**
     * Intent extra for the source type; several checks compare it with the literal 1 (TYPE_LOCAL)
     * rather than with the constant.
     */
    public static final String TAG_TYPE = "type";
    public static final int TYPE_SERVICE = 0;
    public static final int TYPE_LOCAL = 1;
    /**
     * Intent extra set to 1 when the video is replayed from history; play then resolves the file
     * differently, and init skips the subtitle scan.
     */
    public static final String TAG_HITORY = "history";
    public static final String TAG_NAME = "name";
    /**
     * Intent extra holding a serialized remote server, which play rebuilds with
     * AbsRemoteServer.loadFromString on the history path.
     */
    public static final String TAG_SERVER = "server";

    /**
     * Bundle and map keys; onCreate restores the position under the literal "tag_position", which
     * equals TAG_VIDEO_POSITION, and TAG_VIDEO_KEYS holds the other map keys joined with ':'.
     */
    public static final String TAG_VIDEO_POSITION = "tag_position";
    public static final String TAG_VIDEO_NAME = "tag_name";
    public static final String TAG_VIDEO_URL = "tag_url";
    public static final String TAG_VIDEO_KEYS = "tag_keys";
    private boolean getimage = false;

    /**
     * Created when the activity is constructed on the main thread, so messages posted by the
     * worker threads are handled on the UI thread.
     */
    private Handler mHandler = new InnerHandler();
    /**
     * Index of the subtitle line shown last, used by findSubtitleIndex as a starting hint; -1
     * means no line has been shown.
     */
    private int mCurSubtitleItemIndex = -1;

    /**
     * Local subtitle copies found for the current video; items are added only on the UI thread
     * through WHAT_FETCH_SUBTITLE.
     */
    private List<File> subTitleFiles;
    /**
     * Computed once when the class loads, so MyLocalHostServer must already give an internal root
     * directory at that point.
     */
    private static final String SUBTITLE_FOLDER = MyLocalHostServer.getInstance().getInternalRootDir().namePath() + File.separator + "subtitles";

    /**
     * Set once bindService has been called, and checked in onDestroy before unbinding; it is
     * cleared when control passes to DesktopContorl.
     */
    boolean initCastScreen = false;

    private String root;
    private AndroidMediaController mMediaController;
    private IjkVideoViewTexture mVideoView;
    /**
     * Playlist copied from the selected-files subject; currPosition indexes into it for pre, next
     * and list selection.
     */
    private List<AbsFile> sourceFile;
    /**
     * Last map given to play(Map); that method removes the "uri" and position keys, so afterwards
     * the map holds only the request headers that onSaveInstanceState writes out.
     */
    private Map<String, String> currVideoMap;
    private AbsRemoteServer remoteServer;
    private AbsFile currFile;
    private int currPosition;
    private ProgressBar loadingBar;

    private RelativeLayout main_r;
    private TextView tv_subtitle;

    private AudioManager mAudioManager;
    // 最大声音
    private int maxVolume;
    // 当前声音
    private int startVolume;
    private View video_black;
    /**
     * Null until onServiceConnected runs, because binding completes later and not within
     * bindService.
     */
    private ClingUpnpService.LocalBinder localBinder;

    /**
     * 当前亮度
     */
    private int startBrightness;
    /**
     * Start point of the current touch gesture; startX chooses between brightness (left half) and
     * volume (right half).
     */
    private float startX;
    private float startY;
    /**
     * Screen size in pixels; screenWeight is the width, and screenHeight scales swipe distance
     * into a fraction.
     */
    private float screenHeight;
    private float screenWeight;
    /**
     * Swipe fraction applied last, used to skip changes smaller than 0.02 of the screen height.
     */
    private float prePercentage;

    private ImageView controllerValueImg;
    private TextView controllerValueText;
    private View controllerValueView;

    private String currName;
    /**
     * Playback URL and the value of its "Authorization" header; when a token is present, casting
     * first checks the server protocol type.
     */
    private String currUrl;
    private String currToken;

    /**
     * Position in milliseconds to seek to when a file starts; set from the intent, saved in
     * onPause and reset to 0 when the user switches files.
     */
    private int saveVideoPosition;


    PopSelectSubtitle popSubtitle;
    PopSelectChannel popChannel;

    /**
     * Subtitle file chosen in the popup, or null when none is selected.
     */
    private File curSubtitleFile;
    private Subtitles mSubTitles;

    private static final int REQUEST_MEDIA_PROJECTION = 1213;
    MediaProjectionManager mMediaProjectionManager;
    MediaProjection mMediaProjection;
    ImageReader mImageReader;

    /**
     * Handler codes: WHAT_GET_URL plays a fetched URL locally, WHAT_GET_URL1 sends it to the cast
     * renderer, WHAT_CHECK_STATE polls the cast state, WHAT_SHOW_SUBTITLE refreshes the subtitle
     * text and WHAT_FETCH_SUBTITLE records a downloaded subtitle.
     */
    private static final int WHAT_GET_URL = 102;
    private static final int WHAT_GET_URL1 = 211;
    private static final int WHAT_CHECK_STATE = 106;
    private static final int WHAT_SHOW_SUBTITLE = 111;
    private static final int WHAT_FETCH_SUBTITLE = 109;

    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(TAG_TYPE, TYPE_SERVICE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_preview);
        // After a restart, the playback map is rebuilt from the bundle under the keys that
        // play(Map) reads: "uri", the position and the name.
        if (savedInstanceState != null) {
            currVideoMap = new HashMap<>();
            currVideoMap.put("uri", savedInstanceState.getString(TAG_VIDEO_URL));
            currVideoMap.put("tag_position", savedInstanceState.getString(TAG_VIDEO_POSITION));
            currVideoMap.put("tag_name", savedInstanceState.getString(TAG_VIDEO_NAME));
            Log.e(TAG, "onCreate: " + savedInstanceState.getString(TAG_VIDEO_URL));
            // Header keys were saved joined with ':', so "Authorization:" splits into
            // ["Authorization"] (split drops the trailing empty part) and each key's value is read
            // back from its own bundle entry.
            String keys = savedInstanceState.getString(TAG_VIDEO_KEYS);
            if (!TextUtils.isEmpty(keys)) {
                String[] keyArray = keys.split(":");
                for (String key : keyArray) {
                    currVideoMap.put(key, savedInstanceState.getString(key));
                }
            }
        }
        init();
    }

    /**
     * Must run after setContentView because it looks up views; it also caches the screen size, the
     * music stream maximum and the starting brightness for the gesture code.
     */
    private void initValues() {
        root = getFilesDir().getPath();
        // May be null when no remote server is current; local playback does not need it, but
        // remote playback shows an unsupported toast.
        remoteServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        loadingBar = (ProgressBar) this.findViewById(R.id.video_loading);
        main_r = (RelativeLayout) findViewById(R.id.main_r);
        controllerValueView = findViewById(R.id.video_controller_value);
        controllerValueImg = (ImageView) findViewById(R.id.video_controller_image);
        controllerValueText = (TextView) findViewById(R.id.video_controller_text);
        video_black = findViewById(R.id.video_black);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        screenWeight = displayMetrics.widthPixels;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Read from the system setting, with 255 as the fallback when the setting cannot be read.
        startBrightness = getScreenBrightness();
    }

    /**
     * The order matters: the player and controller must exist and views must be cached before
     * initData calls play, the subtitle list must exist before any subtitle message arrives, and
     * initSubtitle needs currFile, which initData sets.
     */
    private void init() {
        initIjkplayer();
        initValues();
        initListener();
        bindServices();
        initReceiver();
        subTitleFiles = new ArrayList<>();
        initData();
        // The subtitle scan runs only for a normal open (history flag 0), not when the video is
        // replayed from history.
        if (getIntent().getIntExtra(TAG_HITORY, 0) == 0)
            initSubtitle();
    }


    /**
     * The file is copied into a final local so the worker scans the folder of the video that was
     * playing when the scan started. Each .srt, .ass or .ssa file found there (the suffix match is
     * case-sensitive) is reused if a local copy of the same size exists, and downloaded otherwise.
     * Either way its local path is posted to the UI thread, and the loop stops once the activity
     * is destroyed.
     */
    private void initSubtitle() {
        final AbsFile playFile = currFile;
        if (playFile != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AbsServer attachServer = playFile.getAttachedServer();
                    // The attached server lists the folder of the playing file with a filter that
                    // accepts only subtitle extensions.
                    List<AbsFile> files = java.util.Arrays.asList(attachServer.listFiles(playFile.getFolder(), new AbsFileFilter() {
                        @Override
                        public boolean accept(AbsFile file) {
                            return file.getFileName().endsWith(".srt") ||
                                    file.getFileName().endsWith(".ass") ||
                                    file.getFileName().endsWith(".ssa");
                        }
                    }, null));
                    for (AbsFile subtitle : files) {
                        if (isDestoried) break;
                        // mkdir creates only the last path level, so the internal root directory
                        // must already exist.
                        File localSubTitle = new File(SUBTITLE_FOLDER);
                        if (!localSubTitle.exists()) {
                            localSubTitle.mkdir();
                        }
                        // The local copy keeps the remote file name, so same-named subtitles from
                        // different folders share one local file, and the size check decides
                        // reuse: a remote 2048-byte file with a 2048-byte local copy is not
                        // downloaded again.
                        final File localSubTitle2 = new File(localSubTitle + File.separator + subtitle.getFileName());
                        if (localSubTitle2.exists() && localSubTitle2.length() == subtitle.getFileSize()) {
                            Message message = mHandler.obtainMessage();
                            message.what = WHAT_FETCH_SUBTITLE;
                            message.obj = localSubTitle2.getPath();
                            message.sendToTarget();
                        } else {
                            TransmissionListener mListener = new TransmissionListener() {
                                @Override
                                public boolean onShouldPause() {
                                    // Returning isDestoried asks the transfer to pause once the
                                    // activity is gone, so a download does not outlive the screen.
                                    return isDestoried;
                                }

                                @Override
                                public void onBegin(long l) {

                                }

                                @Override
                                public void onTransmit(long l, long l1) {

                                }

                                @Override
                                public void onFinish(long l) {
                                    // The path is posted only when the byte count reported at
                                    // finish equals the remote size, so a partial transfer never
                                    // reaches the subtitle list.
                                    if (l == subtitle.getFileSize()) {
                                        Message message = mHandler.obtainMessage();
                                        message.what = WHAT_FETCH_SUBTITLE;
                                        message.obj = localSubTitle2.getPath();
                                        message.sendToTarget();
                                    }
                                }
                            };
                            // Copies from the remote server to the local host server; the
                            // destination SmartPath uses the local path for both of its path
                            // arguments.
                            AbsServer.transmitFile(attachServer, subtitle.getFullPath(),
                                    MyLocalHostServer.getInstance(), new SmartPath(localSubTitle2.getPath(), localSubTitle2.getPath(), true),
                                    subtitle.getFileSize(), false, mListener);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Takes the current selection as the playlist, publishes it as the user files, and then clears
     * the selection. With an empty selection, as after a restart, it plays only the map restored
     * in onCreate, if there is one. Otherwise it picks the file whose name matches the TAG_NAME
     * extra, or the first file, and plays it.
     */
    private void initData() {
        saveVideoPosition = getIntent().getIntExtra(TAG_VIDEO_POSITION, 0);
        String name;
        sourceFile = new ArrayList<>();
        List<AbsFile> tempFiles = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        // The files are copied into the new list first, because the same selection list is cleared
        // two lines later.
        sourceFile.addAll(tempFiles);
        MySubjects.getInstance().getUserFileSubject().setUserFiles(sourceFile);
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        if (sourceFile.size() == 0) {
            if (currVideoMap != null) {
                play(currVideoMap);
            }
            return;
        } else {
            name = getIntent().getStringExtra(TAG_NAME);
        }
        Log.e(TAG, "initData: " + name);
        // Takes the first exact name match; with a null or unknown name nothing matches,
        // currPosition keeps its default of 0 and the first file is used.
        for (int i = 0; i < sourceFile.size(); i++) {
            if (sourceFile.get(i).getFileName().equals(name)) {
                currPosition = i;
                currFile = sourceFile.get(i);
                break;
            }
        }
        if (currFile == null)
            currFile = sourceFile.get(0);
        // The file being played is put back as the only selected file.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(currFile);
        play(currFile);
    }

    private void initIjkplayer() {
        // The native libraries are loaded before the player library, and the profiling started
        // here is ended in onDestroy.
        loadSo();
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView = (IjkVideoViewTexture) this.findViewById(R.id.video_view);
        mMediaController = new AndroidMediaController(this, false);
        // Local sources (type 1) hide the cast button.
        if (getIntent().getIntExtra(TAG_TYPE, 0) == 1)
            mMediaController.hidePushView();
        mVideoView.setMediaController(mMediaController);

        // The first callback moves forward with next() and the second moves back with pre(), in
        // the order this setter takes them.
        mMediaController.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pre();
            }
        });
        mMediaController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaController.hide();
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                VideoPreview.this.onBackPressed();
            }
        });
        mMediaController.setPushClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == TYPE_SERVICE)
                    initPopPush();
            }
        });
        // Choosing the index that is already playing does nothing; any other choice resets the
        // player and starts the new file from 0.
        mMediaController.setmVideoListSelcetListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                if (currPosition == position) return;
                currPosition = position;
                currFile = sourceFile.get(currPosition);
                mVideoView.pause();
                mVideoView.reset();
                saveVideoPosition = 0;
                play(currFile);
            }
        });

        // Starts polling the cast state one second later; WHAT_CHECK_STATE reschedules itself
        // until a final state is seen.
        mMediaController.setGetDesktopListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.sendEmptyMessageDelayed(WHAT_CHECK_STATE, 1000);
            }
        });
        mMediaController.setChannelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPopChannel();
            }
        });
        mMediaController.setSubtitleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPopSubtitle();
            }
        });

        mMediaController.setTouchEventCallback(new CustomVideoController.OnTouchEventCallback() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                handlerTouchEvent(event);
            }
        });
        mMediaController.setmDoubleSpeedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMediaController.showSpeed(mVideoView);
            }
        });
        mMediaController.setmVideoListListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMediaController.showVideoList(mVideoView);
            }
        });
        // Setting isError makes onPause skip the frame snapshot and position save, and makes
        // onDestroy skip the history entry; returning false reports the error as not consumed.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                loadingBar.setVisibility(View.GONE);
                isError = true;
                return false;
            }
        });
        // Once the player is ready, the spinner is hidden and the subtitle polling loop starts.
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                loadingBar.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(WHAT_SHOW_SUBTITLE);
            }
        });
        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                // The buffering spinner is driven only while not casting; during a cast session
                // the black overlay covers the local player.
                if (!bind) {
                    switch (i) {
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                            loadingBar.setVisibility(View.VISIBLE);
                            break;
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                            loadingBar.setVisibility(View.GONE);
                            break;
                    }
                }
                return false;
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Stops the subtitle polling when the video ends.
                mHandler.removeMessages(WHAT_SHOW_SUBTITLE);
            }
        });
        tv_subtitle = (TextView) findViewById(R.id.tv_subtitles);
    }

    private void initPopSubtitle() {
        // Created once and reused, but refreshed with the current list and selection each time it
        // opens, so subtitles downloaded later appear in it.
        if (popSubtitle == null) {
            popSubtitle = new PopSelectSubtitle(this);
            popSubtitle.setOnSelectSubtitleListener(this);
        }
        popSubtitle.setSubTitles(subTitleFiles, curSubtitleFile);
        popSubtitle.show();
    }

    private void initPopChannel() {
        if (popChannel == null) {
            LayoutInflater.from(this).inflate(R.layout.popup_select_channels, null);
            popChannel = new PopSelectChannel(this);
            popChannel.setOnSelectChannelListener(this);
        }
        // getSelectedTrack gives an index into the full track list, while the popup lists audio
        // tracks only, so the loop turns that index into a position among audio tracks. For
        // [video, audio, audio] with track 2 selected, only the audio track at index 1 is below 2,
        // so current is 1 and the second entry is marked.
        int currTrack = mVideoView.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        IjkTrackInfo[] trackInfo = (IjkTrackInfo[]) mVideoView.getTrackInfo();
        int current = 0;
        int index = 0;
        List<String> list = new ArrayList<>();
        for (IjkTrackInfo info : trackInfo) {
            if (info.getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // Each audio track is listed by its language tag, in track order.
                list.add(info.getLanguage());
                if (index < currTrack)
                    current++;
            }
            index++;
        }

        popChannel.setData(list, current);
        popChannel.show();
    }


    PopSelectPushDevice popPush;

    private void initPopPush() {
        // When the URL needs an Authorization token, casting goes ahead only if the remote
        // server's protocol type is 1400.
        if (!TextUtils.isEmpty(currToken)) {
            if (remoteServer == null || remoteServer.getProtocol().getType() != 1400) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_support_cast_screen), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // From API 23 the overlay permission must be granted; without it the settings screen opens
        // and the user has to press the cast button again.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.request_permission_window), Toast.LENGTH_SHORT).show();
                startActivity(intent);
                return;
            }
        }


        // The popup, its device list, its current device and its listeners are set up only on
        // first use; later calls only show it again.
        if (popPush == null) {
            popPush = new PopSelectPushDevice(this, 1120);
            if (localBinder != null) {
                List<ClingDevice> list = localBinder.getDevices();
                popPush.addDevices(list);
            }
            popPush.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mMediaController.setShowing(false);
                }
            });
            if (localBinder != null) {
                if (localBinder.getSelectedDevice() != null) {
                    int state = localBinder.getState();
                    // A device is shown as current only when the binder reports state 1 or 2.
                    if (state == 1 || state == 2) {
                        popPush.nowDevice(localBinder.getSelectedDevice());
                    }
                }
            }
            popPush.setOnDeviceSelectListener(new PopSelectPushDevice.OnDeviceSelectListener() {
                @Override
                public void select(ClingDevice device) {
                    // A null device or a device without an underlying Device is ignored; otherwise
                    // it is selected in both the manager and the binder before the push starts.
                    if (cn.fentelin.upnp.util.Utils.isNull(device)) {
                        return;
                    }
                    ClingManager.getInstance().setSelectedDevice(device);
                    Device dev = device.getDevice();
                    if (cn.fentelin.upnp.util.Utils.isNull(dev)) {
                        return;
                    }
                    localBinder.setSelectedDevice(dev);
                    Log.e(TAG, "select: " + dev.getDisplayString() + "||" + dev.getDetails().getBaseURL());
                    popPush.dismiss();
                    pushTvPlay();
                }
            });
        }
        // Keeps the controller visible while the popup is open; onDismiss clears this again.
        mMediaController.setShowing(true);
        popPush.show(localBinder);
    }

    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Hands the binder to the controller, so cast controls work only after the service has
            // connected.
            localBinder = (ClingUpnpService.LocalBinder) service;
            mMediaController.setLocalBinder(localBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Volatile because the subtitle worker and the transfer callback read it off the UI thread.
     */
    private volatile boolean isDestoried = false;
    private volatile boolean isError = false;

    private void bindServices() {
        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it while
        // initCastScreen is still true.
        this.bindService(new Intent(this, ClingUpnpService.class),
                mUpnpServiceConnection,
                Context.BIND_AUTO_CREATE);
        initCastScreen = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the renderer is in state 1 or 2 and playing this same URL, the screen switches to
        // cast controls over a black overlay instead of playing locally. In every other case,
        // including before the service has connected, local playback resumes.
        if (localBinder != null && (localBinder.getState() == 1
                || localBinder.getState() == 2)) {
            if (localBinder.getUrl().equals(currUrl)) {
                mMediaController.showControl(localBinder);
                video_black.setVisibility(View.VISIBLE);
                bind = true;
            }
        } else {
            mVideoView.start();
        }
    }

    private void initReceiver() {
        // Listens for cast progress, state and error broadcasts; registered here in init and
        // unregistered in onDestroy, and the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zxt.droiddlna.action.play.update");
        intentFilter.addAction("com.zxt.droiddlna.action.pause");
        intentFilter.addAction("com.zxt.droiddlna.action.play");
        intentFilter.addAction("com.zxt.droiddlna.action.stop");
        intentFilter.addAction("com.video.play.error");
        intentFilter.addAction("com.connection.failed");
        intentFilter.addAction("com.transport.info");
        intentFilter.addAction("com.zxt.droiddlna.action.video.play.error");
        intentFilter.addAction("com.zxt.droiddlna.action.audio.play.error");
        registerReceiver(updatePlayTime, intentFilter);
        Log.e(TAG, "initReceiver: 4");
    }

    /**
     * True while a cast session is playing this activity's URL; it suppresses the local buffering
     * spinner.
     */
    private boolean bind;
    /**
     * Total and current time of the cast playback, parsed with Utils.getRealTime from the
     * broadcast's duration and relative-time strings.
     */
    private int allProgress = 0;
    private int nowProgress = 0;
    private boolean isSuccess = false;
    private boolean isUpdatePlaySeek = true;
    /**
     * Duration string seen last, used to recompute currTime1 only when the duration changes.
     */
    private String NowTime1 = "";
    private String NowTime = "";

    private BroadcastReceiver updatePlayTime = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a progress update the local player is moved to the renderer position; nowProgress
            // is multiplied by 1000 before seekTo, which takes milliseconds.
            if ((intent.getAction().equals("com.zxt.droiddlna.action.play.update"))
                    && (isUpdatePlaySeek)) {
                Bundle extras = intent.getExtras();
                String duration = extras.getString("TrackDuration");
                String relTime = extras.getString("RelTime");
                allProgress = Utils.getRealTime(duration);
                nowProgress = Utils.getRealTime(relTime);
                if (nowProgress != 0)
                    mVideoView.seekTo(nowProgress * 1000);
                if (!NowTime.equals(duration) && allProgress != 0) {
                    NowTime = duration;
                    String[] parts = duration.split(":");
                    // The duration string is read as m:s or h:m:s in milliseconds and divided by
                    // allProgress; for example "01:30:00" gives 5400000 ms, which with allProgress
                    // 5400 sets currTime1 to 1000.
                    if (parts.length == 2) {
                        currTime1 = ((Integer.valueOf(parts[0]) * 60 * 1000) + (Integer.valueOf(parts[1]) * 1000)) / allProgress;
                    } else if (parts.length == 3) {
                        currTime1 = ((Integer.valueOf(parts[0]) * 60 * 60 * 1000) + (Integer.valueOf(parts[1]) * 60 * 1000) + (Integer.valueOf(parts[2]) * 1000)) / allProgress;
                    }
                }
            }
            if ((intent.getAction().equals("com.zxt.droiddlna.action.video.play.error") || intent.getAction().equals("com.zxt.droiddlna.action.audio.play.error")))
                Toast.makeText(VideoPreview.this, R.string.media_play_err, Toast.LENGTH_SHORT).show();
        }
    };
    private int currTime1;

    @Override
    protected void onPause() {
        // After a player error, the position and snapshot are not saved; otherwise the frame is
        // captured before pausing, so the image shows where playback stopped.
        if (!isError) {
            getCurrentFrame();
            saveVideoPosition = mVideoView.getCurrentPosition();
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first so the subtitle worker and any running download stop as soon as possible.
        isDestoried = true;
        // A history entry is written only without an error, with a current file, and for a local
        // source or when a remote server is known.
        if (!isError && currFile != null && (getIntent().getIntExtra(TAG_TYPE, 0) == 1 || this.remoteServer != null)) {
            // This path must match the file that saveImageToGallery writes: files dir, then the
            // history folder, then the cleaned full path plus ".jpg".
            String dir = root + File.separator + dirName + File.separator + getCurrName(currFile.getFullPath().nameString()) + PictureT;
            String remoteServer = null;
            if (getIntent().getIntExtra(TAG_TYPE, 0) != 1) {
                // For remote files the server is serialized together with the name path and id
                // path of a default SmartPath, separated by spaces.
                remoteServer = this.remoteServer.saveToString() + " " + new SmartPath().namePath() + " " + new SmartPath().idPath();
            }
            VideoHistoryItem item = new VideoHistoryItem(
                    currFile.getFullPath().nameString(),
                    dir,
                    (float) mVideoView.getCurrentPosition() / (float) mVideoView.getDuration() + "",
                    String.valueOf(mVideoView.getCurrentPosition()), currFile.getFileName(), false
                    , currFile.getFileName(), mVideoView.getCurrentPosition(),
                    getIntent().getIntExtra(TAG_TYPE, 0), remoteServer, System.currentTimeMillis(),
                    currFile.getFileSize());
            Log.e(TAG, "onDestroy: " + item.toString());
            VideoHistoryContainer.getInstance().addVideoHistoryItem(item, this);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pending messages and callbacks are removed before the player is released, so no handler
        // step touches a released player.
        mHandler.removeMessages(WHAT_CHECK_STATE);
        controllerValueView.removeCallbacks(hideControllerView);
        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
        IjkMediaPlayer.native_profileEnd();
        // Clears every message still queued, including the self-rescheduling subtitle and
        // cast-state polls.
        mHandler.removeCallbacksAndMessages(null);
        if (initCastScreen)
            this.unbindService(mUpnpServiceConnection);
        unregisterReceiver(updatePlayTime);
        super.onDestroy();
    }

    private void getCurrentFrame() {
        Bitmap bmp = mVideoView != null ? mVideoView.getCurrentFrame() : null;
        if (bmp != null && currFile != null)
            saveImageToGallery(bmp);
    }


    /**
     * Removes ASCII and full-width punctuation, spaces and newlines so a path can serve as a file
     * name; "/movies/a b.mp4" becomes "moviesabmp4". Different paths can therefore map to the same
     * image name.
     */
    String getCurrName(String name) {
        String REGEX = "[\\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）—— +|{}【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(name);
        return matcher.replaceAll("").trim();
    }

    /**
     * Writes the frame as a quality-100 JPEG into the app's private files directory under the
     * history folder, replacing any earlier image for the same name. Returns 2 on success and -1
     * when opening or writing the file throws.
     */
    public int saveImageToGallery(Bitmap bmp) {
        File appDir = new File(root, "videohistory");
        int type = 0;

        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        String fileName = getCurrName(currFile.getFullPath().nameString()) + PictureT;
        File file = new File(appDir, fileName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            type = 2;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            type = -1;
        } catch (IOException e) {
            e.printStackTrace();
            type = -1;
        } finally {
            // The stream is closed in finally so that it is released on the failure paths as well.
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return type;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The same handler also receives touches forwarded by the controller callback, so gestures
        // work whether or not the controller is shown.
        handlerTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * On down the start point and the current volume and brightness are recorded. On move the
     * vertical distance is taken as a fraction of the screen height and applied only after it has
     * changed by at least 0.02. Swiping up raises the value: starting from brightness 128, a swipe
     * up by 20% gives 128 + 51 = 179, and from volume 5 of 15 it gives 5 + 3 = 8.
     */
    private void handlerTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                maxVolume = getMaxVolume();
                startVolume = getCurrVolume();
                // The system setting does not reflect the window-level override set by
                // setScreenBrightness, so the value set last is reused once one exists.
                if (tempBrightness != -1) {
                    startBrightness = tempBrightness;
                } else {
                    startBrightness = getScreenBrightness();
                }
                prePercentage = 0f;
                controllerValueView.removeCallbacks(hideControllerView);
                break;
            case MotionEvent.ACTION_MOVE:
                float endY = event.getY();
                float p = (endY - startY) / screenHeight;
                if (Math.abs(p - prePercentage) >= 0.02) {
                    prePercentage = p;
                    if (startX < screenWeight / 2) {
                        int brightness = (int) (startBrightness - 255 * p);
                        setScreenBrightness(brightness);
                    } else {
                        int volume = (int) (startVolume - maxVolume * p);
                        setVolume(volume);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The value indicator hides one second after the finger lifts; a new touch cancels
                // the pending hide.
                controllerValueView.postDelayed(hideControllerView, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * -1 means the brightness has not been changed by a gesture yet.
     */
    private int tempBrightness = -1;

    /**
     * 获取当前亮度
     *
     * @return
     */
    private int getScreenBrightness() {
        // Falls back to 255 and ignores any error from reading the setting.
        int value = 255;
        try {
            value = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
        }
        return value;
    }

    private void setScreenBrightness(int brightness) {
        // The requested value is stored before clamping, and the next gesture starts from it.
        tempBrightness = brightness;
        controllerValueImg.setImageResource(R.drawable.controller_value_brightness);
        if (brightness < 0)
            brightness = 0;
        if (brightness > 255)
            brightness = 255;
        // Integer arithmetic: 128 * 100 / 255 gives 50, shown as "50%".
        float result = brightness * 100 / 255;
        controllerValueText.setText(((int) result) + "%");
        if (controllerValueView.getVisibility() == View.GONE)
            controllerValueView.setVisibility(View.VISIBLE);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Changes only this window's brightness, as a 0 to 1 fraction (128 gives about 0.502), and
        // leaves the system setting unchanged.
        float f = brightness / 255.0F;
        layoutParams.screenBrightness = f;
        window.setAttributes(layoutParams);
    }

    /**
     * 获取系统最大音量
     *
     * @return
     */
    private int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC);
    }

    private void setVolume(int volume) {
        // Clamped to 0..maxVolume; the percentage uses integer division, so 8 of 15 shows "53%",
        // and flag 0 changes the stream without the system volume UI.
        if (volume < 0) {
            volume = 0;
        }
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        controllerValueImg.setImageResource(R.drawable.controller_value_volume);
        int result = volume * 100 / maxVolume;
        controllerValueText.setText(result + "%");
        if (controllerValueView.getVisibility() == View.GONE)
            controllerValueView.setVisibility(View.VISIBLE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * 获取系统当前音量
     *
     * @return
     */
    private int getCurrVolume() {
        return mAudioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC);
    }

    private Runnable hideControllerView = new Runnable() {
        @Override
        public void run() {
            // The check keeps a delayed run from touching views after the activity is finishing or
            // destroyed.
            if (!isFinishing() && !isDestroyed()) {
                controllerValueView.setVisibility(View.GONE);
            }
        }
    };


    public void setSubtitles(Subtitles subTitles) {
        this.mSubTitles = subTitles;
        // Null subtitles, or subtitles without lines, clear the text and stop polling; otherwise
        // prepare runs before polling starts, because lookups go through locateSubtitleIndex.
        if (subTitles == null || subTitles.getSubtitleLines() == null) {
            hideSubtitle();
            mHandler.removeMessages(WHAT_SHOW_SUBTITLE);
        } else {
            subTitles.prepare();
            mHandler.sendEmptyMessage(WHAT_SHOW_SUBTITLE);
        }
    }

    private void hideSubtitle() {
        tv_subtitle.setText("");
    }

    private void showSubtitle(int currentTime) {
        int curSubtitleItemIndex = findSubtitleIndex(currentTime);
        // -2 (between lines) and -1 (none) both blank the text; a found index is also kept as the
        // hint for the next lookup.
        if (curSubtitleItemIndex == -2) {
            tv_subtitle.setText("");
            return;
        }
        if (curSubtitleItemIndex == -1) {
            tv_subtitle.setText("");
            return;
        }
        // Lines carry HTML markup, which Html.fromHtml renders as styled text.
        tv_subtitle.setText(Html.fromHtml(mSubTitles.getSubtitleLines().get(curSubtitleItemIndex)
                .getSubtitleHtml()));
        mCurSubtitleItemIndex = curSubtitleItemIndex;
    }

    /**
     * @param mCurrentTime
     * @return -1 no subtitle; -2 between two subtitle lines
     */
    private int findSubtitleIndex(int mCurrentTime) {
        if (mCurSubtitleItemIndex >= 0
                && mCurSubtitleItemIndex < mSubTitles.getSubtitleLines().size()) {
            SubtitleLine oldItem = mSubTitles.getSubtitleLines().get(mCurSubtitleItemIndex);
            if (oldItem.getStartTime() <= mCurrentTime && oldItem.getEndTime() >= mCurrentTime) {
                return mCurSubtitleItemIndex;
            } else if (oldItem.getEndTime() < mCurrentTime) {
                if (mCurSubtitleItemIndex == mSubTitles.getSubtitleLines().size() - 1) {
                    return -1;
                } else if (mSubTitles.getSubtitleLines().get(mCurSubtitleItemIndex + 1)
                        .getStartTime() > mCurrentTime) {
                    return -2;
                } else {
                    SubtitleLine item = mSubTitles.getSubtitleLines().get(mCurSubtitleItemIndex + 1);
                    if (item.getStartTime() <= mCurrentTime &&
                            item.getEndTime() >= mCurrentTime) {
                        return mCurSubtitleItemIndex + 1;
                    } else {
                        return findAndShowSubtitle(mCurrentTime);
                    }
                }
            }
        }
        return findAndShowSubtitle(mCurrentTime);
    }

    private int findAndShowSubtitle(int mCurrentTime) {
        return mSubTitles.locateSubtitleIndex(mCurrentTime);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Everything is stored as strings, and each header is saved under its own key plus a
        // ':'-joined key list, so header names must not contain ':'. A map holding only
        // Authorization saves the list as "Authorization:".
        outState.putString(TAG_VIDEO_POSITION, String.valueOf(saveVideoPosition));
        outState.putString(TAG_VIDEO_URL, currUrl);
        outState.putString(TAG_VIDEO_NAME, currName);
        StringBuilder keys = new StringBuilder();
        if (currVideoMap != null) {
            Set<String> strings = currVideoMap.keySet();
            for (String key : strings) {
                Log.e(TAG, "onSaveInstanceState: " + key);
                outState.putString(key, currVideoMap.get(key));
                keys.append(key + ":");
            }
        }
        if (keys.length() != 0)
            outState.putString(TAG_VIDEO_KEYS, keys.toString());
        super.onSaveInstanceState(outState);
    }

    private void pre() {
        // Stops at the first file; a move resets the player and plays the previous file from
        // position 0.
        if (currPosition == 0)
            return;
        currPosition--;
        currFile = sourceFile.get(currPosition);
        mVideoView.pause();
        mVideoView.reset();
        saveVideoPosition = 0;
        play(currFile);
    }

    private void next() {
        // Stops at the last file; otherwise it behaves like pre() in the other direction.
        if (currPosition == sourceFile.size() - 1)
            return;
        currPosition++;
        currFile = sourceFile.get(currPosition);
        mVideoView.pause();
        mVideoView.reset();
        saveVideoPosition = 0;
        play(currFile);
    }

    /**
     * On the history path a local type plays the stored path directly, and a remote type rebuilds
     * its server from the intent extra. On the normal path a LocalFileAdapter plays directly and
     * any other file uses the current remote server. Remote URLs come from initVideoMessage on a
     * worker thread and are played by WHAT_GET_URL.
     */
    private void play(final AbsFile absFile) {
        // Cleared so that the state of the new file is saved again in onPause and onDestroy.
        isError = false;
        loadingBar.setVisibility(View.VISIBLE);
        if (getIntent().getIntExtra(TAG_HITORY, 0) == 1) {
            if (getIntent().getIntExtra(TAG_TYPE, 0) == 1) {
                mMediaController.setTitleText(absFile.getFileName());
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                mVideoView.setVideoPath(absFile.getFullPath().namePath());
                mVideoView.seekTo(saveVideoPosition);
                mVideoView.start();
            } else {
                // Cleared until the handler reads the Authorization value from the fetched map.
                currToken = null;
                remoteServer = AbsRemoteServer.loadFromString(this, getIntent().getStringExtra(TAG_SERVER));
                if (remoteServer == null) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.unsupported_video_preview), Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> paramMap = new HashMap<>();
                        // initVideoMessage fills the map with "uri" and headers; the handler
                        // treats any code other than 0 as failure.
                        int code = remoteServer.initVideoMessage(paramMap, absFile);
                        // The saved position is added after the server call, so it overrides any
                        // entry of that name and play(Map) seeks to it.
                        paramMap.put(TAG_VIDEO_POSITION, String.valueOf(saveVideoPosition));
                        Message message = Message.obtain();
                        message.what = WHAT_GET_URL;
                        message.arg1 = code;
                        message.obj = paramMap;
                        mHandler.sendMessage(message);
                    }
                }).start();
            }
        } else {
            if (absFile instanceof LocalFileAdapter) {
                try {
                    mMediaController.setTitleText(absFile.getFileName());
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                    }
                    mVideoView.setVideoPath(absFile.getFullPath().namePath());
                    mVideoView.seekTo(saveVideoPosition);
                    mVideoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                currToken = null;
                if (remoteServer == null) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.unsupported_video_preview), Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> paramMap = new HashMap<String, String>();
                        int code = remoteServer.initVideoMessage(paramMap, absFile);
                        paramMap.put(TAG_VIDEO_POSITION, String.valueOf(saveVideoPosition));
                        Message message = Message.obtain();
                        message.what = WHAT_GET_URL;
                        message.arg1 = code;
                        message.obj = paramMap;
                        mHandler.sendMessage(message);
                    }
                }).start();
            }
        }
    }

    /**
     * Fetches the URL for another file in the same way as play, but posts WHAT_GET_URL1, which
     * sends the URL to the cast renderer instead of the local player and carries no start
     * position.
     */
    public void playNew(AbsFile absFile) {
        currFile = absFile;
        currName = absFile.getFileName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> paramMap = new HashMap<String, String>();
                int code = remoteServer.initVideoMessage(paramMap, currFile);
                Message message = Message.obtain();
                message.what = WHAT_GET_URL1;
                message.arg1 = code;
                message.obj = paramMap;
                mHandler.sendMessage(message);
            }
        }).start();
    }


    /**
     * Changes the given map in place: the position and "uri" entries are removed and every
     * remaining entry becomes a request header. For {uri: u, tag_position: "42000", Authorization:
     * t}, it plays u with the header Authorization: t and seeks to 42000.
     */
    private void play(final Map<String, String> map) {
        if (currFile != null)
            currName = currFile.getFileName();
        else currName = map.get(TAG_VIDEO_NAME);
        mMediaController.setTitleText(currName);
        String uri = map.get("uri");
        Log.e(TAG, "play: " + uri);
        currVideoMap = map;
        currUrl = uri;
        String fromPosition = map.get(TAG_VIDEO_POSITION);
        map.remove(TAG_VIDEO_POSITION);
        map.remove("uri");
        Map<String, String> headers = new HashMap<>();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            headers.put(key, map.get(key));
        }
        try {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
            mVideoView.setVideoPath(uri, headers);
            if (!TextUtils.isEmpty(fromPosition)) {
                // A non-numeric position makes parseInt throw, and that is caught below together
                // with any player setup failure.
                mVideoView.seekTo(Integer.parseInt(fromPosition));
                mVideoView.start();
            } else {
                mVideoView.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSelectSubtitle(File file) {
        curSubtitleFile = file;
        SubtitleFileReader reader = null;
        // The reader is chosen by suffix, and .ssa uses the .ass reader; a null file clears the
        // subtitles, while an unknown suffix or a parse error keeps the previous ones.
        if (file != null) {
            if (file.getName().endsWith(".srt")) {
                reader = new SrtFileReader();
            } else if (file.getName().endsWith(".ass")) {
                reader = new AssFileReader();
            } else if (file.getName().endsWith(".ssa")) {
                reader = new AssFileReader();
            }
            if (reader != null) {
                try {
                    Subtitles subtitles = reader.readFile(file);
                    setSubtitles(subtitles);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            setSubtitles(null);
        }
    }

    private final class InnerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_GET_URL:
                    // A URL that arrives after destroy is ignored; a failure code shows a toast
                    // and hides the spinner.
                    if (isDestoried) break;
                    if (msg.arg1 != 0) {
                        Toast.makeText(VideoPreview.this, R.string.unsupported_video_preview, Toast.LENGTH_SHORT).show();
                        loadingBar.setVisibility(View.GONE);
                        break;
                    }
                    Map<String, String> cMap = (Map<String, String>) msg.obj;
                    currUrl = cMap.get("uri");
                    Log.e(TAG, "handleMessage: " + currUrl);
                    currToken = cMap.get("Authorization");
                    play(cMap);
                    break;
                case WHAT_FETCH_SUBTITLE:
                    String subtitlePath = (String) msg.obj;
                    if (!TextUtils.isEmpty(subtitlePath)) {
                        // A newly downloaded subtitle is added, and an already created popup gets
                        // the new list.
                        subTitleFiles.add(new File(subtitlePath));
                        if (popSubtitle != null)
                            popSubtitle.setSubTitles(subTitleFiles, curSubtitleFile);
                    }

                    break;
                case WHAT_SHOW_SUBTITLE:
                    if (mSubTitles == null || mSubTitles.getSubtitleLines() == null) {
                        hideSubtitle();
                        break;
                    }
                    // Re-posts itself every 500 ms, so the loop runs until setSubtitles clears the
                    // subtitles, playback completes or the activity is destroyed.
                    showSubtitle(mVideoView.getCurrentPosition());
                    sendEmptyMessageDelayed(WHAT_SHOW_SUBTITLE, 500);
                    break;
                case WHAT_GET_URL1:
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    currUrl = map.get("uri");
                    currToken = map.get("Authorization");
                    // Sends the fetched URL and the file name to the renderer through the binder
                    // instead of playing it locally.
                    localBinder.playNew(currUrl, currFile.getFileName(), 1);
                    break;
                case WHAT_CHECK_STATE:
                    // Polls once per second: state 1 hands control to DesktopContorl, state 5 ends
                    // polling and any other state polls again; with no binder, polling stops.
                    if (localBinder != null) {
                        int state = localBinder.getState();
                        switch (state) {
                            case 1:
                                mMediaController.hide();
                                if (mVideoView.isPlaying()) {
                                    mVideoView.pause();
                                }
                                initCastScreen = false;
                                startActivity(new Intent(VideoPreview.this, DesktopContorl.class)
                                        .putExtra("fileName", currName)
                                        .putExtra("nowFilePath", currFile.getFolder().namePath())
                                        .putExtra("server", remoteServer.saveToString()));
                                break;
                            case 5:
                                break;
                            default:
                                mHandler.sendEmptyMessageDelayed(WHAT_CHECK_STATE, 1000);
                        }
                    }
                    break;
            }
        }
    }

    private void pushTvPlay() {
        // Needs a URL that is already known, and a URL with a token needs a server whose protocol
        // type is 1400.
        if (currUrl == null)
            return;
        if (currToken != null) {
            if (remoteServer != null && remoteServer.getProtocol().getType() != 1400) {
                Toast.makeText(VideoPreview.this, R.string.not_support_cast_screen, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (localBinder != null) {
            Log.e(TAG, "pushTvPlay: " + currUrl + "||" + localBinder.getState() + "||" + localBinder.getUrl());
            // If the renderer is already in state 1 or 2 with this URL, it is not restarted; only
            // state polling begins.
            if (localBinder.getUrl().equals(currUrl)
                    && (localBinder.getState() == 1 || localBinder.getState() == 2)) {
                mHandler.sendEmptyMessageDelayed(WHAT_CHECK_STATE, 1000);
                Log.e(TAG, "pushTvPlay:111 ");
                return;
            }
            Log.e(TAG, "pushTvPlay:222 ");
            localBinder.playNew(currUrl, currFile.getFileName(), 1);
        }
        // Polling is scheduled even without a binder; the handler then stops after one check.
        mHandler.sendEmptyMessageDelayed(WHAT_CHECK_STATE, 1000);
    }

    private void loadSo() {
        String libs = "libgse-samba4.so            libndr.so                           libsmbconf.so\n" +
                " libaddns-samba4.so            libgssapi-samba4.so         libndr-standard.so                  libsmbd-shim-samba4.so\n" +
                " libasn1-samba4.so             libhcrypto-samba4.so        libnetif-samba4.so                  libsmbregistry-samba4.so\n" +
                " libasn1util-samba4.so         libheimbase-samba4.so       libreplace-samba4.so                libsmb-transport-samba4.so\n" +
                " libauthkrb5-samba4.so         libhx509-samba4.so          libroken-samba4.so                  libsocket-blocking-samba4.so\n" +
                " libauth-sam-reply-samba4.so   libinterfaces-samba4.so     libsamba3-util-samba4.so            libsys-rw-samba4.so\n" +
                " libCHARSET3-samba4.so         libiov-buf-samba4.so        libsamba-cluster-support-samba4.so  libtalloc-report-samba4.so\n" +
                " libcliauth-samba4.so          libkrb5-samba4.so           libsamba-credentials.so             libtalloc.so\n" +
                " libcli-cldap-samba4.so        libkrb5samba-samba4.so      libsamba-debug-samba4.so            libtdb.so\n" +
                " libcli-ldap-common-samba4.so  libldbsamba-samba4.so       libsamba-errors.so                  libtdb-wrap-samba4.so\n" +
                " libcli-ldap-samba4.so         libldb.so                   libsamba-hostconfig.so              libtevent.so\n" +
                " libcli-nbt-samba4.so          liblibcli-lsa3-samba4.so    libsamba-modules-samba4.so          libtevent-util.so\n" +
                " libcli-smb-common-samba4.so   liblibsmb-samba4.so         libsamba-security-samba4.so         libtime-basic-samba4.so\n" +
                " libcom_err-samba4.so          libmessages-dgm-samba4.so   libsamba-sockets-samba4.so          libutil-cmdline-samba4.so\n" +
                " libdbwrap-samba4.so           libmessages-util-samba4.so  libsamba-util.so                    libutil-reg-samba4.so\n" +
                " libdcerpc-binding.so          libmsghdr-samba4.so         libsamdb-common-samba4.so           libutil-setid-samba4.so\n" +
                " libdcerpc-samba-samba4.so     libmsrpc3-samba4.so         libsamdb.so                         libutil-tdb-samba4.so\n" +
                " libevents-samba4.so           libndr-krb5pac.so           libsecrets3-samba4.so               libwbclient.so\n" +
                " libflag-mapping-samba4.so     libndr-nbt.so               libserver-id-db-samba4.so           libwinbind-client-samba4.so\n" +
                " libgenrand-samba4.so          libndr-samba4.so            libserver-role-samba4.so            libwind-samba4.so\n" +
                " libgensec-samba4.so           libndr-samba-samba4.so      libsmbclient.so";
        // Splitting on single spaces leaves empty tokens from the space runs, which are skipped,
        // and some tokens ending in a newline. substring from 3 to the last '.' removes the "lib"
        // prefix and the ".so" suffix, so "libtdb.so" gives "tdb", and the newline after the last
        // dot does not matter.
        String[] name = libs.split(" ");
        for (int i = 0; i < name.length; i++) {
            String s = name[i];
            if (!TextUtils.isEmpty(s)) {
                s = s.substring(3, s.lastIndexOf("."));
                try {
                    System.loadLibrary(s);
                } catch (UnsatisfiedLinkError e) { // not packaged: the stand-in player needs no native code
                    Log.e(TAG, "loadSo: " + e.getMessage());
                    // The first failure ends the method, so the libraries after it in the list are
                    // not tried.
                    return;
                }
            }
        }
    }

    private void initListener() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity directly without going through onBackPressed, and every
            // key is reported as unhandled.
            finish();
        }
        return false;
    }

    @Override
    public void onSelectChannel(int pos) {
        // Turns a position among audio tracks back into an index in the full track list; for
        // [video, audio, audio] with pos 1, the loop stops at index 2.
        IjkTrackInfo[] trackInfo = (IjkTrackInfo[]) mVideoView.getTrackInfo();
        int index = 0;
        int position = 0;
        for (IjkTrackInfo info : trackInfo) {
            if (info.getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                if (pos == position) {
                    break;
                }
                position++;
            }
            index++;
        }
        int currTrack = mVideoView.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        // The current audio track is deselected before the new one is selected, and the controller
        // then reflects the change.
        mVideoView.deselectTrack(currTrack);
        mVideoView.selectTrack(index);
        mMediaController.setChannel(mVideoView);
    }
}
