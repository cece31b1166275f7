/*
 * Browses local storage as a list: a root pane offers internal storage and, when present, an SD
 * card, and choosing one shows that volume's files. The current folder is the chosen volume root
 * plus the relative path held in mDirs; openFolder adds a level, the back key removes one, and
 * showFileList relists through mServer, filters, sorts and refreshes the adapter. Delete, rename,
 * move and copy act on the shared selection in MySubjects, then relist or jump to the destination
 * with locateFile. Two floating buttons appear when scrolling stops and hide themselves through a
 * delayed Handler message.
 */
package cn.fentelin.udrive.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.fentelin.udrive.adapter.AdapterFile;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileOpen;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.widgets.controls.MyAutoRefreshListView;

import java.util.Collections;
import java.util.List;

/**
 * Title:本地文件FragmentLocal_not_update.java
 * Description:本地文件
 */
public class FragmentLocal_not_update extends FragmentFiles implements View.OnClickListener, IObserver
{
	private static final String TAG = "FragmentLocal_not_update";

	/**
	 * Message id sent delayed by showPopButtons and removed there again, so only the latest show
	 * schedules the hide.
	 */
	private static final int HIDE_POP_BUTTONS = 9898;
	/**
	 * Milliseconds before the floating buttons hide, i.e. 2 seconds after the last call to
	 * showPopButtons.
	 */
	private static final int HIDE_BUTTON_DELAY = 2000;
	private static final int REQUEST_SEARCH = 9876;

	public LinearLayout ll_root;
	private FrameLayout layout_files;
	private FrameLayout layout_list;
	private FrameLayout layout_empty;

	private LinearLayout ll_internal_storage;
	private LinearLayout ll_sdcard;

	private ImageView iv_home_dir;
	private ImageView iv_top;

	/**
	 * Re-armed on every adapter data change; the next onScroll with visible rows loads that
	 * range's images and clears it, so a fresh listing gets images without waiting for a scroll to
	 * end.
	 */
	private boolean firstScrollFlag = true;
	
	/**
	 * Picks which volume root getLocalServerPath starts from; set by the volume clicks and by
	 * locateFile.
	 */
	private boolean isInternalStorage = true;
	
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * built the fragment; only HIDE_POP_BUTTONS is acted on.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == HIDE_POP_BUTTONS)
			{
				hidePopButtons();
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_local_not_update, container, false);
		
        ll_root = view.findViewById(R.id.ll_root);

        ll_internal_storage = view.findViewById(R.id.ll_internal_storage);
        ll_internal_storage.setOnClickListener(this);
        ll_sdcard = view.findViewById(R.id.ll_sdcard);
        ll_sdcard.setOnClickListener(this);

        layout_files = view.findViewById(R.id.layout_files);
		layout_list = view.findViewById(R.id.layout_list);
		layout_empty = view.findViewById(R.id.layout_empty);
		iv_top = view.findViewById(R.id.iv_top);
		iv_home_dir = view.findViewById(R.id.iv_home_dir);
		
		iv_top.setOnClickListener(this);
		iv_home_dir.setOnClickListener(this);
		iv_top.setVisibility(View.GONE);

		// An empty mDirs means the listing sits at the volume root.
		mDirs = new SmartPath();
        mServer = MyLocalHostServer.getInstance();
        // Without a card the SD entry is hidden, so the root pane can only select internal
        // storage.
        if(!((MyLocalHostServer)mServer).isHasSdcard())
        {
            ll_sdcard.setVisibility(View.GONE);
        }

		// Must run after the layout views are found, because initListView already calls
		// showFileList, which touches layout_list, layout_empty and iv_top.
		initListView(view);
        // If the default path lies under neither volume, locateFile returns without changing panes
        // or mDirs.
        locateFile(Configurations.getDefaultLocalRootPath(), null);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * 初始化列表视图 与适配器
	 * 
	 */
	private void initListView(View view)
	{
		lv_files = view.findViewById(R.id.lv_files);
		// notifyDataSetChanged is overridden only to re-arm firstScrollFlag after each relist or
		// re-sort.
		adapterFile = new AdapterFile(getActivity(), mFileList)
		{
			@Override
			public void notifyDataSetChanged()
			{
				super.notifyDataSetChanged();
				firstScrollFlag = true;
			}
		};
		lv_files.setAdapter(adapterFile);
		showFileList();

		lv_files.setOnItemClickListener(new SimpleItemClickListener(1));

		lv_files.setOpenInterpolator(new BounceInterpolator());
		lv_files.setCloseInterpolator(new BounceInterpolator());

		lv_files.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			int imgStart;
			int imgEnd;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// 仅在普通模式下显示弹出按钮
				if(MySubjects.getInstance().getModeSubject().getMode() == 0)
				{
					// Forwards to the list's own listener so its handling keeps running next to
					// this one.
					lv_files.myOnScrollListener.onScrollStateChanged(view, scrollState);

					if(scrollState == SCROLL_STATE_IDLE)
					{
						// The top button only shows once scrolled past the first row, e.g. first
						// visible position 3 shows both buttons, position 0 only the home button.
						showPopButtons(lv_files.getFirstVisiblePosition() > 0);
					}
					else
					{
						hidePopButtons();
					}
				}

				// 加载图片
				if(scrollState == SCROLL_STATE_IDLE)
				{
					// Uses the last range recorded by onScroll, e.g. first visible 10 and 8
					// visible rows give 10 and 18.
					loadImages(imgStart, imgEnd);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				lv_files.myOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

				// 记录当前正在显示的范围, 首次滚动时加载图片
				imgStart = firstVisibleItem;
				imgEnd = firstVisibleItem + visibleItemCount;

				if(firstScrollFlag && visibleItemCount > 0)
				{
					loadImages(imgStart, imgEnd);
					firstScrollFlag = false;
				}
			}
		});

		// 弹出文件信息对话框
		lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The item comes from the parent's adapter rather than mFileList, and a null item
				// is ignored.
				AbsFile file = (AbsFile) parent.getAdapter().getItem(position);
				if(file != null)
				{
					DialogFileDetail fragment = new DialogFileDetail(getActivity(), file, R.style.customizedDialog);
					fragment.show();
				}
				// Returning true consumes the long press so no item click follows it.
				return true;
			}
		});

		// 刷新监听
		lv_files.setOnRefreshListener(new MyAutoRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The relist is synchronous, so the refresh state can be ended right after it.
				showFileList();		
				lv_files.onRefreshComplete();
			}
		});
	}

	/**
	 * 删除选中的文件
	 */
	public void deleteFiles()
	{
		// 得到被选中的文件
		List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
		
		// Whether the single-item message says folder or file is decided by the first selected
		// entry only.
		boolean deleteFolder = false;
		int succCount = 0;
		// An empty selection returns silently with no message.
		if(files.size() == 0)
		{
			return;
		}
		else if(files.get(0).isDirectory())
		{
			deleteFolder = true;
		}
		
		// 删除本地文件
		for (AbsFile serverFile : files)
		{
			// Only a return value of 1 counts as deleted; any other value is treated as a failure.
			if(serverFile.delete() == 1)
			{
				succCount++;
			}
	    }
		
		// Any success relists; with 3 selected and 2 deleted, the multi-file message is formatted
		// with 2.
		if (succCount > 0)
		{
			if (files.size() > 1)
			{
				String pattern = getActivity().getString(R.string.delete_multi_file_success);
				Toast.makeText(getActivity(), String.format(pattern, succCount), Toast.LENGTH_SHORT).show();
				showFileList();
			}
			else
			{
				if(deleteFolder)
				{
					Toast.makeText(getActivity(), R.string.delete_single_folder_success, Toast.LENGTH_SHORT).show();
					showFileList();
				}
				else
				{
					Toast.makeText(getActivity(), R.string.delete_single_file_success, Toast.LENGTH_SHORT).show();
					showFileList();
				}
			}
		}
		else
		{
			Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 重命名文件
	 */
	public void renameFile(String toFileName)
	{
		// 得到被选中的文件
		List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();

		// Only the first selected file is renamed, so the selection must hold at least one entry.
		if (files.get(0).renameTo(toFileName) == 1)
		{
			Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
			showFileList();
		}
		else
		{
			Toast.makeText(getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 移动文件到指定目录
	 */
	public void moveFile(SmartPath dstPath)
	{
		// 得到被选中的文件
		List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
		// Expects at least one selected file, since the success branches read files.get(0) to pick
		// the row to scroll to.
		int failCount = 0;
		int successCount = 0;

	    for (AbsFile absFile : files)
	    {
			if(absFile.moveTo(dstPath) == 1)
			{
				successCount++;
			}
			else
			{
				failCount++;
			}
		}
		
		// When every move succeeds, the view jumps to the destination folder and scrolls to the
		// first selected file's name.
		if(failCount == 0)
		{
			Toast.makeText(getActivity(), R.string.move_success, Toast.LENGTH_SHORT).show();
			locateFile(dstPath.namePath(), files.get(0).getFileName());
		}
		else
		{
			// E.g. 5 files with 3 moved and 2 failed shows the partial message with 3 and 2 and
			// still opens the destination.
			if(successCount == 0)
			{
				Toast.makeText(getActivity(), R.string.move_failed, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String pattern = getActivity().getString(R.string.move_partial_success);
				Toast.makeText(getActivity(), String.format(pattern, successCount, failCount), Toast.LENGTH_SHORT).show();
				locateFile(dstPath.namePath(), files.get(0).getFileName());
			}
		}
	}

	/**
	 * 拷贝文件到指定目录
	 */
	public void copyFile(SmartPath dstPath)
	{
		// Every message below needs the activity, so a detached fragment does nothing.
		if(getActivity() == null)
		{
			return;
		}
		
		// 得到被选中的文件
		List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
		int failCount = 0;
		int successCount = 0;

		for (AbsFile absFile : files)
		{
			if(absFile.copyTo(dstPath) == 1)
			{
				successCount++;
			}
			else
			{
				failCount++;
			}
	    }
		
		// Same outcome rules as moveFile: all succeeded, none succeeded, or a partial count with
		// both numbers.
		if(failCount == 0)
		{
			Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
			locateFile(dstPath.namePath(), files.get(0).getFileName());
		}
		else
		{
			if(successCount == 0)
			{
				Toast.makeText(getActivity(), R.string.copy_failed, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String pattern = getActivity().getString(R.string.copy_partial_success);
				Toast.makeText(getActivity(), String.format(pattern, successCount, failCount), Toast.LENGTH_SHORT).show();
				locateFile(dstPath.namePath(), files.get(0).getFileName());
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.iv_top:
			scrollTop();
			break;
		case R.id.iv_home_dir:
            // Returns to the volume chooser and empties mDirs so the next volume starts at its
            // root.
            ll_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);

			// 清空目录层级关系
			mDirs.clear();
			break;
        case R.id.ll_internal_storage:
            ll_root.setVisibility(View.GONE);
            layout_files.setVisibility(View.VISIBLE);

			isInternalStorage = true;
            showFileList();

            // Tells the host a volume listing is showing; with no callback set, nothing is
            // notified.
            if(backImgCallback != null)
            {
                backImgCallback.showBackImg(true);
            }
            break;
        case R.id.ll_sdcard:
            ll_root.setVisibility(View.GONE);
            layout_files.setVisibility(View.VISIBLE);

			isInternalStorage = false;
            showFileList();

            if(backImgCallback != null)
            {
                backImgCallback.showBackImg(true);
            }
            break;
        default:
            break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only result code 999 is handled, whatever the request code; the panes switch even if the
		// extras are missing.
		if(resultCode == 999)
		{
            ll_root.setVisibility(View.GONE);
            layout_files.setVisibility(View.VISIBLE);
			
			String folderNamePath = data.getStringExtra("RESULT_FOLDER_NAME_PATH");
			String fileName = data.getStringExtra("RESULT_FILE_NAME");
			
			// Both extras are required to locate a file; otherwise only the file pane is shown.
			if(!TextUtils.isEmpty(folderNamePath) && !TextUtils.isEmpty(fileName))
			{
				locateFile(folderNamePath, fileName);
			}
		}
	}

	/**
	 * 获得本地服务器路径
	 */
	private SmartPath getLocalServerPath()
	{
		SmartPath result = null;
		if(isInternalStorage)
		{
			// copy() is taken so appendSelf extends a separate path rather than the server's root
			// object.
			result = ((MyLocalHostServer)mServer).getInternalRootDir().copy();
		}
		else
		{
			result = ((MyLocalHostServer)mServer).getSdcardRootDir().copy();
		}
		// The relative folders in mDirs are appended to the volume root to form the folder being
		// listed.
		result.appendSelf(mDirs);
		return result;
	}
	
	/**
	 * 判断当前目录是否为根目录
	 */
	public boolean isCurrentDirRoot()
	{
		return mDirs.getDepth() == 0;
	}

	/**
	 * 调出文件列表页面
	 */
	public void showFileList()
	{
		SmartPath localServerPath = getLocalServerPath();
		
		// The second argument to listFiles is passed as null.
		fillInFileArray(mServer.listFiles(getLocalServerPath(), null));
		adapterFile.notifyDataSetChanged();

		if(mFileList.size() > 0)
		{
			layout_list.setVisibility(View.VISIBLE);
			layout_empty.setVisibility(View.GONE);
			// A fresh listing always starts at the first row.
			lv_files.setSelection(0);

			// Shows the home button briefly; the top button stays hidden because the list is at
			// its first row.
			showPopButtons(false);
		}
		else
		{
			layout_list.setVisibility(View.GONE);
			layout_empty.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 定位文件
	 */
	public void locateFile(String parentFolderNamePath, String fileName)
	{
		String internalRootDir = ((MyLocalHostServer)mServer).getInternalRootDir().namePath();
		// A root name path beginning with two slashes loses one, so e.g. "//a/b" is compared as
		// "/a/b".
		if(internalRootDir.startsWith("//"))
		{
			internalRootDir = internalRootDir.substring(1);
		}
		if (parentFolderNamePath.startsWith(internalRootDir))
		{
			isInternalStorage = true;
			mDirs.clear();
			// Removing the root prefix leaves the relative folders, e.g. "/a/b/c/d" under root
			// "/a/b" becomes "/c/d", which becomes the new mDirs.
			String folderNames = parentFolderNamePath.replaceFirst(internalRootDir, "");
			mDirs.appendSelf(folderNames, folderNames, true);
		}
		else if(((MyLocalHostServer)mServer).isHasSdcard() && parentFolderNamePath.startsWith(((MyLocalHostServer)mServer).getSdcardRootDir().namePath()))
		{
			isInternalStorage = false;
			mDirs.clear();
			String folderNames = parentFolderNamePath.replaceFirst(((MyLocalHostServer)mServer).getSdcardRootDir().namePath(), "");
			mDirs.appendSelf(folderNames, folderNames, true);
		}
		else
		{
			// A path under neither volume leaves the current folder, volume and panes unchanged.
			return;
		}
		
		if(backImgCallback != null)
        {
            backImgCallback.showBackImg(true);
        }
        ll_root.setVisibility(View.GONE);
        layout_files.setVisibility(View.VISIBLE);

		showFileList();
		
		// Scrolling runs after showFileList, because it searches the newly filled mFileList.
		if(!TextUtils.isEmpty(fileName))
		{
			scrollToFile(fileName);
		}
	}

	/**
	 * 进入文件夹
	 */
	@Override
	public void openFolder(AbsFile file)
	{
		// 更新目录列表
		mDirs.appendSelf(file.getFileName(), file.getFileId(), false);

		// 显示文件列表
		showFileList();
	}

	/**
	 * 返回上级目录
	 */
	private boolean openUpperDirectory()
	{
        // While the volume chooser is visible, false lets the caller handle the back key itself.
        if(ll_root.getVisibility() == View.VISIBLE)
            return false;

		if (mDirs.getDepth() > 0)
		{
			// After relisting the parent, the view scrolls to the folder just left; if it is not
			// found, scrollToItem ignores the -1.
			Pair<String, String> dir = mDirs.removeLast();
			showFileList();
			scrollToItem(getFileIndex(dir.first));
		}
		else
		{
			// At depth 0, back leaves the listing for the volume chooser and still reports the key
			// as handled.
			if(backImgCallback != null)
            {
                backImgCallback.showBackImg(false);
            }
            ll_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
		}

		return true;
	}

	/**
	 * 填充文件列表
	 */
	private void fillInFileArray(AbsFile[] folderFiles)
	{
		// 清空文件列表
		mFileList.clear();
		// The old selection refers to the previous listing, so it is cleared and observers are
		// notified before the list is refilled.
		MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
		MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
		MySubjects.getInstance().getSelectFileSubject().Notify();

		// 挨个增添文件
		for (int i = 0; i < folderFiles.length; i++)
		{
			// 过滤不予显示的文件
			if(folderFiles[i].isReadable() && !folderFiles[i].getFileName().contains("$"))
			{
				mFileList.add(folderFiles[i]);
			}
		}

		// 排序
		Collections.sort(mFileList, new FileSorter());
	}

	/**
	 * 隐藏按钮
	 */
	public void hidePopButtons()
	{
		iv_top.setVisibility(View.GONE);
		iv_home_dir.setVisibility(View.GONE);
	}

	/**
	 * 显示按钮
	 */
	public void showPopButtons(boolean showDirPane)
	{
		// Removing the pending hide restarts the 2-second timer on every call.
		mHandler.removeMessages(HIDE_POP_BUTTONS);

		iv_top.setVisibility(showDirPane ? View.VISIBLE : View.GONE);
		iv_home_dir.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
	}

	/**
	 * 返回键点击事件
	 */
	public boolean onBackKeyPressed()
	{
		return openUpperDirectory();
	}

	/**
	 * 滚动到顶部
	 */
	public void scrollTop()
	{
		// Posted to the list's queue so the scroll runs after pending layout; the 10 ms duration
		// makes it almost instant.
		lv_files.post(new Runnable()
		{
			@Override
			public void run()
			{
				lv_files.smoothScrollToPositionFromTop(0, 0, 10);
			}
		});
	}

	/**
	 * 滚动到文件位置
	 */
	public void scrollToFile(String fileName)
	{
		if(fileName != null)
		{
			int index = getFileIndex(fileName);
	
			if(index >= 0)
			{
				lv_files.smoothScrollToPositionFromTop(index, 0, 10);
			}
		}
	}

	/**
	 * 滚动到指定条目
	 */
	public void scrollToItem(int position)
	{
		if(position >= 0)
		{
			lv_files.smoothScrollToPositionFromTop(position, 0, 10);
		}
	}	
	
	/**
	 * Linear search by exact file name; returns the first match's index, or -1 when none matches.
	 */
	private int getFileIndex(String fileName)
	{
		int i = -1;
		for (AbsFile file : mFileList)
		{
			i++;
			if(file.getFileName().equals(fileName))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public void Update(int id)
	{
		// Case 2 only re-sorts and redraws the current list; case 0 reloads through refreshData
		// and, in mode 0, also clears the selection.
		switch(id)
		{
        case 2:
            Collections.sort(mFileList, new FileSorter());
            adapterFile.notifyDataSetChanged();
            break;
        case 0:
            refreshData();

            if(MySubjects.getInstance().getModeSubject().getMode() == 0)
            {
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
            }
            break;
        case 4:
            Log.e(TAG, "Update: MySubjects.ID_SELECTED_FILES");
            if(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() != 0)
            {
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 1)
                {
                    AbsFile file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
                    if (!MySubjects.getInstance().getServerSubject().isCurrentLocal()) {
                        file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
                    }
                } else
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size();
            }
            if(MySubjects.getInstance().getSelectFileSubject().isFileAllSelected())
            {

            }
            break;
		}
	}

	/**
	 * 预览文件
	 */
	@Override
	public void previewFile(AbsFile file)
	{
		// Opening is handed to FileOpen's local preview with the fragment's context.
		FileOpen fileOpen = new FileOpen(getContext());
		fileOpen.previewFile_Local(file);
	}

    /**
     * Set by the host; receives true when a volume listing is shown and false when back returns to
     * the volume chooser.
     */
    public BackImgCallback backImgCallback;

    public interface BackImgCallback
    {
        void showBackImg(boolean b);
    }

    public void setBackImgCallback(BackImgCallback backImgCallback)
    {
        this.backImgCallback = backImgCallback;
    }

    /**
     * Confirm handler for a folder-name dialog; a blank name is rejected with a message, otherwise
     * the folder is created inside the current folder.
     */
    class ConfirmCreateCallback implements DialogEditText.ConfirmCallback
	{
		@Override
		public void confirm(CharSequence result)
		{
			// Whitespace-only input is rejected, but a valid name is passed on untrimmed.
			if(result == null || TextUtils.isEmpty(result.toString().trim()))
			{
				Toast.makeText(getActivity(), R.string.error_empty_folder_name, Toast.LENGTH_SHORT).show();
				return;
			}
			
			CreateFolderCallback createFolderCallback = new CreateFolderCallback()
			{
				@Override
				public void onSuccess(SmartPath newFolderPath)
				{
					// Relists so the new folder shows in the current listing.
					showFileList();
	    			Toast.makeText(getActivity(), R.string.create_folder_success, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onFolderExists(SmartPath newFolderPath)
				{
					Toast.makeText(getActivity(), R.string.create_folder_exists, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onFailed(SmartPath newFolderPath)
				{
					Toast.makeText(getActivity(), R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
				}
			};
			mServer.createFolder(getLocalServerPath(), result.toString(), createFolderCallback);
		}
	}
}
