/*
 * Shows download, upload and backup tasks in three TabHost tabs, each an expandable list with its
 * own adapter, plus an empty-state panel when TaskUtil reports no tasks of that kind. A Handler
 * runs three self-rescheduling loops at REFRESH_DELAY; each tick updates only the list of the
 * current tab, and only while that list is not scrolling, as tracked by MyScrollListener. Tab
 * changes, the fragment becoming visible again, and Update calls from the MySubjects observers all
 * recompute which of list or empty panel is shown. Two numberings coexist: currentTabIndex follows
 * tab order (0 download, 1 upload, 2 backup), while the direction passed to TaskUtil and
 * getAdapterByDirection is 0 upload, 1 download, 2 backup. Polling starts in onCreateView and
 * stops in onDestroyView; observers are attached in onCreateView and detached in onDestroy.
 */
package cn.fentelin.udrive.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.ExpandableAdapterAbsTask;
import cn.fentelin.udrive.adapter.ExpandableAdapterBackupTask;
import cn.fentelin.udrive.adapter.ExpandableAdapterDownloadTask;
import cn.fentelin.udrive.adapter.ExpandableAdapterUploadTask;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.widgets.viewgroups.TaskListView;

public class FragmentTask extends Fragment implements TabHost.OnTabChangeListener, ExpandableListView.OnChildClickListener, IObserver{
    public final static String TAG = "FragmentTask";
    private TabHost th;
    private View view;
    private LinearLayout task_empty;
    private ImageView task_empty_img;
    private TextView task_empty_tv;

    /**
     * Index in tab order, 0 download, 1 upload, 2 backup; it starts at 0, the download tab that is
     * added first.
     */
    private int currentTabIndex = 0;

    /**
     * Each kind of task has its own message code, so each polling loop can be rescheduled and
     * removed independently.
     */
    public static final int START_REFRESH_UPLOAD_TASK = 100000;
    public static final int START_REFRESH_DOWNLOAD_TASK = 100001;
    public static final int START_REFRESH_BACKUP_TASK = 100002;
    /**
     * Delay in milliseconds between two refresh ticks of the same loop.
     */
    private static final int REFRESH_DELAY = 500;

    /**
     * Tab tags; onTabChanged compares the selected tag against these to decide which list to show.
     */
    private static final String TAB_BACKUP = "TAB_BACKUP";
    private static final String TAB_DOWNLOAD = "TAB_DOWNLOAD";
    private static final String TAB_UPLOAD = "TAB_UPLOAD";

    private TaskListView lv_task_backup;//备份任务列表
    private TaskListView lv_task_download;//下载任务列表
    private TaskListView lv_task_upload;//上传任务列表
    private ExpandableAdapterBackupTask adapter_backupTask;
    private ExpandableAdapterDownloadTask adapter_downloadTask;
    private ExpandableAdapterUploadTask adapter_uploadTask;

    /**
     * True while the matching list is not being scrolled; a refresh tick skips that list's update
     * while its flag is false. isLvTransmitIdle belongs to the backup list.
     */
    private boolean isLvUploadIdle = true;
    private boolean isLvDownloadIdle = true;
    private boolean isLvTransmitIdle = true;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible again, Refressh re-applies the current tab's list or empty state,
        // since updates may have been skipped while hidden.
        if (!hidden)
            Refressh();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_task, container, false);
        task_empty_img = view.findViewById(R.id.task_empty_img);
        task_empty_tv = view.findViewById(R.id.task_empty_tv);
        th = view.findViewById(android.R.id.tabhost);
        // setup must run before addTab when the TabHost is found by id instead of being hosted by
        // a TabActivity.
        th.setup();
        task_empty = view.findViewById(R.id.task_empty);

        // The order of addTab calls is what gives download index 0, upload 1 and backup 2 in
        // currentTabIndex; setContent ties each tab to its list view id.
        th.addTab(th.newTabSpec(TAB_DOWNLOAD)
                .setIndicator(getIndicatorView(R.layout.tab_download))
                .setContent(R.id.lv_download_task));


        th.addTab(th.newTabSpec(TAB_UPLOAD)
                .setIndicator(getIndicatorView(R.layout.tab_upload))
                .setContent(R.id.lv_upload_task));

        th.addTab(th.newTabSpec(TAB_BACKUP)
                .setIndicator(getIndicatorView(R.layout.tab_backup))
                .setContent(R.id.lv_backup_task));

        th.setOnTabChangedListener(this);

        //下载任务初始化
        initDownloadListView();
        //上传任务初始化
        initUploadListView();
        //backupTask初始化
        initBackupListView();

        //监听滑动状态
        MyScrollListener listener = new MyScrollListener();
        // One listener instance serves all three lists and tells them apart by view id.
        lv_task_download.setOnScrollListener(listener);
        lv_task_upload.setOnScrollListener(listener);
        lv_task_backup.setOnScrollListener(listener);

        //启动定时刷新
        mHandler.sendEmptyMessageDelayed(START_REFRESH_UPLOAD_TASK, REFRESH_DELAY);
        // Each handled message posts itself again, so these three sends start three loops, each
        // ticking every REFRESH_DELAY milliseconds until onDestroyView removes them.
        mHandler.sendEmptyMessageDelayed(START_REFRESH_DOWNLOAD_TASK, REFRESH_DELAY);
        mHandler.sendEmptyMessageDelayed(START_REFRESH_BACKUP_TASK, REFRESH_DELAY);
        //注册监听器
        MySubjects.getInstance().getDownloadTaskSubject().Attach(this);
        // Registers this fragment so Update is called with the codes handled below; the matching
        // Detach calls are in onDestroy.
        MySubjects.getInstance().getUploadTaskSubject().Attach(this);
        MySubjects.getInstance().getBackupTaskSubject().Attach(this);
        return view;
    }


    /**
     * The groups present when the adapter is created are expanded once here, and the group arrow
     * is hidden by the null indicator.
     */
    private void initBackupListView() {
        lv_task_backup = (TaskListView) view.findViewById(R.id.lv_backup_task);
        lv_task_backup.setGroupIndicator(null);
        adapter_backupTask = new ExpandableAdapterBackupTask(getActivity());
        lv_task_backup.setAdapter(adapter_backupTask);
        lv_task_backup.setOnChildClickListener(this);
        //展开所有项
        for (int i = 0; i < adapter_backupTask.getGroupCount(); i++)
            lv_task_backup.expandGroup(i);
    }


    /**
     * Maps a direction (0 upload, 1 download, 2 backup) to its adapter; any other value gives
     * null, which onChildClick checks for.
     */
    private ExpandableAdapterAbsTask getAdapterByDirection(int direction){
        switch (direction){
            case 1:
                return adapter_downloadTask;
            case 0:
                return adapter_uploadTask;
            case 2:
                return adapter_backupTask;
            default:
                return null;
        }
    }

    private void initDownloadListView() {
        lv_task_download = (TaskListView) view.findViewById(R.id.lv_download_task);
        lv_task_download.setGroupIndicator(null);
        adapter_downloadTask = new ExpandableAdapterDownloadTask(getActivity());
        lv_task_download.setAdapter(adapter_downloadTask);
        lv_task_download.setOnChildClickListener(this);
        for (int i = 0; i < adapter_downloadTask.getGroupCount(); i++)
            lv_task_download.expandGroup(i);

    }

    /**
     * 初始化上传列表
     */
    private void initUploadListView() {
        lv_task_upload = (TaskListView) view.findViewById(R.id.lv_upload_task);
        lv_task_upload.setGroupIndicator(null);
        adapter_uploadTask = new ExpandableAdapterUploadTask(getActivity());
        lv_task_upload.setAdapter(adapter_uploadTask);
        lv_task_upload.setOnChildClickListener(this);
        for (int i = 0; i < adapter_uploadTask.getGroupCount(); i++)
            lv_task_upload.expandGroup(i);
    }

    /**
     * Once no message is pending, no handler call is left to reschedule, so all three loops stop
     * and no later tick reaches the destroyed views.
     */
    @Override
    public void onDestroyView() {
        //需要先关闭监听的handler
        mHandler.removeMessages(START_REFRESH_UPLOAD_TASK);
        mHandler.removeMessages(START_REFRESH_DOWNLOAD_TASK);
        mHandler.removeMessages(START_REFRESH_BACKUP_TASK);
        super.onDestroyView();
    }


    @Override
    public void onTabChanged(String s) {
        // Hides the other two lists, records the tab index, refreshes the adapter, and then shows
        // either the list or the empty panel. For example, selecting TAB_UPLOAD while
        // TaskUtil.isEmpty(0) is true sets currentTabIndex to 1, shows the empty panel with the
        // upload icon and no_upload text, and hides the upload list.
        if (s.equals(TAB_DOWNLOAD)) {
            lv_task_upload.setVisibility(View.GONE);
            lv_task_backup.setVisibility(View.GONE);
            currentTabIndex = 0;
            if (lv_task_download != null)
                adapter_downloadTask.notifyDataSetChanged();
            if (TaskUtil.getInstance().isEmpty(1)) {
                task_empty.setVisibility(View.VISIBLE);
                lv_task_download.setVisibility(View.GONE);
            } else {
                task_empty.setVisibility(View.GONE);
                lv_task_download.setVisibility(View.VISIBLE);
            }
            task_empty_img.setImageResource(R.drawable.icon_download);
            task_empty_tv.setText(getResources().getString(R.string.no_download));
            Log.e(TAG, "TAB_DOWNLOAD");
        } else if (s.equals(TAB_UPLOAD)) {
            lv_task_download.setVisibility(View.GONE);
            lv_task_backup.setVisibility(View.GONE);
            currentTabIndex = 1;
            if (lv_task_upload != null)
                adapter_uploadTask.notifyDataSetChanged();
            if (TaskUtil.getInstance().isEmpty(0)) {
                task_empty.setVisibility(View.VISIBLE);
                lv_task_upload.setVisibility(View.GONE);
            } else {
                task_empty.setVisibility(View.GONE);
                lv_task_upload.setVisibility(View.VISIBLE);
            }
            task_empty_img.setImageResource(R.drawable.icon_upload);
            task_empty_tv.setText(R.string.no_upload);
            Log.e(TAG, "TAB_UPLOAD");
        } else if (s.equals(TAB_BACKUP)) {
            lv_task_upload.setVisibility(View.GONE);
            lv_task_download.setVisibility(View.GONE);
            currentTabIndex = 2;
            if (lv_task_backup != null)
                adapter_backupTask.notifyDataSetChanged();
            if (TaskUtil.getInstance().isEmpty(2)) {
                task_empty.setVisibility(View.VISIBLE);
                lv_task_backup.setVisibility(View.GONE);
            } else {
                task_empty.setVisibility(View.GONE);
                lv_task_backup.setVisibility(View.VISIBLE);
            }
            task_empty_img.setImageResource(R.drawable.backups_empty);
            task_empty_tv.setText(R.string.no_backup);
            Log.e(TAG, "TAB_BACKUP");
        }
    }

    /**
     * Does the same as onTabChanged but chooses by currentTabIndex; index 0 checks isEmpty(1),
     * index 1 checks isEmpty(0), index 2 checks isEmpty(2), following the direction numbering.
     */
    private void Refressh() {
        switch (currentTabIndex) {
            case 0:
                lv_task_upload.setVisibility(View.GONE);
                lv_task_backup.setVisibility(View.GONE);
                if (TaskUtil.getInstance().isEmpty(1)) {
                    task_empty.setVisibility(View.VISIBLE);
                    lv_task_download.setVisibility(View.GONE);
                } else {
                    task_empty.setVisibility(View.GONE);
                    lv_task_download.setVisibility(View.VISIBLE);
                }
                task_empty_img.setImageResource(R.drawable.icon_download);
                task_empty_tv.setText(getResources().getString(R.string.no_download));
                adapter_downloadTask.notifyDataSetChanged();
                break;
            case 1:
                lv_task_download.setVisibility(View.GONE);
                lv_task_backup.setVisibility(View.GONE);
                if (TaskUtil.getInstance().isEmpty(0)) {
                    task_empty.setVisibility(View.VISIBLE);
                    lv_task_upload.setVisibility(View.GONE);
                } else {
                    task_empty.setVisibility(View.GONE);
                    lv_task_upload.setVisibility(View.VISIBLE);
                }
                task_empty_img.setImageResource(R.drawable.icon_upload);
                task_empty_tv.setText(R.string.no_upload);
                adapter_uploadTask.notifyDataSetChanged();
                break;
            case 2:
                lv_task_download.setVisibility(View.GONE);
                lv_task_upload.setVisibility(View.GONE);
                if (TaskUtil.getInstance().isEmpty(2)) {
                    task_empty.setVisibility(View.VISIBLE);
                    lv_task_backup.setVisibility(View.GONE);
                } else {
                    task_empty.setVisibility(View.GONE);
                    lv_task_backup.setVisibility(View.VISIBLE);
                }
                task_empty_img.setImageResource(R.drawable.backups_empty);
                task_empty_tv.setText(R.string.no_backup);
                adapter_backupTask.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Inflates a tab indicator without a parent; it needs an attached activity, so it is only
     * called from onCreateView.
     */
    public View getIndicatorView(int layoutId) {
        return getActivity().getLayoutInflater().inflate(layoutId, null);
    }


    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment; the ticks below run there and touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A backup tick refreshes through updateView2, while the download and upload ticks
                // use updateView.
                case START_REFRESH_BACKUP_TASK: {
                    if (currentTabIndex == 2) {
                        if (isLvTransmitIdle) {
                            adapter_backupTask.updateView2(lv_task_backup);
                        }
                    }
                    // The loop reschedules whether or not its tab is current; only the update
                    // itself is skipped.
                    mHandler.sendEmptyMessageDelayed(START_REFRESH_BACKUP_TASK, REFRESH_DELAY);
                    break;
                }
                case START_REFRESH_DOWNLOAD_TASK: {
                    if (currentTabIndex == 0) {
                        if (isLvDownloadIdle) {
                            adapter_downloadTask.updateView(lv_task_download);
                            // After refreshing the download rows, applies TaskUtil's speed limit
                            // to direction 1, downloads.
                            TaskUtil.getInstance().setTasksSpeedLimited(1, getContext());
                        }
                    }
                    mHandler.sendEmptyMessageDelayed(START_REFRESH_DOWNLOAD_TASK, REFRESH_DELAY);
                    break;
                }
                case START_REFRESH_UPLOAD_TASK: {
                    if (currentTabIndex == 1) {
                        if (isLvUploadIdle) {
                            adapter_uploadTask.updateView(lv_task_upload);
                            // Same for uploads: direction 0, and only while the upload tab is
                            // current and its list is idle.
                            TaskUtil.getInstance().setTasksSpeedLimited(0, getContext());
                        }
                    }
                    //发送延时消息
                    mHandler.sendEmptyMessageDelayed(START_REFRESH_UPLOAD_TASK, REFRESH_DELAY);
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 监听子列表点击事件
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        //点击已完成结果，打开文件
        //groupPosition==1  点击完成文件列表
        int direction = -1;
        // The clicked list's id gives the direction; an unknown id leaves -1 and the click does
        // nothing.
        switch (parent.getId()){
            case R.id.lv_backup_task:
                direction = 2;
                break;
            case R.id.lv_download_task:
                direction = 1;
                break;
            case R.id.lv_upload_task:
                direction = 0;
                break;
        }

        if(direction>=0){
            // Group 0 holds running tasks and is ignored; group 1 holds finished tasks, and the
            // child position indexes TaskUtil's finished list for that direction. For example,
            // tapping the third finished row of the upload list gives direction 0,
            // getFinishedTaskList(0).get(2), and adapter_uploadTask.openTaskFile on that task.
            if(groupPosition==0){
                //点击正在转输列表
            }else if(groupPosition==1){
                //点击转输完成列表
                ExpandableAdapterAbsTask adapter = getAdapterByDirection(direction);
                if(adapter!=null){
                    AbsTask bean = TaskUtil.getInstance().getFinishedTaskList(direction).get
                            (childPosition);
                    adapter.openTaskFile(bean);
                }
            }
        }

        // Always returns true, so the list treats every child click as handled.
        return true;
    }

    /**
     * 监听滑动状态
     */
    class MyScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any state other than SCROLL_STATE_IDLE, whether touch scrolling or flinging, clears
            // the list's flag until scrolling stops.
            switch (view.getId()) {
                case R.id.lv_backup_task:
                    if (scrollState == SCROLL_STATE_IDLE)
                        isLvTransmitIdle = true;
                    else
                        isLvTransmitIdle = false;
                    break;
                case R.id.lv_download_task:
                    if (scrollState == SCROLL_STATE_IDLE)
                        isLvDownloadIdle = true;
                    else
                        isLvDownloadIdle = false;
                    break;
                case R.id.lv_upload_task:
                    if (scrollState == SCROLL_STATE_IDLE)
                        isLvUploadIdle = true;
                    else
                        isLvUploadIdle = false;
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
                totalItemCount) {

        }
    }

    /**
     * Code 9 refreshes the download panel, 10 the upload panel and 11 the backup panel; any other
     * code is ignored. Each case returns early with no activity or a finishing one, and posts the
     * view work to the UI thread whatever thread Update is called on. The visible state changes
     * only when the matching tab is current.
     */
    @Override
    public void Update(int i) {
        switch (i) {
            case 9:
                if (getActivity() == null)
                    return;
                if (getActivity().isFinishing())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //任务已被全部清空 刷新界面
                        lv_task_upload.setVisibility(View.GONE);
                        // Only when the download tab is current are its adapter refreshed and its
                        // list or empty panel chosen by isEmpty(1).
                        if(currentTabIndex==0){
                            adapter_downloadTask.notifyDataSetChanged();
                            if (TaskUtil.getInstance().isEmpty(1)) {
                                task_empty.setVisibility(View.VISIBLE);
                                lv_task_download.setVisibility(View.GONE);
                            } else {
                                task_empty.setVisibility(View.GONE);
                                lv_task_download.setVisibility(View.VISIBLE);
                            }
                            task_empty_img.setImageResource(R.drawable.icon_download);
                            task_empty_tv.setText(getContext().getResources().getString(R.string.no_download));
                        }
                    }
                });
                break;
            case 10:
                if (getActivity() == null)
                    return;
                if (getActivity().isFinishing())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //任务已被全部清空 刷新界面
                        lv_task_download.setVisibility(View.GONE);
                        // Upload counterpart: runs only on tab index 1 and checks direction 0.
                        if(currentTabIndex==1){
                            adapter_uploadTask.notifyDataSetChanged();
                            if (TaskUtil.getInstance().isEmpty(0)) {
                                task_empty.setVisibility(View.VISIBLE);
                                lv_task_upload.setVisibility(View.GONE);
                            } else {
                                task_empty.setVisibility(View.GONE);
                                lv_task_upload.setVisibility(View.VISIBLE);
                            }
                            task_empty_img.setImageResource(R.drawable.icon_upload);
                            task_empty_tv.setText(R.string.no_upload);
                        }

                    }
                });
                break;
            case 11:
                if (getActivity() == null)
                    return;
                if (getActivity().isFinishing())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //任务已被全部清空 刷新界面
                        lv_task_backup.setVisibility(View.GONE);
                        // Backup counterpart: runs only on tab index 2 and checks direction 2.
                        if(currentTabIndex==2){
                            adapter_backupTask.notifyDataSetChanged();
                            if (TaskUtil.getInstance().isEmpty(2)) {
                                task_empty.setVisibility(View.VISIBLE);
                                lv_task_backup.setVisibility(View.GONE);
                            } else {
                                task_empty.setVisibility(View.GONE);
                                lv_task_backup.setVisibility(View.VISIBLE);
                            }
                            task_empty_img.setImageResource(R.drawable.backups_empty);
                            task_empty_tv.setText(R.string.no_backup);
                        }

                    }
                });
                break;
        }
    }

    /**
     * 注销监听器
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches from the three subjects that onCreateView attached to, so Update calls stop
        // once the fragment itself is destroyed.
        MySubjects.getInstance().getDownloadTaskSubject().Detach(this);
        MySubjects.getInstance().getUploadTaskSubject().Detach(this);
        MySubjects.getInstance().getBackupTaskSubject().Detach(this);
    }


}
