/*
 * Plays one video full-screen with the ijk player, either from a local path or from a remote
 * server whose URL and request headers a worker thread resolves and hands back through the inner
 * handler to play(Map). onCreate restores the last URL map from saved state and then calls init.
 * init sets up the player and controller, looks up views, binds the UPnP service and builds the
 * playlist from the shared selected-file subject. It also starts a background subtitle download. A
 * 500 ms handler loop draws subtitles, and swipes on the left or right half of the screen change
 * brightness or volume. Pop-ups choose a subtitle file, an audio track or a cast device, and
 * onDestroy stores the position and a snapshot frame as a history entry.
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
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * The two listener interfaces are called back by the subtitle and audio-channel pop-ups, which
 * this activity creates and registers itself on.
 */
public class VideoPreview2 extends BaseActivity implements PopSelectSubtitle.onSelectSubtitleListener, PopSelectChannel.onSelectChannelListener {
    public static final String URLPATH = "URLPATH";
    /**
     * Values of the TAG_TYPE extra. Elsewhere the code reads the literal key "type" and compares
     * it with 1, which is the same key and value as TAG_TYPE and TYPE_LOCAL.
     */
    public static final int TYPE_SERVICE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final String TAG_NAME = "name";
    /**
     * With the history extra equal to 1, play rebuilds the remote server from the "server" extra.
     * With 0, the default, the file plays through the current server and subtitles are scanned.
     */
    public static final String TAG_HITORY = "history";
    public static final String TAG_TYPE = "type";
    public static final String TAG_SERVER = "server";
    /**
     * Keys for onSaveInstanceState and the restore in onCreate. TAG_VIDEO_KEYS holds the
     * colon-joined names of the extra map entries saved under their own keys.
     */
    public static final String TAG_VIDEO_URL = "tag_url";
    public static final String TAG_VIDEO_POSITION = "tag_position";
    public static final String TAG_VIDEO_NAME = "tag_name";
    public static final String TAG_VIDEO_KEYS = "tag_keys";
    /**
     * Snapshot frames go to files-dir/videohistory/<stripped name>.jpg. onDestroy builds the same
     * path for the history item.
     */
    public static final String dirName = "videohistory";
    public static final String PictureT = ".jpg";
    private static final String TAG = "VideoPreview";
    /**
     * Computed once, when the class loads, from the local host server's internal root.
     */
    private static final String SUBTITLE_FOLDER = MyLocalHostServer.getInstance().getInternalRootDir().namePath() + File.separator + "subtitles";
    /**
     * Message codes handled by InnerHandler. The worker threads and UI callbacks post them so the
     * work runs on the main thread.
     */
    private static final int WHAT_GET_URL = 102;
    private static final int REQUEST_MEDIA_PROJECTION = 1213;
    private static final int WHAT_CHECK_STATE = 106;
    private static final int WHAT_FETCH_SUBTITLE = 109;
    private static final int WHAT_SHOW_SUBTITLE = 111;
    private static final int WHAT_GET_URL1 = 211;
    private boolean getimage = false;
    /**
     * Set once the UPnP service is bound. onDestroy unbinds only while it is true, and
     * WHAT_CHECK_STATE clears it when it opens the desktop-control activity.
     */
    boolean initCastScreen = false;
    PopSelectPushDevice popPush;
    PopSelectSubtitle popSubtitle;
    PopSelectChannel popChannel;
    MediaProjectionManager mMediaProjectionManager;
    MediaProjection mMediaProjection;
    ImageReader mImageReader;
    /**
     * Created during construction on the main thread, so messages posted from the worker threads
     * are handled on the UI thread.
     */
    private Handler mHandler = new InnerHandler();
    private IjkVideoViewTexture mVideoView;
    private AndroidMediaController mMediaController;
    /**
     * Index of currFile in sourceFile. pre and next move it within 0..size-1.
     */
    private int currPosition;
    private RelativeLayout main_r;
    private View controllerValueView;
    private ImageView controllerValueImg;
    private TextView controllerValueText;
    private View video_black;
    private int currTime1;
    private ClingUpnpService.LocalBinder localBinder;
    /**
     * Stores the binder and hands it to the controller. Binding is asynchronous, so localBinder
     * stays null until this callback runs after onCreate. Disconnect leaves the last binder in
     * place.
     */
    private final ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            localBinder = (ClingUpnpService.LocalBinder) service;
            mMediaController.setLocalBinder(localBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ProgressBar loadingBar;
    /**
     * Volatile because worker threads read it: the subtitle download loop and its pause callback
     * stop once onDestroy sets it.
     */
    private volatile boolean isDestoried = false;
    /**
     * Set by the player error listener and cleared by each play(AbsFile). While it is true,
     * onPause skips the frame capture and onDestroy skips the history entry.
     */
    private volatile boolean isError = false;
    private List<AbsFile> sourceFile;
    private AbsFile currFile;
    /**
     * Display size in pixels, read once in initValues. Swipe distances are divided by the height,
     * and the width decides which half of the screen a gesture started in.
     */
    private float screenHeight;
    private float screenWeight;
    private AudioManager mAudioManager;
    private int maxVolume;
    /**
     * Volume and brightness captured on ACTION_DOWN, so each swipe is applied relative to the
     * values at its start.
     */
    private int startVolume;
    private int startBrightness;
    private float startX;
    private float startY;
    /**
     * Set in onResume when the cast device is already playing the current URL. While it is set,
     * buffering events no longer toggle the loading bar.
     */
    private boolean bind = false;
    /**
     * Playback position in ms. onPause fills it, next and pre reset it to 0, and play seeks to it.
     */
    private int saveVideoPosition;
    private int allProgress = 0; //总进度
    private int nowProgress = 0; //当前进度
    private boolean isSuccess = false;
    private int type;
    private boolean isUpdatePlaySeek = true;
    private String NowTime1 = "";
    private String NowTime = "";
    private String root;
    private String currName;
    private String currUrl;
    private Subtitles mSubTitles;
    private TextView tv_subtitle;
    /**
     * Index of the last subtitle line shown. findSubtitleIndex checks it first, and -1 means
     * nothing is cached.
     */
    private int mCurSubtitleItemIndex = -1;
    private BroadcastReceiver updatePlayTime = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zxt.droiddlna.action.play.update")) {
                if (isUpdatePlaySeek) {
                    Bundle bundle = intent.getExtras();
                    String TrackDuration = bundle.getString("TrackDuration");
                    String RelTime = bundle.getString("RelTime");
                    allProgress = Utils.getRealTime(TrackDuration);//总进度
                    nowProgress = Utils.getRealTime(RelTime); //当前进度
                    if (nowProgress != 0) {
                        mVideoView.seekTo(nowProgress);
                    }
                    // The duration string is split on ':' only when it changes and the total is
                    // non-zero, which keeps the division below from dividing by zero.
                    if (!NowTime.equals(TrackDuration)) {//以前时间和现在时间不同，才能跳转
                        if (allProgress != 0) { //总进度不能为0
                            NowTime = TrackDuration;
                            String[] times = NowTime.split(":");
                            if (times.length == 2) {
                                // For "02:05" this gives 2*60000 + 5*1000 = 125000 ms. It is
                                // integer division, so any ratio below 1 truncates to 0.
                                int runingTime = ((Integer.valueOf(times[0]) * 60 * 1000) + (Integer.valueOf(times[1]) * 1000));
                                currTime1 = (runingTime) / allProgress;
                            } else if (times.length == 3) {
                                // Three-part form as h:m:s, so "01:00:00" gives 3600000 ms.
                                int runingTime = ((Integer.valueOf(times[0]) * 60 * 60 * 1000) + (Integer.valueOf(times[1]) * 60 * 1000) + (Integer.valueOf(times[2]) * 1000));
                                currTime1 = (runingTime) / allProgress;
                            }
                        }
                    }
                }
            }
            // Either play-error action only shows a toast; playback state is left as it is.
            if (intent.getAction().equals("com.zxt.droiddlna.action.video.play.error") || intent.getAction().equals("com.zxt.droiddlna.action.audio.play.error")) {
                Toast.makeText(VideoPreview2.this, R.string.media_play_err, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private AbsRemoteServer remoteServer;
    private String currToken;
    /**
     * Local copies of the subtitle files found next to the video, appended on the main thread by
     * WHAT_FETCH_SUBTITLE and shown in the subtitle pop-up.
     */
    private List<File> subTitleFiles = new ArrayList<>();
    private File curSubtitleFile;
    /**
     * The map last passed to play(Map), or the one restored in onCreate. After play it no longer
     * holds "uri" or the position, and onSaveInstanceState writes its remaining entries.
     */
    private Map<String, String> currVideoMap;
    /**
     * -1 until the first brightness swipe, then the last value requested. The window brightness
     * override is not visible through the system setting.
     */
    private int tempBrightness = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, and the fullscreen flags are
        // set before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(TAG_TYPE, TYPE_SERVICE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_preview);
        // Rebuilds the URL map after the activity is recreated. If no files are selected, initData
        // replays from this map.
        if (savedInstanceState != null) {
            currVideoMap = new HashMap<>();
            currVideoMap.put("uri", savedInstanceState.getString(TAG_VIDEO_URL));
            currVideoMap.put(TAG_VIDEO_POSITION, String.valueOf(savedInstanceState.getInt(TAG_VIDEO_POSITION)));
            currVideoMap.put(TAG_VIDEO_NAME, savedInstanceState.getString(TAG_VIDEO_NAME));
            Log.e(TAG, "onCreate: " + savedInstanceState.getString(TAG_VIDEO_URL));
            String keys = savedInstanceState.getString(TAG_VIDEO_KEYS);
            if (!TextUtils.isEmpty(keys)) {
                // The saved key list ends with ':', and String.split drops the trailing empty
                // entry, so "Authorization:" yields just ["Authorization"].
                String[] split = keys.split(":");
                for (String k : split) {
                    currVideoMap.put(k, savedInstanceState.getString(k));
                }
            }
        }
        init();
    }

    /**
     * Runs after initIjkplayer and before initData, because play needs loadingBar, remoteServer
     * and the controller views found here.
     */
    private void initValues() {
        root = getFilesDir().getPath();
        remoteServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        loadingBar = findViewById(R.id.video_loading);
        main_r = (RelativeLayout) findViewById(R.id.main_r);

        controllerValueView = findViewById(R.id.video_controller_value);
        controllerValueImg = findViewById(R.id.video_controller_image);
        controllerValueText = findViewById(R.id.video_controller_text);
        video_black = findViewById(R.id.video_black);

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWeight = getResources().getDisplayMetrics().widthPixels;
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Brightness baseline from the system setting, or 255 if it cannot be read.
        startBrightness=getScreenBrightness();


    }

    /**
     * The order matters: the player and its controller must exist before views and values are
     * looked up, and both before initData calls play. The service binding only completes later, on
     * the main thread.
     */
    private void init() {
        initIjkplayer();
        initValues();
        initListener();
        bindServices();
        initData();
        // Subtitles are scanned only when the activity is not opened from history. initData must
        // have set currFile first, or no scan runs.
        if (getIntent().getIntExtra(TAG_HITORY, 0) == 0) {
            initSubtitle();
        }
    }

    private void initSubtitle() {
        // The file is copied to a local before the thread starts, so next or pre changing currFile
        // does not change which folder is scanned.
        AbsFile playFile = currFile;
        if (playFile != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AbsServer attachedServer = playFile.getAttachedServer();
                    // Lists the video's folder on its own server and keeps .srt, .ass and .ssa
                    // names. endsWith is case-sensitive, so upper-case extensions are not matched.
                    List<AbsFile> subtitles = java.util.Arrays.asList(attachedServer.listFiles(playFile.getFolder(), new AbsFileFilter() {
                        @Override
                        public boolean accept(AbsFile file) {
                            return file.getFileName().endsWith(".srt") || file.getFileName().endsWith(".ass") || file.getFileName().endsWith(".ssa");
                        }
                    }, null));
                    for (AbsFile subtitle : subtitles) {
                        // Checked before each file so the loop stops once the activity is
                        // destroyed.
                        if (isDestoried) {
                            return;
                        }
                        File subtitleFolder = new File(SUBTITLE_FOLDER);
                        if (!subtitleFolder.exists()) {
                            // mkdir creates only the last directory level, so the internal root
                            // must already exist.
                            subtitleFolder.mkdir();
                        }
                        File localSubtitle = new File(subtitleFolder + File.separator + subtitle.getFileName());
                        // A remote name containing parent segments such as "../x" would resolve
                        // outside the subtitle folder; such files are skipped rather than written.
                        if (!isInsideFolder(subtitleFolder, localSubtitle)) {
                            continue;
                        }
                        // A local file with the same byte length counts as already downloaded and
                        // is reported at once without a transfer.
                        if (localSubtitle.exists() && localSubtitle.length() == subtitle.getFileSize()) {
                            Message message = mHandler.obtainMessage();
                            message.what = WHAT_FETCH_SUBTITLE;
                            message.obj = localSubtitle.getPath();
                            message.sendToTarget();
                        } else {
                            TransmissionListener transmissionListener = new TransmissionListener() {
                                @Override
                                public boolean onShouldPause() {
                                    // Asks the transfer to pause once the activity is destroyed.
                                    return isDestoried;
                                }

                                @Override
                                public void onBegin(long sourceSize) {
                                }

                                @Override
                                public void onFinish(long transmitLength) {
                                    // Only a transfer that delivered the whole reported size is
                                    // announced to the UI; partial copies stay on disk and are
                                    // re-fetched next time because their size differs.
                                    if (transmitLength == subtitle.getFileSize()) {
                                        Message message = mHandler.obtainMessage();
                                        message.what = WHAT_FETCH_SUBTITLE;
                                        message.obj = localSubtitle.getPath();
                                        message.sendToTarget();
                                    }
                                }

                                @Override
                                public void onTransmit(long transmitedLength, long speed) {
                                }
                            };
                            AbsServer.transmitFile(
                                    attachedServer, subtitle.getFullPath(),
                                    MyLocalHostServer.getInstance(),
                                    new SmartPath(localSubtitle.getPath(), localSubtitle.getPath(), true),
                                    subtitle.getFileSize(),
                                    false,
                                    transmissionListener
                            );
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Appending the separator makes a sibling such as ".../subtitles2/a.srt" fail the prefix test
     * against ".../subtitles/". If either path cannot be canonicalised, it returns false and the
     * caller skips the file.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the playlist from the files selected before the activity started and publishes it as
     * the user files. It then picks the entry whose name equals the "name" extra, falling back to
     * index 0 with currPosition left at 0, and starts playback.
     */
    private void initData() {
        saveVideoPosition = getIntent().getIntExtra(TAG_VIDEO_POSITION, 0);
        sourceFile = new ArrayList<>();
        List<AbsFile> selectedFiles = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        sourceFile.addAll(selectedFiles);
        MySubjects.getInstance().getUserFileSubject().setUserFiles(sourceFile);
        // The list is cleared only after its contents were copied into sourceFile, so the playlist
        // survives. The current file is added back below, so the selection ends with exactly that
        // one entry.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        // An empty selection happens when the activity is recreated, for example after process
        // death. Playback then resumes only from the URL map restored in onCreate, if there is
        // one.
        if (sourceFile.size() == 0) {
            if (currVideoMap != null) {
                play(currVideoMap);
            }
            return;
        }
        String name = getIntent().getStringExtra("name");
        Log.e(TAG, "initData: " + name);
        for (int i = 0; i < sourceFile.size(); i++) {
            if (sourceFile.get(i).getFileName().equals(name)) {
                currPosition = i;
                currFile = sourceFile.get(i);
                break;
            }
        }
        if (currFile == null) {
            currFile = sourceFile.get(0);
        }
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(currFile);
        play(currFile);
    }

    private void initIjkplayer() {
        // The listed native libraries are loaded before the player's own libraries.
        loadSo();
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView = (IjkVideoViewTexture) findViewById(R.id.video_view);
        mMediaController = new AndroidMediaController(this, false);
        // Type 1 opens a local file, and the cast button is hidden for it.
        if (getIntent().getIntExtra("type", 0) == 1) {
            mMediaController.hidePushView();
        }
        mVideoView.setMediaController(mMediaController);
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
        // Back from the controller pauses playback first, so onPause captures a still frame and
        // position.
        mMediaController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaController.hide();
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                onBackPressed();
            }
        });
        // Casting is offered only when the activity was opened with TYPE_SERVICE.
        mMediaController.setPushClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == TYPE_SERVICE) {
                    initPopPush();
                }
            }
        });
        // Starts the one-second WHAT_CHECK_STATE poll of the cast binder's state.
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
            public void onClick(View v) {
                mMediaController.showSpeed(mVideoView);
            }
        });
        mMediaController.setmVideoListListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaController.showVideoList(mVideoView);
            }
        });
        // Hides the loading bar and marks the error, which suppresses the frame snapshot and the
        // history entry.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                loadingBar.setVisibility(View.GONE);
                isError = true;
                return false;
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Starts the subtitle loop once the media is ready, because it reads the player's
                // current position.
                loadingBar.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(WHAT_SHOW_SUBTITLE);
            }
        });
        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                // While the cast device plays this video (bind), local buffering events no longer
                // show or hide the spinner.
                if (!bind) {
                    switch (i) {
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                            //开始缓存
                            loadingBar.setVisibility(View.VISIBLE);
                            break;
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                            //缓存完成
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
                // Stops the 500 ms subtitle loop at the end of playback.
                mHandler.removeMessages(WHAT_SHOW_SUBTITLE);
            }
        });
        tv_subtitle = findViewById(R.id.tv_subtitles);
    }
    /**
     * The pop-up is created once and gets the current file list and selection before every show,
     * so files downloaded meanwhile appear.
     */
    private void initPopSubtitle() {
        if (popSubtitle == null) {
            popSubtitle = new PopSelectSubtitle(this);
            popSubtitle.setOnSelectSubtitleListener(this);
        }
        popSubtitle.setSubTitles(subTitleFiles,curSubtitleFile);
        popSubtitle.show();
    }

    private void initPopChannel() {
        if (popChannel == null) {
            LayoutInflater.from(this).inflate(R.layout.popup_select_channels, null);
            popChannel = new PopSelectChannel(this);
            popChannel.setOnSelectChannelListener(this);
        }
        // Turns the player's absolute index of the selected track into a position among audio
        // tracks only. With tracks [video, audio, audio] and selected index 2, only i=1 counts, so
        // num=1 and the second language entry is highlighted.
        int selectedTrack = mVideoView.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        IjkTrackInfo[] trackInfo = (IjkTrackInfo[]) mVideoView.getTrackInfo();
        int num = 0;
        int i = 0;
        List<String> lan = new ArrayList<>();
        for (IjkTrackInfo t : trackInfo) {
            if (t.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                lan.add(t.getLanguage());
                if (i < selectedTrack) {
                    num++;
                }
            }
            i++;
        }
        popChannel.setData(lan, num);
        popChannel.show();
    }

    private void initPopPush() {
        // A token is set only for remote playback. Then casting needs a remote server whose
        // protocol type is 1400; anything else shows the not-supported toast.
        if (!TextUtils.isEmpty(currToken)) {
            if (remoteServer == null || remoteServer.getProtocol().getType() != 1400) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_support_cast_screen), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // From API 23 on, the overlay permission is checked. Without it, the user is sent to the
        // system settings screen and this call ends, so they must press cast again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.request_permission_window), Toast.LENGTH_SHORT).show();
                //如果没有权限就跳转到系统的ACTION_MANAGE_OVERLAY_PERMISSION活动中让用户给应用添加权限
                startActivity(intent);
                return;
            }
        }
        // The pop-up is built once, and its device list is filled from the binder only if the
        // service is connected at that moment.
        if (popPush == null) {
            popPush = new PopSelectPushDevice(this, 1120);
            if (null != localBinder) {
                final List<ClingDevice> devices = localBinder.getDevices();
                popPush.addDevices(devices);
            }
            popPush.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mMediaController.setShowing(false);
                }
            });
            if (null != localBinder) {
                if (localBinder.getSelectedDevice() != null) {
                    // With a selected device in binder state 1 or 2, that device is marked as the
                    // current one in the list.
                    switch (localBinder.getState()) {
                        case 1:
                        case 2:
                            popPush.nowDevice(localBinder.getSelectedDevice());
                            break;
                    }
                }
            }
            popPush.setOnDeviceSelectListener(new PopSelectPushDevice.OnDeviceSelectListener() {
                @Override
                public void select(ClingDevice device) {

                    // The device is stored in ClingManager before its inner device is checked, so
                    // a null inner device still changes the manager's selection but not the
                    // binder's.
                    if (cn.fentelin.upnp.util.Utils.isNull(device)) {
                        return;
                    }
                    ClingManager.getInstance().setSelectedDevice(device);
                    Device device1 = device.getDevice();
                    if (cn.fentelin.upnp.util.Utils.isNull(device1)) {
                        return;
                    }
                    localBinder.setSelectedDevice(device1);
                    Log.e(TAG, "select: " + device1.getDisplayString() + "||" + device1.getDetails().getBaseURL());
                    popPush.dismiss();
                    pushTvPlay();
                }
            });

        }

        // Keeps the controller from auto-hiding while the pop-up is open; the dismiss listener
        // resets it.
        mMediaController.setShowing(true);
        popPush.show(localBinder);
    }

    private void bindServices() {
        bindService(
                new Intent(this, ClingUpnpService.class),
                mUpnpServiceConnection,
                Context.BIND_AUTO_CREATE);
        initCastScreen = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the cast device is in state 1 or 2 with this URL, the remote control bar and a black
        // cover are shown instead of local playback. If the state matches but the URL differs,
        // local playback is not restarted. On the first resume localBinder is usually still null,
        // so playback simply starts.
        if (localBinder != null && (localBinder.getState() == 1 || localBinder.getState() == 2)) {
            if (localBinder.getUrl().equals(currUrl)) {
                mMediaController.showControl(localBinder);
                video_black.setVisibility(View.VISIBLE);
                bind = true;
            }
        } else {
            mVideoView.start();
        }
    }

    /**
     * Registers the progress receiver for nine actions; only the update action and the two
     * play-error actions change anything in onReceive.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zxt.droiddlna.action.play.update");
        filter.addAction("com.zxt.droiddlna.action.pause");
        filter.addAction("com.zxt.droiddlna.action.play");
        filter.addAction("com.zxt.droiddlna.action.stop");
        filter.addAction("com.video.play.error");
        filter.addAction("com.connection.failed");
        filter.addAction("com.transport.info");
        filter.addAction("com.zxt.droiddlna.action.video.play.error");
        filter.addAction("com.zxt.droiddlna.action.audio.play.error");
        registerReceiver(updatePlayTime, filter);
        Log.e(TAG, "initReceiver: 4");
    }

    @Override
    protected void onPause() {
        // The frame and position are taken before pausing so the snapshot and saved position match
        // what was on screen. Both are skipped after a player error.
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
        isDestoried = true;
        // History is written only without an error, with a current file, and only for a local file
        // (type 1) or when a remote server exists.
        if (!isError && currFile != null && (getIntent().getIntExtra("type", 0) == 1 || remoteServer != null)) {
            // This uses the same stripped name as saveImageToGallery, so the history item points
            // at the snapshot written in onPause.
            String fileCTime = root + "/" + dirName + "/" + getCurrName(currFile.getFullPath().nameString()) + PictureT;
            String serverStr = null;
            if(getIntent().getIntExtra("type", 0) == 1){
                serverStr = null;
            }else{
                // The stored server string joins the server's saved form with the name and id
                // paths of a new, default SmartPath, separated by spaces.
                serverStr = remoteServer.saveToString() + " " + new SmartPath().namePath() + " " + new SmartPath().idPath();
            }
            // The progress field is position divided by duration as a float string, so 30000 of
            // 120000 ms is stored as "0.25".
            VideoHistoryItem item = new VideoHistoryItem(
                    currFile.getFullPath().nameString(),
                    fileCTime,
                    String.valueOf((float) mVideoView.getCurrentPosition() / mVideoView.getDuration()),
                    String.valueOf(mVideoView.getCurrentPosition()),
                    currFile.getFileName(),
                    false,
                    currFile.getFileName(),
                    mVideoView.getCurrentPosition(),
                    getIntent().getIntExtra("type", 0),
                    serverStr,
                    System.currentTimeMillis(),
                    currFile.getFileSize()
            );
            Log.e(TAG, "onDestroy: " + item.toString());
            VideoHistoryContainer.getInstance().addVideoHistoryItem(item, this);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pending polls and the hide runnable are removed before the player is released, so
        // neither touches released objects. The final removeCallbacksAndMessages also stops the
        // subtitle loop, which reads the player position.
        mHandler.removeMessages(WHAT_CHECK_STATE);
        controllerValueView.removeCallbacks(hideControllerView);
        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
        IjkMediaPlayer.native_profileEnd();
        mHandler.removeCallbacksAndMessages(null);
        // Unbinding happens only while the flag is still set; opening the desktop-control activity
        // clears it.
        if (initCastScreen) {
            unbindService(mUpnpServiceConnection);
        }
        super.onDestroy();
    }

    private void getCurrentFrame() {
        Bitmap mBitmap = null;
        if (mVideoView != null) {
            mBitmap = mVideoView.getCurrentFrame();
        }
        // A frame is saved only when the view returned one and a current file exists, since the
        // file name comes from currFile.
        if (mBitmap != null && currFile != null) {
            saveImageToGallery(mBitmap);
        }
    }

    /**
     * Removes ASCII and full-width punctuation, spaces and newlines, then trims. '/' and '.' are
     * removed too, so a full path flattens into one name: "/movies/My Film (v2).mp4" becomes
     * "moviesMyFilmv2mp4". '-' and '_' are kept.
     */
    String getCurrName(String name) {
        String regEx = "[\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(name);
        return m.replaceAll("").trim();
    }

    /**
     * Writes the frame as a JPEG at quality 100 into the app's private files directory, replacing
     * any earlier snapshot of the same video. It returns 2 after a successful write and -1 if
     * opening or writing the file throws an IOException.
     */
    public int saveImageToGallery(Bitmap bmp) {
        File appDir = new File(root, dirName);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        String fileName = getCurrName(currFile.getFullPath().nameString()) + PictureT;
        File file = new File(appDir, fileName);
        int address = 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            address = 2;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            address = -1;
        } catch (IOException e) {
            e.printStackTrace();
            address = -1;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return address;
    }

    private void initListener() {
    }

    private float prePercentage;

    /**
     * Gestures on the activity are routed through the same handler as the controller's, and normal
     * handling still runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handlerTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void handlerTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The baseline comes from tempBrightness after the first swipe, because
                // setScreenBrightness changes only the window attribute. The system setting would
                // still report the old value.
                startX = event.getX();
                startY = event.getY();
                maxVolume = getMaxVolume();
                startVolume = getCurrVolume();
                if (tempBrightness != -1) {
                    startBrightness = tempBrightness;
                } else {
                    startBrightness = getScreenBrightness();
                }
                // Resetting this lets the first move of a new swipe apply immediately once it
                // passes the threshold.
                prePercentage = 0;
                controllerValueView.removeCallbacks(hideControllerView);
                break;
            case MotionEvent.ACTION_MOVE:
                float endY = event.getY();
                float ap = endY - startY;
                // Vertical drag as a fraction of screen height. Dragging up gives a negative
                // value, so subtracting it raises the level.
                final float Percentage = (ap) / screenHeight;
                // Changes are applied only after the drag moves at least 2% of the screen since
                // the last applied step. For example, on a 2000 px screen a 500 px drag up gives
                // -0.25, so brightness 100 becomes 100 + 63.75, which is 163, and volume 5 of max
                // 15 becomes (int) 8.75, which is 8.
                if (Math.abs(Percentage - prePercentage) >= 0.02) {
                    prePercentage = Percentage;
                    if (startX < screenWeight / 2.0f) {
                        setScreenBrightness((int) (startBrightness - (Percentage * 255)));
                    } else {
                        setVolume((int) (startVolume - (maxVolume * Percentage)));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The percentage overlay disappears one second after the finger lifts; ACTION_DOWN
                // cancels this if a new swipe starts first.
                controllerValueView.postDelayed(hideControllerView, 1000);
                break;
        }
    }

    /**
     * Falls back to 255 if the setting cannot be read.
     */
    private int getScreenBrightness() {
        int screenBrightness = 255;
        try {
            screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception localException) {

        }
        return screenBrightness;
    }

    private void setScreenBrightness(int value) {
        // The value is stored before clamping, and the next swipe starts from it.
        tempBrightness = value;
        controllerValueImg.setImageResource(R.drawable.controller_value_brightness);
        if (value < 0) {
            value = 0;
        }
        if (value > 255) {
            value = 255;
        }
        // Clamped to 0..255 and shown as a percentage, then applied as a 0..1 window brightness:
        // 200 gives 78% and about 0.784. This affects only this window, not the system setting.
        int percent = value * 100 / 255;
        controllerValueText.setText(percent + "%");
        if (controllerValueView.getVisibility() == View.GONE) {
            controllerValueView.setVisibility(View.VISIBLE);
        }
        Window localWindow = getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        float f = value / 255.0F;
        localLayoutParams.screenBrightness = f;
        localWindow.setAttributes(localLayoutParams);
    }

    private int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Clamps to 0..maxVolume, shows the percentage (8 of 15 is 53%) and sets the music stream with
     * no flags, so no system volume UI appears.
     */
    private void setVolume(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > maxVolume) {
            value = maxVolume;
        }
        controllerValueImg.setImageResource(R.drawable.controller_value_volume);
        int percent = value * 100 / maxVolume;
        controllerValueText.setText(percent + "%");
        if (controllerValueView.getVisibility() == View.GONE) {
            controllerValueView.setVisibility(View.VISIBLE);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    private int getCurrVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private final Runnable hideControllerView = new Runnable() {
        @Override
        public void run() {
            // A delayed post can run after the activity has finished; in that case the view is
            // left alone.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            controllerValueView.setVisibility(View.GONE);
        }
    };

    /**
     * A non-empty subtitle set is prepared and the display loop restarted. A null set or one
     * without lines clears the text and cancels the loop.
     */
    public void setSubtitles(Subtitles mSub) {
        this.mSubTitles = mSub;
        if (mSubTitles != null && mSubTitles.getSubtitleLines() != null) {
            this.mSubTitles.prepare();
            mHandler.sendEmptyMessage(WHAT_SHOW_SUBTITLE);
        } else {
            hideSubtitle();
            mHandler.removeMessages(WHAT_SHOW_SUBTITLE);
        }
    }

    private void hideSubtitle() {
        tv_subtitle.setText("");
    }

    /**
     * Both -2 (between lines) and -1 (no line) blank the text. Only a real hit updates the cached
     * index, so the next lookup keeps starting from the last line shown.
     */
    private void showSubtitle(int currentPositionMS) {
        int index;
        if ((index = findSubtitleIndex(currentPositionMS)) == -2) {
            tv_subtitle.setText("");
            return;
        }
        if (index == -1) {
            tv_subtitle.setText("");
            return;
        }
        SubtitleLine item = mSubTitles.getSubtitleLines().get(index);
        tv_subtitle.setText(Html.fromHtml(item.getSubtitleHtml()));
        mCurSubtitleItemIndex = index;
    }

    /**
     * Checks the cached line and its neighbour before a full search. With lines [1000-3000] and
     * [5000-7000] and cache 0: 2000 returns 0, 4000 returns -2, 6000 returns 1, 8000 runs the full
     * search, and 500 (a seek back) also runs the full search. Past the last line it returns -1.
     */
    private int findSubtitleIndex(int currentPositionMS) {
        if (mCurSubtitleItemIndex >= 0 && mCurSubtitleItemIndex < mSubTitles.getSubtitleLines().size()) {
            SubtitleLine currentSubtitle = mSubTitles.getSubtitleLines().get(mCurSubtitleItemIndex);
            if (currentSubtitle.getStartTime() <= currentPositionMS && currentSubtitle.getEndTime() >= currentPositionMS) {
                return mCurSubtitleItemIndex;
            } else if (currentSubtitle.getEndTime() < currentPositionMS) {
                if (mCurSubtitleItemIndex == mSubTitles.getSubtitleLines().size() - 1) {
                    return -1;
                }
                if (mSubTitles.getSubtitleLines().get(mCurSubtitleItemIndex + 1).getStartTime() > currentPositionMS) {
                    return -2;
                } else if (mSubTitles.getSubtitleLines().get(mCurSubtitleItemIndex + 1).getStartTime() <= currentPositionMS
                        && mSubTitles.getSubtitleLines().get(mCurSubtitleItemIndex + 1).getEndTime() >= currentPositionMS) {
                    return mCurSubtitleItemIndex + 1;
                } else {
                    return findAndShowSubtitle(currentPositionMS);
                }
            } else {
                return findAndShowSubtitle(currentPositionMS);
            }
        } else {
            return findAndShowSubtitle(currentPositionMS);
        }
    }

    /**
     * The full lookup is done by the Subtitles object; its result is used directly as an index or
     * a miss code.
     */
    private int findAndShowSubtitle(int currentPositionMS) {
        return mSubTitles.locateSubtitleIndex(currentPositionMS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Position, URL and name are saved apart from the map, because play(Map) removes "uri" and
        // the position from the map it keeps.
        outState.putInt(TAG_VIDEO_POSITION, saveVideoPosition);
        outState.putString(TAG_VIDEO_URL, currUrl);
        outState.putString(TAG_VIDEO_NAME, currName);
        StringBuilder keys = new StringBuilder();
        if (currVideoMap != null) {
            Set<String> strings = currVideoMap.keySet();
            // Each remaining entry is saved under its own key, and the key names are joined with
            // ':' so onCreate can find them again.
            for (String key : strings) {
                Log.e(TAG, "onSaveInstanceState: " + key);
                outState.putString(key, currVideoMap.get(key));
                keys.append(key + ":");
            }
        }
        if (keys.length() != 0) {
            outState.putString(TAG_VIDEO_KEYS, keys.toString());
        }
        super.onSaveInstanceState(outState);
    }

    private final class InnerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_GET_URL:
                    if (isDestoried) {
                        return;
                    }
                    // A non-zero arg1 is the result code of initVideoMessage and is treated as
                    // failure; the spinner is hidden and nothing plays. Messages that arrive after
                    // destroy are ignored.
                    if (msg.arg1 != 0) {
                        Toast.makeText(VideoPreview2.this, R.string.unsupported_video_preview, Toast.LENGTH_SHORT).show();
                        loadingBar.setVisibility(View.GONE);
                        return;
                    }
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    currUrl = result.get("uri");
                    Log.e(TAG, "handleMessage: " + currUrl);
                    // The Authorization value, if any, marks the playback as remote. initPopPush
                    // and pushTvPlay then require protocol type 1400 before casting.
                    currToken = result.get("Authorization");
                    play(result);
                    break;
                case WHAT_SHOW_SUBTITLE:
                    // The loop re-posts itself every 500 ms while subtitle lines are loaded, and
                    // stops once they are gone.
                    if (mSubTitles != null && mSubTitles.getSubtitleLines() != null) {
                        showSubtitle(mVideoView.getCurrentPosition());
                        sendEmptyMessageDelayed(WHAT_SHOW_SUBTITLE, 500);
                    } else {
                        hideSubtitle();
                    }
                    break;
                case WHAT_FETCH_SUBTITLE:
                    String subtitlePath = (String) msg.obj;
                    if (!TextUtils.isEmpty(subtitlePath)) {
                        // Each finished download is appended and, if the pop-up already exists,
                        // pushed into it so an open list updates.
                        subTitleFiles.add(new File(subtitlePath));
                        if (popSubtitle!=null){
                            popSubtitle.setSubTitles(subTitleFiles,curSubtitleFile);
                        }
                    }
                    break;
                case WHAT_CHECK_STATE:
                    if (localBinder != null) {
                        // Polls once a second until the binder reports state 1 or 5. State 1
                        // pauses locally and opens the desktop-control activity with the file
                        // name, folder and server. State 5 just stops polling, and a null binder
                        // stops it too.
                        switch (localBinder.getState()) {
                            case 1:
                                mMediaController.hide();
                                if (mVideoView.isPlaying()) {
                                    mVideoView.pause();
                                }
                                initCastScreen = false;
                                startActivity(new Intent(VideoPreview2.this, DesktopContorl.class).putExtra("fileName", currName).putExtra("nowFilePath", currFile.getFolder().namePath()).putExtra("server", currFile.getAttachedServer().saveToString()));
                                break;
                            case 5:

                                break;
                            default:
                                mHandler.sendEmptyMessageDelayed(WHAT_CHECK_STATE, 1000);
                        }
                    }
                    break;
                case WHAT_GET_URL1:
                    // The reply to playNew. The resolved URL is sent to the cast binder, not to
                    // the local player; arg1 is not checked here.
                    Map<String, String> result1 = (Map<String, String>) msg.obj;
                    currUrl = result1.get("uri");
                    currToken = result1.get("Authorization");
                    localBinder.playNew(currUrl, currFile.getFileName(), 1);
                    break;
            }
        }

    }

    /**
     * Does nothing on the first entry. Otherwise it resets the player and plays the previous file
     * from position 0. The subtitle list is not rescanned for the new file.
     */
    private void pre() {
        if (currPosition == 0) {
            return;
        }
        currPosition--;
        currFile = sourceFile.get(currPosition);
        mVideoView.pause();
        mVideoView.reset();
        saveVideoPosition = 0;
        play(currFile);
    }

    private void next() {
        if (currPosition == sourceFile.size() - 1) {
            return;
        }
        currPosition++;
        currFile = sourceFile.get(currPosition);
        mVideoView.pause();
        mVideoView.reset();
        saveVideoPosition = 0;
        play(currFile);
    }

    private void play(final AbsFile absFile) {
        isError = false;
        loadingBar.setVisibility(View.VISIBLE);
        // From history, a local file (type 1) is played by path at once. A remote file rebuilds
        // the server from the "server" extra every time before resolving its URL.
        if (getIntent().getIntExtra(TAG_HITORY, 0) == 1) {
            if (getIntent().getIntExtra("type", 0) == 1) {
                mMediaController.setTitleText(absFile.getFileName());
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                mVideoView.setVideoPath(absFile.getFullPath().namePath());
                mVideoView.seekTo(saveVideoPosition);
                mVideoView.start();
            } else {
                // The old token is cleared before resolving, so the cast checks do not use a token
                // from the previous file until WHAT_GET_URL sets the new one.
                currToken = null;
                remoteServer = AbsRemoteServer.loadFromString(VideoPreview2.this, getIntent().getStringExtra("server"));
                if (remoteServer == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unsupported_video_preview), Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> result = new HashMap<>();
                        // Resolution runs off the main thread, and the result map is filled by the
                        // server. The saved position is added so play(Map) can seek to it.
                        int i = remoteServer.initVideoMessage(result, absFile);
                        result.put(TAG_VIDEO_POSITION, String.valueOf(saveVideoPosition));
                        Message msg = Message.obtain();
                        msg.what = WHAT_GET_URL;
                        msg.arg1 = i;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                }).start();
            }
        } else {
            // Local files play directly by path. Their exceptions are only logged, and the spinner
            // stays until the player reports prepared or an error.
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
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unsupported_video_preview), Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> result = new HashMap<>();
                        int i = remoteServer.initVideoMessage(result, absFile);
                        result.put(TAG_VIDEO_POSITION, String.valueOf(saveVideoPosition));
                        Message msg = Message.obtain();
                        msg.what = WHAT_GET_URL;
                        msg.arg1 = i;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                }).start();
            }

        }
    }

    /**
     * Resolves the given file's URL on a worker thread and sends the result to the cast device
     * through WHAT_GET_URL1, without touching local playback. It needs remoteServer to be set.
     */
    public void playNew(AbsFile file) {
        currFile = file;
        currName = currFile.getFileName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new HashMap<>();
                int i = remoteServer.initVideoMessage(result, currFile);
                Message msg = Message.obtain();
                msg.what = WHAT_GET_URL1;
                msg.arg1 = i;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void play(Map<String, String> result) {
        // Without a current file, as after recreation, the title comes from the name saved in the
        // map.
        if (currFile != null) {
            currName = currFile.getFileName();
        } else {
            currName = result.get(TAG_VIDEO_NAME);
        }
        mMediaController.setTitleText(currName);
        String keys = result.get("uri");
        Log.e(TAG, "play: " + keys);
        // The caller's map is kept and then changed: after "uri" and the position are removed,
        // every remaining entry, such as Authorization, becomes a request header. For example,
        // {uri:u, tag_position:"42000", Authorization:t} plays u with header {Authorization:t} and
        // seeks to 42000.
        currVideoMap = result;
        currUrl = keys;
        String position = result.get(TAG_VIDEO_POSITION);
        result.remove(TAG_VIDEO_POSITION);
        result.remove("uri");
        Map<String, String> head = new HashMap<>();
        for (String s : result.keySet()) {
            head.put(s, result.get(s));
        }
        try {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
            mVideoView.setVideoPath(keys, head);
            // An empty position starts from the beginning. A position that is not a number throws
            // inside the try, so playback does not start.
            if (!TextUtils.isEmpty(position)) {
                mVideoView.seekTo(Integer.parseInt(position));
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
        // The selection is recorded even if parsing fails, so the pop-up shows it as chosen. .ass
        // and .ssa share one reader, and any other extension leaves the current subtitles
        // unchanged.
        curSubtitleFile=file;
        SubtitleFileReader fileReader = null;
        if (file != null) {
            if (file.getName().endsWith(".srt")) {
                fileReader = new SrtFileReader();
            } else if (file.getName().endsWith(".ass")) {
                fileReader = new AssFileReader();
            } else if (file.getName().endsWith(".ssa")) {
                fileReader = new AssFileReader();
            }
            if (fileReader != null) {
                Subtitles subtitles;
                try {
                    subtitles = fileReader.readFile(file);
                    setSubtitles(subtitles);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            // Choosing no file clears the subtitles and stops the display loop.
            setSubtitles(null);
        }
    }

    @Override
    public void onSelectChannel(int num) {
        // Turns the chosen position among audio tracks back into an absolute track index. With
        // [video, audio, audio] and num=1, the loop passes index 1 (num becomes 0) and stops at
        // index 2, so track 2 is selected.
        IjkTrackInfo[] trackInfo = (IjkTrackInfo[]) mVideoView.getTrackInfo();
        int currentPosition = 0;
        for (IjkTrackInfo t : trackInfo) {
            if (t.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                if (num != 0) {
                    num = num - 1;
                }else{
                    break;
                }
            }
            currentPosition++;
        }
        int selectedTrack = mVideoView.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        // The current audio track is deselected before the new one is selected, and the controller
        // then refreshes its channel display.
        mVideoView.deselectTrack(selectedTrack);
        mVideoView.selectTrack(currentPosition);
        mMediaController.setChannel(mVideoView);
    }

    private void pushTvPlay() {
        // Nothing can be cast until a URL has been set by play(Map) or WHAT_GET_URL.
        if (currUrl == null) {
            return;
        }
        if (currToken != null && remoteServer != null) {
            if (remoteServer.getProtocol().getType() != 1400) {
                Toast.makeText(this, R.string.not_support_cast_screen, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (localBinder != null) {
            Log.e(TAG, "pushTvPlay: " + currUrl + "||" + localBinder.getState() + "||" + localBinder.getUrl());
            // If the device is already in state 1 or 2 with this URL, it is not told to play
            // again; only the state poll starts. In every other case, the URL is sent first.
            if (!localBinder.getUrl().equals(currUrl) || (localBinder.getState() != 1 && localBinder.getState() != 2)) {
                Log.e(TAG, "pushTvPlay:222 ");
                localBinder.playNew(currUrl, currFile.getFileName(), 1);
            } else {
                Log.e(TAG, "pushTvPlay:111 ");
                mHandler.sendEmptyMessageDelayed(WHAT_CHECK_STATE, 1000);
                return;
            }
        }

        // The poll starts here too, even without a binder; WHAT_CHECK_STATE then stops at once
        // because localBinder is null.
        mHandler.sendEmptyMessageDelayed(WHAT_CHECK_STATE, 1000);
    }


    private void loadSo() {
        String libpath = "libgse-samba4.so            libndr.so                           libsmbconf.so\n" +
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
        // The list is split on single spaces, and the empty tokens from the padding are skipped.
        // Each name loses its "lib" prefix and everything from its last dot, so "libtalloc.so"
        // loads "talloc". A line-end token "libsmbconf.so\n" still yields "smbconf", because the
        // last dot comes before "so\n". A library that cannot be loaded throws
        // UnsatisfiedLinkError out of onCreate.
        String[] libstr = libpath.split(" ");
        for (int i = 0; i < libstr.length; i++) {
            String s = libstr[i];
            if (!TextUtils.isEmpty(s)) {
                System.loadLibrary(s.substring(3, s.lastIndexOf(".")));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly, without onBackPressed. The method returns false for
        // every key, so it never reports a key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }


}
