/*
 * Shows, in a grid, the video files stored in one remote backup folder whose name arrives as an
 * intent extra. onCreate reads the folder name, resolves the backup path and server from saved
 * configuration, builds the title bar, wires the grid and adapter, and then starts a background
 * listing. The worker thread lists the remote folder, keeps files whose extension code passes the
 * filter, and posts their path strings to mHandler. The handler appends them to the list the
 * adapter shares and refreshes the grid on the main thread. The adapter gets a StreamDownloader
 * that pulls file bytes from the server's protocol by path, and it is told whether the grid is
 * idle.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.imageutils.StreamDownloader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.adapter.AdapterRemoteVideosGrid;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivityRemoteVideos extends BaseActivity {

	/**
	 * What code that lets mHandler recognise a listing result; REMOTE_VIDEOS_RESULT is the bundle
	 * key that carries the path list.
	 */
	private static final int REMOTE_VIDEOS = 7932;
	private static final String REMOTE_VIDEOS_RESULT = "REMOTE_VIDEOS_RESULT";
	/**
	 * Extra key under which callers pass the folder name, which is used both as the bar title and
	 * as the path segment that is listed.
	 */
	public static final String FOLDER_EXTRA = "FOLDER_NAME";

	private BackupPathEntity backupPath;
	private AbsRemoteServer server;
	private String folder;
	
	private GridView gv_video;
	/**
	 * Shared with the adapter by reference; in this class it grows only inside handleMessage, on
	 * the main thread.
	 */
	private List<String> videos;

	private AdapterRemoteVideosGrid adapterRemoteVideo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_videos);
		folder = getIntent().getStringExtra(FOLDER_EXTRA);
		// Order matters: server and backupPath must exist before initView builds the downloader
		// and initData lists files, and the adapter and list must exist before the handler can
		// receive results.
		createBackupEntry();
		initActionBar();
		initView();
		initData();
	}

	private void createBackupEntry() {
		backupPath = Configurations.getBackupPathEntity(getApplicationContext());
		server = backupPath.getServer(getApplicationContext());
	}

	private void initActionBar() {
		ActionBar bar = getActionBar();
		if(bar != null) {
			// Inflating against a throwaway parent with attachToRoot false lets the layout params
			// resolve without attaching the view anywhere.
			View v = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
			// Only the custom view is shown, replacing the default title and home icon.
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        bar.setCustomView(v);
	        TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
	        tv_title.setText(folder);
	        ImageView iv_action = (ImageView) v.findViewById(R.id.iv_action);
	        iv_action.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		
	}
	
	private void initView() {
		gv_video = (GridView) findViewById(R.id.gv_videos);
		videos = new ArrayList<String>();
		// Bridges the adapter to the remote server, so every fetch goes through the server's
		// protocol and the path string serves as the file name.
		StreamDownloader imgUrlStreamMarker = new StreamDownloader() {
			@Override
			public boolean downloadToStream(String filename, OutputStream os) {
				// 从云端取文件数据
				return server.getProtocol().downloadFileToStream(filename, os);
			}

			@Override
			public String getURLString(String filename) {
				// The path is returned unchanged, so the remote path itself acts as the URL string
				// the adapter works with.
				return filename;
			}
		};
		adapterRemoteVideo = new AdapterRemoteVideosGrid(ActivityRemoteVideos.this, imgUrlStreamMarker, videos);
		gv_video.setAdapter(adapterRemoteVideo);
		gv_video.setOnScrollListener(new simpleScrollChangedListener());
		gv_video.setOnItemClickListener(new simpleItemClickListener());
	}
	
	class simpleScrollChangedListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// On idle the flag is set and the grid is refreshed so visible cells redraw; while
			// touching or flinging only the flag changes and no refresh happens.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapterRemoteVideo.setGridViewIdle(true);
				adapterRemoteVideo.notifyDataSetChanged();
			} else {
				adapterRemoteVideo.setGridViewIdle(false);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	}
	
	/**
	 * Empty body: tapping a video currently has no effect.
	 */
	class simpleItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	}
	
	private void initData() {
		// Listing goes over the network, so it runs on a worker thread and results return through
		// mHandler rather than touching views here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 分类 1：视频目录
				SmartPath serverDir = backupPath.getCategoryPath(1).appendBy(folder, folder, false);
				AbsFile[] files = server.listFiles(serverDir, new AbsFileFilter() {
					@Override
					public boolean accept(AbsFile file) {
						// Directories are rejected; only files whose extension code is one of the
						// listed values pass, and any other code is dropped.
						if(file.isDirectory()){
							return false;
						} else {
							// 只保留视频类型的文件
							int ft = FileUtil.getFileExtension(file.getFileName());
							if (ft == 13 || ft == 65 || ft == 66 || ft == 67 || ft == 68) {
								return true;
							}else {
								return false;
							}
						}
					}
				}, null);
				List<String> list = new ArrayList<String>();
				for(AbsFile f:files) {
					// namePath is what is stored, and the downloader later receives this same
					// string as its filename.
					list.add(f.getFullPath().namePath());
				}
				// 结束下载线程，发送消息给 mHandler
                Message message = mHandler.obtainMessage();
                Bundle b = new Bundle();
                // list was built as an ArrayList, so the cast holds and the bundle can carry it.
                b.putStringArrayList(REMOTE_VIDEOS_RESULT, (ArrayList<String>) list);
                message.what = REMOTE_VIDEOS;
                message.setData(b);
                message.sendToTarget();
			}
		}).start();
		
	}
	
	/**
	 * Created during field initialisation on the main thread, so the handler uses the main looper
	 * and handleMessage runs where views may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case REMOTE_VIDEOS:
            	ArrayList<String> result = msg.getData().getStringArrayList(REMOTE_VIDEOS_RESULT);
				// Results are appended rather than replacing the list; initData runs once per
				// onCreate, so each listing is added once.
				videos.addAll(result);
				adapterRemoteVideo.notifyDataSetChanged();
                break;
            default:
                break;
			}
            super.handleMessage(msg);
		}
	};
}
