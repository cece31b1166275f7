/*
 * Shows the device's videos, taken from ShowVideoUtil, in a four-column grid grouped under date
 * headers, and keeps a file selection in step with the shared select-file subject of MySubjects.
 * onActivityCreated calls getAllImage, which fills the util's list on a worker thread when it is
 * empty and passes it to showImage. showImage sorts the files into mFileList and builds the flat
 * timeData list of header and item rows off the main thread, then hands it to adapter_r on the
 * main thread. Selection taps, selectAll and setAlbumImages update the local select set, the
 * subject's selected files and its all-selected flag, then notify observers, while Update reacts
 * to those notifications by type.
 */
package cn.fentelin.udrive.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterUploadVideo;
import cn.fentelin.udrive.adapter.FileCommonClick;
import cn.fentelin.udrive.bean.TimeData;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.showimage.ShowVideoUtil;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Receives subject notifications through Update and handles grid taps through itemClickListener_r;
 * mFileList, mDirs, mServer, adapterFile and getCurrentFiles come from FragmentFiles.
 */
public class FragmnetUpdateVideo extends FragmentFiles implements IObserver {
    private static final String TAG = "FragmentLocal_not";
    private RecyclerView mRecyclerView;

    /**
     * Created lazily by getAllImage or a header tap; each asynchronous path dismisses it on
     * success and on error.
     */
    private CommonDialog mCommonDialog;//加载对话框

    /**
     * Flat rows backing adapter_r: rows built with type 1 and no file are date headers, rows with
     * type 0 carry one file; showImage replaces the whole list and passes the new one to the
     * adapter.
     */
    private List<TimeData> timeData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_video, container, false);
        // The inherited mDirs and mServer are set here before the grid is built.
        mDirs = new SmartPath();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_all);
        mServer = MyLocalHostServer.getInstance();
        // The adapter must exist before onActivityCreated starts loading, since showImage hands
        // its rows to adapter_r.
        initAllRecycler();
        return view;
    }

    public View getIndicatorView(int viewId) {
        // With a null parent the root's XML layout params are not applied and the view is returned
        // unattached.
        View fileView = getActivity().getLayoutInflater().inflate(viewId, null);
        return fileView;
    }

    private void initAllRecycler() {
        // Header and item layouts go to the adapter together with the still empty timeData list.
        adapter_r = new AdapterUploadVideo(R.layout.upload_item_header, R.layout.adapter_upload_images, timeData);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter_r);
        adapter_r.setOnItemClickListener(itemClickListener_r);
        mRecyclerView.setBackgroundResource(R.color.white);

    }

    /**
     * Shows the loading dialog and uses the util's cached video list when it already has entries,
     * so the device is only scanned when that list is empty.
     */
    private void getAllImage() {
        if(mCommonDialog==null){
            mCommonDialog=new CommonDialog(getActivity());
        }
        mCommonDialog.showLoadingDialog();
        List<AbsFile> allimagelist = ShowVideoUtil.getInstance().getAllVideoBeanList();
        if (allimagelist != null && allimagelist.size() > 0) {
            showImage(allimagelist);
        } else {
            Flowable.create(new FlowableOnSubscribe<String>() {
                @Override
                public void subscribe(FlowableEmitter<String> e) throws Exception {
                    // The scan runs on a new thread and the list is read again on the main thread
                    // once it completes; getActivity() is called from the worker thread.
                    ShowVideoUtil.getInstance().createVideoBeans(getActivity().getApplicationContext());
                    e.onNext("0");
                    e.onComplete();
                }
            }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            List<AbsFile> allimagelist = ShowVideoUtil.getInstance().getAllVideoBeanList();
                            if (allimagelist != null && allimagelist.size() > 0) {
                                showImage(allimagelist);
                            } else {
                                // Nothing was found, so only the dialog is closed and the grid
                                // keeps whatever rows it had.
                                if(mCommonDialog!=null){
                                    mCommonDialog.dismissLoadingDialog();
                                }
                            }

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                           if(mCommonDialog!=null){
                               mCommonDialog.dismissLoadingDialog();
                           }
                           throwable.printStackTrace();
                        }
                    });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView has created adapter_r.
        getAllImage();
    }

    private void showImage(final List<AbsFile> imagelist) {
        // A null or empty list returns before any thread starts, leaving mFileList and timeData
        // unchanged.
        if (imagelist == null || imagelist.size() == 0) {
            return;
        }
        Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> e) throws Exception {
                // The util's list is rebuilt and only gates the work; the rows come from the
                // imagelist argument. When the util's list is empty, timeData keeps its old rows
                // and onNext below still pushes them to the adapter.
                ShowVideoUtil.getInstance().createVideoBeans(getActivity().getApplicationContext());
                List<AbsFile> allimagelist = ShowVideoUtil.getInstance().getAllVideoBeanList();
                if (allimagelist != null && allimagelist.size() > 0) {
                    mFileList.clear();
                    mFileList.addAll(imagelist);
                    Collections.sort(mFileList, new Comparator<AbsFile>() {
                        @Override
                        public int compare(AbsFile o1, AbsFile o2) {
                            // Newest first, using the sign of the long difference instead of
                            // casting it to int; for times 5000 and 3000, o2 - o1 = -2000 gives
                            // -1, so the 5000 file sorts first.
                            long lDH = o2.getFileTime() - o1.getFileTime();
                            if (lDH > 0) {
                                return 1;
                            }
                            return lDH < 0 ? -1 : 0;
                        }
                    });
                    // A fresh list is built, not the shown one cleared, and the adapter only
                    // receives it on the main thread through setNewData.
                    timeData = new ArrayList<>();
                    if (mFileList != null) {/*生成时间树*/
                        // strym holds the year label of the last file, strymd the label of the
                        // last header written.
                        String strym = "";
                        String strymd = "";
                        for (int i = 0; i < mFileList.size(); i++) {
                            AbsFile file = (AbsFile) mFileList.get(i);
                            // Entries that are not files produce no rows.
                            if (file.isFile()) {
                                String str = new SimpleDateFormat("yyyy年MM月dd日").format(new Date(file.getFileTime()));
                                // The first five characters are the four-digit year and its 年
                                // marker.
                                String currentStrMonth = str.substring(0, 5);
                                // A later day in the same year keeps only its month and day: after
                                // 2023年05月02日, a file from 2023年04月30日 gets the label 04月30日, and
                                // further files of that day shorten to the same label, so no
                                // second header appears.
                                if (strym.equals(currentStrMonth) && !strymd.equals(str)) {
                                    str = str.substring(5);//MM月dd日
                                } else {
                                    strym = currentStrMonth;
                                }
                                // A new label opens a header row; files of the same day share the
                                // label and add only item rows.
                                if (!strymd.equals(str)) {
                                    TimeData timetm = new TimeData(1, str, currentStrMonth, null);
                                    timeData.add(timetm);
                                    strymd = str;
                                }
                                // Each item carries the same label as its header, which is how a
                                // header tap finds its day's files through getDate.
                                TimeData timedt = new TimeData(0, str, currentStrMonth, file);
                                timeData.add(timedt);
                            }
                        }
                    }
                }
                // Emitted even when no rows were rebuilt, so the dialog always closes.
                e.onNext("0");
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if(timeData!=null){
                            adapter_r.setNewData(timeData);
                            adapter_r.notifyDataSetChanged();
                        }
                        if(mCommonDialog!=null){
                            mCommonDialog.dismissLoadingDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                       if(mCommonDialog!=null){
                           mCommonDialog.dismissLoadingDialog();
                       }
                       throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void openFolder(AbsFile path) {

    }

    /**
     * Adapter of the grid; its rows are timeData.
     */
    protected AdapterUploadVideo adapter_r;    //手机所有视频

    /**
     * Local selection, handed to the adapter through setSelect and kept alongside the subject's
     * selected files.
     */
    protected HashSet<AbsFile> select = new HashSet<>();
    protected FileCommonClick itemClickListener_r = new FileCommonClick() {
        @Override
        public void onItemClick(View view, int pos, AbsFile file, final int position) {
            if (file == null) {
                return;
            }
            // Files with a video name return without any action; only image names reach
            // previewImage.
            if (FileUtil.checkVideoName(file.getFileName())) {
                return;
            } else if (FileUtil.checkImageName(file.getFileName())) {
                previewImage(file, position);
            }
        }

        @Override
        public void onItemLongClick(View view, int pos, AbsFile file, int position) {

        }

        @Override
        public void onSelectClick(View view, int pos, final AbsFile file, final int position) {
            // A null file means a date header was tapped, so the whole day is toggled on a worker
            // thread behind the loading dialog.
            if (file == null) {
                if(mCommonDialog==null){
                    mCommonDialog=new CommonDialog(getActivity());
                }
                mCommonDialog.showLoadingDialog();
                Observable observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) {
                        // The loop variable shadows the timeData field, which is why the header is
                        // read through FragmnetUpdateVideo.this.timeData inside it.
                        String currentymd = timeData.get(position).getDate();
                        for (TimeData timeData : timeData) {
                            if (currentymd.equals(timeData.getDate())) {
                                if (timeData.getAbsFile() != null) {
                                    // The header's current flag sets the direction: 1 removes
                                    // every file of that day from select, any other value adds
                                    // them; the flag itself flips later on the main thread.
                                    if (FragmnetUpdateVideo.this.timeData.get(position).getIsSelected() == 1) {
                                        if (select.contains(timeData.getAbsFile())) {
                                            select.remove(timeData.getAbsFile());
                                        }
                                    } else {
                                        if (!select.contains(timeData.getAbsFile())) {
                                            select.add(timeData.getAbsFile());
                                        }
                                    }
                                }
                            }
                        }
                        // The subject's selected files are replaced wholesale by select.
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(select);
                        // The all-selected flag is set only when the counts match, for example 12
                        // selected of 12 files in mFileList.
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                });
                observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if(mCommonDialog!=null){
                            mCommonDialog.dismissLoadingDialog();
                        }
                        // Observers are notified on the main thread after the dialog closes.
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                        if (adapter_r != null) {
                            adapter_r.setSelect(select);
                            if (file == null) {
                                // file is null on this path, so the tapped header's flag flips and
                                // the whole grid redraws.
                                if (timeData.get(position).getIsSelected() == 1) {
                                    timeData.get(position).setIsSelected(0);
                                } else {
                                    timeData.get(position).setIsSelected(1);
                                }
                                adapter_r.notifyDataSetChanged();
                            } else {
                                adapter_r.notifyItemChanged(position);
                            }

                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                       if(mCommonDialog!=null){
                           mCommonDialog.dismissLoadingDialog();
                       }
                    }
                });

            } else {
                // A single file is toggled in select and in the subject separately; the two sets
                // agree afterwards only if they agreed before.
                if (select.contains(file)) {
                    select.remove(file);
                } else {
                    select.add(file);
                }
                MySubjects.getInstance().getSelectFileSubject().toggle(file);
                MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                MySubjects.getInstance().getSelectFileSubject().Notify();
                if (adapter_r != null) {
                    adapter_r.setSelect(select);
                    if (file == null) {
                        if (timeData.get(position).getIsSelected() == 1) {
                            timeData.get(position).setIsSelected(0);
                        } else {
                            timeData.get(position).setIsSelected(1);
                        }
                        adapter_r.notifyDataSetChanged();
                    } else {
                        // The file is non-null here, so only the tapped cell redraws.
                        adapter_r.notifyItemChanged(position);
                    }
                }

            }
        }
    };

    private boolean openUpperDirectory() {
        // In mode 1 the selection is cleared, mode 0 set and observers notified; otherwise nothing
        // changes. True is returned in both cases.
        if (MySubjects.getInstance().getModeSubject().getMode() == 1) {
            MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
            MySubjects.getInstance().getModeSubject().setMode(0);
            MySubjects.getInstance().getModeSubject().Notify();
        }
        return true;
    }

    public boolean onBackKeyPressed() {
        return openUpperDirectory();
    }

    @Override
    public void Update(int type) {
        // Type 0 redraws and drops the selection in mode 0, type 2 re-sorts, type 4 leaves mode 1
        // once nothing is selected; other types are ignored.
        switch (type) {
            case 0:
                refreshData();
                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                }
                break;
            case 2:
                // Sorts mFileList and redraws the inherited adapterFile, not adapter_r, so
                // timeData keeps its order.
                Collections.sort(mFileList, new FileSorter());
                adapterFile.notifyDataSetChanged();
                break;
            case 4:
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                    // The mode changes without a Notify call.
                    MySubjects.getInstance().getModeSubject().setMode(0);
                }
                break;
        }
    }

    public void setMode(int mode) {

    }

    @Override
    public void previewFile(AbsFile file) {
        // The cast requires the file to be backed by a local java.io.File.
        File path = (File) file.getOriginFile();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contenturi = FileProvider.getUriForFile(getActivity(), "com.lenovo.microcloudlnas.provider", path);
            intent.setDataAndType(contenturi, FileUtil.getMIMEString(file));
         } else {
            Uri uri = Uri.fromFile(path);
            // setFlags replaces any flags already on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, FileUtil.getMIMEString(file));
        }
        getActivity().startActivity(intent);
    }

    /**
     * Clears both selections and notifies before loading; flag true rescans all videos through
     * getAllImage, false shows the given files.
     */
    public void setAlbumImages(List<AbsFile> files, boolean flag) {
        //清空选择
        select.clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        MySubjects.getInstance().getSelectFileSubject().Notify();
        if (flag) {
            getAllImage();
        } else {
            showImage(files);
        }
    }

    @Override
    public void refreshData() {
        if(adapter_r!=null){
            adapter_r.notifyDataSetChanged();
        }
    }

    public void selectAll() {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        select.clear();
        // Acts as a toggle driven by the subject's all-selected flag: when set, everything is
        // cleared and headers unmarked, otherwise all headers are marked.
        if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
            for (TimeData timeData : timeData) {
                if (timeData.getAbsFile() == null) {
                    timeData.setIsSelected(0);
                }
            }
            MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        } else {
            // The subject receives mFileList while select receives getCurrentFiles(), so the two
            // sets hold the same files only when those lists match.
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(mFileList);
            for (TimeData timeData : timeData) {
                if (timeData.getAbsFile() == null) {
                    timeData.setIsSelected(1);
                }
            }
            select.addAll(getCurrentFiles());
            MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(true);
        }
        MySubjects.getInstance().getSelectFileSubject().Notify();
        if (adapter_r != null) {
            adapter_r.setSelect(select);
        }
        // Redraws after setSelect so the adapter shows the new selection and header flags.
        refreshData();
    }


}
