/*
 * Shows a selectable list of media files for the current mode and lets the user delete, rename,
 * preview or locate them. showFileList asks FileUtil.getMediaData for the files on an IO thread,
 * fills mFileList on the main thread, and toggles between the list and the empty layout. Selection
 * lives in the shared MySubjects selection subject: taps toggle files there, and deleteFiles and
 * renameFile read it back. Update reacts to subject notifications by re-sorting or redrawing. The
 * mode and any pending file name must be set before a load starts for that load to use them.
 */
package cn.fentelin.udrive.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityUploadMedia;
import cn.fentelin.udrive.adapter.AdapterFile;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.widgets.controls.MyAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.SwipeMenuAutoRefreshListView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Besides its own widgets, it relies on mFileList, adapterFile, lv_files, mDirs and mServer from
 * FragmentFiles, and it registers as an observer of the shared subjects.
 */
public class FragmnetUpdateMedia extends FragmentFiles implements View.OnClickListener, IObserver {

    private static final String TAG = "FragmentLocal_not";
    /**
     * Reset to true each time the adapter is notified of new data.
     */
    private boolean firstScrollFlag = true;
    /**
     * Set by locateFile according to whether the path lies under the internal or the sdcard root.
     */
    private boolean isInternalStorage = true;
    private CommonDialog mCommonDialog;

    private FrameLayout layout_list, layout_empty;
    /**
     * Passed to FileUtil.getMediaData on every load; it starts at 0.
     */
    private int mode =0;
    /**
     * File name to scroll to after the next successful load; that load clears it.
     */
    private String fileToLocate;

    public void setUploadServer(ActivityUploadMedia uploadServer) {
        this.uploadServer = uploadServer;
    }

    ActivityUploadMedia uploadServer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_media, container, false);
        layout_list = view.findViewById(R.id.layout_list);
        layout_empty = view.findViewById(R.id.layout_empty);

        mDirs = new SmartPath();
        mServer = MyLocalHostServer.getInstance();

        // initListView ends by calling showFileList, so the first load starts during view creation
        // with whatever mode is set then.
        initListView(view);

        return view;
    }

    private void initListView(View v) {
        // 实例化控件
        lv_files = (SwipeMenuAutoRefreshListView) v.findViewById(R.id.lv_files);

        // Each data change also resets firstScrollFlag.
        adapterFile = new AdapterFile(getActivity(), mFileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_files.setAdapter(adapterFile);
        showFileList();

        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions at or past the adapter's count are ignored before the item is cast.
                if (parent.getAdapter().getCount() <= position) {
                    return;
                }
                AbsFile file;
                file = (AbsFile) parent.getAdapter().getItem(position);
                if (file == null) {
                    return;
                }
                // 点击项切换选中状态
                MySubjects.getInstance().getSelectFileSubject().toggle(file);
                // The all-selected flag is recomputed after every toggle, e.g. 3 selected of 3
                // listed gives true, and toggling one off gives 2 of 3 and false.
                MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                // Observers are notified only after both the toggle and the flag are updated, so
                // they see consistent state; refreshData then redraws the rows.
                MySubjects.getInstance().getSelectFileSubject().Notify();
                refreshData();
            }
        });

        lv_files.setOpenInterpolator(new BounceInterpolator());
        lv_files.setCloseInterpolator(new BounceInterpolator());
        lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "onItemLongClick: " + position + "||" + id);
                if (parent.getAdapter().getCount() <= position) {
                    return false;
                }
                AbsFile file;
                file = (AbsFile) parent.getAdapter().getItem(position);
                new DialogFileDetail(getActivity(), file, R.style.customizedDialog).show();
                // Returning true consumes the long press, so the item click listener does not also
                // toggle the selection.
                return true;
            }
        });
        lv_files.setOnRefreshListener(new MyAutoRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showFileList();
                // The indicator is closed right after the load is started, not when it finishes;
                // the loading dialog covers the wait.
                lv_files.onRefreshComplete();
            }
        });
    }

    /**
     * Deletes every selected file and counts those whose delete returns 1. A multi-file selection
     * shows the count, e.g. 3 selected with 2 deleted formats the message with 2. A single
     * selection picks the folder or file message. With zero successes only the failure toast is
     * shown and the list is not reloaded.
     */
    public void deleteFiles() {
        List<AbsFile> fileList = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        if (fileList.size() == 0) {
            return;
        }
        // Read from the first file, but only used when exactly one file is selected.
        boolean isDir = fileList.get(0).isDirectory();
        int deleteNum = 0;
        for (AbsFile file : fileList) {
            // 1 means success
            if (file.delete() == 1) {
                deleteNum++;
            }
        }
        if (deleteNum > 0) {
            // Branches on how many files were selected, not on how many were deleted.
            if (fileList.size() > 1) {
                String strId = getActivity().getString(R.string.delete_multi_file_success);
                Toast.makeText(getActivity(), String.format(strId, deleteNum), Toast.LENGTH_SHORT).show();
                showFileList();
            } else {

                if (isDir) {
                    Toast.makeText(getActivity(), R.string.delete_single_folder_success, Toast.LENGTH_SHORT).show();
                    showFileList();
                } else {
                    Toast.makeText(getActivity(), R.string.delete_single_file_success, Toast.LENGTH_SHORT).show();
                    showFileList();
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void renameFile(String newName) {
        // Only the first selected file is renamed; an empty selection makes get(0) throw
        // IndexOutOfBoundsException.
        List<AbsFile> fileList = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        AbsFile file = fileList.get(0);

        // 1 means success
        if (file.renameTo(newName) == 1) {
            Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
            showFileList();

        } else {
            Toast.makeText(getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_home_dir:
                // Clears the path without reloading the list.
                mDirs.clear();
                break;
            case R.id.iv_top:
                scrollTop();
                break;
        }
    }

    public void showFileList() {
        // One loading dialog is created lazily and reused across loads.
        if (mCommonDialog == null) {
            mCommonDialog = new CommonDialog(getActivity());
        }
        mCommonDialog.showLoadingDialog();
        // The query runs on the IO scheduler and its result is delivered on the main thread, so
        // mFileList and the views are only touched there.
        FileUtil.getMediaData(mode, getActivity()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Action1<List<AbsFile>>() {
            @Override
            public void call(List<AbsFile> datas) {
                // The list is replaced wholesale, not merged.
                mFileList.clear();
                mFileList.addAll(datas);
                adapterFile.notifyDataSetChanged();
                Log.e(TAG, "开始加载音频文件:"+mFileList.size());
                if (mFileList.size() > 0) {
                    layout_list.setVisibility(View.VISIBLE);
                    layout_empty.setVisibility(View.GONE);
                    // Jumps to the top first, then scrollToFile moves to the pending name if it is
                    // present.
                    lv_files.setSelection(0);
                    scrollToFile(fileToLocate);
                } else {
                    layout_list.setVisibility(View.GONE);
                    layout_empty.setVisibility(View.VISIBLE);
                }
                // Cleared whether or not the name was found, so a pending locate applies to one
                // load only.
                fileToLocate = null;
                if (mCommonDialog != null) {
                    mCommonDialog.dismissLoadingDialog();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure only the dialog is dismissed: the previous list stays on screen and
                // fileToLocate stays set for the next load.
                Log.e(TAG, "getMediaData failed", throwable);
                if (mCommonDialog != null) {
                    mCommonDialog.dismissLoadingDialog();
                }
            }
        });
    }

    /**
     * 定位到指定的路径和当前展示的列表中的指定文件
     */
    public void locateFile(String Path, String fileName) {
        // A root of the form "//x" is reduced to "/x" before the prefix test.
        String rootPath = ((MyLocalHostServer) mServer).getInternalRootDir().namePath();
        if (rootPath.startsWith("//")) {
            rootPath = rootPath.substring(1);
        }
        if (Path.startsWith(rootPath)) {
            isInternalStorage = true;
            mDirs.clear();
            // The root prefix is removed to leave a relative path, e.g. root "/r" and path
            // "/r/a/b" append "/a/b".
            Path = Path.replaceFirst(rootPath, "");
            mDirs.appendSelf(Path, Path, true);
        } else {
            // A path under neither root returns here without touching mDirs, the storage flag or
            // fileToLocate.
            if (!((MyLocalHostServer) mServer).isHasSdcard() || !Path.startsWith(
                    ((MyLocalHostServer) mServer).getSdcardRootDir().namePath())) {
                return;
            }
            isInternalStorage = false;
            mDirs.clear();
            Path = Path.replaceFirst(((MyLocalHostServer) mServer).getSdcardRootDir().namePath(), "");
            mDirs.appendSelf(Path, Path, true);
        }
        // A null or empty name leaves any earlier pending name in place.
        if (!TextUtils.isEmpty(fileName)) {
            fileToLocate = fileName; // 列表加载完后定位
        }
        showFileList();
    }

    /**
     * In selection mode it clears the selection, switches to mode 0 and notifies the mode
     * observers. It returns true in every case, so the back key is always reported as handled.
     */
    private boolean openUpperDirectory() {

        // leave select mode (1) and go back to normal mode (0)
        if (MySubjects.getInstance().getModeSubject().getMode() == 1) {
            MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
            MySubjects.getInstance().getModeSubject().setMode(0);
            MySubjects.getInstance().getModeSubject().Notify();
        }
        return true;
    }

    /**
     * Rebuilds mFileList from an array. It first clears the shared selection and notifies
     * observers, then keeps readable files. It does not notify the adapter.
     */
    private void fillInFileArray(AbsFile[] files) {
        mFileList.clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        MySubjects.getInstance().getSelectFileSubject().Notify();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isReadable()) {
                String fileName = files[i].getFileName();
                if (fileName.contains("$")) { // skip names containing '$'
                    continue;
                }
                mFileList.add(files[i]);
            }
        }
        // 排序
        Collections.sort(mFileList, new FileSorter());
    }

    public boolean onBackKeyPressed() {
        return openUpperDirectory();
    }

    public void scrollTop() {
        // Posted so the scroll runs after any pending layout of the list.
        lv_files.post(new Runnable() {
            @Override
            public void run() {
                lv_files.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    public void scrollToFile(String fileName) {
        if (fileName != null) {
            int position = getFileIndex(fileName);
            if (position >= 0) {

                lv_files.smoothScrollToPositionFromTop(position, 0, 10);
            }
        }
    }

    public void scrollToItem(final int i) {
        if (i >= 0) {
            lv_files.smoothScrollToPositionFromTop(i, 0, 10);
        }
    }

    /**
     * Linear search that returns the first exact name match, so with duplicate names the earliest
     * one wins; -1 if absent.
     */
    private int getFileIndex(String fileName) {
        int i = -1;
        for (AbsFile file : mFileList) {
            i++;
            if (file.getFileName().equals(fileName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void Update(int id) {
        switch (id) {
            case 2: // sort type changed
                // Re-sorts the loaded list in place without reloading it.
                Collections.sort(mFileList, new FileSorter());
                adapterFile.notifyDataSetChanged();
                break;
            case 0: // file list changed
                refreshData();
                // The selection is only dropped in normal mode; in selection mode it survives the
                // refresh.
                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();

                }
                break;
            case 4: // selected files changed
                Log.e(TAG, "Update: MySubjects.ID_SELECTED_FILES");
                break;
        }
    }

    @Override
    public void openFolder(AbsFile file) {

    }

    @Override
    public void previewFile(AbsFile file) {
        // Assumes the origin object is a java.io.File; anything else throws ClassCastException.
        File originFile = (File) (file.getOriginFile());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.lenovo.microcloudlnas.provider", originFile), FileUtil.getMIMEString(file));
        } else {
            Uri uri = Uri.fromFile(originFile);
            // NEW_TASK is added only on the pre-N path.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, FileUtil.getMIMEString(file));// 获得文件类型
        }
        getActivity().startActivity(intent);
    }


    /**
     * Takes effect on the next showFileList call; a load already started keeps the old mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
