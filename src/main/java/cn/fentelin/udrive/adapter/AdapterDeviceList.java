/*
 * Lists UPnP devices in a dialog, labelling each row with the device's friendly name, or with its
 * display string when that name is null. The row text turns blue when the label equals curname,
 * the name passed to the constructor.
 */
package cn.fentelin.udrive.adapter;

import cn.fentelin.udrive.R;
import cn.fentelin.upnp.entity.ClingDevice;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class AdapterDeviceList extends BaseQuickAdapter<ClingDevice, BaseViewHolder> {

	private List<Device>  list;
	private String friendName = "";
	private String curname = "";
	public AdapterDeviceList(List<ClingDevice> list,String curname) {
		super(R.layout.dialog_item_device_list, list);
		this.curname = curname;
	}

	@Override
	protected void convert(BaseViewHolder helper, ClingDevice item) {

		if(item.getDevice().getDetails()!=null){
			friendName = item.getDevice().getDetails().getFriendlyName();
		}
		// The display string is used only when friendName is still null at this point.
		if(friendName == null){
			friendName = item.getDevice().getDisplayString();
		}

		if(curname.equals(friendName))
			helper.setTextColor(R.id.select_device,getContext().getResources().getColor(R.color.blue));

		helper.setText(R.id.select_device, friendName);

	}

}
