/*
 * Shows the files of one category (music, video, documents or everything else), filtered by a
 * per-category AbsFileFilter, sorted with FileSorter and shown through AdapterFile; it also opens,
 * edits and re-uploads them. In browse mode a tap plays a video or audio file in a preview
 * activity; in select mode it toggles the shared file selection. Opening a document copies it into
 * a per-file cache folder, asks which app to use, polls the task lists through mHandler until the
 * copy succeeds, then launches that app. When the fragment resumes after an edit it offers to
 * upload the file back to its source folder, then deletes the cached copies. The open and edit
 * flow passes its state between steps through shared fields: task, absFile, hasSelect, waitTask,
 * value1, filepathOld, hasSave, lastModified and fileExit.
 */
package cn.fentelin.udrive.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterFile;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogContactSuccess;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.dialog.DialogOpenFile;
import cn.fentelin.udrive.dialog.DialogOpenLoading;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.preview.AudioPreview;
import cn.fentelin.udrive.preview.VideoPreview;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.udrive.util.wps.WpsUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FragmentCategoryFiles extends FragmentCategoryBase implements WpsUtil.WpsInterface, IObserver, View.OnClickListener {
    private static final String TAG = "FragmentCategoryFiles";
    /**
     * Keyed by cateType values 1 to 4; getFileFilter returns null for any other key, because
     * SparseArray.get returns null for a missing key.
     */
    private static SparseArray<AbsFileFilter> filterArray;
    protected List<AbsFile> fileList;
    protected AbsServer mServer;
    ListView lv_files;
    private View order_backup;
    private LinearLayout ll_order;
    private LinearLayout ll_order_name;
    private LinearLayout ll_order_time;
    private ImageView iv_order_name;
    private ImageView iv_order_name_select;
    private ImageView iv_order_time;
    private ImageView iv_order_time_select;
    private TextView tv_order_name;
    private TextView tv_order_time;

    private static final int CMD_OPENFILE=10;
    private static final int CMD_START=11;
    private static final int CMD_UPLOAD=12;
    private static final int CMD_OPEN=13;

    private WpsUtil wpsUtil;

    /**
     * The transfer being tracked for the file being opened or uploaded. The handler replaces it
     * with the matching entry from TaskUtil's lists, so isSuccess reflects that entry's progress.
     */
    private MyAbsTask task;

    /**
     * True while previewFile1 runs for a file still being copied. The app-choice callback then
     * shows a loading dialog instead of opening at once.
     */
    private boolean waitTask=false;


    private DialogOpenFile.SelectOpenFileCallback callback;

    /**
     * Poll loop for the open and upload flows; each pending state re-posts its own message every
     * 500 ms until the tracked task succeeds.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Finds the open task with the same file name and size as task. If the list is
                // empty or nothing matches, no message is re-posted and polling stops.
                case CMD_START:
                    List<MyAbsTask> openTaskList=TaskUtil.getInstance().getOpenTaskList();
                    if(openTaskList.size()>0){
                        for (int i=0;i<openTaskList.size();i++){
                            if (openTaskList.get(i).getFileName().equals(task.getFileName())&&
                                    openTaskList.get(i).getFileSize()==task.getFileSize()){
                                task=openTaskList.get(i);
                                // Still copying: check again in 500 ms.
                                if(!task.isSuccess()){
                                    mHandler.sendEmptyMessageDelayed(CMD_START,500);
                                }
                                else {
                                    // Copy finished. If the user has already picked an app, open
                                    // now; clearing the list also ends the for loop, since its
                                    // size drops to zero. Otherwise wait in CMD_OPEN until a
                                    // choice arrives.
                                    if(hasSelect){
                                        TaskUtil.getInstance().getOpenTaskList().clear();
                                        previewFile2();
                                    }else {
                                        mHandler.sendEmptyMessageDelayed(CMD_OPEN,500);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CMD_UPLOAD:
                    //上传到网盘
                    List<MyAbsTask> runningTaskList=TaskUtil.getInstance().getRunningTaskList(0);
                    if(runningTaskList.size()>0){
                        for (int i=0;i<runningTaskList.size();i++){
                            if (runningTaskList.get(i).getFileName().equals(task.getFileName())&&
                                    runningTaskList.get(i).getFileSize()==task.getFileSize()){
                                task=runningTaskList.get(i);
                                // The break leaves the scan after re-posting, so each message
                                // schedules at most one retry.
                                if(!task.isSuccess()){
                                    mHandler.sendEmptyMessageDelayed(CMD_UPLOAD,500);
                                    break;
                                }
                                // Upload done: confirm to the user, then delete the cached
                                // original and any copy whose path was reported through doRequest.
                                new DialogContactSuccess.Builder(getActivity())
                                        .show();

                                //删除文件缓存
                                File file = new File(filepathOld);
                                file.delete();

                                File file1 = new File(filepathNew);
                                file1.delete();
                                break;
                            }
                        }
                    }

                    break;

                // Waits only for the app choice; the copy has already succeeded when this message
                // is posted.
                case CMD_OPEN:
                    if(hasSelect){
                        previewFile2();
                    }else {
                        mHandler.sendEmptyMessageDelayed(CMD_OPEN,500);
                    }
            }
            super.handleMessage(msg);
        }
    };


    static {
        // Filter keys match the cateType values in getTitleResId. Images have no key of their own
        // and are excluded from category 4 as well.
        filterArray = new SparseArray<>();
        filterArray.append(1, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                return !file.isDirectory() && FileUtil.checkAudioName(file.getFileName());
            }
        });
        filterArray.append(2, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                return !file.isDirectory() && FileUtil.checkVideoName(file.getFileName());
            }
        });
        filterArray.append(3, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                return !file.isDirectory() && FileUtil.checkDocumentName(file.getFileName());
            }
        });
        // "Others": any non-directory whose name matches none of the video, audio, image or
        // document checks.
        filterArray.append(4, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                return !file.isDirectory() &&
                        !FileUtil.checkVideoName(file.getFileName()) &&
                        !FileUtil.checkAudioName(file.getFileName()) &&
                        !FileUtil.checkImageName(file.getFileName()) &&
                        !FileUtil.checkDocumentName(file.getFileName());
            }
        });

    }

    public void setType(int cateType) {
        this.cateType = cateType;
    }

    /**
     * 1 music, 2 videos, 3 documents; any other value, including 4, falls back to the "others"
     * title.
     */
    public int getTitleResId() {
        int titleResId;
        switch (this.cateType) {
            case 1:
                titleResId = R.string.classify_musics;
                break;
            case 2:
                titleResId = R.string.classify_videos;
                break;
            case 3:
                titleResId = R.string.classify_documents;
                break;
            default:
                titleResId = R.string.classify_others;
                break;
        }
        return titleResId;
    }

    public FragmentCategoryFiles() {
        this.fileList = new ArrayList<>();
    }

    @Override
    public List<AbsFile> getCurrentFiles() {
        return this.fileList;
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.fragment_category_files;
    }

    @Override
    protected void initView() {
        initOrder();
        // Registers for sort changes; Update re-sorts the list when it receives action 2.
        MySubjects.getInstance().getSortSubject().Attach(this);

        lv_files = (ListView) this.contentView.findViewById(R.id.lv_files);
        this.tv_none = (TextView) this.contentView.findViewById(R.id.tv_none);
        this.ll_none = (LinearLayout) this.contentView.findViewById(R.id.ll_none);
        this.iv_none = (ImageView) this.contentView.findViewById(R.id.iv_none);
        this.adapterFile = new AdapterFile(getContext(), this.fileList);
        lv_files.setAdapter(adapterFile);
        View footView = LayoutInflater.from(getContext()).inflate(R.layout.foot_no_more, null);
        // The footer is added with isSelectable false and there is no header view, so click
        // positions index fileList directly.
        lv_files.addFooterView(footView, null, false);
        lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new DialogFileDetail(getContext(), fileList.get(position)).show();
                return true;
            }
        });

        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AbsFile file = fileList.get(position);
                // Mode 0 is browsing. In any other mode a tap edits the selection.
                int mode = MySubjects.getInstance().getModeSubject().getMode();
                if (mode == 0) {
                    boolean isLocal = MySubjects.getInstance().getServerSubject().isCurrentLocal();
                    // Only a video in the video category or an audio file in the audio category
                    // opens here; a tap on any other file in browse mode does nothing. isLocal
                    // becomes 1 for the local server and 0 for a remote one.
                    if (cateType == 2 && FileUtil.checkVideoName(file.getFileName())) {
                        previewVideo(file, isLocal ? 1 : 0);
                    } else if (cateType == 1 && FileUtil.checkAudioName(file.getFileName())) {
                        previewAudio(file, isLocal ? 1 : 0);
                    }
                } else {
                    MySubjects.getInstance().getSelectFileSubject().toggle(file);
                    // Keeps the all-selected flag in step with the selection. For example, 5 of 5
                    // files selected sets it true; toggling one off (4 of 5) sets it false.
                    MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == fileList.size());
                    MySubjects.getInstance().getSelectFileSubject().Notify();
                    adapterFile.notifyDataSetChanged();
                }
            }
        });
        // callback must exist before previewFile1 runs, because previewFile1 passes it to the
        // chooser dialog or calls it directly.
        initCallback();
    }

    private void initOrder() {
        order_backup = contentView.findViewById(R.id.order_backup);
        // The lambda reads ll_order when it is clicked, so assigning ll_order on the next line is
        // early enough.
        order_backup.setOnClickListener(v->ll_order.setVisibility(View.GONE));
        ll_order = (LinearLayout) contentView.findViewById(R.id.ll_order);

        ll_order_name = (LinearLayout) contentView.findViewById(R.id.ll_order_name);
        ll_order_time = (LinearLayout) contentView.findViewById(R.id.ll_order_time);
        iv_order_name = (ImageView) contentView.findViewById(R.id.iv_order_name);
        iv_order_name_select = (ImageView) contentView.findViewById(R.id.iv_order_name_select);
        iv_order_time = (ImageView) contentView.findViewById(R.id.iv_order_time);
        iv_order_time_select = (ImageView) contentView.findViewById(R.id.iv_order_time_select);
        tv_order_name = (TextView) contentView.findViewById(R.id.tv_order_name);
        tv_order_time = (TextView) contentView.findViewById(R.id.tv_order_time);

        ll_order_name.setOnClickListener(this);
        ll_order_time.setOnClickListener(this);

        // Sort 0 highlights the name option; any other value highlights time. This matches the
        // state that onClick sets.
        if(MySubjects.getInstance().getSortSubject().getSort()==0){
            tv_order_name.setTextColor(getContext().getResources().getColor(R.color.popup_order_txt_selected));
            tv_order_time.setTextColor(getContext().getResources().getColor(R.color.popup_order_txt));
            iv_order_name.setImageResource(R.drawable.icon_name_blue);
            iv_order_time.setImageResource(R.drawable.icon_time_black);
            iv_order_name_select.setVisibility(View.VISIBLE);
            iv_order_time_select.setVisibility(View.GONE);
        }
        else {
            tv_order_name.setTextColor(getContext().getResources().getColor(R.color.popup_order_txt));
            tv_order_time.setTextColor(getContext().getResources().getColor(R.color.popup_order_txt_selected));
            iv_order_name.setImageResource(R.drawable.icon_name_black);
            iv_order_time.setImageResource(R.drawable.icon_time_blue);
            iv_order_name_select.setVisibility(View.GONE);
            iv_order_time_select.setVisibility(View.VISIBLE);
        }

    }

    void clearData() {
        this.fileList.clear();
        this.adapterFile.notifyDataSetChanged();
    }

    AbsFileFilter getFileFilter() {
        return filterArray.get(this.cateType);
    }

    /**
     * Called with each batch a search finds. The whole list is re-sorted after every batch. When
     * everything is selected, new files join the selection so the all-selected state stays true:
     * 10 selected plus a batch of 5 gives 15.
     */
    void onFoundFiles(List<AbsFile> files) {
        fileList.addAll(files);
        Collections.sort(fileList, new FileSorter());
        if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(files);
        }
        this.adapterFile.notifyDataSetChanged();
    }

    void onSearchEnd() {

    }

    public void refresh() {
        Collections.sort(fileList, new FileSorter());
        Log.e(TAG, "Update: " );
        adapterFile.notifyDataSetChanged();
    }
    @Override
    public void Update(int action) {
        if(action== 2)  {
            Collections.sort(fileList, new FileSorter());
            adapterFile.notifyDataSetChanged();
        }

    }

    @Override
    public void notifyDataSetChanged() {
        this.adapterFile.notifyDataSetChanged();
    }

    /**
     * Rebuilds the shared selection as every video file in the list, giving the preview its
     * playlist; name tells it which entry to start from.
     */
    public void previewVideo(AbsFile file, int isLocal) {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).isFile() && FileUtil.checkVideoName(fileList.get(i).getFileName())) {
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(fileList.get(i));
            }
        }
        Intent intent = new Intent(getActivity(), VideoPreview.class);
        intent.putExtra("name", file.getFileName());
        intent.putExtra("type", isLocal);
        startActivity(intent);
    }

    /**
     * Passes the whole list as the playlist without filtering, unlike previewVideo.
     */
    public void previewAudio(AbsFile file, int isLocal) {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(fileList);
        Intent intent = new Intent(getActivity(), AudioPreview.class);
        intent.putExtra("name", file.getFileName());
        intent.putExtra("type", isLocal);
        startActivity(intent);
    }

    /**
     * Package and activity class of the app chosen to open the file; filled in by the callback or
     * by a remembered choice in previewFile1.
     */
    private String value1="";
    private String value1_class="";
    /**
     * Entry point for opening a document. The copy target is external storage plus "/UCloud/" plus
     * the file's time, so each remote file time gets its own cache folder. The remote server is
     * captured here for the later upload.
     */
    public void previewFile(AbsFile file, int isLocal) {
        hasSelect=false;

        absFile=file;
        mServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCloud/"+file.getFileTime();
        // Points the local host server at this folder, so the copy started in download and the
        // path read in previewFile2 both resolve here.
        MyLocalHostServer.getInstance().setDownloadDir(path);
        File dir=new File(path);
        //文件不存在
        if(!dir.exists()){
            dir.mkdirs();
        }
        else if(dir.isFile()){
            dir.mkdirs();
        }
        File file_local = new File(path+"/"+file.getFileName());
        //本地缓存中是否已有该文件
        if(file_local.exists()){
            //是否是未完成文件
            if (file_local.length()==file.getFileSize()){
                previewFile1(file,true);
            }else {
                file_local.delete();
                download(file);
            }
        }else {
            download(file);
        }

    }
    private String filepathOld="";
    /**
     * Opens the cached copy with the app stored in value1 and value1_class. If the file does not
     * exist, nothing happens and hasSave stays false.
     */
    public void previewFile2() {
        filepathOld=MyLocalHostServer.getInstance().getDownloadPath().namePath()+"/"+absFile.getFileName();
        File file = new File(filepathOld);
        wpsUtil = new WpsUtil(this, getActivity(), true);
        if(file.exists()){
            // When selectApp returns 1 for the chosen package, WpsUtil opens the document and may
            // report its saved path through doRequest; any other app gets an explicit ACTION_VIEW
            // intent.
            if(FileUtil.selectApp(value1)==1){
                wpsUtil.openDocument(file,value1);
            }else {
                Log.e(TAG, "previewFile2: "+value1+"|||"+value1_class );
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(value1, value1_class));
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
                // Grants read and write on the file URI to every activity matching the intent.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, Uri.fromFile(file), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setData(Uri.fromFile(file));
                getActivity().startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    builder.detectAll();
                    StrictMode.setVmPolicy(builder.build());
                }
            }
            // Marks that an editor was launched and records the timestamp that openSelect compares
            // against on return.
            hasSave=true;
            lastModified=file.lastModified();
        }
    }

    private void install(Context context,String path) {
        // An empty path is ignored. Any exception while building or starting the intent is caught
        // and printed.
        if ("".equals(path))
            return;
        try {
            File file = new File(path);
            Intent intent = new Intent();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, Uri.fromFile(file), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setData(Uri.fromFile(file));
            Log.e(TAG, "install: "+Uri.fromFile(file) );
            context.startActivity(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                builder.detectAll();
                StrictMode.setVmPolicy(builder.build());
            }
            hasSave=true;
            lastModified=file.lastModified();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCallback(){

        // start may arrive while the copy is still running, signalled by a non-null task and
        // waitTask true. In that case it only shows the loading dialog and leaves the opening to
        // the handler's CMD_START or CMD_OPEN once hasSelect is true.
        callback=new DialogOpenFile.SelectOpenFileCallback(){
            @Override
            public void start(String value_1,String value_1_class) {


                value1=value_1;
                value1_class=value_1_class;
                hasSelect=true;
                if(task!=null&&waitTask){
                    new DialogOpenLoading.Builder(getContext())
                    .setAbsFile(absFile)
                    .setTask(task)
                    .show();

                }else {
                    previewFile2();
                }
            }

            @Override
            public void finash() {
            }
        };


    }

    /**
     * 打开文件
     * @param file
     * @param isPreView true表示文件已在本地，直接打开；false走选择回调
     */
    public void previewFile1(AbsFile file, boolean isPreView) {
        // isPreView false means the file is still being copied, so the callback must wait for the
        // task.
        waitTask=!isPreView;
        // hasAlways yields a remembered package and class for the file's extension, or null. A
        // non-empty package skips the chooser dialog.
        if(FileUtil.hasAlways(FileUtil.getFileExtensionChar(file),getContext())!=null){
            String[] values=FileUtil.hasAlways(FileUtil.getFileExtensionChar(file),getContext());
            if(!"".equals(values[0])){
                Log.e(TAG, "previewFile1: "+values[0]+"|||"+values[1] );
                // A complete cached copy opens directly; a copy in progress goes through the
                // callback so it waits for the task.
                if(isPreView){
                    value1=values[0];
                    value1_class=values[1];
                    previewFile2();
                }else {
                    callback.start(values[0],values[1]);
                }
                return;
            }
        }
            // No remembered app: list the apps able to open the file and let the user choose; the
            // choice arrives through callback.start.
            List<ResolveInfo> resolveInfoList=FileUtil.getOpenApps(file,getContext());
            new DialogOpenFile.Builder(getContext())
                    .setList(resolveInfoList)
                    .setCallback(callback)
                    .setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
                        @Override
                        public void confirm() {
                            Log.e(TAG, "previewFile1: " );

                        }
                    })
                    .show();

    }

    private boolean hasSelect=false;
    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the fragment resumes, including on return from the editing app.
        openSelect();
    }

    private boolean hasSave=false;
    private long lastModified;
    /**
     * Prompts only after previewFile2 or install set hasSave. It prompts when the file's timestamp
     * changed or doRequest reported a save. The flags are reset afterwards whatever the outcome,
     * so each open prompts at most once.
     */
    private void openSelect(){
        //编辑返回
        if(hasSave){
            File file=new File(filepathOld);
            //判空
            if(file.exists()){
                //是新文件
                if(file.lastModified()!=lastModified||fileExit){
                    //询问是否上传网盘
                    new DialogAlert.Builder(getActivity(),R.style.customizedEditTextDialog)
                            .setTitle(getString(R.string.is_upload_server))
                            .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                                @Override
                                public void confirm() {
                                    // Uploads the path of the file checked above; file is the
                                    // filepathOld captured when openSelect ran.
                                    upload(file.getAbsolutePath());
                                }
                            })
                            .setCancelCallback(new DialogAlert.CancelCallback() {
                                @Override
                                public void cancel() {
                                            //删除文件缓存
                                            File file = new File(filepathOld);
                                            file.delete();
                                }
                            })
                            .show();

                }
            }
        }
        fileExit=false;
        hasSave=false;
    }

    private AbsFile absFile;
    /**
     * Source folder of the copied file, saved so that upload sends the edited file back to the
     * same remote folder.
     */
    private String uploadPath = "";
    /**
     * Queues a copy of the remote file into the cache folder and starts polling. It then shows the
     * app chooser straight away, so the user picks an app while the copy runs.
     */
    private void download(AbsFile file) {
        AbsRemoteServer from = (AbsRemoteServer) file.getAttachedServer();
        SmartPath localPath = MyLocalHostServer.getInstance().getDownloadPath();
        // A null download path is only logged; the task is still created with it.
        if(localPath==null){
            Log.e(TAG, "download: localPath is null" );
        }
        else {
            Log.e(TAG, "download: "+localPath.namePath() );
        }
        // The fourth argument is 1 here and 0 in upload. The speed limit comes from the upload
        // speed setting in both.
        task = NormalTask.create(file, MyLocalHostServer.getInstance(), MyLocalHostServer.getInstance().getDownloadPath(), 1, Configurations.getUploadSpeed(getContext()));
        task.isdownload=false;
        task.setIp(Contracts.BASIC_URL);
        task.setUserName(MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser());
        uploadPath = task.getSrcFolder().namePath();

        TaskUtil.getInstance().insertTask2(task);
        TaskUtil.getInstance().insertTask(task);
        // Starts the CMD_START poll that waits for this task to succeed.
        mHandler.sendEmptyMessage(CMD_START);
        MySubjects.getInstance().getDownloadTaskSubject().Notify();
        // Returns the shared mode to 0 (browse) and notifies its observers.
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getModeSubject().Notify();
        // Uses absFile, which previewFile set to this same file.
        previewFile1(absFile,false);
    }

    /**
     * Sends the edited local file back to the folder it came from on the server captured in
     * previewFile. CMD_UPLOAD then polls until the task succeeds before deleting the cached files.
     */
    private void upload(final String localPath) {
        //上传到原目录
        task = NormalTask.recreate(uploadPath, localPath, absFile, mServer, ServerContainer.getInstance().getServerUploadPath(mServer.getServerIdentifier()), 0, Configurations.getUploadSpeed(getContext()));
        task.setIp(Contracts.BASIC_URL);
        task.setUserName(MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser());

        TaskUtil.getInstance().insertTask2(task);
        TaskUtil.getInstance().insertTask(task);
        MySubjects.getInstance().getUploadTaskSubject().Notify();
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getModeSubject().Notify();
        // Persists the server container after the upload task is queued.
        ServerContainer.getInstance().save(getActivity());

        mHandler.sendEmptyMessage(CMD_UPLOAD);
    }

    /**
     * Set by doRequest when the editor reports a saved file. It makes openSelect prompt even if
     * the timestamp is unchanged.
     */
    private boolean fileExit=false;
    private String filepathNew="";
    @Override
    public void doFinish() {

    }

    @Override
    public void doRequest(String filepath) {
        filepathNew=filepath;
        filepathOld=filepath;
        fileExit=true;
    }
    /**
     * Scrolls to the first entry whose name path and id path both match; position counts entries
     * in list order. If nothing matches, the list does not move.
     */
    void locateFile(String mfullpath, String mfullidpath) {
        int position = 0;

        for(Iterator<AbsFile> iterator = this.fileList.iterator(); iterator.hasNext(); position++) {
            AbsFile mfile = iterator.next();
            String t = mfile.getFullPath().namePath();
            String y = mfile.getFullPath().idPath();
            if (t.equals(mfullpath) && y.equals(mfullidpath)) {
                this.lv_files.smoothScrollToPosition(position);
                break;
            }
        }

    }
    @Override
    public void order(){
        if(ll_order.getVisibility()==View.VISIBLE){
            ll_order.setVisibility(View.GONE);
        }else {
            ll_order.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_order_name:
                // Choosing the other sort key switches to it, resets sortNum to 0 and restyles the
                // popup. Choosing the current key only increments sortNum and notifies. The popup
                // closes in both cases.
                if(MySubjects.getInstance().getSortSubject().getSort()==1){
                MySubjects.getInstance().getSortSubject().setSortNum(0);
                MySubjects.getInstance().getSortSubject().setSort(0);
                MySubjects.getInstance().getSortSubject().Notify();


                tv_order_name.setTextColor(getContext().getResources().getColor(R.color.popup_order_txt_selected));
                tv_order_time.setTextColor(getContext().getResources().getColor(R.color.popup_order_txt));
                iv_order_name.setImageResource(R.drawable.icon_name_blue);
                iv_order_time.setImageResource(R.drawable.icon_time_black);
                iv_order_name_select.setVisibility(View.VISIBLE);
                iv_order_time_select.setVisibility(View.GONE);

                }else {
                    MySubjects.getInstance().getSortSubject().setSortNum(MySubjects.getInstance().getSortSubject().getSortNum()+1);
                    MySubjects.getInstance().getSortSubject().Notify();
                }

                ll_order.setVisibility(View.GONE);
                break;
            case R.id.ll_order_time:
                // Mirror of the name case: switches to time (1) from name (0), otherwise
                // increments sortNum.
                if(MySubjects.getInstance().getSortSubject().getSort()==0){
                    MySubjects.getInstance().getSortSubject().setSortNum(0);
                    MySubjects.getInstance().getSortSubject().setSort(1);
                    MySubjects.getInstance().getSortSubject().Notify();

                    tv_order_name.setTextColor(getContext().getResources().getColor(R.color.popup_order_txt));
                    tv_order_time.setTextColor(getContext().getResources().getColor(R.color.popup_order_txt_selected));
                    iv_order_name.setImageResource(R.drawable.icon_name_black);
                    iv_order_time.setImageResource(R.drawable.icon_time_blue);
                    iv_order_name_select.setVisibility(View.GONE);
                    iv_order_time_select.setVisibility(View.VISIBLE);
                }else {
                    MySubjects.getInstance().getSortSubject().setSortNum(MySubjects.getInstance().getSortSubject().getSortNum()+1);
                    MySubjects.getInstance().getSortSubject().Notify();
                }

                ll_order.setVisibility(View.GONE);
                break;
            case R.id.iv_order:
                if(ll_order.getVisibility()==View.VISIBLE){
                    ll_order.setVisibility(View.GONE);
                }else {
                    ll_order.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.order_backup:
                ll_order.setVisibility(View.GONE);
                break;
        }
    }
}
