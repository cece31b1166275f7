/*
 * Remote-control screen for playing the user's audio and video files on a UPnP/DLNA renderer
 * chosen through ClingManager. onCreate narrows the user file list to audio and video files and
 * finds the launched file's position. It then binds ClingUpnpService and registers a broadcast
 * receiver. playNew resolves a stream URL on a worker thread via the remote server and hands the
 * result to mHandler, which calls the service binder on the main thread. Renderer broadcasts drive
 * the seek bar, time text, play/pause icon and auto-advance. Most buttons forward to the binder
 * once it is connected.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogControlDeviceList;
import cn.fentelin.udrive.dialog.DialogControlVideo;
import cn.fentelin.udrive.preview.utils.Utils;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.SeekBarAndText;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.upnp.service.manager.ClingManager;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.fourthline.cling.model.meta.Device;

public class DesktopContorl extends BaseActivity {

    private static String TAG = "DesktopContorl";

    AbsServer server;
    /**
     * Holds only the video and audio entries of the user's files, in their original order;
     * nowPosition, Last and Next all index into this filtered list, not the full one.
     */
    private List<AbsFile> list = new ArrayList<>();

    /**
     * Index into list of the file now playing; Last and Next wrap it around both ends.
     */
    private int nowPosition;//当前播放条目
    private String nowFilePath;
    private static final int WHAT_GET_URL = 102;
    private String currUrl;
    /**
     * Last duration string seen in a play update; an empty value means no non-zero duration has
     * arrived yet, and a change signals a new track to the receiver.
     */
    private String NowTime = "";
    private TextView control_name;
    private ImageView control_play;
    private ImageView control_menu;
    private ImageView control_last;
    private ImageView control_next;
    private ImageView control_volumup;
    private ImageView control_volumdown;
    private ImageView iv_back,iv_silence;
    private String fileName;
    private String path;
    public String name;
    private SeekBarAndText seekBarAndText;
    /**
     * Milliseconds represented by one seek bar unit, worked out from the duration string divided
     * by allProgress; getDrawText multiplies it by nowProgress to get the elapsed time.
     */
    private int currTime1;
    SmartPath filePath=new SmartPath();
    private AbsRemoteServer remoteServer;
    private AbsFile currFile;
    /**
     * Created on the activity's thread, so worker threads in playNew and playNewDevice post here
     * to get back onto the UI thread. Only the "uri" entry of the map is read; arg1 is not used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_GET_URL) {
                control_name.setText(currFile.getFileName());
                Map obj = (Map) msg.obj;
                currUrl = (String) obj.get("uri");
                localBinder.playNew(currUrl,currFile.getFileName(),1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int statusBarColor = this.getResources().getColor(R.color.black_desktop);
        StatusBarCompat.setStatusBarColor(DesktopContorl.this, statusBarColor, false);
        setContentView(R.layout.desktop_contorl);
        // This extra is required, because the lookup below calls equals on it whenever the
        // filtered list is non-empty.
        fileName=getIntent().getStringExtra("fileName");
        //过滤列表
        List<AbsFile> all = MySubjects.getInstance().getUserFileSubject().getUserFiles();
        for (int i = 0; i < all.size(); i++) {
            if (FileUtil.checkVideoName(all.get(i).getFileName())||
                FileUtil.checkAudioName(all.get(i).getFileName())){
                list.add(all.get(i));
            }
        }
        // If several entries share the name, the last one wins; if none match, nowPosition stays 0
        // and currFile stays unset.
        for (int i = 0; i < list.size(); i++) {
            if (fileName.equals(list.get(i).getFileName())){
                nowPosition=i;
                currFile=list.get(i);
            }
        }
        remoteServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        initActionBar();
        // Binding is asynchronous, so localBinder stays null until onServiceConnected runs;
        // handlers that check for null do nothing before then.
        bindServices();
        initView();
        initReceiver();
    }

    /**
     * Actions are matched by exact string in updatePlayTime.onReceive, so a name changed here must
     * also change there.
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
    }

    private void initView() {
        control_name=(TextView)findViewById(R.id.control_name);
        control_name.setText(fileName);
        control_play=(ImageView)findViewById(R.id.control_play);
        control_play.setOnClickListener(v-> Play());
        control_last=(ImageView)findViewById(R.id.control_last);
        control_last.setOnClickListener(v->Last());
        control_next=(ImageView)findViewById(R.id.control_next);
        control_next.setOnClickListener(v->Next());
        control_volumup=(ImageView)findViewById(R.id.control_volumup);
        control_volumup.setOnClickListener(v->VolumUp());
        control_volumdown=(ImageView)findViewById(R.id.control_volumdown);
        control_volumdown.setOnClickListener(v->VolumDown());
        seekBarAndText = (SeekBarAndText)findViewById(R.id.seekBarAndText);
        seekBarAndText.setOnSeekBarChangeListener(new PlaySeekBarListener());
        // getSongTime returns the raw progress value and ignores its argument. getDrawText builds
        // "elapsed/total". For example, with duration "02:00" and allProgress 120, currTime1 is
        // 1000, and nowProgress 30 gives makeTimeString(30000) = "00:00:30", shown as
        // "00:00:30/02:00".
        seekBarAndText.setSongTimeCallBack(new SeekBarAndText.SongTimeCallBack() {
            @Override
            public String getSongTime(int positon) {
                return nowProgress+"";
            }

            @Override
            public String getDrawText() {
                return makeTimeString(currTime1*nowProgress)+"/"+NowTime;
            }
        });
        control_menu=(ImageView)findViewById(R.id.control_menu);
        control_menu.setOnClickListener(v->Menu());

    }

    /**
     * At the first entry it wraps to the last: with five files, position 0 plays index 4. playNew
     * is called before nowPosition changes.
     */
    private void Last(){
        if(nowPosition==0){
            playNew(list.get(list.size()-1));
            nowPosition=list.size()-1;
        }else {
            playNew(list.get(nowPosition-1));
            nowPosition--;
        }

    }
    private void Next(){
        // At the last index it wraps to 0. For example, with three files, position 2 goes to 0 and
        // position 1 goes to 2.
        if(nowPosition==list.size()-1&&list.size()>0) {
            playNew(list.get(0));
            nowPosition=0;
        }else {
            playNew(list.get(nowPosition+1));
            nowPosition++;
        }

    }
    private void Play(){
        if(localBinder!=null){
            localBinder.play();
        }
    }

    private void VolumUp(){
        if(localBinder!=null) {
            localBinder.addVolume();
        }
    }
    private void VolumDown(){
        if(localBinder!=null) {
            localBinder.subVolume();
        }
    }
    /**
     * Local guess of the renderer's mute state, starting unmuted; each tap flips it, sends it to
     * the binder and swaps the icon to match.
     */
    private boolean mute = false;
    private void Mutu(){
        if(localBinder!=null) {
            mute=!mute;//true:静音
            localBinder.mute(mute);
            if(mute){
                iv_silence.setImageResource(R.drawable.ufile_icon_mute_blue);
            }else {
                iv_silence.setImageResource(R.drawable.ufile_icon_mute);
            }
        }
    }
    /**
     * The dialog gets the current name, this activity and the binder as they are now; if the
     * service has not connected yet, the binder passed is null.
     */
    private void Menu(){

        new DialogControlVideo.Builder(this)
                .setNowFilePath(fileName)
                .setDesktopContorl(this)
                .setLocalBinder(localBinder)
                .show();
    }
    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            LayoutInflater inflator = LayoutInflater.from(this);
            View customearView = inflator.inflate(R.layout.action_bar_contorl, new LinearLayout(this), false);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(customearView);
            TextView mCurrDeviceTV = customearView.findViewById(R.id.action_bar_title);
            // Prefers the device's friendly name and falls back to its display string when details
            // or the name are missing.
            Device device = (Device) ClingManager.getInstance().getSelectedDevice().getDevice();
            String name = null;
            if (device.getDetails() != null && device.getDetails().getFriendlyName() != null) {
                name = device.getDetails().getFriendlyName();
            }
            if (name == null)
                mCurrDeviceTV.setText(device.getDisplayString());
            else
                mCurrDeviceTV.setText(name);

            // Tapping the title opens the device list with this activity and the current binder.
            mCurrDeviceTV.setOnClickListener(v->{
                new DialogControlDeviceList.Builder(this)
                        .setLocalBinder(localBinder)
                        .setDesktopContorl(this)
                        .show();
            });
            // iv_silence is only assigned when an action bar exists, and Mutu relies on it being
            // set.
            iv_silence = (ImageView)findViewById(R.id.iv_silence);
            iv_silence.setOnClickListener(v->Mutu());
            iv_back= customearView.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((ImageView)findViewById(R.id.iv_close)).setOnClickListener(v->{
                // Closing sets the service state and stops the renderer before finishing, whereas
                // the back arrow only finishes and leaves playback running.
                localBinder.setState(3);
                localBinder.stop();
                finish();
            });

        }
    }
    /**
     * currFile and fileName change at once on the calling thread, but the URL lookup in
     * initVideoMessage runs on a new thread because it is not done on the UI thread here. The
     * handler then sets the title and starts playback.
     */
    public  void playNew(AbsFile file) {
        currFile=file;
        fileName=file.getFileName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                int start = remoteServer.initVideoMessage(map,currFile);
                Message message = Message.obtain();
                message.what = WHAT_GET_URL;
                message.arg1 = start;
                message.obj = map;
                mHandler.sendMessage(message);
            }
        }).start();
    }
    /**
     * Resolves and replays currFile through the same handler path as playNew, without changing
     * currFile or nowPosition.
     */
    public  void playNewDevice(Device device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                int start = remoteServer.initVideoMessage(map,currFile);
                Message message = Message.obtain();
                message.what = WHAT_GET_URL;
                message.arg1 = start;
                message.obj = map;
                mHandler.sendMessage(message);
            }
        }).start();
    }
    private void bindServices() {
        Intent upnpServiceIntent = new Intent(this, ClingUpnpService.class);
        bindService(upnpServiceIntent, mUpnpServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ClingUpnpService.LocalBinder localBinder;
    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // This cast yields the binder that the control methods, dialogs and handler use.
            localBinder = (ClingUpnpService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bind and registration done in onCreate, so the two must stay paired.
        unbindService(mUpnpServiceConnection);
        unregisterReceiver(updatePlayTime);
    }

    private boolean isUpdatePlaySeek = true;
    private int allProgress = 0;
    private int nowProgress = 0;
    /**
     * Stops a run of updates that all report position equal to duration from calling Next more
     * than once. The first such update advances, and a later update with a different position
     * clears the flag.
     */
    private boolean isAutoNext = false;

    private BroadcastReceiver updatePlayTime = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zxt.droiddlna.action.play.update") && isUpdatePlaySeek) {
                Bundle bundle = intent.getExtras();
                String duration = bundle.getString("TrackDuration");
                String currTime = bundle.getString("RelTime");
                bundle.getString("NowUrl");
                // Both values are in seek bar units and feed setMax and setProgress directly.
                allProgress = Utils.getRealTime(duration);
                nowProgress = Utils.getRealTime(currTime);
                // A zero duration is excluded so that an update with both values at 0 does not
                // count as a finished track.
                if(allProgress==nowProgress&&allProgress!=0) {
                    if (!isAutoNext) {
                        isAutoNext = true;
                        Next();
                    }
                } else {
                    isAutoNext = false;
                }
                // The bar is not moved while the user drags it. A progress of 0 is also skipped,
                // so the bar does not jump back to the start.
                if (!isTouchSeeked) {//没有滑动才更新，不然都乱了
                    if (nowProgress!=0)
                    seekBarAndText.setProgress(nowProgress);
                }

                // Runs once per new non-zero duration string. For example, "01:02:03" splits into
                // three parts, giving 3723 s or 3723000 ms; with allProgress 3723, currTime1 is
                // 1000. Integer division truncates, and a string with any other number of parts
                // leaves currTime1 unchanged.
                if(!NowTime.equals(duration)&&allProgress!=0) {
                    control_play.setImageResource(R.drawable.control_pause);
                    seekBarAndText.setMax(allProgress);
                    NowTime=duration;
                    String[] time = duration.split(":");
                    if (time.length==2){
                        currTime1=((Integer.valueOf(time[0])*60+Integer.valueOf(time[1])) * 1000) /allProgress;
                    }else if(time.length==3){
                        currTime1=((Integer.valueOf(time[0])*60*60+Integer.valueOf(time[1])*60+Integer.valueOf(time[2])) * 1000) /allProgress;
                    }

                }
            }
            if (intent.getAction().equals("com.zxt.droiddlna.action.pause")) {
                control_play.setImageResource(R.drawable.control_play);

            }
            if (intent.getAction().equals("com.zxt.droiddlna.action.stop")) {
                control_play.setImageResource(R.drawable.control_play);
            }
            if (intent.getAction().equals("com.zxt.droiddlna.action.play")) {
                control_play.setImageResource(R.drawable.control_pause);
            }
            // The transport info broadcast replaces the title with the renderer's name for the
            // current media.
            if (intent.getAction().equals("com.transport.info")) {
                initData(intent);
            }
            if (intent.getAction().equals("com.zxt.droiddlna.action.video.play.error")||intent.getAction().equals("com.zxt.droiddlna.action.audio.play.error")){

                Toast.makeText(DesktopContorl.this, R.string.media_play_err, Toast.LENGTH_SHORT).show();;
            }
        }

    };

    private boolean isTouchSeeked = false;

    /**
     * Every progress change, whether from the user or from setProgress, updates nowProgress, so
     * the drawn time follows the thumb while dragging.
     */
    class PlaySeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            nowProgress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            isTouchSeeked = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek is sent only on release, in the same units as the bar's max.
            int progress = seekBar.getProgress();
            if (localBinder != null) {
                localBinder.seek(progress);
            }
            isTouchSeeked = false;
        }

    }
    /**
     * With no intent, a toast tells the user no device is selected; otherwise the title shows the
     * name extra.
     */
    private void initData(Intent intent) {

        if (intent == null) {
            Toast.makeText(DesktopContorl.this, getString(R.string.not_select_dev), Toast.LENGTH_SHORT).show();
            return;
        }
        path = intent.getStringExtra("playURI");
        name = intent.getStringExtra("name");
        control_name.setText(name);
    }
    private StringBuilder sFormatBuilder = new StringBuilder();
    private Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private final Object[] sTimeArgs = new Object[3];
    /**
     * Formats milliseconds as HH:MM:SS, always with three fields and each padded to two digits.
     * For example, 3723000 gives 3723 s, which is 1 h with remainder 123, or 2 min 3 s, so the
     * result is "01:02:03". Hours above 99 print in full.
     */
    private String makeTimeString(int duration_int) {
        /* Convert the duration to hours, minutes and seconds. */
        int duration = duration_int / 1000;

        StringBuilder builder = new StringBuilder();
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = duration / 3600;
        int remainder = duration % 3600;
        timeArgs[1] = remainder / 60;
        timeArgs[2] = remainder % 60 % 60;

        // Values from 1 to 9 get a leading zero, values of 10 and above print as they are, and 0
        // or less prints "00".
        if ((Integer)timeArgs[0] > 0) {
            if ((Integer)timeArgs[0] < 10) {
                builder.append("0" + (Integer)timeArgs[0] + ":");
            } else {
                builder.append((Integer)timeArgs[0] + ":");
            }
        }else {
            builder.append("00:");
        }


        if ((Integer)timeArgs[1] > 0) {
            if ((Integer)timeArgs[1] < 10) {
                builder.append("0" + (Integer)timeArgs[1] + ":");
            } else {
                builder.append((Integer)timeArgs[1] + ":");
            }
        }else {
            builder.append("00:");
        }


        if ((Integer)timeArgs[2] > 0) {
            if ((Integer)timeArgs[2] < 10) {
                builder.append("0" + (Integer)timeArgs[2]);
            } else {
                builder.append((Integer)timeArgs[2]);
            }
        }else {
            builder.append("00");
        }
        return builder.toString();

    }

}
