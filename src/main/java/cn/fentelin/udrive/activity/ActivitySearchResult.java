/*
 * Runs a filename search against either this device's storage or the current remote server, shows
 * the hits as they arrive, and hands the picked hit back to the calling screen. startSearch locks
 * the input, clears both lists and submits one job to a single-thread executor. That job calls the
 * server's searchFilesAt with a MyFileFilter, a MyBreakPoint and a MySearchCallback. Each hit is
 * staged in tempFileList under a one-permit semaphore, and the main-thread handler moves it into
 * fileList, which backs the adapter. MyBreakPoint stops the search after destruction or once more
 * than MAX_RESULT_NUM hits are shown. A final message carries the hit count, unlocks the input and
 * adds the footer.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterSearchFile;
import cn.fentelin.udrive.controls.MySearchBar;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.search.ActivitySearchRule;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class ActivitySearchResult extends BaseActivity {

	private static final String TAG = "ActivitySearchResult";
	//搜索的最多结果条数
	private static final int MAX_RESULT_NUM = 100;
	/**
	 * Message codes for mHandler; the END message carries the hit count in arg1.
	 */
	private static final int SEARCH_FILE_BEGIN = 9999;
	private static final int SEARCH_FILE_PROCESSING = 9998;
	private static final int SEARCH_FILE_END = 9997;

	/**
	 * Extras read from the starting intent in onCreate.
	 */
	public static final String IS_LOCAL_SERVER = "IS_LOCAL_SERVER";
	public static final String IS_ROOT = "IS_ROOT";
	public static final String KEY_NAME_PATH = "KEY_NAME_PATH";
	public static final String KEY_ID_PATH = "KEY_ID_PATH";
	
    /**
     * Extras and result code sent back when a hit deeper than Contracts.Depth is tapped.
     */
    public static final String RESULT_FOLDER_NAME_PATH = "RESULT_FOLDER_NAME_PATH";
    public static final String RESULT_FOLDER_ID_PATH = "RESULT_FOLDER_ID_PATH";
    public static final String RESULT_FILE_NAME = "RESULT_FILE_NAME";
    public static final String RESULT_FILE_ID = "RESULT_FILE_ID";
	public static final int RESULT_SEARCH = 999;

	private MySearchBar sb;
	private TextView tv_search;
	private ViewSettingItemNavigation vsin_rules;
	private ListView lv_result;
	/**
	 * Set in onDestroy and read on the search thread by MyBreakPoint and before the END message is
	 * posted.
	 */
	private boolean forceBreak = false;

	private boolean isLocalServer = false;
	private boolean isRoot = false;
	/**
	 * Name path and id path of the folder the caller was in; they pick the search start when
	 * isRoot is false.
	 */
	private String namePathContainsRoot;
	private String idPathContainsRoot;
	private AdapterSearchFile adapterSearchFile;
	/**
	 * fileList backs the adapter and is changed only on the main thread; tempFileList is filled by
	 * the search thread and drained by the handler.
	 */
	private List<AbsFile> fileList;
	private List<AbsFile> tempFileList;
	/**
	 * One permit, so the search thread's add and the handler's drain of tempFileList never
	 * overlap.
	 */
	private Semaphore semSearchedFiles = new Semaphore(1);
	private View no_more;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.search_bar), false);
		// Footer is inflated once, added after a search ends and removed at the start of the next
		// one.
		no_more = LayoutInflater.from(this).inflate(R.layout.foot_no_more, null);
		no_more.findViewById(R.id.no_more_view).setVisibility(View.GONE);
		isLocalServer = getIntent().getBooleanExtra(IS_LOCAL_SERVER, false);
		isRoot = getIntent().getBooleanExtra(IS_ROOT, false);
		namePathContainsRoot = getIntent().getStringExtra(KEY_NAME_PATH);
		idPathContainsRoot = getIntent().getStringExtra(KEY_ID_PATH);

		fileList = new ArrayList<AbsFile>();
		tempFileList = new ArrayList<AbsFile>();

		initActionBar();
		initView();
		// Filter options and the search-root choice start from the saved settings and can later be
		// changed by the rule screen.
		myFilter.caseSensitive = Configurations.isCaseSensitive();
		myFilter.wholeWordMatching = Configurations.isWholeWordMatching();
		myFilter.showFilesOnly = Configurations.isSearchFilesOnly();
		isSearchRoot = Configurations.isSearchFromRoot();
		// One worker thread, so a second submitted search waits until the current one returns.
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	protected void onDestroy() {
		// Set before shutdown; shutdown does not interrupt a running job, so the break point is
		// what makes that job stop.
		forceBreak = true;
		if(executor!=null) executor.shutdown();
		super.onDestroy();
	}

	private void initActionBar() {
		ActionBar ab = getActionBar();
		if(ab!=null){
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			// 加载自定义的布局文件
			View actionBar = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
			ab.setCustomView(actionBar);
			sb = (MySearchBar) actionBar.findViewById(R.id.sb);
			tv_search = (TextView) actionBar.findViewById(R.id.tv_search);
			tv_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSearch();
				}
			});

			ImageView iv_action = (ImageView) actionBar.findViewById(R.id.iv_action);
			iv_action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

	}

	private void initView() {
		vsin_rules = (ViewSettingItemNavigation) findViewById(R.id.vsi_rules);
		vsin_rules.setOnNavigatedListener(new ViewSettingItemNavigation.OnNavigatedListener() {
			@Override
			public void onNavigated(View v) {
				startActivityForResult(new Intent(ActivitySearchResult.this, ActivitySearchRule.class),
						REQUEST_SEARCH_RULE);
			}
		});
		vsi_di = findViewById(R.id.vsi_di);
		vsi_num = (TextView) findViewById(R.id.vsi_num);
		String topHint = null;
		// Local hint: whole phone for root, else the storage area whose root prefixes the current
		// path; if neither matches, topHint stays null.
		if (isLocalServer) {
			if (isRoot) {
				topHint = String.format(getString(R.string.search_in), getString(R.string.mobile_phone));
			} else if(namePathContainsRoot.startsWith(MyLocalHostServer.getInstance().getInternalRootDir()
					.namePath())) {
				topHint = String.format(getString(R.string.search_in), getString(R.string.internal_storage));
			} else if (MyLocalHostServer.getInstance().isHasSdcard() &&
					namePathContainsRoot.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir()
				.namePath())) {
				topHint = String.format(getString(R.string.search_in), getString(R.string.sdcard));
			}
		} else {
			// With no current remote server the screen closes before the hint or list is set up.
			if(MySubjects.getInstance().getServerSubject().getCurrentRemoteServer() == null){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.account_information_error),
						Toast.LENGTH_SHORT).show();
				ActivitySearchResult.this.finish();
				return;
			}
			String domain = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayAddress();
			if (domain.indexOf("//") != -1) {
				domain = domain.substring(domain.indexOf("//") + 2);
			}
			if (domain.indexOf("/") != -1) {
				domain = domain.substring(0,domain.indexOf("/"));
			}
			topHint = String.format(getString(R.string.search_in), domain);
		}
		sb.setHint(topHint);

		lv_result = (ListView) findViewById(R.id.lv_search_result);
		adapterSearchFile = new AdapterSearchFile(this, fileList);
		lv_result.setAdapter(adapterSearchFile);
		lv_result.setOnItemClickListener(new MyItemClickListener());
	}

	// 点击搜索结果，返回所在目录及文件信息
	class MyItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AbsFile file = fileList.get(position);
			// Hits at or above Contracts.Depth only show a toast and are not returned.
			if (file.getFullPath().getDepth() > Contracts.Depth) {
				Intent intent = new Intent();
				intent.putExtra(RESULT_FOLDER_NAME_PATH, file.getFolder().namePath());
				intent.putExtra(RESULT_FOLDER_ID_PATH, file.getFolder().idPath());
				intent.putExtra(RESULT_FILE_NAME, file.getFileName());
				intent.putExtra(RESULT_FILE_ID, file.getFileId());
				setResult(RESULT_SEARCH, intent);
				finish();
			} else {
				Toast.makeText(ActivitySearchResult.this, R.string.choose_others, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// Any Enter event other than ACTION_UP starts a search, but only while tv_search is
		// enabled, i.e. no search is running; the event still reaches super.
		if (ev.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (ev.getAction() != KeyEvent.ACTION_UP && tv_search.isEnabled()) {
				startSearch();
			}
		}
		return super.dispatchKeyEvent(ev);
	}

	private String searchStr;
	private final int REQUEST_SEARCH_RULE = 111;
	private final MyFileFilter myFilter = new MyFileFilter();
	
	private void startSearch() {
		// Removes the previous search's footer; removing a footer that isn't attached does
		// nothing.
		lv_result.removeFooterView(no_more);
		searchStr = sb.getText().toString();
		// An empty query is rejected before any state changes.
		if (TextUtils.isEmpty(searchStr)) {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.search_error),Toast.LENGTH_SHORT).show();
			return;
		}

		vsi_num.setVisibility(View.GONE);
		vsi_di.setVisibility(View.GONE);

		// Input stays disabled until the END message re-enables it.
		sb.setEnabled(false);
		tv_search.setEnabled(false);
		adapterSearchFile.setRegString(searchStr);
        // Both lists are cleared on the main thread before the job starts, so no old hit is merged
        // in.
        fileList.clear();
		tempFileList.clear();
        adapterSearchFile.notifyDataSetChanged();
		Toast.makeText(this, R.string.search_begin, Toast.LENGTH_SHORT).show();
		future = executor.submit(new Callable<Integer>() {
			@Override
			public Integer call() {
				// The query is copied into the shared filter on the worker thread just before
				// searching.
				myFilter.reg = searchStr;
				// The one-element array is summed, so the posted value is the number of results
				// that searchFilesAt returned.
				int[] indexPath = null;
				if (isLocalServer) {
					indexPath = new int[]{searchInLocal()};
				} else {
					indexPath = new int[]{searchInRemote()};
				}
				int simpleIndexInfo = 0;
				for(int each : indexPath){
					simpleIndexInfo += each;
				}
				// After onDestroy no END message is posted to the finished screen.
				if (!forceBreak){
					Message message = mHandler.obtainMessage();
					message.arg1 = simpleIndexInfo;
					message.what = SEARCH_FILE_END;
					message.sendToTarget();
				}
				return simpleIndexInfo;
			}
		});
	}
	
	Future<Integer> future;
	private ExecutorService executor;
	private boolean isSearchRoot = false;
	

	/**
	 * At root, searches internal storage and then the SD card if present, adding both counts.
	 * Otherwise it starts from the current folder, or from the storage root that holds it when
	 * isSearchRoot is set.
	 */
	private int searchInLocal() {
		int cursor = 0;
		MyLocalHostServer lhs = MyLocalHostServer.getInstance();
		AbsFile[] resultPath;
		if (isRoot) {
			resultPath = lhs.searchFilesAt(lhs.getInternalRootDir(), searchStr, myFilter, new MyBreakPoint(),
					new MySearchCallback());
			cursor += resultPath.length;
			if (lhs.isHasSdcard()) {
				resultPath = lhs.searchFilesAt(lhs.getSdcardRootDir(), searchStr, myFilter, new MyBreakPoint(),
						new MySearchCallback());
				cursor += resultPath.length;
			}
		} else {
			SmartPath temp;
			if (isSearchRoot) {
				if (namePathContainsRoot.startsWith(lhs.getInternalRootDir().namePath())) {
					temp = lhs.getInternalRootDir();
				} else if (lhs.isHasSdcard() &&
						namePathContainsRoot.startsWith(lhs.getSdcardRootDir().namePath())) {
					temp = lhs.getSdcardRootDir();
				} else {
					// The path lies under neither known root, so the search falls back to the
					// current folder.
					temp = new SmartPath(namePathContainsRoot, idPathContainsRoot, true);
				}
			} else {
				temp = new SmartPath(namePathContainsRoot, idPathContainsRoot, true);
			}
			resultPath = lhs.searchFilesAt(temp, searchStr, myFilter, new MyBreakPoint(), new MySearchCallback());
			cursor += resultPath.length;
		}

		return cursor;
	}

	/**
	 * Returns 0 when there is no current server. When searching from the current folder, the
	 * server root prefix is stripped from both paths before building the start folder. For
	 * example, root "/dav" and current "/dav/docs" give "/docs". A result of depth 0 means the
	 * server root itself.
	 */
	private int searchInRemote() {
		Log.e("", "");
		int cursor = 0;
		AbsRemoteServer ms = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
		AbsFile[] resultPath;
		if(ms!=null){
			SmartPath temp = null;
			if (isSearchRoot) {
				temp = ms.getRootDir();
			} else {
				if (TextUtils.isEmpty(ms.getRootDir().namePath())
						|| (namePathContainsRoot.startsWith(ms.getRootDir().namePath())
						&& idPathContainsRoot.startsWith(ms.getRootDir().idPath()))) {
					String first;
					String second;
					if (TextUtils.isEmpty(ms.getRootDir().namePath())) {
						first = namePathContainsRoot;
						second = idPathContainsRoot;
					} else {
						// replaceFirst treats the root path as a regular expression, not as plain
						// text.
						first = namePathContainsRoot.replaceFirst(ms.getRootDir().namePath(), "");
						second = idPathContainsRoot.replaceFirst(ms.getRootDir().idPath(), "");
					}
					SmartPath sp = new SmartPath(first, second, true);
					if (sp.getDepth() == 0) {
						temp = ms.getRootDir();
					} else {
						temp = sp;
					}
				} else {
					temp = ms.getRootDir();
				}
			}
			resultPath = ms.searchFilesAt(temp, searchStr, myFilter, new MyBreakPoint(), new MySearchCallback());
			cursor += resultPath.length;
		}

		return cursor;
	}

	class MyFileFilter implements AbsFileFilter {

		/**
		 * Defaults are replaced in onCreate, and reg is set at the start of each search.
		 */
		public String reg = "test";
		public boolean caseSensitive = false;
		public boolean wholeWordMatching = false;
		public boolean showFilesOnly = true;
		
		/**
		 * Rejects unreadable entries, and folders when showFilesOnly is set, then matches the
		 * name. Whole-word mode needs an exact match; otherwise it checks for a substring,
		 * lower-casing both sides unless caseSensitive. For example, reg "Doc" with "mydoc.txt"
		 * matches only in case-insensitive substring mode.
		 */
		public boolean accept(AbsFile f) {
			if (!f.isReadable()) {
				return false;
			}
			if(showFilesOnly&&f.isDirectory()){
				return false;
			}
			if (caseSensitive) {
				if (wholeWordMatching) {
					if (f.getFileName().equals(reg)) {
						return true;
					} else {
						return false;
					}
				} else {
					if (f.getFileName().contains(reg)) {
						return true;
					} else {
						return false;
					}
				}
			}
			if (wholeWordMatching) {
				if (f.getFileName().toLowerCase().equals(reg.toLowerCase())) {
					return true;
				} else {
					return false;
				}
			} else {
				if (f.getFileName().toLowerCase().contains(reg.toLowerCase())) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	class MyBreakPoint extends BreakPoint {
		@Override
		public boolean checkShouldBreak() {
			// fileList grows only when the handler drains hits, so staged hits not yet shown can
			// take the total past 100.
			if(forceBreak || fileList.size()>MAX_RESULT_NUM){
				return true;
			}
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only rule-screen results that carry data are used. Missing extras default to
		// case-sensitive, with the other options off. The new options apply to the next search and
		// are saved.
		if(requestCode == REQUEST_SEARCH_RULE && data!=null){
			boolean caseSensitive = data.getBooleanExtra("CASE_SENSITIVE", true);
			boolean wholeWordMatching = data.getBooleanExtra("WHOLE_WORD_MATCHING", false);
			boolean showFilesOnly = data.getBooleanExtra("SHOW_FILES_ONLY", false);
			//是查找整个服务器还是查找搜索处目录下
			isSearchRoot = data.getBooleanExtra("IS_SEARCH_ROOT", false);

			myFilter.caseSensitive = caseSensitive;
			myFilter.wholeWordMatching = wholeWordMatching;
			myFilter.showFilesOnly = showFilesOnly;
			Configurations.setCaseSensitive(caseSensitive, this);
			Configurations.setWholeWordMatching(wholeWordMatching, this);
			Configurations.setSearchFilesOnly(showFilesOnly, this);
			Configurations.setSearchFromRoot(isSearchRoot, this);

		}
	}
	
	private class MySearchCallback implements SearchCallback {
		@Override
		public void onFindAbsFile(AbsFile file) {
			try {
				semSearchedFiles.acquire();
				tempFileList.add(file);
				mHandler.sendEmptyMessage(SEARCH_FILE_PROCESSING);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				semSearchedFiles.release();
			}
		}
		@Override
		public void onSearchBegin() {
		}

		@Override
		public void onSearchEnd() {
			Log.i(TAG, "SEARCH END");
		}
	}
	
	private TextView vsi_num;
	private View vsi_di;
	
	/**
	 * Built when the activity is constructed on the main thread, so all message handling and
	 * adapter updates happen there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_FILE_PROCESSING:
				try {
					// Moves every staged hit into the visible list and refreshes the adapter while
					// holding the permit.
					semSearchedFiles.acquire();
					fileList.addAll(tempFileList);
					Log.e(TAG,"handleMessage: "+tempFileList.size());
					tempFileList.clear();
					adapterSearchFile.notifyDataSetChanged();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					semSearchedFiles.release();
				}
				break;
			case SEARCH_FILE_BEGIN:
				try {
					semSearchedFiles.acquire();
					fileList.clear();
					tempFileList.clear();
					adapterSearchFile.notifyDataSetChanged();
					Toast.makeText(ActivitySearchResult.this,R.string.search_begin,Toast.LENGTH_SHORT).show();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					semSearchedFiles.release();
				}
				break;
			case SEARCH_FILE_END:
				// Unlocks the input, shows the count and adds the footer as a non-selectable item.
				sb.setEnabled(true);
				tv_search.setEnabled(true);
				String numText = getString(R.string.search_end, msg.arg1);
				vsi_num.setVisibility(View.VISIBLE);
				vsi_di.setVisibility(View.VISIBLE);
				vsi_num.setText(getString(R.string.search_end, msg.arg1));
				lv_result.addFooterView(no_more, null, false);
				Toast.makeText(ActivitySearchResult.this, numText, Toast.LENGTH_SHORT).show();
				
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}
