/*
 * Shows files in a dialog list, with each row giving the name, formatted modification time and a
 * type icon. The row whose file name equals nowFileName gets the suspend icon and every other row
 * gets the play icon.
 */
package cn.fentelin.udrive.adapter;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class AdapterControlList extends BaseQuickAdapter<AbsFile, BaseViewHolder> {

	private String nowFileName = "";

	private List<AbsFile> list;

	public AdapterControlList(String nowFileName,List<AbsFile> list) {
		super(R.layout.dialog_item_control_list, list);
		this.nowFileName = nowFileName;
	}

	@Override
	protected void convert(BaseViewHolder helper, AbsFile item) {

		helper.setText(R.id.item_name, item.getFileName())
                .setText(R.id.item_time, TimeUtil.getModifyTimeFormat(item.getFileTime()));

        // The match is on exact file name alone, not on the full path.
        helper.setImageResource(R.id.item_play,nowFileName.equals(item.getFileName())? R.drawable.ufile_icon_suspend: R.drawable.ufile_icon_play02);


		helper.setImageResource(R.id.item_icon, FileUtil.getResIdForExtension(item));

	}


}
