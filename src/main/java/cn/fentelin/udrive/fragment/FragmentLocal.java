/*
 * Implements an Android fragment that browses the device's own storage, first as a chooser between
 * internal storage and an sdcard, then as a swipe-to-delete file list. The current location is the
 * chosen volume root (isInternalStorage) plus the folders in mDirs. getLocalServerPath joins the
 * two, showFileList lists that path through mServer, filters and sorts the result into mFileList
 * and redraws the adapter. Delete, rename, move and copy act on the files held by the shared
 * selection subject, then refresh the list or jump to the target with locateFile. The hosting
 * ActivityMain forwards the back key to onBackKeyPressed, and the sort subject calls Update to
 * re-sort the list in place.
 */
package cn.fentelin.udrive.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityMain;
import cn.fentelin.udrive.activity.ActivitySearchResult;
import cn.fentelin.udrive.adapter.AdapterFile;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.popup.PopWindowConfirmPrompt;
import cn.fentelin.udrive.popup.PopWindowOrderFile;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileOpen;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.widgets.controls.MyAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.OnMenuItemClickListener;
import cn.fentelin.widgets.swipelistview.OnSwipeListener;
import cn.fentelin.widgets.swipelistview.SwipeMenu;
import cn.fentelin.widgets.swipelistview.SwipeMenuAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.SwipeMenuCreator;
import cn.fentelin.widgets.swipelistview.SwipeMenuItem;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Attaches itself to the sort subject in onCreateView and detaches in onDestroyView, so Update
 * only runs while the view exists.
 */
public class FragmentLocal extends FragmentFiles implements View.OnClickListener , IObserver {
    private static final String TAG = "FragmentLocal";
    /**
     * Request code passed to both search launches; onActivityResult checks only the result code,
     * not this value.
     */
    private static final int REQUEST_SEARCH = 9876;
    /**
     * Handler message code that hides the floating top and home buttons when it arrives.
     */
    private static final int HIDE_POP_BUTTONS = 9898;
    private static final int HIDE_BUTTON_DELAY = 2000;//隐藏按钮的延时时间
    /**
     * Set by the adapter after every data change and cleared after the first onScroll that has
     * visible rows, so images for a freshly filled list load once without waiting for the user to
     * scroll.
     */
    private boolean firstScrollFlag = true;

    private ImageView iv_search_global;
    private ImageView iv_create_folder;
    private ImageView iv_order;

    private LinearLayout ll_root;
    private LinearLayout ll_internal_storage;
    private LinearLayout ll_sdcard;
    private LinearLayout iv_search;
    private FrameLayout layout_files;
    private FrameLayout layout_list;
    private FrameLayout layout_empty;
    private ImageView iv_top;
    private ImageView iv_home_dir;

    /**
     * 区分本机的内置存储和sdcard
     */
    private boolean isInternalStorage = true;


    /**
     * Optional listener told whether the back icon should show: true when a folder list is
     * entered, false when the user returns to the storage chooser.
     */
    public BackImgCallback backImgCallback;

    /**
     * 控制返回图标显示的回调
     */
    public interface BackImgCallback {
        /**
         * Receives true when a volume's file list is opened and false when the fragment shows the
         * chooser again.
         */
        void showBackImg(boolean bool);
    }


    /**
     * Inflates the layout, wires click listeners and opens the default local root. mServer must be
     * assigned before initListView, because initListView calls showFileList, which builds its path
     * from mServer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        iv_search_global = view.findViewById(R.id.iv_search_global);
        iv_search_global.setOnClickListener(this);

        iv_create_folder = view.findViewById(R.id.iv_create_folder);
        iv_create_folder.setOnClickListener(this);
        iv_order = (ImageView) view.findViewById(R.id.iv_order);
        iv_order.setOnClickListener(this);
        iv_search = (LinearLayout) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
        ll_internal_storage = (LinearLayout) view.findViewById(R.id.ll_internal_storage);
        ll_internal_storage.setOnClickListener(this);
        ll_sdcard = (LinearLayout) view.findViewById(R.id.ll_sdcard);
        ll_sdcard.setOnClickListener(this);
        layout_files = (FrameLayout) view.findViewById(R.id.layout_files);
        layout_list = (FrameLayout) view.findViewById(R.id.layout_list);
        layout_empty = (FrameLayout) view.findViewById(R.id.layout_empty);
        iv_top = (ImageView) view.findViewById(R.id.iv_top);
        iv_home_dir = (ImageView) view.findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home_dir.setOnClickListener(this);
        iv_top.setVisibility(View.GONE);
        // Every later cast of mServer to MyLocalHostServer relies on this assignment.
        mServer = MyLocalHostServer.getInstance();
        // Without an sdcard the chooser shows only the internal storage entry; locateFile also
        // refuses sdcard paths in that case.
        if(!((MyLocalHostServer)mServer).isHasSdcard())
            ll_sdcard.setVisibility(View.GONE);

        initListView(view);
        MySubjects.getInstance().getSortSubject().Attach(this);
        // Opening the default root leaves the chooser hidden and the file list visible, with no
        // file to scroll to.
        locateFile(Configurations.getDefaultLocalRootPath(),null);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching stops sort notifications from reaching this fragment after its views are gone.
        MySubjects.getInstance().getSortSubject().Detach(this);
    }

    /**
     * Sets up the list: the adapter, the tap handler, a single delete swipe action, scroll-driven
     * image loading and pop buttons, long-press details and pull-to-refresh.
     */
    private void initListView(View view) {
        lv_files = (SwipeMenuAutoRefreshListView) view.findViewById(R.id.lv_files);
        // The overridden notifyDataSetChanged re-arms firstScrollFlag, so each list change
        // triggers one image load for the rows then visible.
        adapterFile = new AdapterFile(getActivity(), mFileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag=true;
            }
        };
        lv_files.setAdapter(adapterFile);
        //显示文件列表
        showFileList();

        // Taps go to a listener defined in the parent class; the argument 1 is passed as it
        // stands.
        lv_files.setOnItemClickListener(new SimpleItemClickListener(1));

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(R.color.main_delete_file_bg);
                // set item width
                deleteItem.setWidth(DensityUtil.dip2px(getActivity(), 55));
                // set a icon
                deleteItem.setIcon(R.drawable.list_file_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        lv_files.setMenuCreator(creator);

        // step 2. listener item click event
        lv_files.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Index 0 is the only menu item the creator adds (delete); any other index does
                // nothing.
                switch (index) {
                    case 0:
                        // delete
                        String msg = String.format(getActivity().getString(R.string.delete_confirm), mFileList.get(position).getFileName());
                        // Asks for confirmation in a popup anchored to the window's decor view
                        // before anything is deleted.
                        PopWindowConfirmPrompt.Builder book = new PopWindowConfirmPrompt.Builder(getActivity(), getActivity().getWindow().getDecorView());
                        book.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                        book.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        book.setFocusable(true);
                        PopWindowConfirmPrompt popWindowConfirmPrompt = new PopWindowConfirmPrompt(book);
                        popWindowConfirmPrompt.setTitle(msg);
                        popWindowConfirmPrompt.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // A delete counts as successful only when it returns 1. On success
                                // the folder is listed again; on failure the list stays as it was.
                                if (mFileList.get(position).delete() == 1) {
                                    Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT).show();
                                    showFileList();
                                } else
                                    Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        popWindowConfirmPrompt.show();
                        break;
                }
            }
        });

        // set SwipeListener
        lv_files.setOnSwipeListener(new OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
                Log.i(TAG, "swipe start");
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
                Log.i(TAG, "swipe end");
            }
        });

        // other setting
        lv_files.setOpenInterpolator(new BounceInterpolator());
        lv_files.setCloseInterpolator(new BounceInterpolator());
        // Wraps the list's own scroll listener so pull-to-refresh keeps working, while also
        // tracking the visible range for image loading.
        lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Visible row range from the latest onScroll, used when scrolling stops; for example,
            // first 3 with 8 visible gives start 3 and end 11.
            private int imgStart;
            private int imgEnd;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only in mode 0 are scroll-state changes forwarded to the refresh logic and the
                // pop buttons toggled: hidden while moving, shown when idle, and the top button
                // only once the first visible row is past 0.
                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    //下拉刷新
                    lv_files.myOnScrollListener.onScrollStateChanged(view, scrollState);
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                        showPopButtons(lv_files.getFirstVisiblePosition() > 0);
                    else
                        hidePopButtons();
                }
                // Images load only when scrolling settles, not on every frame, using the last
                // range recorded by onScroll.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadImages(imgStart, imgEnd);//刷新的时候需要根据起始来判断显示图片
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lv_files.myOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                imgStart = firstVisibleItem;
                imgEnd = firstVisibleItem + visibleItemCount;
                // Needs visibleItemCount > 0, because right after a data change the list may
                // report no visible rows yet; the flag stays set until rows appear.
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int location, long id) {
                // The item comes from the adapter the view reports rather than from mFileList; a
                // null item opens no dialog.
                AbsFile file = ((AbsFile) parent.getAdapter().getItem(location));
                if (file != null) {
                    new DialogFileDetail(getActivity(), file, R.style.customizedDialog).show();
                }
                // Returning true consumes the long press, so no item click fires after it.
                return true;

            }

        });
        // Pull-to-refresh re-reads the current folder synchronously, then ends the refresh state
        // straight away.
        lv_files.setOnRefreshListener(new MyAutoRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showFileList();
                lv_files.onRefreshComplete();
            }
        });
    }


    /**
     * delete the selected files
     */
    public void deleteFiles() {
        // Works on the selection subject's list; an empty selection returns before any message is
        // shown.
        List<AbsFile> selectList = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        if (selectList.size() == 0)
            return;
        /*
         * Whether the first selected item is a folder.
         */
        boolean isFolder = selectList.get(0).isDirectory();
        int succeed = 0;
        for (AbsFile fileInfo : selectList) {
            if (fileInfo.delete()== 1) {
                succeed++;
            }
        }
        // With several selected items the toast reports only the success count; for example, 3
        // selected with 2 deleted formats 2 into the message. If none succeed the list is not
        // refreshed.
        if (succeed > 0) {
            if (selectList.size() > 1) {
                String msg = getActivity().getString(R.string.delete_multi_file_success);
                msg = String.format(msg, succeed);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                showFileList();
            } else {
                if (isFolder) {
                    Toast.makeText(getActivity(), R.string.delete_single_folder_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.delete_single_file_success, Toast.LENGTH_SHORT).show();
                }
                showFileList();
            }
        } else
            Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();

    }

    /**
     * To rename the selected file which can only one.
     */
    public void renameFile(String name) {
        // Renames the first selected file, so the caller must ensure the selection is not empty.
        // get(0) on an empty list throws. A result of 1 means success.
        if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0).renameTo(name)== 1) {
            Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
            showFileList();
        } else {
            Toast.makeText(getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 单选或多选移动文件的回调
     */
    public void moveFile(SmartPath smartPath) {
        // Moves every selected file to smartPath and counts results, where 1 means success.
        List<AbsFile> selectedFiles = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        int failedNum = 0;
        int successNum = 0;
        for (AbsFile file : selectedFiles) {
            if (file.moveTo(smartPath)==1)
                successNum++;
            else
                failedNum++;
        }
        // After a full or partial success the view jumps to the target folder and scrolls to the
        // first selected file's name. That name is read as an argument before locateFile refreshes
        // the list and clears the selection.
        if (failedNum == 0) {
            Toast.makeText(getActivity(), R.string.move_success, Toast.LENGTH_SHORT).show();
            locateFile(smartPath.namePath(), selectedFiles.get(0).getFileName());
        } else {
            // Partial result example: 3 files with 1 failure formats the message with 2 and 1.
            // When every move fails, the view stays where it is.
            if (successNum == 0)
                Toast.makeText(getActivity(), R.string.move_failed, Toast.LENGTH_SHORT).show();
            else {
                String msg = getActivity().getString(R.string.move_partial_success);
                msg = String.format(msg, successNum, failedNum);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                locateFile(smartPath.namePath(), selectedFiles.get(0).getFileName());
            }
        }
    }

    /**
     * 单选或多选复制拷贝文件的回调
     */
    public void copyFile(SmartPath smartPath) {

        // Bails out when the fragment is detached, since every later step needs the activity for
        // strings and toasts.
        if (getActivity() == null)
            return;
        List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        int successNum = 0;
        int failedNum = 0;
        for (AbsFile file : files) {
            if (file.copyTo(smartPath)==1)
                successNum++;
            else
                failedNum++;
        }
        // Same outcome rules as moveFile: if all copies succeed or some succeed, the view jumps to
        // the target and scrolls to the first file's name; if none succeed, only a toast is shown.
        if (failedNum == 0) {
            Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
            locateFile(smartPath.namePath(), files.get(0).getFileName());
        } else {
            if (successNum == 0)
                Toast.makeText(getActivity(), R.string.copy_failed, Toast.LENGTH_SHORT).show();
            else {
                String msg=getActivity().getString(R.string.copy_partial_success);
                msg=String.format(msg, successNum,failedNum);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                locateFile(smartPath.namePath(), files.get(0).getFileName());
            }
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The home button returns to the storage chooser and clears mDirs, so the next volume
            // opened starts at its root.
            case R.id.iv_home_dir:
                //回到根目录
                ll_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                mDirs.clear();
                if (getActivity() != null)
                    ((ActivityMain) getActivity()).switchActionBar();
                break;
            case R.id.iv_search_global:
                //搜索范围是根目录
                Intent intent = new Intent(getActivity(), ActivitySearchResult.class);
                // The global search and the local search send the same current path and differ
                // only in IS_ROOT; KEY_ID_PATH also receives the name path.
                intent.putExtra("IS_LOCAL_SERVER", true);
                intent.putExtra("IS_ROOT", true);
                intent.putExtra("KEY_NAME_PATH", getLocalServerPath().namePath());
                intent.putExtra("KEY_ID_PATH", getLocalServerPath().namePath());
                startActivityForResult(intent, REQUEST_SEARCH);
                break;

            case R.id.iv_create_folder:
                new DialogEditText.Builder(getActivity(),R.style.customizedEditTextDialog)
                        .setTitle(R.string.create_folder)
                        .hideSubTitle()
                        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new ConfirmCreateCallback())
                        .show();
                break;

            // Opens the sort menu under the order button; the chosen order comes back through the
            // sort subject's Update(2).
            case R.id.iv_order:
                View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_order, null);
                new PopWindowOrderFile(getActivity(), iv_order, contentView, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, true).show();
                break;
            case R.id.iv_search:
                Intent intent1 = new Intent(getActivity(), ActivitySearchResult.class);
                intent1.putExtra("IS_LOCAL_SERVER", true);
                intent1.putExtra("IS_ROOT", false);
                intent1.putExtra("KEY_NAME_PATH", getLocalServerPath().namePath());
                intent1.putExtra("KEY_ID_PATH", getLocalServerPath().namePath());
                startActivityForResult(intent1, REQUEST_SEARCH);
                break;
            // Switching volume does not clear mDirs, so the listed path is the new root plus
            // whatever folders mDirs still holds.
            case R.id.ll_internal_storage:
                //切换到内置存储目录
                ll_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                isInternalStorage = true;
                //刷新目录
                showFileList();
                if (backImgCallback != null)
                    backImgCallback.showBackImg(true);
                break;
            case R.id.ll_sdcard:
                //切换到sdcard目录
                ll_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                isInternalStorage = false;
                //刷新目录
                showFileList();
                if (backImgCallback != null)
                    backImgCallback.showBackImg(true);
                break;
            case R.id.iv_top:
                scrollTop();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the search screen's RESULT_SEARCH code is handled, and data is read only in that
        // branch.
        if (resultCode == ActivitySearchResult.RESULT_SEARCH) {
            //点击搜索结果时跳转
            ll_root.setVisibility(View.GONE);
            layout_files.setVisibility(View.VISIBLE);
            // Both extras must be non-empty to navigate; otherwise the file list is shown at its
            // current location.
            String folder_path = data.getStringExtra("RESULT_FOLDER_NAME_PATH");
            String file_name = data.getStringExtra("RESULT_FILE_NAME");
            if (!TextUtils.isEmpty(folder_path) && !TextUtils.isEmpty(file_name)) {
                locateFile(folder_path, file_name);
            }
        }
    }

    /**
     * Builds the absolute path being viewed: the root of the selected volume with the folder
     * segments in mDirs appended.
     */
    private SmartPath getLocalServerPath() {
        SmartPath localServerPath;
        if (isInternalStorage) {
                localServerPath = ((MyLocalHostServer) mServer).getInternalRootDir().copy();
        } else {
                localServerPath = ((MyLocalHostServer) mServer).getSdcardRootDir().copy();
        }
        localServerPath.appendSelf(mDirs);
        return localServerPath;
    }

    /**
     * Depth 0 means the list is at the selected volume's root, not in the chooser; chooser
     * visibility is tracked separately by ll_root.
     */
    public boolean isCurrentDirRoot() {
        return (mDirs.getDepth() == 0);
    }


    /**
     * Re-lists the current folder on every call. The activity must be ActivityMain, because the
     * action bar is switched through a cast.
     */
    public void showFileList() {
        // The second argument to listFiles is passed as null.
        AbsFile[] files=mServer.listFiles(getLocalServerPath(),null);
        fillInFileArray(files);
        adapterFile.notifyDataSetChanged();
        // A non-empty list is shown from the first row with only the home button; an empty folder
        // swaps in the empty view instead.
        if (mFileList.size() > 0) {
            //show file list
            layout_list.setVisibility(View.VISIBLE);
            layout_empty.setVisibility(View.GONE);
            lv_files.setSelection(0);
            showPopButtons(false);
        } else {
            //show empty
            layout_list.setVisibility(View.GONE);
            layout_empty.setVisibility(View.VISIBLE);
        }
        ((ActivityMain) getActivity()).switchActionBar();
    }


    private void check_SD_Card() {
        Intent intentAccessSDCard = null;
        if (Build.VERSION.SDK_INT >= 24) {
            if (Build.VERSION.SDK_INT >= 24) {
                StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
//получаем StorageVolume объект
                StorageVolume volume = sm.getStorageVolume(new File(getLocalServerPath().namePath()));
                if (volume != null) {
                    intentAccessSDCard = volume.createAccessIntent(null);
                }
            }
            //Если нет доступ к SD карте, приложение просит доступ
            if (intentAccessSDCard == null)
                intentAccessSDCard = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivity(intentAccessSDCard);
        }
    }


    /**
     * 根据传过来的文件路径和文件名定位列表到该文件
     *
     * @param rootPath 全路径(即从"/"开始的以"/"分割的唯一路径)
     * @param fileName 文件名
     */
    public void locateFile(String rootPath, String fileName) {
        // Normalises a leading double slash to one, so "//x/y" becomes "/x/y", before testing
        // whether rootPath lies under internal storage.
        String strLocalInternalPath = ((MyLocalHostServer) mServer).getInternalRootDir().namePath();
        strLocalInternalPath = strLocalInternalPath.startsWith("//") ? strLocalInternalPath.substring(1) : strLocalInternalPath;
        // For a root of "/x" and rootPath "/x/Music/Rock", the root prefix is removed and
        // "/Music/Rock" is appended to mDirs, as both name and id, in one step.
        if (rootPath.startsWith(strLocalInternalPath)) {
            //切换到内置存储根目录
            isInternalStorage=true;
            mDirs.clear();
            String path=rootPath.replaceFirst(strLocalInternalPath, "");
            mDirs.appendSelf(path,path,true);
        } else {
            // A path under neither root, or an sdcard path when no sdcard exists, returns without
            // changing state or the view.
            if (!((MyLocalHostServer) mServer).isHasSdcard() || !rootPath.startsWith(((MyLocalHostServer) mServer).getSdcardRootDir().namePath()))
                return;
            isInternalStorage=false;
            mDirs.clear();
            String path=rootPath.replaceFirst(((MyLocalHostServer) mServer).getSdcardRootDir().namePath(), "");
            mDirs.appendSelf(path,path,true);
        }
        // A located path always ends up in the file list with the back icon shown, even when it is
        // a volume root.
        if (backImgCallback != null)
            backImgCallback.showBackImg(true);
        ll_root.setVisibility(View.GONE);
        layout_files.setVisibility(View.VISIBLE);
        // The list must be filled before scrollToFile, because the file index is looked up in
        // mFileList.
        showFileList();
        //定位文件
        if(!TextUtils.isEmpty(fileName))
            scrollToFile(fileName);
    }


    @Override
    public void openFolder(AbsFile file) {
        // Descends one level by appending the folder's name and id to mDirs; the refresh also
        // clears any selection.
        mDirs.appendSelf(file.getFileName(),file.getFileId(),false);
        showFileList();
    }


    /**
     * 点击返回键时返回上一级目录,
     * 如果已经显示存储根目录选择则返回false
     *
     * @return 是否已处理返回键
     */
    private boolean openUpperDirectory() {
        // Back handling order: first honour a pending return to the task page, then let the
        // activity handle back when the chooser is already showing, then pop one folder, and
        // finally leave the volume root for the chooser.
        ActivityMain mainActivity = ((ActivityMain) getActivity());
        if (mainActivity.isfromtaskpage) {
            mainActivity.isfromtaskpage = false;
            mainActivity.rb_task.setChecked(true);
            return true;
        }

        // Returning false tells the caller the fragment did not consume the back key.
        if (ll_root.getVisibility() == View.VISIBLE)//已经是根文件
            return false;

        if (mDirs.getDepth() > 0) {//一级级返回
            // For files opened with openFolder, the first item of the removed pair is the folder's
            // name. Going back from /Music/Rock lists /Music and scrolls to "Rock".
            Pair keyValuePair = mDirs.removeLast();
            //刷新目录
            showFileList();
            // getFileIndex returns -1 when the name is missing, and scrollToItem ignores negative
            // indexes.
            int index = getFileIndex((String)keyValuePair.first);
            scrollToItem(index);
        } else {//直接返回到两个根目录选择
            if (backImgCallback != null)
                backImgCallback.showBackImg(false);
            ll_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
        }
        return true;
    }


    /**
     * Replaces mFileList with the readable entries of files, resets the shared selection and sorts
     * the result.
     */
    private void fillInFileArray(AbsFile[] files) {
        mFileList.clear();
        // Clearing the selection and notifying observers on each reload keeps selected items from
        // pointing at files that are no longer listed.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        MySubjects.getInstance().getSelectFileSubject().Notify();
        for (int i = 0; i < files.length; i++) {
            // Names containing "$" are dropped; for example, "a$b" is never listed even when
            // readable.
            if (files[i].isReadable() && !files[i].getFileName().contains("$"))
                mFileList.add(files[i]);
        }
        // The same FileSorter is reapplied in Update when the sort order changes.
        Collections.sort(mFileList, new FileSorter());
    }


    /**
     * Delayed HIDE_POP_BUTTONS messages arrive here and hide the floating buttons; other message
     * codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_POP_BUTTONS) {
                hidePopButtons();
            }
            super.handleMessage(msg);
        }
    };

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home_dir.setVisibility(View.GONE);
    }

    public void showPopButtons(boolean top) {
        // Cancels any pending hide so that each call restarts the full 2000 ms timer instead of
        // hiding early.
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_home_dir.setVisibility(View.VISIBLE);
        if (top) {
            iv_top.setVisibility(View.VISIBLE);
        } else {
            iv_top.setVisibility(View.GONE);
        }
        // Both buttons hide HIDE_BUTTON_DELAY ms after the last call, unless another call resets
        // the timer.
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS,HIDE_BUTTON_DELAY);
    }


    /**
     * 对本地文件的返回键的捕获处理
     * 解决与activity的返回冲突
     *
     * @return
     */
    public boolean onBackKeyPressed() {
        // Returns true when the fragment handled back, such as moving up a folder, and false when
        // the chooser is showing and the activity should act.
        boolean openResult = openUpperDirectory();
        return openResult;
    }


    /**
     * 滚动到顶部
     */
    public void scrollTop() {
        // Posting defers the scroll until the list has handled pending layout; position 0 with
        // offset 0 over 10 ms brings the first row to the top.
        lv_files.post(new Runnable() {
            @Override
            public void run() {
                lv_files.smoothScrollToPositionFromTop(0,0,10);
            }
        });
    }


    /**
     * 滚动到指定文件
     */
    public void scrollToFile(String fileName) {
        if (fileName != null) {
            // Unknown names give -1 and no scroll; a null name is ignored.
            int index = getFileIndex(fileName);
            if (index>=0) {
                lv_files.smoothScrollToPositionFromTop(index,0,10);
            }
        }
    }



    /**
     * 滚动到指定index
     */
    public void scrollToItem(int index) {
        // Negative indexes, such as the -1 returned for a missing name, are ignored.
        if (index >=0) {
            lv_files.smoothScrollToPositionFromTop(index,0,10);
        }
    }


    /**
     * 获取列表中文件名所在的index
     *
     * @param filename
     * @return 找不到时返回-1
     */
    private int getFileIndex(String filename) {
        // The index starts at -1 and increments before each comparison, so the first row matches
        // as 0; in [a, b, c], "c" returns 2. Comparison is exact and case-sensitive.
        int index=-1;
        for (AbsFile file:mFileList){
            index++;
            if (file.getFileName().equals(filename))
                return index;
        }
        return -1;
    }


    @Override
    public void Update(int operation) {
        // Operation 2 re-sorts the rows already loaded without listing the folder again; other
        // codes are ignored.
        if (operation == 2) {
            Collections.sort(mFileList, new FileSorter());
            adapterFile.notifyDataSetChanged();
        }
    }

    @Override
    public void previewFile(AbsFile file) {
        // Local previews go through FileOpen with the fragment's context.
        FileOpen fileOpen=new FileOpen(getContext());
        fileOpen.previewFile_Local(file);
    }

    public void setBackImgCallback(BackImgCallback backImgCallback) {
        this.backImgCallback = backImgCallback;
    }

    /**
     * Creates a folder in the directory currently shown, using the name typed in the edit dialog.
     */
    class ConfirmCreateCallback implements DialogEditText.ConfirmCallback{

        @Override
        public void confirm(CharSequence text) {
            // Null, empty or whitespace-only names such as "  " are rejected. Otherwise the name
            // is passed untrimmed, so " docs " is sent as it is.
            if (text==null || TextUtils.isEmpty(text.toString().trim())){
                Toast.makeText(getActivity(), R.string.error_empty_folder_name, Toast.LENGTH_SHORT).show();
                return ;
            }
            // Only success refreshes the list; "already exists" and failure just show a toast.
            CreateFolderCallback callback=new CreateFolderCallback() {
                @Override
                public void onSuccess(SmartPath smartPath) {
                    showFileList();//如果创建文件夹成功后自己刷新下列表
                    Toast.makeText(getActivity(), R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFolderExists(SmartPath smartPath) {
                    Toast.makeText(getActivity(), R.string.create_folder_exists, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailed(SmartPath smartPath) {
                    Toast.makeText(getActivity(), R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                }
            };
            // The folder is created in getLocalServerPath evaluated now, so the directory is the
            // one visible when the user confirms the dialog.
            mServer.createFolder(getLocalServerPath(), text.toString(), callback);
        }
    }
}
