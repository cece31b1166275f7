/*
 * Shows device images in a four-column grid, grouped under per-day header rows, and keeps a
 * multi-selection in step with the shared select-file subject. Loading starts in
 * onActivityCreated. getAllImage takes the cached list from ShowImageUtil, or builds that list on
 * a new thread first. showImage then turns the files into header and image TimeData rows off the
 * main thread, and swaps them into timeData and mFileList on the main thread. The chosen files are
 * held in selectSet; taps, header taps, selectAll and setAlbumImages write the result into the
 * subject's selected files and call Notify, while Update reacts to subject notifications and the
 * back key leaves selection mode.
 */
package cn.fentelin.udrive.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterUploadImage;
import cn.fentelin.udrive.adapter.FileCommonClick;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.bean.TimeData;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.showimage.ShowImageUtil;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmnetUpdateImage2 extends FragmentFiles implements IObserver {
    private RecyclerView mRecyclerView;
    private final static String TAG = "FragmentLocal_not";
    protected AdapterUploadImage adapter_r;
    private CommonDialog mCommonDialog;

    /**
     * Row list handed to the adapter at construction; showImage later clears and refills this same
     * instance instead of replacing it, so the adapter and header-select code keep reading one
     * list.
     */
    private List<TimeData> timeData = new ArrayList<>();
    /**
     * Files currently chosen in the grid; it is copied into the subject's selected files after
     * every change so the two stay equal.
     */
    protected HashSet<AbsFile> selectSet = new HashSet<>();//选择列表
    private String ALL_DATA = "ALL_DATA";


    @Override
    public void openFolder(AbsFile file) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_images3, container, false);

        // Starts from a fresh SmartPath and the local-host server singleton; both fields come from
        // the parent class.
        mDirs = new SmartPath();
        mRecyclerView = view.findViewById(R.id.recycler_all);
        mServer = MyLocalHostServer.getInstance();

        // The adapter must exist before onActivityCreated starts loading, because the showImage
        // callback calls adapter_r.setList.
        initAllRecycler();
        return view;
    }

    /**
     * Inflates with a null parent, so the returned view has no layout params until it is attached
     * somewhere.
     */
    public View getIndicatorView(int layoutID) {
        return getActivity().getLayoutInflater().inflate(layoutID, null);
    }

    /**
     * 初始化图片列表
     */
    private void initAllRecycler() {
        // Rows with a null file use the header layout; rows carrying a file use the image cell
        // layout.
        adapter_r = new AdapterUploadImage(R.layout.upload_item_header, R.layout.adapter_upload_images, timeData);

        // Four cells per grid row; header rows sit in the same grid.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter_r);
        adapter_r.setOnItemClickListener(itemClickListener_r);
        mRecyclerView.setBackgroundResource(R.color.white);


    }


    /**
     * 从手机内存中获取所有图片，并显示到所有里面
     */
    private void getAllImage() {
        // The dialog is created lazily and reused; each later dismiss call checks it for null
        // first.
        if (null == mCommonDialog) {
            mCommonDialog = new CommonDialog(getActivity());
        }
        mCommonDialog.showLoadingDialog();
        List<AbsFile> list = ShowImageUtil.getInstance().getAllImageBaenList();
        // A non-empty cached list is shown straight away; only an empty or null cache triggers the
        // slower rebuild below.
        if (null != list && list.size() > 0) {
            showImage(list);
        } else {
            Flowable.create(new FlowableOnSubscribe<String>() {

                @Override
                public void subscribe(FlowableEmitter<String> emitter) throws Exception {
                    // Builds the image list on a new thread from the application context, so the
                    // work does not hold the activity; the emitted "0" only signals that it
                    // finished.
                    ShowImageUtil.getInstance().createImageBeans(getActivity().getApplicationContext());
                    emitter.onNext("0");
                    emitter.onComplete();
                }
            }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    // Reads the cache again on the main thread after the rebuild; if it is still
                    // empty, the loading dialog is closed here because showImage would not run.
                    List<AbsFile> list = ShowImageUtil.getInstance().getAllImageBaenList();
                    if (null != list && list.size() > 0) {
                        showImage(list);
                    } else {
                        if (null != mCommonDialog) {
                            mCommonDialog.dismissLoadingDialog();
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // String.valueOf keeps a null exception message from reaching Log.e as a null
                    // argument.
                    Log.e(TAG, String.valueOf(throwable.getMessage()));
                    if (null != mCommonDialog) {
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
        // Loading waits until the activity exists, because getAllImage needs getActivity() for the
        // dialog and the context.
        getAllImage();
    }

    /**
     * 将files列表的图片按日期分组显示到对应位置
     */
    private void showImage(final List<AbsFile> files) {
        // An empty input returns before any dialog handling, so a caller that already showed the
        // loading dialog keeps it open.
        if (null == files || files.size() == 0) {
            return;
        }
        // Rows are built into a separate list on the worker thread and copied into timeData only
        // on the main thread, so the adapter never sees a half-built list.
        final List<TimeData> newData = new ArrayList<>();
        Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> emitter) throws Exception {


                // Reads the configured upload folders for type 1; the contains result on each file
                // is not used for grouping.
                Set<String> folders = Configurations.getUploadLocalFolders(BaseApplication.getThis(), 1);


                String year = "";
                String date = "";
                // Only entries where isFile() is true become rows. A header row is added whenever
                // a file's day label differs from the previous one, so one day appears as one
                // group only if its files are next to each other in the input order.
                for (AbsFile f : files) {
                    if (f.isFile()) { //是文件
                        folders.contains(f.getFullPath().namePath());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                        String time = sdf.format(new Date(f.getFileTime()));
                        // The first five characters are the four year digits plus the year marker.
                        // The first day met in a year keeps the full label. Later days in the same
                        // year drop that prefix: for a second day, year matches and date differs,
                        // so time loses its first five characters and a header with that shorter
                        // label is added.
                        if (year.equals(time.substring(0, 5)) && !date.equals(time)) {
                            time = time.substring(5);
                        } else {
                            year = time.substring(0, 5);
                        }

                        if (!date.equals(time)) {
                            // Header row: type 1 with a null file, carrying the same date and year
                            // strings that the following image rows get, which is what
                            // header-select matches on.
                            TimeData headData = new TimeData(1, time, year, null);
                            newData.add(headData);
                            date = time;
                        }
                        TimeData imgData = new TimeData(0, time, year, f);
                        newData.add(imgData);
                    }
                }

                emitter.onNext("0");
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // mFileList receives every input entry, including ones skipped above, and its size
                // is the total used when deciding whether all files are selected.
                mFileList.clear();
                mFileList.addAll(files);
                if (timeData != null) {
                    timeData.clear();
                    timeData.addAll(newData);
                    adapter_r.setList(timeData);
                }
                if (null != mCommonDialog) {
                    mCommonDialog.dismissLoadingDialog();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (null != mCommonDialog) {
                    mCommonDialog.dismissLoadingDialog();
                }
                throwable.printStackTrace();
            }
        });
    }

    //上传图片时的点击事件
    protected FileCommonClick itemClickListener_r = new FileCommonClick() {
        @Override
        public void onItemClick(View view, int position, final AbsFile file, int Img) {

            // Header cells reach this listener with a null file and are ignored on tap.
            if (file == null) {
                return;
            }
            // Only names recognised as video open a preview; image names and all other names do
            // nothing on tap.
            if (FileUtil.checkVideoName(file.getFileName())) {
                previewVideo(file, Img);
            } else if (FileUtil.checkImageName(file.getFileName())) {
                return;
            }
        }

        @Override
        public void onItemLongClick(View view, int position, final AbsFile file, int Img) {

        }

        @Override
        public void onSelectClick(View view, final int position, final AbsFile file, final int isAll) {
            // A null file means a header was ticked: the whole day group at that position is
            // selected or cleared in the background with a loading dialog shown.
            if (file == null) {
                if (null == mCommonDialog) {
                    mCommonDialog = new CommonDialog(getActivity());
                }
                mCommonDialog.showLoadingDialog();
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        //按日期分组全选/取消全选
                        String time = timeData.get(position).getDate();
                        String year = timeData.get(position).getYear();
                        for (TimeData timeBean : timeData) {
                            if (time.equals(timeBean.getDate()) && year.equals(timeBean.getYear())) {
                                if (timeBean.getAbsFile() == null) {
                                    continue;
                                }
                                // The header's current flag decides the direction. When it is 1,
                                // every file of the group is removed; otherwise each is added. The
                                // flag itself is flipped only later, on the main thread.
                                if (timeData.get(position).getIsSelected() == 1) {

                                    if (selectSet.contains(timeBean.getAbsFile())) {
                                        selectSet.remove(timeBean.getAbsFile());
                                    }
                                } else {

                                    if (!selectSet.contains(timeBean.getAbsFile())) {
                                        selectSet.add(timeBean.getAbsFile());
                                    }
                                }
                            }
                        }
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(selectSet);
                        MySubjects.getInstance().getSelectFileSubject()
                                .setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (null != mCommonDialog) {
                            mCommonDialog.dismissLoadingDialog();
                        }

                        // Observers are notified only after the selection copy above is complete,
                        // in the main-thread callback.
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                        if (null != adapter_r) {
                            adapter_r.setSelect(selectSet);

                            if (file == null) {
                                // Flipping the header flag after the set was updated keeps the
                                // next tap on this header doing the opposite action; the full
                                // refresh redraws every cell of the group.
                                if (timeData.get(position).getIsSelected() == 1){
                                    timeData.get(position).setIsSelected(0);
                                }else {
                                    timeData.get(position).setIsSelected(1);
                                }
                                adapter_r.notifyDataSetChanged();
                            }else {
                                adapter_r.notifyItemChanged(position);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (null != mCommonDialog) {
                            mCommonDialog.dismissLoadingDialog();
                        }
                    }
                });

            } else {
                // A single file tap toggles membership synchronously, with no dialog, and redraws
                // only that cell.
                if (selectSet.contains(file)) {
                    selectSet.remove(file);
                } else {
                    selectSet.add(file);
                }

                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(selectSet);

                MySubjects.getInstance().getSelectFileSubject()
                        .setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                MySubjects.getInstance().getSelectFileSubject().Notify();


                if (null != adapter_r) {
                    adapter_r.setSelect(selectSet);
                    adapter_r.notifyItemChanged(position);
                }

            }
        }
    };

    private boolean openUpperDirectory() {
        // Mode 1 is treated as selection mode. Leaving it clears the subject's selection and
        // switches to mode 0 before notifying. selectSet and header flags are not touched here.
        if (MySubjects.getInstance().getModeSubject().getMode() == 1) {
            MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
            MySubjects.getInstance().getModeSubject().setMode(0);
            MySubjects.getInstance().getModeSubject().Notify();
        }
        // Returns true in every case, so onBackKeyPressed always reports the key as handled.
        return true;

    }

    public boolean onBackKeyPressed() {
        return openUpperDirectory();
    }

    @Override
    public void Update(int type) {
        switch (type) {
            // Type 0 redraws the grid and drops the subject's selection whenever the mode is 0.
            case 0:
                refreshData();

                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                }

                break;
            case 2: {
                // Type 2 re-sorts mFileList with FileSorter and refreshes the parent's
                // adapterFile, not the image grid adapter.
                Collections.sort(mFileList, new FileSorter());
                adapterFile.notifyDataSetChanged();
                break;
            }
            case 4: {

                // Type 4 switches back to mode 0 once nothing is selected.
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                    MySubjects.getInstance().getModeSubject().setMode(0);
                }

                break;
            }
        }
    }

    @Override
    public void previewFile(AbsFile file) {

        // getOriginFile must hold a java.io.File here; the cast fails for any other origin type.
        File mFile = (File) file.getOriginFile();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri imageUri = FileProvider.getUriForFile(getActivity(), "com.lenovo.microcloudlnas.provider", mFile);
            intent.setDataAndType(imageUri,
                    FileUtil.getMIMEString(file));
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(mFile), FileUtil.getMIMEString(file));
        }
        getActivity().startActivity(intent);
    }

    public void setAlbumImages(List<AbsFile> files, boolean allImages) {
        // Selection is reset and observers are told before new images load, so no file from the
        // previous album stays selected.
        selectSet.clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        MySubjects.getInstance().getSelectFileSubject().Notify();

        // With allImages true the files argument is ignored and the full device list is loaded;
        // otherwise the given list is grouped as is, without the loading dialog that getAllImage
        // shows.
        if (allImages) {
            getAllImage();
        } else {
            showImage(files);
        }
    }

    @Override
    public void refreshData() {
        if (null != adapter_r) {
            adapter_r.notifyDataSetChanged();
        }
    }

    public void selectAll() {

        // Both selection copies are cleared first, and the subject's current all-selected flag
        // decides the direction: a full grid is cleared, anything else becomes fully selected.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        selectSet.clear();
        if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
            for (TimeData file : timeData) {
                // Only header rows, the ones with a null file, carry the flag used to draw their
                // group tick.
                if (file.getAbsFile() == null) {
                    file.setIsSelected(0);
                }
            }
            MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        } else {

            // The subject gets every entry of mFileList, while selectSet gets whatever
            // getCurrentFiles returns, so the two can differ in size.
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(mFileList);
            for (TimeData file : timeData) {
                if (file.getAbsFile() == null) {
                    file.setIsSelected(1);
                }
            }
            selectSet.addAll(getCurrentFiles());
            MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(true);
        }
        MySubjects.getInstance().getSelectFileSubject().Notify();
        if (null != adapter_r) {
            adapter_r.setSelect(selectSet);
        }
        // The adapter is refreshed after setSelect so every cell and header redraws with the new
        // state.
        refreshData();
    }
}
