/*
 * Shows one category of files from the WechatBackUp singleton's list in a RecyclerView and tracks
 * which of them the user has selected. The category comes from the "label" argument set by
 * getInstance. getlist2 filters the list on a worker thread and, for images and videos, adds
 * day-header rows; on the main thread it then installs either a four-column grid adapter
 * (adapter_r) or a linear adapter (adapter). Taps go through itemClickListener, which either
 * previews media or toggles selection. selectSet holds the selection and is mirrored into the
 * shared MySubjects select-file subject and into the host ActivityWechatBackup2's all-selected
 * flag, while a broadcast receiver and handler messages update backup counters and redraw the
 * list.
 */
package cn.fentelin.udrive.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityWechatBackup2;
import cn.fentelin.udrive.adapter.AdapterGridWechat;
import cn.fentelin.udrive.adapter.AdapterWeChatBackup2;
import cn.fentelin.udrive.adapter.FileCommonClick;
import cn.fentelin.udrive.backup.IBackupService;
import cn.fentelin.udrive.backup.WechatBackUp;
import cn.fentelin.udrive.bean.TimeData;
import cn.fentelin.udrive.dialog.DialogOpenFile;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileOpen;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class FrangmentWeChat_lenovo2 extends FragmentFiles{
    /**
     * List-mode adapter, assigned only for the music, document and other-file labels.
     */
    protected AdapterWeChatBackup2 adapter;
    /**
     * Grid adapter over timeData, assigned only for the image and video labels.
     */
    protected AdapterGridWechat adapter_r;
    protected List<AbsFile> select;
    /**
     * Current selection, handed to whichever adapter exists via setSelect so it can draw check
     * marks; being a set, adding a file twice has no effect.
     */
    protected HashSet<AbsFile> selectSet= new HashSet<>();
    private boolean selects = false;
    private CommonDialog mCommonDialog;
    private boolean isCreate = false;
    private MyReceiver myReceiver;
    protected IntentFilter intentFilter;

    private RecyclerView fragement_rv_wechat;
    private static final int MSG_AUTO_BACKUP_STARTED = 1;
    private static final int MSG_AUTO_BACKUP_STOPPED = 2;
    private static final int MSG_BACKUP_STARTED = 3;
    private static final int MSG_DIF_FILES = 4;
    private static final int MSG_PROGRESS = 5;
    private static final int MSG_BACKUP_FINISHED = 6;
    private static final String TAG = "FrangmentWeChat_lenovo";
    private static final String DIF_FILES_COUNT = "DIF_FILES_COUNT";
    private static final String PROGRESS_COUNT = "PROGRESS_COUNT";
    private static final String PROGRESS_INDEX = "PROGRESS_INDEX";
    private static final String PROGRESS_PATH = "PROGRESS_PATH";
    private static final String PROGRESS_VALUE = "PROGRESS_VALUE";
    /**
     * Image and video totals and done counts, written both from the WechatBackUp singleton in
     * handleMessageInfo and from broadcast extras in MyReceiver.
     */
    private int image_all = 0;
    private int vedio_all = 0;
    private int image_num = 0;
    private int vedio_num = 0;
    public  static final String RECEIVER_WECHAT = "RECEIVER_WECHAT";


    protected IBackupService backupService;
    public static final String RECEIVER_IMAGE = "RECEIVER_IMAGE";
    public static final String RECEIVER_VEDIO = "RECEIVER_VEDIO";

    /**
     * Row kinds in timeData: DATA_TYPE_TIME rows are day headers holding no file, DATA_TYPE_DATA
     * rows wrap one file.
     */
    public static final int DATA_TYPE_TIME = 1;
    public static final int DATA_TYPE_DATA = 0;
    /**
     * Flattened header and file rows for the grid, rebuilt by each getlist2 for images and videos;
     * onSelectClick indexes it by adapter position.
     */
    private List<TimeData> timeData;
    /**
     * Category label from the arguments; it picks the filter in getlist2 and the branch taken in
     * selectAll.
     */
    private String type;
    private List<AbsFile> mAbsfile;
    /**
     * File opened by previewFile1; it must be set and wrap a java.io.File before that method runs.
     */
    private AbsFile absFile;
    private DialogOpenFile.SelectOpenFileCallback callback;

    /**
     * getlist2 delivers its result through the main-thread queue, so its callback cannot run
     * before this method returns. The adapter checks below therefore only see adapters kept from
     * an earlier view of this same fragment, and they reapply the kept selectSet. On first
     * creation both adapters are null and nothing is redrawn.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isCreate = true;
        initHandler();
        if(commHandler!=null){
            commHandler.sendEmptyMessage(MSG_PROGRESS);
        }
        getlist2();
        if(adapter_r!= null){
            adapter_r.setSelect(selectSet);
            adapter_r.notifyDataSetChanged();
        }
        else if(adapter != null)
        {
            adapter.setSelect(selectSet);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Redraws whichever adapter exists, trying the list adapter first; called after each progress
     * message.
     */
    private void refreshList(){
        if(adapter!= null)
        {
            adapter.notifyDataSetChanged();
        }
        else if(adapter_r!=null)
        {
            adapter_r.notifyDataSetChanged();
        }

    }

    /**
     * Pairs with initCallback: onCreateView registers a new receiver every time the view is built,
     * and this removes it when the view goes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(myReceiver);

    }

    /**
     * The label must equal one of the five labels handled in getlist2; any other value loads the
     * full list but installs no adapter.
     */
    public static FrangmentWeChat_lenovo2 getInstance(String label){
        Bundle bundle = new Bundle();
        bundle.putString("label",label);
        FrangmentWeChat_lenovo2 fragment = new FrangmentWeChat_lenovo2();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view2 = inflater.inflate(R.layout.fragement_wechat_backup2,container,false);
        // initView must find the RecyclerView before getlist2 uses it, and initCallback registers
        // the receiver that onDestroyView later removes.
        initView(view2);
        initCallback();
        return view2;

    }
    private void initView(View view) {
        fragement_rv_wechat = view.findViewById(R.id.fragement_rv_wechat);
        // Disabling change animations stops notifyItemChanged after a selection toggle from
        // cross-fading the cell.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)fragement_rv_wechat.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        mAbsfile = new ArrayList<>();
    }

    /**
     * Filtering, header building and video duration reads run on a new thread. mFileList and
     * timeData are written there and read by the main-thread consumer after observeOn.
     */
    private void getlist2() {
        mServer = MyLocalHostServer.getInstance();
        type = getArguments().getString("label");
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                List<AbsFile> timeDatalists = new ArrayList<>();
                List<AbsFile> timelist = WechatBackUp.getInstance().getmFileList();
                // mFileList starts as the whole list, so a label outside the switch keeps every
                // file; each known label narrows it with FileUtil.getTypeAbsfile and its own
                // numeric type code.
                mFileList=WechatBackUp.getInstance().getmFileList();
                switch (type) {
                    case "全部图片":
                        mFileList = FileUtil.getTypeAbsfile(timelist,11);
                        break;
                    case "全部视频":
                        mFileList = FileUtil.getTypeAbsfile(timelist,13);
                        break;
                    case "全部音乐":
                        mFileList = FileUtil.getTypeAbsfile(timelist,12);
                        break;
                    case "全部文档":
                        mFileList = FileUtil.getTypeAbsfile(timelist,4);
                        break;
                    case "其他文件":
                        mFileList = FileUtil.getTypeAbsfile(timelist,0);
                        break;
                    default:
                        break;
                }
                switch (type) {
                    case "全部视频":
                    case "全部图片":
                        timeData = new ArrayList<>();
                        if(mFileList!=null){
                            String tempyear = "";
                            String tempdate="";
                            // Headers are emitted per run of consecutive files with the same day,
                            // so grouping depends on the list's order. Within a year, only the
                            // first header shows the year: for three files in one year, the first
                            // two on one day and the third on the next, the first gets a full
                            // year-month-day header, the second gets no header, and the third gets
                            // a month-day-only header.
                            for (int i = 0; i < mFileList.size(); i++) {
                                AbsFile file = mFileList.get(i);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
                                String format = simpleDateFormat.format(new Date(file.getFileTime()));
                                // year is the first five characters of the formatted date: the
                                // four-digit year plus its suffix character.
                                String year = format.substring(0,5);
                                // The date is shortened only when the year repeats and the full
                                // date differs from the last header. A later file on the same day
                                // compares its full date against the stored short one, sees a
                                // difference, and is shortened too, so it matches the header and
                                // adds none.
                                if(tempyear.equals(year)&&!(tempdate.equals(format))){
                                    format = format.substring(5);
                                }else {
                                    tempyear = year;
                                }
                                if(!(tempdate.equals(format))){
                                    TimeData data1 = new TimeData(DATA_TYPE_TIME, format, year, null);
                                    timeData.add(data1);
                                    tempdate = format;
                                }
                                // Each video's duration is read here on the worker thread, because
                                // MediaMetadataRetriever opens the file.
                                if("全部视频".equals(type)) {
                                    file.setDuration(getLocalVideoDuration(file.getFullPath().namePath()));
                                }
                                // Every file row carries the same date and year strings as its
                                // header, which is how onSelectClick finds all files under a
                                // header.
                                TimeData data = new TimeData(DATA_TYPE_DATA, format, year, file);
                                timeData.add(data);
                            }
                        }
                        emitter.onNext(type);
                            break;
                }
                emitter.onNext(type);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String type) throws Exception {
                        //图片& 视频
                        switch (type) {
                            case "全部视频":
                            case "全部图片":
                                // Header rows use upload_item_header and file rows use
                                // adapter_upload_images, laid out in four columns.
                                adapter_r = new AdapterGridWechat(R.layout.upload_item_header, R.layout.adapter_upload_images, timeData);
                                GridLayoutManager manager = new GridLayoutManager(getContext(),4);
                                fragement_rv_wechat.setLayoutManager(manager);
                                adapter_r .setOnItemClickListener(itemClickListener);
                                fragement_rv_wechat.setAdapter(adapter_r);
                                fragement_rv_wechat.setBackgroundResource(R.color.white);
                                adapter_r.notifyDataSetChanged();
                                break;
                            case "全部音乐":
                            case "全部文档":
                            case "其他文件":
                                fragement_rv_wechat.setLayoutManager(new LinearLayoutManager(getContext()));
                                // The list adapter receives mFileList both through the constructor
                                // and through setmList.
                                adapter = new AdapterWeChatBackup2(mFileList,getContext());
                                adapter.setmList(mFileList);
                                adapter.setType(type);
                                adapter.setOnItemClickListener(itemClickListener);
                                fragement_rv_wechat.setAdapter(adapter);
                                fragement_rv_wechat.setBackgroundColor(Color.parseColor("#FFF5F7F8"));
                                adapter.notifyDataSetChanged();
                                break;
                        }
                        // hasSuccess is set on success and on error alike, so it only marks that
                        // loading ended.
                        WechatBackUp.getInstance().hasSuccess = true;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        WechatBackUp.getInstance().hasSuccess = true;
                    }
                });

    }

    /**
     * Returns the duration reported under METADATA_KEY_DURATION, which is in milliseconds. Any
     * failure, including a missing key that makes parseInt fail on null, gives 0. The retriever is
     * released in finally, and errors from release are dropped.
     */
    public static  int getLocalVideoDuration(String videoPath){
        int duration;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try{
            mmr.setDataSource(videoPath);
            duration = Integer.parseInt(mmr.extractMetadata(mmr.METADATA_KEY_DURATION));
        }catch (Exception e) {
            duration = 0;
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception ignored) {
            }
        }

        return duration;

    }

    @Override
    public void previewFile(AbsFile file){
            FileOpen fileOpen = new FileOpen(getContext());
            fileOpen.previewFile(file);

    }
    @Override
    public void openFolder(AbsFile file) {
    }


    /**
     * Shared by both adapters. The type argument is passed on to the preview methods, and
     * selection taps toggle selectSet.
     */
    protected FileCommonClick itemClickListener = new FileCommonClick() {
        @Override
        public void onItemClick(View view, int position, AbsFile fileData, int type) {
            // Rows without a file, such as grid header rows, ignore plain taps.
            if(fileData==null) {
                return;
            }
           // Video names are checked before image names; a file matching neither does nothing on a
           // tap.
           if (FileUtil.checkVideoName(fileData.getFileName())){
                previewVideo(fileData,type);
           }else if (FileUtil.checkImageName(fileData.getFileName())){
               previewImage(fileData, type);
           }
        }

        @Override
        public void onItemLongClick(View view, int position, AbsFile fileData, int type) {

        }

        @Override
        public void onSelectClick(View view, int position, AbsFile data, int type) {
            // A null file means a header row was tapped, and every file under that day is toggled
            // together while a loading dialog shows.
            if (data == null) {
                if (mCommonDialog == null) {
                    mCommonDialog = new CommonDialog(getActivity());
                }
                mCommonDialog.showLoadingDialog();
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        String date = timeData.get(position).getDate();
                        String year = timeData.get(position).getYear();
                        for (TimeData timeData1 : timeData) {
                            if(date.equals(timeData1.getDate())&&year.equals(timeData1.getYear())&&timeData1.getAbsFile() != null){
                                // The direction comes from the header's own flag: 1 removes each
                                // matching file, anything else adds it. The flag itself is flipped
                                // later on the main thread.
                                if (timeData.get(position).getIsSelected()==1) {
                                    if (selectSet.contains(timeData1.getAbsFile())) {
                                        selectSet.remove(timeData1.getAbsFile());
                                    }
                                } else {
                                    if (!selectSet.contains(timeData1.getAbsFile())) {
                                        selectSet.add(timeData1.getAbsFile());
                                    }
                                }
                            }


                        }
                        //去重
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        // The subject is rebuilt from selectSet rather than toggled, so after a
                        // header tap it matches selectSet exactly.
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(selectSet);
                        // For example, 4 files in mFileList with all 4 selected marks the subject
                        // all-selected; 3 of 4 clears it.
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                if (mCommonDialog != null) {
                                    mCommonDialog.dismissLoadingDialog();
                                }
                                MySubjects.getInstance().getSelectFileSubject().Notify();
                                // Header flags exist only in timeData, so only the grid adapter is
                                // updated here, and it is redrawn in full so every cell under the
                                // header refreshes.
                                if (adapter_r != null) {
                                    adapter_r.setSelect(selectSet);
                                    if (data == null) {
                                        if (timeData.get(position).getIsSelected()==1) {
                                            timeData.get(position).setIsSelected(0);
                                        }else {
                                            timeData.get(position).setIsSelected(1);
                                        }
                                        adapter_r.notifyDataSetChanged();
                                    } else {
                                        adapter_r.notifyItemChanged(position);
                                    }
                                }
                                // The host's all-selected state requires at least one file, so an
                                // empty list never reports all selected.
                                ActivityWechatBackup2 activityWechatBackup2 = (ActivityWechatBackup2) getActivity();
                                if (activityWechatBackup2 != null) {
                                    activityWechatBackup2.setIsAll(selectSet.size()>0&&selectSet.size() == mFileList.size());
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if (mCommonDialog != null) {
                                    mCommonDialog.dismissLoadingDialog();
                                }
                            }
                        });
                // Returns so the host update below runs only for single-file taps; the header path
                // updates the host in its own callback.
                return;
            } else {
                // A single-file tap toggles membership immediately on the main thread, without the
                // dialog.
                if (selectSet.contains(data)) {
                    selectSet.remove(data);
                } else {
                    selectSet.add(data);
                }
                // Here the subject is toggled rather than rebuilt, so it stays in step with
                // selectSet only if both held the same files beforehand.
                MySubjects.getInstance().getSelectFileSubject().toggle(data);
                MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                MySubjects.getInstance().getSelectFileSubject().Notify();
                if (adapter_r != null) {
                    adapter_r.setSelect(selectSet);
                    adapter_r.notifyItemChanged(position);
                }
                if (adapter != null) {
                    adapter.setSelect(selectSet);
                    adapter.notifyItemChanged(position);
                }
            }
            ActivityWechatBackup2 activityWechatBackup2 = (ActivityWechatBackup2) getActivity();
            // For example, with 3 files in mFileList, selecting the third gives 3 == 3 and
            // setIsAll(true); with an empty list, size 0 keeps it false.
            if (selectSet.size()>0&&selectSet.size() == mFileList.size()) {
                activityWechatBackup2.setIsAll(true);
            }else {
                activityWechatBackup2.setIsAll(false);
            }


        }

    };

    private String value1 ="";
    private String value1_class ="";
    /**
     * Registers for the RECEIVER_WECHAT broadcast and builds the open-with callback.
     */
    private void initCallback() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVER_WECHAT);
        myReceiver = new MyReceiver();
        getContext().registerReceiver(myReceiver,intentFilter);
        // The callback stores the chosen package and activity class names, then opens absFile with
        // them at once.
        callback = new DialogOpenFile.SelectOpenFileCallback() {
            @Override
            public void start(String value, String value2) {
                value1 = value;
                value1_class = value2;
                previewFile1();
            }

            @Override
            public void finash() {
            }
        };

    }
    /**
     * Opens absFile in the activity named by value1 and value1_class, passing a file Uri.
     */
    public void previewFile1() {
        File outFile = (File) absFile.getOriginFile();
        Intent intent = new Intent();
        // An explicit component means only that activity can receive the intent.
        intent.setComponent(new ComponentName(value1, value1_class));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On Android N and later, the default VM policy can reject exposing a file Uri to another
        // app; setting an empty policy lifts this for the launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The query runs before setData, so it matches on the component alone. Each resolved
        // package is then granted read and write access to the file Uri.
        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, Uri.fromFile(outFile), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Uri contentUri = Uri.fromFile(outFile);
        intent.setData(contentUri);
        getContext().startActivity(intent);
        // After launch, the policy is replaced with one that detects all violations, not with
        // whatever policy was set before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.detectAll();
            StrictMode.setVmPolicy(builder.build());
        }
    }
    @Override
    public void handleMessageInfo(Message msg) {
        super.handleMessageInfo(msg);
        if (msg.what == MSG_PROGRESS){
            image_all = WechatBackUp.getInstance().image;
            vedio_all =WechatBackUp.getInstance().vedio;
            image_num = WechatBackUp.getInstance().image_num;
            vedio_num = WechatBackUp.getInstance().vedio_num;
            Bundle data = new Bundle();
            // For the empty message sent in onActivityCreated, the message has no data, so the
            // path is null.
            String filePath = msg.getData().getString(PROGRESS_PATH);
            WechatBackUp.getInstance().getList().remove(filePath);
           refreshList();
        }
    }

    /**
     * Toggles between all and none based on the subject's all-selected flag. Both selectSet and
     * the subject are cleared first, then refilled only when selecting.
     */
    public void selectAll() {
        switch (type) {
            case "全部视频":
            case "全部图片":
                {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                    selectSet.clear();

                    // Clearing only resets header flags; file rows are unselected because
                    // selectSet is now empty.
                    if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
                        for (TimeData timeData1 : timeData) {
                            if(timeData1.getAbsFile() == null) {
                                timeData1.setIsSelected(0);
                            }
                        }
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
                    } else {
                        // The subject is filled from mFileList, while selectSet is filled from
                        // getCurrentFiles.
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(mFileList);
                        for (TimeData timeData1 : timeData) {
                            if(timeData1.getAbsFile() == null) {
                                timeData1.setIsSelected(1);
                            }
                        }
                        selectSet.addAll(getCurrentFiles());
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(true);
                    }

                    MySubjects.getInstance().getSelectFileSubject().Notify();
                    if (adapter_r != null) {
                        adapter_r.setSelect(selectSet);
                        adapter_r.notifyDataSetChanged();
                    }
                    // The grid branch also calls refreshData after redrawing.
                    refreshData();
                }
                break;
            case "全部音乐":
            case "全部文档":
            case "其他文件":
                {

                    // In list mode, the subject is notified inside each branch, and both adapters
                    // are redrawn afterwards.
                    if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {

                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                        selectSet.clear();
                    } else {
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();

                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(getCurrentFiles());
                        selectSet.addAll(getCurrentFiles());
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(true);
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                    }

                    if (adapter_r != null) {
                        adapter_r.setSelect(selectSet);
                        adapter_r.notifyDataSetChanged();
                    }
                    if (adapter != null) {
                        adapter.setSelect(selectSet);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }
    /**
     * Clears the local selection and redraws both adapters; it leaves the shared subject and the
     * header flags unchanged.
     */
    public void refreshData2(){
        if(selectSet != null) {
            selectSet.clear();
        }
        if (adapter_r!= null) {
            adapter_r.setSelect(selectSet);
            adapter_r.notifyDataSetChanged();
        }
        if (adapter!= null) {
            adapter.setSelect(selectSet);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Stores the image and video totals from RECEIVER_WECHAT broadcasts, using 0 when an extra is
     * missing; it does not redraw the list.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            image_all = intent.getIntExtra(RECEIVER_IMAGE,0);
            vedio_all =intent.getIntExtra(RECEIVER_VEDIO,0);
        }
    }


}
