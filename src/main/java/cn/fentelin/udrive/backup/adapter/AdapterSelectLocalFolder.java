/*
 * Backs a list of local files and folders in which the user picks folders to add to a backup set.
 * Each folder is keyed by its absolute local path and mapped to a remote folder name. Two maps are
 * shared with the caller: originPathMap holds folders already backed up and is only read, while
 * newAddPathMap is edited by toggleSelection, selectAll, unSelectAll and the dialog callbacks.
 * getView shows a select icon only for folders not in originPathMap, and a click on it runs
 * toggleSelection. That method rejects a folder that is nested inside, or contains, another chosen
 * folder, and it asks the user how to resolve a clash of remote names.
 */
package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.dialog.DialogMessage;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.udrive.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterSelectLocalFolder extends BaseAdapter {
	
	private Context context;
	private List<File> fileList = new ArrayList<File>();
	private HashMap<String, String> originPathMap;  // 原有文件夹映射（不可修改）
	private HashMap<String, String> newAddPathMap;  // 新增加文件夹映射（可修改）

	/**
	 * Keeps the caller's map references rather than copies, so entries written to newAddPathMap
	 * are seen by whoever passed the map in.
	 */
	public AdapterSelectLocalFolder(Context context, List<File> fileList, HashMap<String, String> originPathMap, HashMap<String, String> newAddPathMap) {
		this.context = context;
		this.fileList = fileList;
		this.originPathMap = originPathMap;
		this.newAddPathMap = newAddPathMap;
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int i) {
		return fileList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The item id is simply the row position.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		ViewHolder holder;
		
		// A row view is inflated only once, and its child views are cached in a ViewHolder stored
		// as the tag; recycled rows reuse that holder.
		if(view == null) {
			holder = new ViewHolder();
			
			view = LayoutInflater.from(context).inflate(R.layout.item_backup_select_file_folder, null);
			ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_file_name);
			ImageView iv_select = (ImageView) view.findViewById(R.id.iv_select);
			
			holder.iv_thumbnail = iv_thumbnail;
			holder.tv_name = tv_name;
			holder.iv_select = iv_select;
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		File file = fileList.get(i);
		String path = file.getAbsolutePath();
		holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(file.getName(), file.isDirectory()));
		adjustFileName(holder.tv_name, file.getName());
		
		// Plain files and folders already backed up get no select icon. Only other folders can be
		// toggled, and one already in newAddPathMap shows its icon in the selected state.
		if(!file.isDirectory() || checkIsInOriginSet(path)) {
			holder.iv_select.setVisibility(View.INVISIBLE);
		} else {
			holder.iv_select.setVisibility(View.VISIBLE);
			holder.iv_select.setSelected(checkIsInNewAddedSet(path));
			// The listener captures this row's position and hands it to toggleSelection when
			// clicked.
			holder.iv_select.setOnClickListener(new simpleClickListener(i));
		}

		return view;
	}

	// 调整文件名显示
	private static final int NAME_TEXT_MARGINS = 110;
	private void adjustFileName(TextView tv, String originName) {
		
		int screenWidth = ScreenUtil.getScreenWidth(context);
		// The available width is the screen width minus 110 dp converted to pixels. For example, a
		// 1080 px screen at density 3 loses about 330 px, leaving about 750 px for the name before
		// it is ellipsized.
		int nameWidth = screenWidth - DensityUtil.dip2px(context, NAME_TEXT_MARGINS);
		tv.setText(TextUtil.getAdjustedEllipsizeText(tv.getPaint(), originName, nameWidth));
	}
	
	// 检查路径是否已经在原有的备份列表中
	private boolean checkIsInOriginSet(String path) {
		return FileUtil.isFolderInSetIgnoreEnding(originPathMap.keySet(), path); 
	}
	
	// 检查路径是否已经在新增的备份列表中
	private boolean checkIsInNewAddedSet(String path) {
		return FileUtil.isFolderInSetIgnoreEnding(newAddPathMap.keySet(), path); 
	}
	
	// 检查文件夹名称是否已经在备份列表中存在
	private boolean checkIsRemoteFolderNameInSet(String fileName) {
		// Compares against remote names, which are the map values, in both maps. A clash is
		// therefore found whether the name belongs to an existing backup or to a new selection.
		return originPathMap.values().contains(fileName) || newAddPathMap.values().contains(fileName);
	}
	
	// 检查是否包含上级文件夹
	private boolean checkContainsSuperiorFolder(String path) {
		
		// Each stored path is passed first and the candidate second, and the first hit in either
		// map ends the scan with true.
		for(String originPath : originPathMap.keySet()) {
			if(FileUtil.isSuperiorFolder(originPath, path)) {
				return true;
			}
		}

		for(String addedPath : newAddPathMap.keySet()) {
			if(FileUtil.isSuperiorFolder(addedPath, path)) {
				return true;
			}
		}

		return false;
	}
	
	// 检查是是否包含下级文件夹
	private boolean checkContainsSubFolder(String path) {
		
		for(String originPath : originPathMap.keySet()) {
			if(FileUtil.isSubFolder(originPath, path)) {
				return true;
			}
		}

		for(String addedPath : newAddPathMap.keySet()) {
			if(FileUtil.isSubFolder(addedPath, path)) {
				return true;
			}
		}

		return false;
	}
	
	// 选择或者取消文件夹
	public void toggleSelection(int position) {
		// The checks run in a fixed order: already backed up, already newly added (deselect),
		// nesting with a chosen folder, then name clash. Because deselection is tested before
		// nesting, a selected folder can still be deselected.
		File file = fileList.get(position);
		String path = file.getAbsolutePath();
		
		// 已经在原有的集合中，弹Toast提示，不做前台选择/取消
		if(checkIsInOriginSet(path)) {
			Toast.makeText(context, R.string.backup_add_backup_folder_already_added, Toast.LENGTH_SHORT).show();
			
		// 已经在新增加的集合中，则删除该文件夹	
		} else if(checkIsInNewAddedSet(path)) {
			newAddPathMap.remove(path);
			
		// 不在新增加的映射中，检查是否包含下级文件夹
		} else if(checkContainsSubFolder(path)) {
			promptContainsSubFolder();
			
		// 检查是否包含上级文件夹
		} else if(checkContainsSuperiorFolder(path)) {
			promptContainsSuperiorFolder();
			
		// 都没包含，直接加入
		} else {
			// The default remote name is derived from the local path by FileUtil.getFolderName.
			String remoteFolderName = FileUtil.getFolderName(path);
			// 远程已经存在同名文件夹，提示操作
			if(checkIsRemoteFolderNameInSet(remoteFolderName)) {
				// On a clash the map is not changed here; it is updated later by the dialog
				// callbacks.
				promptReduplicatedFolder(path, remoteFolderName);
			} else {
				newAddPathMap.put(path, remoteFolderName);
			}
		}
		
		// This runs even when only a toast or dialog was shown. The dialog callbacks call
		// notifyDataSetChanged again once they update the map.
		notifyDataSetChanged();
	}
	
	// 弹出包含上级文件夹提示框
	private void promptContainsSuperiorFolder() {
		new DialogMessage.Builder(context)
						.setTitle(R.string.backup_select_prompt_contains_superior_folder)
						.show();
	}
	
	// 弹出包含下级文件夹提示框
	private void promptContainsSubFolder() {
		new DialogMessage.Builder(context)
						.setTitle(R.string.backup_select_prompt_contains_sub_folder)
						.show();
	}
	
	// 弹出远程目录下文件夹存在对话框
	private void promptReduplicatedFolder(final String path, final String remoteFolderName) {

		// Cancel lets the user type a different name through promptNewDir. Confirm merges by
		// mapping this path to the existing remote name.
		final DialogAlert.CancelCallback cancelCallback = new DialogAlert.CancelCallback() {

			@Override
			public void cancel() {
				
				promptNewDir(path, remoteFolderName);
			}
		};
		
		DialogAlert.ConfirmCallback confirmCallback = new DialogAlert.ConfirmCallback() {
			
			@Override
			public void confirm() {
				
				newAddPathMap.put(path, remoteFolderName);
				notifyDataSetChanged();
			}
		};
		String title = context.getString(R.string.backup_select_prompt_dir_exists, remoteFolderName);
		new DialogAlert.Builder(context)
						.setTitle(title)
						.showSubTitle(R.string.backup_select_prompt_whether_merge)
						.showBoldText(false)
						.setCancelPrompt(R.string.backup_select_prompt_customized_dir_name)
						.setConfirmPrompt(R.string.backup_select_prompt_merge)
						.setCancelCallback(cancelCallback)
						.setConfirmCallback(confirmCallback)
						.show();
	}
	
	// 弹出新建文件夹名称提示框
	private void promptNewDir(final String path, final String remoteFolderName) {
		DialogEditText.ConfirmCallback confirmCallback = new DialogEditText.ConfirmCallback() {
			
			@Override
			public void confirm(CharSequence value) {

				// If the typed name clashes again, the flow returns to the merge-or-rename dialog
				// with the original default name. The user can cycle between the two dialogs until
				// a merge or an unused legal name is chosen.
				if(!FileUtil.isFolderLegal(value)) {  // 文件夹名称非法
					int promptInfor = R.string.create_folder_name_illegal;
					Toast.makeText(context, promptInfor, Toast.LENGTH_SHORT).show();
					
				} else if(checkIsRemoteFolderNameInSet(value.toString())) {  // 远程目录下文件夹名称已存在
					promptReduplicatedFolder(path, remoteFolderName);
				} else {
					newAddPathMap.put(path, value.toString());
					notifyDataSetChanged();
				}
			}
		};
		new DialogEditText.Builder(context)
						.setTitle(R.string.backup_select_prompt_set_new_dir)
						.showBoldText(false)
						.setContentText(remoteFolderName)
						.setConfirmCallback(confirmCallback)
						.show();
	}
	
	// 判断是否全选
	public boolean isAllSelected() {
		// Counts folders only. Returns true when every folder is either newly added or already
		// backed up, and false when there are no folders or all of them were already backed up.
		// For example, with 5 folders, 2 backed up and 3 new, 5 == 3 + 2 gives true; with only 2
		// new it gives false.
		if(fileList == null)
			return false;
		
		int allFolderCount = 0;
		int selectedCount = 0;
		int backupedCount = 0;
		
		for(int i = 0; i < fileList.size(); i ++) {
			File file = fileList.get(i);
			if(!file.isDirectory())  // 不是文件夹，直接忽略
				continue;
			
			allFolderCount ++;
			
			if(checkIsInNewAddedSet(file.getAbsolutePath())) {
				selectedCount ++;
			}
			
			if(checkIsInOriginSet(file.getAbsolutePath())) {
				backupedCount ++;
			}
		}
		if(allFolderCount == 0)
			return false;
		
		if(allFolderCount == backupedCount)
			return false;
		
		if(allFolderCount == selectedCount + backupedCount)
			return true;
		
		return false;
	}
	
	// 全选
	public boolean selectAll() {
		// Adds each eligible folder under its default folder name. At the first folder that nests
		// with a chosen one, it shows a dialog and returns false. Folders added before that stop
		// stay in newAddPathMap, and no redraw is triggered on that path. Returns true once the
		// loop finishes, even if nothing was added.
		if(fileList == null)
			return false;
		
		boolean isAdded = false;
		
		for(int i = 0; i < fileList.size(); i ++) {
			File file = fileList.get(i);
			if(!file.isDirectory())  // 不是文件夹，直接忽略
				continue;
			
			String path = file.getAbsolutePath();
			if(checkIsInOriginSet(path) || checkIsInNewAddedSet(path))  // 原有的，或者新增加的中有该文件夹，则不处理
				continue;
			
			if(checkContainsSubFolder(path)) {  // 包含下级文件夹，全选失败，弹出提示框，中止后续操作
				promptContainsSubFolder();
				return false;
			}
			
			if(checkContainsSuperiorFolder(path)) {  // 包含上级文件夹，全选失败，弹出提示框，中止后续操作
				promptContainsSuperiorFolder();
				return false;
			}
			
			String remoteFolderName = FileUtil.getFolderName(path);

			newAddPathMap.put(path, remoteFolderName);
			isAdded = true;
		}
		
		if(isAdded)
			notifyDataSetChanged();
		
		return true;
	}
	
	// 全部不选
	public void unSelectAll() {
		// Clears only the newly added folders, leaving originPathMap untouched, and skips the
		// redraw when nothing was selected.
		if(newAddPathMap == null || newAddPathMap.size() <= 0)
			return;
		
		newAddPathMap.clear();
		notifyDataSetChanged();
	}
	

	/**
	 * Holds the row position captured at bind time and forwards it to toggleSelection on click.
	 */
	class simpleClickListener implements View.OnClickListener {

		int position;
		
		public simpleClickListener(int i) {
			position = i;
		}
		
		@Override
		public void onClick(View view) {

			toggleSelection(position);
		}
	}
	
	class ViewHolder {
		ImageView iv_thumbnail;
		TextView tv_name;
		ImageView iv_select;
	}
}
