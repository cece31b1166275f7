/*
 * Plays audio files picked in a file list. Local files play in an IjkMediaPlayer, while remote
 * files first get a URL and Authorization header on a background thread. The current track can
 * also be handed to a UPnP renderer through a bound ClingUpnpService. onCreate wires the views,
 * listeners, service binding, player and receivers, then initData keeps the audio files from the
 * shared selection and starts the one named in the intent. Worker threads post their results to
 * mHandler, which also runs a once-per-second progress poll and a half-second poll of the cast
 * state. The bind flag marks that the service is casting this screen's URL; when it is set, play,
 * seek, previous and next also drive the binder.
 */
package cn.fentelin.udrive.preview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseAppCompatActivity;
import cn.fentelin.udrive.activity.DesktopContorl;
import cn.fentelin.udrive.popup.PopSelectPushDevice;
import cn.fentelin.udrive.preview.utils.Utils;
import cn.fentelin.udrive.preview.view.SquareAutoAdjustImageView;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.entity.IDevice;
import cn.fentelin.upnp.listener.BrowseRegistryListener;
import cn.fentelin.upnp.listener.DeviceListChangedListener;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.upnp.service.manager.ClingManager;

import com.githang.statusbar.StatusBarCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.model.meta.Device;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Holds one playlist (sourceFile) and an index into it (currPosition), and keeps the local player,
 * the progress UI and the cast binder in step with that index.
 */
public class AudioPreview extends BaseAppCompatActivity {
    private static final String TAG = "AudioPreview";
    private static final int WHAT_CHECK_STATE = 106;
    /**
     * Intent extra keys: TAG_NAME picks the starting track by file name, and TAG_TYPE decides
     * whether the push button is shown.
     */
    public static final String TAG_NAME = "name";

    public static final String TAG_TYPE = "type";
    /**
     * TYPE_SERVICE is the default when the extra is absent; TYPE_LOCAL hides the push button in
     * initActionBar.
     */
    public static final int TYPE_SERVICE = 0;
    public static final int TYPE_LOCAL = 1;
    //当前控制状态
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private int mCurrentState = STATE_IDLE;
    private int type;

    /**
     * Handler message codes: a self-reposting progress tick, the result of play(AbsFile)'s remote
     * lookup, the result of playNew's lookup, and the cast-state poll.
     */
    private static final int WHAT_PROGRESS = 101;
    private static final int WHAT_GET_URL = 102;
    private static final int WHAT_GET_URL1 = 111;
    private static final int WHAT_CONTROL = 110;
    /**
     * Refreshed on each progress tick; zero means the length is unknown and turns off progress
     * display and seeking.
     */
    long duration = 0;
    long pushDuration = 0;
    /**
     * Index of currFile in sourceFile; next and pre keep it within 0 to size minus one.
     */
    private int currPosition;
    private List<AbsFile> sourceFile;
    private AbsFile currFile;
    private TextView timeText;
    private TextView durationText;
    private SeekBar progressBar;
    private SeekBar volumeBar;
    private ImageView volumeImage;
    private TextView nameText;
    private ImageView playImg;
    private ImageView nextImg;
    private ImageView preImg;
    private TextView albumText;
    PopSelectPushDevice pop;
    private TextView audio_push_show;
    /**
     * True only once onResume has found the service playing the same URL as currUrl; it routes
     * controls to the binder and makes onDestroy unregister updatePlayTime.
     */
    private boolean bind=false;
    /**
     * One-shot receiver set by pushTvPlay; it clears itself after the first play broadcast, so
     * onDestroy unregisters it only if it is still pending.
     */
    private BroadcastReceiver playReceiver;

    private BrowseRegistryListener mBrowseRegistryListener = new BrowseRegistryListener();

    /**
     * currVolume and maxVolume are in the music stream's own steps, read from AudioManager in
     * initVolumeProgressBar.
     */
    private int currVolume;
    private int maxVolume;
    private int currPushVolume;
    private int maxPushVolume = 100;

    private AudioManager mAudioManager;
    private IMediaPlayer mediaPlayer;

    private AbsRemoteServer remoteServer;

    /**
     * URL and Authorization value of the current remote track, filled from the lookup headers;
     * onResume and pushTvPlay compare currUrl with the binder's URL.
     */
    private String currUrl;
    private String currToken;
    private ClingUpnpService.LocalBinder localBinder;

    /**
     * Set once bindService has been called, so that onDestroy unbinds only a connection that was
     * requested.
     */
    boolean initCastScreen = false;
    /**
     * Lets a remote lookup that finishes after onDestroy be dropped instead of touching a released
     * player.
     */
    private boolean destroyed = false;
    private String currName;
    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "mUpnpServiceConnection onServiceConnected");
            localBinder = (ClingUpnpService.LocalBinder) service;
            if("".equals(localBinder.getUrl())){
                audio_push_show.setVisibility(View.GONE);
            }else {
                switch (localBinder.getState()){
                    case 0:
                    case 3:
                    case 4:
                        audio_push_show.setVisibility(View.GONE);
                        break;
                    case 1:
                    case 2:
                        audio_push_show.setVisibility(View.VISIBLE);
                        break;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "mUpnpServiceConnection onServiceDisconnected");
        }
    };
    /**
     * The Handler is created on the activity's thread, so every case below runs on the UI thread,
     * including results posted from the worker threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Progress tick: for example, now 30000 ms of 120000 ms gives 30000*100/120000 =
                // 25. The bar is left alone while the user drags it, and the tick reposts itself
                // every second until reset, a pause click, a device selection or onDestroy removes
                // it.
                case WHAT_PROGRESS:
                    long now = mediaPlayer.getCurrentPosition();
                    duration = mediaPlayer.getDuration();

                    if (duration != 0) {
                        if(!touch){
                            progressBar.setProgress((int) (now * 100 / duration));
                            timeText.setText(duration2time(now));
                            durationText.setText(duration2time(duration));
                    }
                    }
                    mHandler.sendEmptyMessageDelayed(WHAT_PROGRESS, 1000);
                    break;
                case WHAT_GET_URL:
                    if(destroyed){
                        return;
                    }
                    // A nonzero result from initVideoMessage means the lookup failed, so nothing
                    // plays and the headers map is not read.
                    if(msg.arg1!=0){
                        Toast.makeText(AudioPreview.this,R.string.unsupported_audio_preview,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The worker filled this map with at least the "uri" key and possibly
                    // "Authorization"; play(Map) strips "uri" and sends the rest as HTTP headers.
                    Map<String, String> headers = (Map<String, String>) msg.obj;

                    currUrl = headers.get("uri");
                    Log.e(TAG, "handleMessage: "+localBinder+"||"+currUrl);
                    currToken=headers.get("Authorization");
                    play(headers);
                    break;
                // Result of playNew: the fetched URL goes to the cast binder with mode 1 instead
                // of the local player, and the return code in arg1 is not checked here.
                case WHAT_GET_URL1:
                    nameText.setText(currFile.getFileName());
                    titleText.setText(currFile.getFileName());
                    Map<String, String> headers1 = (Map<String, String>) msg.obj;
                    currUrl=headers1.get("uri");
                    currToken=headers1.get("Authorization");
                    localBinder.playNew(currUrl,currFile.getFileName(),1);
                    break;
                // Cast-state poll: while the binder reports 0, 3 or 4 it checks again every 500
                // ms. On 1 or 2 it opens DesktopContorl with the file name, folder path and
                // serialized server, and polling stops; other states also end the poll.
                case WHAT_CONTROL:
                    Log.e(TAG, "handleMessage: "+localBinder.getState());
                    switch (localBinder.getState()){
                        case 0:
                        case 3:
                        case 4:
                            mHandler.sendEmptyMessageDelayed(WHAT_CONTROL, 500);
                            break;
                        case 1:
                        case 2:
                           startActivity(new Intent(AudioPreview.this,DesktopContorl.class).putExtra("fileName",currName).putExtra("nowFilePath",currFile.getFolder().namePath()).putExtra("server",currFile.getAttachedServer().saveToString()));break;
                    }
            }
        }
    };

    private TextView titleText;
    private SquareAutoAdjustImageView albumImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_audio_preview);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar();
        initValues();
        initListener();
        bindServices();
        initMediaPlayer();
        registerReceivers();
        initVolumeProgressBar();
        initData();
    }

    /**
     * Keeps only audio names from the shared selection, for example [a.mp3, b.txt, c.flac] becomes
     * [a.mp3, c.flac]. It publishes that list as the user files and replaces the selection with
     * the current file. If no audio is selected it returns and nothing plays.
     */
    private void initData() {
        sourceFile = new ArrayList<>();

        List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();

        if(files != null){
            for (int i = 0; i < files.size(); i++) {
                if (FileUtil.checkAudioName(files.get(i).getFileName())) {
                    sourceFile.add(files.get(i));
                }
            }
        }
        if (sourceFile.size() == 0 ) {
            return;
        }

        MySubjects.getInstance().getUserFileSubject().setUserFiles(sourceFile);
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();

        // Starts at the first file whose name equals the TAG_NAME extra; with "c.flac" above,
        // currPosition becomes 1. With no match currPosition stays 0, which matches the fallback
        // to the first file below.
        String fileName = getIntent().getStringExtra(TAG_NAME);
        for (int i = 0; i < sourceFile.size(); i++) {
            if (sourceFile.get(i).getFileName().equals(fileName)) {
                currPosition = i;
                currFile = sourceFile.get(i);
                break;
            }
        }
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(currFile);

        if(currFile == null) {
            currFile = sourceFile.get(0);
        }
        Log.e(TAG, "initData: 1");
        play(currFile);
    }

    private void initListener() {
        playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the local player; pausing also stops the progress tick. While casting,
                // the binder's play() is called on every click, whichever way the local player
                // went.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mHandler.removeMessages(WHAT_PROGRESS);
                    playImg.setImageResource(R.drawable.music_play);
                } else {
                    start();
                }
                if(bind&&localBinder!=null){
                    localBinder.play();
                }
            }
        });
        preImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pre();
            }
        });
        nextImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are tracked, and only the time label moves during a drag; the
                // real seek waits for onStopTrackingTouch, and touch keeps the tick from
                // overwriting the bar meanwhile.
                if(fromUser){
                    trackingProgress=progress;

                    if (duration != 0) {
                        long currPosition = (duration * progress) / 100;
                        timeText.setText(duration2time(currPosition));
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
               touch=true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
              touch=false;
                if (duration == 0) {
                    progressBar.setProgress(0);
                    timeText.setText("00:00");
                } else {
                    // Progress is a percentage of duration: with duration 200000 ms and 40, the
                    // local seek goes to 80000 ms. The cast seek scales the bar fraction by
                    // allProgress, so 40 of 100 with allProgress 300 gives 120.
                    mediaPlayer.seekTo((duration * trackingProgress) / 100);
                    if(localBinder!=null&&bind){
                        float i= Float.valueOf(seekBar.getProgress())/seekBar.getMax();
                        localBinder.seek((int) (i*allProgress));
                    }
                }
            }
        });
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // The bar's max is the stream's max volume, so progress is already a volume step;
               // the icon switches to the muted image at zero, including for programmatic changes.
               if(fromUser){
                   trackingAudioProgress=progress;
               }

                if (volumeImage != null) {
                    if (progress == 0) {
                        volumeImage.setImageResource(R.drawable.ufile_icon_volume1);
                    } else {
                        volumeImage.setImageResource(R.drawable.ufile_icon_volume);
                    }
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // progress here is a percentage used only in the log; the stream is set from the
                // raw step in trackingAudioProgress.
                int progress=(seekBar.getProgress() * 100 / seekBar.getMax());
                setVolume(trackingAudioProgress);

                Log.e(TAG, "onStopTrackingTouch: "+trackingAudioProgress+"||"+seekBar.getProgress()+"||"+progress );
            }
        });
        // The device list listener only logs; the push popup reads devices from the binder when it
        // opens.
        mBrowseRegistryListener.setOnDeviceListChangedListener(new DeviceListChangedListener() {
            @Override
            public void onDeviceAdded(IDevice device) {
                Log.e(TAG, "onDeviceAdded11: " );
            }

            @Override
            public void onDeviceRemoved(IDevice device) {
                Log.e(TAG, "onDeviceRemoved22: " );
            }
        });
    }

    private int trackingProgress=0;
    private int trackingAudioProgress=0;
    /**
     * BIND_AUTO_CREATE starts ClingUpnpService if needed; the binder arrives later in
     * onServiceConnected, so localBinder may be null until then.
     */
    private void bindServices() {
        bindService(new Intent(this, ClingUpnpService.class),
                mUpnpServiceConnection, Context.BIND_AUTO_CREATE);
           initCastScreen = true;
    }

    /**
     * 加载播放器库，初始化播放器
     */
    private void initMediaPlayer() {
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mCurrentState = STATE_PREPARED;
                mediaPlayer.start();
                playImg.setImageResource(R.drawable.music_pause);
                mHandler.sendEmptyMessageDelayed(WHAT_PROGRESS, 1000);
            }
        });
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // After an error, ERROR state makes start() call play(currFile) again on the next
                // play click, unless casting.
                reset();
                mCurrentState = STATE_ERROR;
                Toast.makeText(AudioPreview.this,getResources().getString(R.string.VideoView_error_text_unknown),Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // COMPLETED counts as a playback state, so a later play click restarts through
                // start() without reloading the file.
                mCurrentState = STATE_PLAYBACK_COMPLETED;
                reset();
            }
        });
        //缓冲效果监听
        mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            }
        });
    }

    /**
     * 停止别处音乐
     */
    private void pauseMusic() {
        // Asks other music players to pause through the music service command broadcast; called
        // before each play and on every resume.
        Intent intent = new Intent();
        //暂停音乐的广播
        intent.setAction("com.android.music.musicservicecommand.pause");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);
    }

    /**
     * 播放传入的文件
     *
     * @param file
     */
    private void play(final AbsFile file) {
        pauseMusic();
        currName = file.getFileName();
        if(file instanceof LocalFileAdapter){
            titleText.setText(file.getFileName());
            nameText.setText(file.getFileName());
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.reset();
                mediaPlayer.setDataSource(file.getFullPath().namePath()); //设置播放路径
                mediaPlayer.prepareAsync();// 准备播放
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(file.getFullPath().namePath());
                byte[] albumData = media.getEmbeddedPicture();
                if (albumData != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(albumData, 0, albumData.length);
                   albumImg.setImageBitmap(bitmap);
                } else {
                    albumImg.setImageResource(R.drawable.music_background);
                }
                mCurrentState = STATE_PREPARING;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            currToken=null;
            if(remoteServer==null){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.unsupported_video_preview),Toast.LENGTH_SHORT).show();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> headers = new HashMap<>();
                    int ret = remoteServer.initVideoMessage(headers,file);
                    Message msg = Message.obtain();
                    msg.what = WHAT_GET_URL;
                    msg.arg1=ret;
                    msg.obj = headers;
                    mHandler.sendMessage(msg);
                }
            }).start();
        }

    }



    /**
     * Takes "uri" out of the map and copies the remaining entries, such as Authorization, into a
     * new map used as request headers for the stream. reset only clears the UI; the player itself
     * is reset just below before the new source is set.
     */
    private void play(Map<String, String> headers) {
        currName=currFile.getFileName();
        Log.e(TAG, "play: "+currName );
        titleText.setText(currFile.getFileName());
        nameText.setText(currFile.getFileName());
        reset();
        currUrl=headers.get("uri");
        headers.remove("uri");
        Map<String,String>headers1=new HashMap<>();
        for (String key : headers.keySet()) {
            headers1.put(key,headers.get(key));
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getApplicationContext(),Uri.parse(currUrl),headers1); //设置播放路径
            mediaPlayer.prepareAsync();// 准备播放
            mCurrentState=STATE_PREPARING;
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Stops at the last index; for a 3-file list with currPosition 2 nothing happens. While
     * casting, the new file goes through playNew to the binder; otherwise it plays locally.
     */
    private  void next(){
        if(currPosition>=sourceFile.size()-1){
            return;
        }
        currPosition = currPosition + 1;
        currFile=sourceFile.get(currPosition);
        mediaPlayer.pause();
        reset();
        if(bind&&localBinder!=null){
           playNew(currFile);
        }else {
            Log.e(TAG, "initData: 2");
            play(currFile);
        }
    }
    /**
     * currFile is replaced before the worker starts, so the thread looks up the new file's URL and
     * posts it as WHAT_GET_URL1 for the binder.
     */
    public void playNew(AbsFile file){
        Log.e(TAG, "initData: 3");
        if(!bind){
            play(currFile);
        }
        currFile=file;
        currName=file.getFileName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> headers = new HashMap<>();
                int ret = remoteServer.initVideoMessage(headers, currFile);
                Message msg = Message.obtain();
                msg.what = WHAT_GET_URL1;
                msg.arg1 = ret;
                msg.obj = headers;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Mirror of next: does nothing at index 0, otherwise steps back and routes the file the same
     * way.
     */
    private  void pre(){
        if(currPosition==0){
            return;
        }
        currPosition = currPosition -  1;
        currFile=sourceFile.get(currPosition);
        mediaPlayer.pause();
        reset();
        if(bind&&localBinder!=null){
            playNew(currFile);
        }else {
            Log.e(TAG, "initData: 4");
            play(currFile);
        }
    }


    /**
     * Resets only the UI and stops the progress tick; the player is left as it is.
     */
    private void reset() {
        playImg.setImageResource(R.drawable.music_play);
        timeText.setText("00:00");
        durationText.setText("00:00");
        progressBar.setProgress(0);
        mHandler.removeMessages(WHAT_PROGRESS);
    }

    /**
     * remoteServer is read once here from the shared server subject; later plays and the push
     * button use this value.
     */
    private void initValues() {
        audio_push_show = findViewById(R.id.audio_push_show);
        remoteServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        albumImg = (SquareAutoAdjustImageView) findViewById(R.id.iv_album);
        timeText = (TextView) findViewById(R.id.audio_tv_progress);
        durationText = (TextView) findViewById(R.id.audio_tv_duration);
        progressBar = (SeekBar) findViewById(R.id.audio_seekBar_progress);
        volumeBar = (SeekBar) findViewById(R.id.audio_seekBar_volume);
        volumeImage = (ImageView) findViewById(R.id.audio_iv_volume);
        nameText = (TextView) findViewById(R.id.audio_tv_name);
        albumText = (TextView) findViewById(R.id.audio_tv_artist);
        playImg = (ImageView) findViewById(R.id.audio_iv_play);
        nextImg = (ImageView) findViewById(R.id.audio_iv_next);
        preImg = (ImageView) findViewById(R.id.audio_iv_previous);
        mAudioManager = (AudioManager) AudioPreview.this
                .getSystemService(Context.AUDIO_SERVICE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: "+localBinder);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.music.metachanged");
        filter.addAction("com.android.music.playstatechanged");
        filter.addAction("com.android.music.playbackcomplete");
        filter.addAction("com.android.music.queuechanged");
        registerReceiver(mReceiver, filter);
        pauseMusic();
        if(localBinder!=null&&(localBinder.getState()==1||localBinder.getState()==2)){
            Log.e(TAG, "onResume: "+localBinder.getState()+"||"+localBinder.getUrl()+"||"+currUrl);
            if(localBinder.getUrl().equals(currUrl)){
                if(bind==false){
                    initReceiver();
                }
                bind=true;
                audio_push_show.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isUpdatePlaySeek = true;

    /**
     * True while the user drags the progress bar; the progress tick skips UI updates then.
     */
    private boolean touch=false;

    /**
     * 注册投屏监听的广播
     */
    private void initReceiver() {
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.zxt.droiddlna.action.play.update");
        filter1.addAction("com.zxt.droiddlna.action.pause");
        filter1.addAction("com.zxt.droiddlna.action.play");
        filter1.addAction("com.zxt.droiddlna.action.stop");
        filter1.addAction("com.video.play.error");
        filter1.addAction("com.connection.failed");
        filter1.addAction("com.transport.info");
        filter1.addAction("com.zxt.droiddlna.action.video.play.error");
        filter1.addAction("com.zxt.droiddlna.action.audio.play.error");

        registerReceiver(updatePlayTime, filter1);
        Log.e(TAG, "initReceiver: 4" );
    }

    /**
     * Track length from the latest cast progress update, as returned by Utils.getRealTime; it
     * scales progress-bar seeks sent to the binder.
     */
    private int allProgress=0;
    /**
     * 同步投屏播放时间的广播
     */
    private BroadcastReceiver updatePlayTime = new BroadcastReceiver() {
        // Progress updates refresh allProgress; pause, stop and play switch the play button icon,
        // and either play-error action shows a toast. Actions are compared with equals, so only
        // the exact strings match.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zxt.droiddlna.action.play.update")) {
                if (isUpdatePlaySeek) {
                    Bundle bundle = intent.getExtras();
                    String TrackDuration = bundle.getString("TrackDuration");
                    String RelTime = bundle.getString("RelTime");
                    allProgress = Utils.getRealTime(TrackDuration);
                }
            }
            if (intent.getAction().equals("com.zxt.droiddlna.action.pause")) {
                playImg.setImageResource(R.drawable.media_play);
            }
            if (intent.getAction().equals("com.zxt.droiddlna.action.stop")) {
                playImg.setImageResource(R.drawable.media_play);
            }
            if (intent.getAction().equals("com.zxt.droiddlna.action.play")) {
               playImg.setImageResource(R.drawable.media_pause);
            }
            if(intent.getAction().equals("com.zxt.droiddlna.action.video.play.error") || intent.getAction().equals("com.zxt.droiddlna.action.audio.play.error") ){
                Toast.makeText(AudioPreview.this,R.string.media_play_err,Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Re-reads max and current volume on each system volume change, including changes made by
     * setVolume.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initVolumeProgressBar();
        }
    };

    /**
     * Logs every extra and shows the artist unless it is null or the fixed placeholder string.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String artist = intent.getStringExtra("artist");
            Set<String> keys = intent.getExtras().keySet();

            for (String key : keys) {
                Log.e(TAG, key + "||" + intent.getStringExtra(key));

            }
            if (artist != null && !"未知艺术家".equals(artist)) {
                albumText.setText(artist);
            }
        }
    };

    /**
     * type is read here, so TYPE_LOCAL hides the push button. A click with a token only goes on
     * when remoteServer's protocol type is 1400. On Android M and later, without overlay
     * permission it opens the overlay settings instead. Otherwise it fills a device popup from the
     * binder and marks the selected device when the state is 1 or 2.
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        type = getIntent().getIntExtra(TAG_TYPE, TYPE_SERVICE);
        ImageView back = (ImageView) findViewById(R.id.audio_preview_iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.audio_preview_tv_title);
        View push = findViewById(R.id.audio_push_tv);
        if(type==TYPE_LOCAL){
            push.setVisibility(View.GONE);
        }
        push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(currToken)){
                    if(remoteServer==null||remoteServer.getProtocol().getType() != 1400){
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.not_support_cast_screen),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.request_permission_window),Toast.LENGTH_SHORT).show();
                    startActivity(intent);
                }else {
                if (audio_push_show.getVisibility() == View.VISIBLE) {
                    audio_push_show.setVisibility(View.GONE);
                }
                pop = new PopSelectPushDevice(AudioPreview.this,1130);
                if(localBinder!=null){
                    List<ClingDevice>devices=localBinder.getDevices();
                    for (int i = 0; i <devices.size() ; i++) {
                        pop.addDevice(devices.get(i));
                    }
                }
                if (localBinder !=null&&localBinder.getSelectedDevice()!=null) {
                    switch (localBinder.getState()) {
                        case 2:
                        case 1:pop.nowDevice(localBinder.getSelectedDevice());
                            break;
                    }
                }
                pop.setOnDeviceSelectListener(new PopSelectPushDevice.OnDeviceSelectListener() {
                    @Override
                    public void select(ClingDevice device) {
                        // A selection is ignored if the device or its inner Cling device is null.
                        // Otherwise it is stored both in ClingManager and the binder, the local
                        // progress tick stops, and pushTvPlay sends the track.
                        if (cn.fentelin.upnp.util.Utils.isNull(device)) {
                            return;
                        }
                        ClingManager.getInstance().setSelectedDevice(device);
                        AudioPreview.this.device = device.getDevice();
                        if (cn.fentelin.upnp.util.Utils.isNull(AudioPreview.this.device)) {
                            return;
                        }
                        localBinder.setSelectedDevice(AudioPreview.this.device);
                        pop.dismiss();
                        mHandler.removeMessages(WHAT_PROGRESS);
                           pushTvPlay();
                    }
                });
                pop.show(localBinder);
                pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // The indicator hidden when the popup opened is shown again only when bind
                        // is set.
                        if(bind==true){
                        audio_push_show.setVisibility(View.VISIBLE);}
                    }
                });
            }}
        });
        setSupportActionBar(toolbar);
    }

    private Device device = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        destroyed = true;
        mHandler.removeMessages(WHAT_CONTROL);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.release();
        IjkMediaPlayer.native_profileEnd();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.removeMessages(WHAT_PROGRESS);
        unregisterReceiver(volumeReceiver);
        if (initCastScreen) {
            unbindService(mUpnpServiceConnection);
        }

        if (playReceiver != null) {
            unregisterReceiver(playReceiver);
        }
       if(bind){
           unregisterReceiver(updatePlayTime);}
    }



    /**
     * Converts milliseconds to mm:ss; 125000 gives 125 s, which is "02:05". Minutes are not
     * capped, so 3725000 gives "62:05".
     */
    private String duration2time(long total) {
        total /= 1000;
        int minutes = (int) (total / 60);
        int second = (int) (total % 60);
        StringBuilder sb = new StringBuilder();
        if (minutes < 10) {
            sb.append("0");
        }
        sb.append(minutes);
        sb.append(":");
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }

    /**
     * From a ready state it resumes the player and restarts the tick. From ERROR, IDLE or
     * PREPARING it reloads currFile, but only when not casting.
     */
    private void start() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
            }
            mediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            playImg.setImageResource(R.drawable.music_pause);
            mHandler.sendEmptyMessageDelayed(WHAT_PROGRESS, 1000);
        } else if (currFile != null&&bind==false) {
            Log.e(TAG, "initData: 5");
            play(currFile);
        }
    }

    /**
     * PREPARING is excluded so start() is not called before onPrepared, which starts playback
     * itself.
     */
    private  boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    /**
     * 设置音量
     *
     * @param progress
     */
    private void setVolume(int progress) {
        currVolume=progress;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }


    /**
     * volumeReceiver keeps the bar in sync with volume changes made elsewhere; it is unregistered
     * in onDestroy.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);
    }

    /**
     * Needs a URL from a remote lookup, so it does nothing for local files, and with a token it
     * needs protocol type 1400. The URL is sent only if the binder is not already playing it. The
     * local player is paused, and WHAT_CONTROL polls until the renderer reports state 1 or 2.
     */
    private void pushTvPlay(){
        if(currUrl==null){
            return;
        }
        if(currToken!=null&&remoteServer!=null&& remoteServer.getProtocol().getType() != 1400){
            Toast.makeText(this,R.string.not_support_cast_screen,Toast.LENGTH_SHORT).show();
                return;
        }
        if(localBinder!=null){

            IntentFilter filter = new IntentFilter("com.zxt.droiddlna.action.play");
            // Unregisters itself on the first play broadcast, so it fires once per push.
            playReceiver=   new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    if(initCastScreen) {
                        unregisterReceiver(playReceiver);
                    }
                    playReceiver=null;
                }
            };
            registerReceiver(playReceiver, filter);
            Log.e(TAG, "pushTvPlay: "+localBinder.getUrl()+"||"+currUrl);
            if(!localBinder.getUrl().equals(currUrl)){
            localBinder.playNew(currUrl,currFile.getFileName(),2);
            }
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                playImg.setImageResource(R.drawable.music_play);
            }
            Log.e(TAG, "pushTvPlay: "+localBinder.getState() );
            mHandler.sendEmptyMessageDelayed(WHAT_CONTROL, 500);
        }
    }

    /**
     * The bar's range is set to the stream's step count so progress maps one-to-one to volume
     * steps in setVolume.
     */
    private void initVolumeProgressBar() {
        //获取最大音量值
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //获取当前音量值
        currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currVolume);
    }
}
