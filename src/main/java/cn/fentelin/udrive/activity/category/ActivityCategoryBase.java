/*
 * Searches the current server for files of one category and delivers the results to the screen in
 * batches. onCreate builds the layout and action bar, and picks the local or remote server. The
 * first time the window gains focus, a worker thread starts the traversal. The traversal callback
 * buffers matches and, about once a second and again at the end, posts a copy of the buffer
 * through mHandler. handleMessage then runs onFoundFiles on the main thread. onDestroy raises
 * shouldStopSearch, which breakPoint reports so the traversal can stop early.
 */
package cn.fentelin.udrive.activity.category;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityCategoryBase extends BaseActivity {
	/**
	 * Set on the first focus gain so the search thread starts only once; without it, every later
	 * focus gain would start another traversal.
	 */
	protected boolean attached = false;

	/**
	 * Message codes that mHandler switches on to pick between a batch of found files and the end
	 * of the search.
	 */
	protected final int WHAT_FILE_FOUND = 3823, WHAT_SEARCH_END = 3231;

	/**
	 * Minimum gap in milliseconds between batch posts from the traversal callback.
	 */
	private final static int UPDATE_INTERVAL = 1000;

	/**
	 * Written on the main thread in onDestroy and read on the search thread through breakPoint, so
	 * it is volatile to make the write visible across threads.
	 */
	protected volatile boolean shouldStopSearch = false;


	protected AbsServer server;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before initView, because subclasses look up their list or
		// grid with findViewById there.
		setContentView(getContentViewResId());
		initActionBar();
		initView();
		initValue();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		shouldStopSearch = true;
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		// Without an action bar the custom title and buttons are skipped; the activity still works
		// but has no back control in the bar.
		if (actionBar != null) {
			//定制ActionBar
			View customerActionBar = LayoutInflater.from(this).inflate(R.layout.action_bar_category, new LinearLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(customerActionBar);

			ImageView iv_action = (ImageView) customerActionBar.findViewById(R.id.iv_action);
			// Both the back icon and the search icon close the activity.
			iv_action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			TextView tv_title = (TextView) customerActionBar.findViewById(R.id.tv_title);
			tv_title.setText(getTitleResId());//children overwrite

			ImageView iv_search = (ImageView) customerActionBar.findViewById(R.id.iv_search);
			iv_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	abstract int getContentViewResId();

	abstract void initView();

	abstract int getTitleResId();

	void initValue() {
		// Picks the local server singleton when the current server is local, otherwise the current
		// remote server; startSearchCategory relies on server being set here.
		server = MySubjects.getInstance().getServerSubject().isCurrentLocal()?
				MyLocalHostServer.getInstance()
				:MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!attached && hasFocus) {
			attached = true;
			// The traversal runs on its own thread so the main thread stays responsive; results
			// come back only through mHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {//子线程
					startSearchCategory();
				}
			}).start();
		}
	}

	/* 开始查找分类文件：整合了本地查找和远程查找 */
	void startSearchCategory() {
		// A local server is searched from its internal root and then, if an sdcard is present,
		// from the sdcard root, one after the other on this thread. A remote server is searched
		// from its single root. Every traversal uses the same filter, breakPoint and callback.
		if (server instanceof MyLocalHostServer) {
			MyLocalHostServer mServer = (MyLocalHostServer) server;
			server.traverseSubFiles(mServer.getInternalRootDir(), getFileFilter(), breakPoint, traverseCallback);
			if (mServer.isHasSdcard()) {
				server.traverseSubFiles(mServer.getSdcardRootDir(), getFileFilter(), breakPoint, traverseCallback);
			}
		} else {
			server.traverseSubFiles(server.getRootDir(), getFileFilter(), breakPoint, traverseCallback);
		}
	}

	/**
	 * Called on the main thread with each batch; a subclass appends the batch to its own list.
	 */
	abstract void onFoundFiles(List<AbsFile> foundFiles);

	/**
	 * Called on the main thread when mHandler receives WHAT_SEARCH_END.
	 */
	abstract void onSearchEnd(List<AbsFile> allFiles);

	/**
	 * Shared by the callback's methods to measure the interval since the last batch was posted.
	 */
	private long mLastUpdateTime = 0;
	final TraverseCallback traverseCallback = new TraverseCallback() {

		//临时文件列表，当查找到0个或1个或若干文件时，通过Handler告诉主线程，避免多次告知
		private List<AbsFile> mFoundCategoryFiles = new ArrayList<>();

		@Override
		public void onTraverseBegin() {
			mLastUpdateTime = System.currentTimeMillis();
			mFoundCategoryFiles.clear();
		}

		@Override
		public void onTraversedAbsFile(AbsFile absFile) {
			//因为文件过滤了,所以每个文件都是指定类型的
			mFoundCategoryFiles.add(absFile);
			//每过1秒通知主线程一起刷新
			if (System.currentTimeMillis() - mLastUpdateTime > UPDATE_INTERVAL) {
				notifyFoundFiles();
				mLastUpdateTime = System.currentTimeMillis();
			}
		}

		@Override
		public void onTraverseEnd() {
			// Flushes whatever is still buffered when the traversal ends. The posted list may be
			// empty.
			notifyFoundFiles();
		}

		void notifyFoundFiles() {
			// Copies and then clears the buffer, so the main thread gets its own list while the
			// traversal goes on filling the buffer.
			List<AbsFile> foundList = new ArrayList<>();
			foundList.addAll(mFoundCategoryFiles);
			mFoundCategoryFiles.clear();
			//通过handler把找到的文件交给主线程
			Message message = mHandler.obtainMessage();
			message.what = WHAT_FILE_FOUND;
			message.obj = foundList;
			message.sendToTarget();
		}

	};

	abstract AbsFileFilter getFileFilter();

	final BreakPoint breakPoint = new BreakPoint() {
		@Override
		public boolean checkShouldBreak() {
			return shouldStopSearch;
		}

	};

	//该Handler直接管理UI，和子线程通信，故需要在该Handler里面操作
	@SuppressWarnings("unchecked")
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_FILE_FOUND://刷新列表
					List<AbsFile> mFiles = (List<AbsFile>) msg.obj;
					onFoundFiles(mFiles);
					break;
				case WHAT_SEARCH_END://子线程已经执行完了
					List<AbsFile> allFiles = (List<AbsFile>) msg.obj;
					onSearchEnd(allFiles);
					break;
			}
			// Codes that match neither case fall through to the default handling.
			super.handleMessage(msg);
		}

	};

}
