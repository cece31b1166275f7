/*
 * Base fragment that lists the files of one category (music, video, documents, photos or others)
 * found by walking a server's file tree off the UI thread. refreshData sets up the titles, picks
 * the local or current remote server and starts a thread that runs startTraverse. startTraverse
 * walks the local internal and optional sdcard roots, or the remote current directory, using the
 * subclass filter. Traverse callbacks batch the found files and post start, found and end messages
 * through mHandler, so the subclass hooks run on the handler's thread. Delete, rename, move and
 * copy send the selected files through RxJava chains: loading is shown on the main thread, the
 * file work runs on IO and the results come back on the main thread. A MyBreakPoint flag stops a
 * running walk, and a MyShowOperationResult flag suppresses pending results once the view is
 * hidden or destroyed.
 */
package cn.fentelin.udrive.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivitySearchCategory;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.MyAnimationDrawable;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class FragmentCategoryBase extends Fragment {
    /**
     * Delay in ms between restarts of the loading drawable; the PLAY_ANIMATION message reposts
     * itself after this delay until hideLoading removes it.
     */
    private static final int ANIMATION_DURATION = 1700;  //这个是播放loading动画的时长

    /**
     * Category codes stored in cateType; getTitle and getDrawable switch on them.
     */
    public static final int CATE_MUSIC = 1;
    public static final int CATE_VIDEO = 2;
    public static final int CATE_DOCUMENT = 3;
    public static final int CATE_OTHERS = 4;
    public static final int CATE_PHOTO = 5;

    /**
     * -1 matches no category, so until a subclass sets it getTitle returns "" and getDrawable
     * returns the generic all-files icon.
     */
    protected int cateType = -1;   //分类类型，由子类设置

    BaseAdapter adapterFile;

    protected TextView tv_title;
    protected ImageView iv_none;
    protected TextView tv_none;

    /**
     * Empty-state container shown while no batch in the current search has held a file. Like
     * iv_none and tv_none it is not assigned here, so subclasses must set it before refreshData or
     * the first WHAT_FILE_FOUND message.
     */
    protected LinearLayout ll_none;
    /**
     * Loading views looked up by initLoading and swapped by showLoading and hideLoading.
     */
    private LinearLayout layout_files;
    private FrameLayout layout_loading;
    private ImageView iv_loading;

    /**
     * Message code for the self-repeating loading animation; it must stay distinct from the other
     * what codes.
     */
    private final static int PLAY_ANIMATION = 9999;

    protected View contentView;

    /**
     * Set by refreshData to the local or current remote server; null makes startTraverse do
     * nothing.
     */
    protected AbsServer server;
    /**
     * Minimum ms between batched WHAT_FILE_FOUND posts while a traversal is running.
     */
    private static final int UPDATE_INTERVAL = 1000;
    /**
     * 关于更新UI线程操作
     */
    private final int WHAT_SEARCH_START = 2212;
    private final int WHAT_FILE_FOUND = 3823;
    private final int WHAT_SEARCH_END = 3231;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment;
     * traversal threads post here so the UI hooks run on that thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //开始搜索当前选中分类文件
                case WHAT_SEARCH_START:
                    // Resets the found flag and clears subclass data before the new search's
                    // batches arrive.
                    onSearchStart();
                    break;
                //搜索到对应类型的文件
                case WHAT_FILE_FOUND:
                    // msg.obj is a fresh list copied in notifyFoundFiles, so the subclass may keep
                    // it while the traverser clears its own buffer.
                    onFoundFiles((List<AbsFile>) msg.obj);
                    // The flag is sticky until the next search start. With batches of 3 and then 0
                    // files, the empty final batch posted by onTraverseEnd keeps the empty view
                    // hidden.
                    if(((List<AbsFile>) msg.obj).size()>0) mHasFoundFiles = true;
                    if(!mHasFoundFiles) ll_none.setVisibility(View.VISIBLE);
                    else ll_none.setVisibility(View.GONE);
                    break;
                case WHAT_SEARCH_END:
                    onSearchEnd();
                    break;
                case PLAY_ANIMATION:    //显示等待动画
                    // Replays the loading drawable, then reposts this message so the animation
                    // loops every ANIMATION_DURATION until removed.
                    MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
                    mHandler.sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain layout_loading, iv_loading and layout_files, because initLoading
        // looks them up before the subclass initView runs.
        contentView = inflater.inflate(getContentViewResId(), container, false);
        initLoading();
        initView();
        initValue();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Stops the background walk and mutes pending operation callbacks, so they do not update
        // views after the view is torn down.
        setBreakPoint();
        ignoreRemoteResult();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only hiding is handled: the walk stops, the loading loop ends and results are ignored.
        // Showing again does nothing here.
        if (hidden) {
            setBreakPoint();
            hideLoading();
            ignoreRemoteResult();
        }
        super.onHiddenChanged(hidden);
    }

    protected abstract int getContentViewResId();

    /**
     * contentView已经设置好
     */
    protected abstract void initView();

    /**
     * Optional hook that runs after initView; the default does nothing.
     */
    void initValue() {

    }

    /**
     * Called by refreshData and at every search start to drop the previously shown files.
     */
    abstract void clearData();

    /**
     * 获取过滤条件
     */
    abstract AbsFileFilter getFileFilter();

    /**
     * 搜索到文件
     */
    abstract void onFoundFiles(List<AbsFile> selectedFiles);

    abstract void onSearchEnd();

    private boolean mHasFoundFiles = false;

    /**
     * Runs on the handler thread when internalTraverse begins a walk.
     */
    private void onSearchStart() {
        mHasFoundFiles = false;
        clearData();
    }

    private void initLoading() {
        layout_loading = contentView.findViewById(R.id.layout_loading);
        iv_loading = contentView.findViewById(R.id.iv_loading);
        layout_files = contentView.findViewById(R.id.layout_files);
    }

    /**
     * Starts the animation loop and hides the file list behind the loading layout.
     */
    private void showLoading() {
        mHandler.sendEmptyMessage(PLAY_ANIMATION);
        layout_loading.setVisibility(View.VISIBLE);
        layout_files.setVisibility(View.GONE);
    }

    /**
     * Removing the pending PLAY_ANIMATION message is what ends the animation loop.
     */
    private void hideLoading() {
        mHandler.removeMessages(PLAY_ANIMATION);
        layout_files.setVisibility(View.VISIBLE);
        layout_loading.setVisibility(View.GONE);
    }

    /**
     * Maps cateType to its localized category name and returns "" for any other value; the result
     * is used in the empty-state text and the title.
     */
    public String getTitle() {
        switch (cateType){
            case CATE_DOCUMENT:
                return (String)getResources().getText(R.string.classify_documents);
            case CATE_MUSIC:
                return (String)getResources().getText(R.string.classify_musics);
            case CATE_OTHERS:
                return (String)getResources().getText(R.string.classify_others);
            case CATE_PHOTO:
                return (String)getResources().getText(R.string.image_thumbnails);
            case CATE_VIDEO:
                return (String)getResources().getText(R.string.classify_videos);
        }
        return "";
    }

    /**
     * Icon for the empty state; unknown categories fall back to the all-files icon.
     */
    public int getDrawable(){
        switch (cateType){
            case CATE_DOCUMENT:
                return R.drawable.classify_file_icon;
            case CATE_MUSIC:
                return R.drawable.classify_music_icon;
            case CATE_OTHERS:
                return R.drawable.classify_other_icon;
            case CATE_PHOTO:
                return R.drawable.classify_photography_icon;
            case CATE_VIDEO:
                return R.drawable.classify_videography_icon;
        }
        return R.drawable.classify_all_icon;
    }

    /**
     * 遍历后台线程
     */
    void startTraverse(){
        // Runs on the thread started by refreshData; with no server there is nothing to walk.
        if (server == null) return;

        // Stops any earlier walk first, so two walks do not feed the same shared callbacks at
        // once.
        setBreakPoint();
        // The local final copy keeps this walk tied to its own instance even after the field is
        // nulled or replaced by a later call.
        final MyBreakPoint breakPoint = myBreakPoint = new MyBreakPoint();

        if (server instanceof MyLocalHostServer) {
            //遍历本地两个根目录
            MyLocalHostServer localHostServer = (MyLocalHostServer) server;
            // Only internalTraverse posts WHAT_SEARCH_START, so only this walk clears the shown
            // data; both local walks share one breakpoint and stop together.
            server.traverseSubFiles(localHostServer.getInternalRootDir(), getFileFilter(), breakPoint, internalTraverse);
            if (localHostServer.isHasSdcard()) {
                // sdcardTraverse has its own buffer and sends no start message, so its batches add
                // to those from the internal root.
                server.traverseSubFiles(localHostServer.getSdcardRootDir(), getFileFilter(), breakPoint, sdcardTraverse);
            }
        } else {
            //遍历远程的对应目录
            server.traverseSubFiles(FragmentServer.nowDirs, getFileFilter(), breakPoint, internalTraverse);
        }
    }

    /**
     * Resets the list, updates the empty-state and title texts, then picks a server and walks it
     * for this category.
     */
    public void refreshData(){
        clearData();
        tv_title =(TextView)contentView.findViewById(R.id.tv_title);
        iv_none.setImageResource(getDrawable());
        // Empty-state text is built as not_yet + category title + file.
        tv_none.setText(getString(R.string.not_yet)+getTitle()+getString(R.string.file));

        //显示当前目录
        if( FragmentServer.rootpagecount == 0){     //根目录
            tv_title.setText(getString(R.string.root_direction)+getTitle());
        }
        else{
            tv_title.setText(getString(R.string.from)+FragmentServer.nowDirs.namePath()+getString(R.string.the_all)+getTitle());
        }

        // The server choice follows the shared server subject, so a switch between local and
        // remote takes effect on the next refresh.
        if (MySubjects.getInstance().getServerSubject().isCurrentLocal()) {
            server = MyLocalHostServer.getInstance();
        } else {
            server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        }
        // With no server the list stays cleared and no walk or messages follow.
        if (server == null) return;
        // startTraverse runs off the calling thread; its results reach the UI only through
        // mHandler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startTraverse();
            }
        }).start();
    }

    /**
     * 分类点击搜索按钮
     */
    public void searchFile(){
        // The current list is handed to the search activity through its static CATEGORY_DATA
        // field, not the Intent; the answer comes back in onActivityResult.
        Intent intent_search = new Intent(getContext(), ActivitySearchCategory.class);
        startActivityForResult(intent_search, REQUEST_SEARCH);
        ActivitySearchCategory.CATEGORY_DATA =  getCurrentFiles();
    }

    public abstract void notifyDataSetChanged();

    /**
     * 文件排序功能
     */
    public abstract void order();

    /**
     * 获取当前显示的文件
     */
    public abstract List<AbsFile> getCurrentFiles();

    /**
     * One instance is made per file operation; the volatile flag lets lifecycle callbacks mute
     * that operation's callbacks.
     */
    class MyShowOperationResult {
        volatile boolean shouldShow = true;
    }

    /**
     * Holds only the latest operation's flag, so ignoreRemoteResult can mute that one only; an
     * earlier operation's flag stays true.
     */
    private MyShowOperationResult myShowOperationResult;

    //遍历内部存储或远程目录
    final TraverseCallback internalTraverse = new CategoryTraverse() {
        @Override
        public void onTraverseBegin() {
            super.onTraverseBegin();
            mHandler.sendEmptyMessage(WHAT_SEARCH_START);
        }
    };
    //在SD卡内遍历
    final TraverseCallback sdcardTraverse = new CategoryTraverse();

    /**
     * Stop signal polled by the server walk through checkShouldBreak; volatile because the UI
     * thread sets it while a traversal thread reads it.
     */
    class MyBreakPoint extends BreakPoint {
        volatile boolean shouldStopSearch = false;

        @Override
        public boolean checkShouldBreak() {
            return shouldStopSearch;
        }
    }

    /**
     * Breakpoint of the walk in progress, or null once it has been stopped.
     */
    private MyBreakPoint myBreakPoint;

    /**
     * 中断后台遍历线程
     */
    private void setBreakPoint() {
        if (myBreakPoint != null) {
            myBreakPoint.shouldStopSearch = true;
            myBreakPoint = null;
        }
    }

    /**
     * 忽略尚未返回的操作结果
     */
    private void ignoreRemoteResult() {
        if (myShowOperationResult != null) {
            myShowOperationResult.shouldShow = false;
        }
    }

    public void deleteFiles() {
        // Copies the selection so later changes to the shared selection do not alter this batch.
        final List<AbsFile> selectedFileList = new ArrayList<>();
        selectedFileList.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        // With nothing selected, no loading is shown and no mode change happens.
        if (selectedFileList.size() == 0) return;

        // A fresh flag for this operation, kept locally so the subscriber checks its own instance.
        final MyShowOperationResult result = myShowOperationResult = new MyShowOperationResult();
        Observable.from(selectedFileList).
                subscribeOn(AndroidSchedulers.mainThread()).//下面的东西在主线程去订阅
                                doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        setBreakPoint();
                        showLoading();
                    }
                }).observeOn(Schedulers.io()). //删除操作在IO线程去操作
                map(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {
                        return absFile.delete() == 1;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).//回调在主线程
                                subscribe(new Subscriber<Boolean>() {
                    volatile int count;

                    @Override
                    public void onCompleted() {
                        if (result.shouldShow) {
                            String hint = getActivity().getString(R.string.delete_multi_file_success);
                            // The toast reports the number of successful deletes; for example, 3
                            // selected with 2 returning 1 gives a count of 2.
                            Toast.makeText(getActivity(), String.format(hint, count), Toast.LENGTH_SHORT).show();
                            hideLoading();
                            //设置结束多选删除
                            MySubjects.getInstance().getModeSubject().setMode(0);
                            MySubjects.getInstance().getModeSubject().Notify();
                            //操作成功后强制刷新
                            refreshData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception from any delete ends the stream; the toast shows the count
                        // reached so far, and the list is not refreshed.
                        if (result.shouldShow) {
                            String hint = getActivity().getString(R.string.delete_multi_file_success);
                            Toast.makeText(getActivity(), String.format(hint, count), Toast.LENGTH_SHORT).show();
                            hideLoading();
                            //设置结束多选删除
                            MySubjects.getInstance().getModeSubject().setMode(0);
                            MySubjects.getInstance().getModeSubject().Notify();
                        }
                    }

                    @Override
                    public void onNext(Boolean result) {
                        // Only successful deletes raise the count.
                        count += result ? 1 : 0;
                    }
                });
    }


    //重命名文件
    public void renameFile(String newName) {
        final List<AbsFile> selectedFileList = new ArrayList<>();
        selectedFileList.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        // Renaming needs exactly one selected file; any other count returns at once.
        if (selectedFileList.size() != 1) return;

        final MyShowOperationResult result = myShowOperationResult = new MyShowOperationResult();
        Observable.from(selectedFileList).
                subscribeOn(AndroidSchedulers.mainThread()).//下面的东西在主线程去订阅
                                doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        setBreakPoint();
                        showLoading();
                    }
                }).observeOn(Schedulers.io()). //重命名操作在IO线程去操作
                map(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {
                        // newName is captured by the IO step and is used as it was passed in.
                        return absFile.renameTo(newName) == 1;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).//回调在主线程
                                subscribe(new Subscriber<Boolean>() {
                    // Holds the single file's result; it stays false if no result arrives.
                    boolean success = false;

                    @Override
                    public void onCompleted() {
                        if (result.shouldShow) {
                            //关闭loading
                            hideLoading();
                            //设置结束多选重命名
                            MySubjects.getInstance().getModeSubject().setMode(0);
                            MySubjects.getInstance().getModeSubject().Notify();
                            //成功后刷新列表
                            if (success) {
                                Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                                refreshData();
                            } else {
                                Toast.makeText(getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (result.shouldShow) {
                            // On an exception the list is not refreshed.
                            Toast.makeText(getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
                            //关闭loading
                            hideLoading();
                            //设置结束多选重命名
                            MySubjects.getInstance().getModeSubject().setMode(0);
                            MySubjects.getInstance().getModeSubject().Notify();
                        }
                    }

                    @Override
                    public void onNext(Boolean result) {
                        success = result;
                    }
                });
    }

    //移动文件到目标目录
    public void moveFiles(final SmartPath newPath) {
        // Copies the selection, like deleteFiles; an empty selection returns at once.
        final List<AbsFile> selectedFileList = new ArrayList<>();
        selectedFileList.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        if (selectedFileList.size() == 0) return;

        final MyShowOperationResult result = myShowOperationResult = new MyShowOperationResult();
        Observable.from(selectedFileList).
                subscribeOn(AndroidSchedulers.mainThread()).//下面的东西在主线程去订阅
                                doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        setBreakPoint();
                        showLoading();
                    }
                }).filter(new Func1<AbsFile, Boolean>() {
            @Override
            public Boolean call(AbsFile absFile) {
                return !absFile.getFullPath().equals(newPath);
            }
        }).
                observeOn(Schedulers.io()). //移动操作在IO线程去操作
                map(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {
                        // A moveTo() return of 1 counts as success and any other value as failure.
                        return absFile.moveTo(newPath) == 1;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).//回调在主线程
                                subscribe(new Subscriber<Boolean>() {
                    volatile int successCount;
                    volatile int failedCount;

                    @Override
                    public void onCompleted() {
                        if (result.shouldShow) {
                            // The toast shows both counts, formatted as success then failure.
                            String hint = String.format(getActivity().getString(R.string.move_partial_success), successCount, failedCount);
                            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            //设置结束多选移动
                            MySubjects.getInstance().getModeSubject().setMode(0);
                            MySubjects.getInstance().getModeSubject().Notify();
                            //操作成功后强制刷新
                            refreshData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception ends the stream with the counts so far and skips the
                        // refresh.
                        if (result.shouldShow) {
                            String hint = String.format(getActivity().getString(R.string.move_partial_success), successCount, failedCount);
                            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            //设置结束多选移动
                            MySubjects.getInstance().getModeSubject().setMode(0);
                            MySubjects.getInstance().getModeSubject().Notify();
                        }
                    }

                    @Override
                    public void onNext(Boolean result) {
                        if (result) successCount++;
                        else failedCount++;
                    }
                });
    }

    //复制文件
    public void copyFiles(final SmartPath newPath) {
        // Same chain as moveFiles, but copyTo is called and the subscribe step only shows loading,
        // leaving any running walk untouched.
        final List<AbsFile> selectedFileList = new ArrayList<>();
        selectedFileList.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        if (selectedFileList.size() == 0) return;

        final MyShowOperationResult result = myShowOperationResult = new MyShowOperationResult();
        Observable.from(selectedFileList).
                subscribeOn(AndroidSchedulers.mainThread()).//下面的东西在主线程去订阅
                                doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoading();
                    }
                }).filter(new Func1<AbsFile, Boolean>() {
            @Override
            public Boolean call(AbsFile absFile) {
                // Files whose full path equals newPath are skipped before copying.
                return !absFile.getFullPath().equals(newPath);
            }
        }).
                observeOn(Schedulers.io()). //复制操作在IO线程去操作
                map(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {
                        // A copyTo() return of 1 counts as success and any other value as failure.
                        return absFile.copyTo(newPath) == 1;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).//回调在主线程
                                subscribe(new Subscriber<Boolean>() {
                    volatile int successCount;
                    volatile int failedCount;

                    @Override
                    public void onCompleted() {
                        if (result.shouldShow) {
                            // Reports success and failure counts, then refreshes the list so
                            // copies into the category show up.
                            String hint = String.format(getActivity().getString(R.string.copy_partial_success), successCount, failedCount);
                            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            //设置结束多选复制
                            MySubjects.getInstance().getModeSubject().setMode(0);
                            MySubjects.getInstance().getModeSubject().Notify();
                            //操作成功后强制刷新
                            refreshData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On an exception the counts so far are shown and no refresh follows.
                        if (result.shouldShow) {
                            String hint = String.format(getActivity().getString(R.string.copy_partial_success), successCount, failedCount);
                            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            //设置结束多选复制
                            MySubjects.getInstance().getModeSubject().setMode(0);
                            MySubjects.getInstance().getModeSubject().Notify();
                        }
                    }

                    @Override
                    public void onNext(Boolean result) {

                        if (result) successCount++;
                        else failedCount++;
                    }
                });
    }


    /**
     * 搜索框返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the search activity's RESULT_SEARCH result is acted on; requestCode is not checked,
        // and any other result does nothing.
        if (resultCode == ActivitySearchCategory.RESULT_SEARCH)//搜到了并且要定位
        {
           // Passes the name path and id path extras to the subclass to scroll to the chosen file.
           locateFile(data.getStringExtra("RESULT_NAME_PATH"),data.getStringExtra("RESULT_ID_PATH"));
        }
    }

    /**
     * 搜索框返回的定位
     * @param namepath
     * @param idpath
     */
    abstract void locateFile(String namepath, String idpath);

    /**
     * Request code for the search activity started by searchFile.
     */
    private static final int REQUEST_SEARCH = 921;

    /**
     * Per-walk accumulator called from the traversal thread; it buffers hits and flushes them to
     * mHandler at most about once per UPDATE_INTERVAL.
     */
    private class CategoryTraverse implements TraverseCallback {

        private long mLastUpdateTime = 0;
        private List<AbsFile> mFoundCategoryFiles = new ArrayList<>();

        @Override
        public void onTraverseBegin() {
            // Starting the timer here delays the first flush until more than UPDATE_INTERVAL after
            // the walk begins.
            mLastUpdateTime = System.currentTimeMillis();
            mFoundCategoryFiles.clear();
        }

        @Override
        public void onTraversedAbsFile(AbsFile absFile) {
            mFoundCategoryFiles.add(absFile);
            // Flushes only when over 1000 ms have passed; hits at 200, 900 and 1100 ms after the
            // last flush all go out together at 1100.
            if (System.currentTimeMillis() - mLastUpdateTime > UPDATE_INTERVAL) {
                notifyFoundFiles();
                mLastUpdateTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onTraverseEnd() {
            // The final flush is queued before the end message on the same handler, so the
            // subclass gets the last batch before onSearchEnd; it may be empty.
            notifyFoundFiles();
            Message message = mHandler.obtainMessage();
            message.what = WHAT_SEARCH_END;
            message.sendToTarget();
        }

        void notifyFoundFiles() {
            // A copy is posted because the buffer is cleared right after and reused by later hits.
            List<AbsFile> category = new ArrayList<>();
            category.addAll(mFoundCategoryFiles);
            Message message = mHandler.obtainMessage();
            message.what = WHAT_FILE_FOUND;
            message.obj = category;
            message.sendToTarget();
            mFoundCategoryFiles.clear();
        }
    }
}
