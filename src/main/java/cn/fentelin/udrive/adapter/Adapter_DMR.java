/*
 * Backs a list of UPnP renderer devices wrapped as ClingDevice; each row shows the device's
 * friendly name, or its display string if it has no details. nowDevice records the name of the
 * device currently connected, and a row whose shown name equals it gets a blue background. Each of
 * the four methods that change the list or that name calls notifyDataSetChanged, so the view
 * refreshes at once.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.upnp.entity.ClingDevice;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class Adapter_DMR extends BaseAdapter {
    private Context context;//上下文
    private List<ClingDevice> dmsList;//设备集
    /**
     * Empty until nowDevice(Device) is called; getView compares it as a string with each row's
     * shown name.
     */
    private String nowDevice = "";
    private int[] ResId = {R.drawable.roundedrectangle_green, R.drawable.roundedrectangle_orange, R.drawable.roundedrectangle_pink, R.drawable.roundedrectangle_blue};

    public Adapter_DMR(Context context) {
        this.context = context;
        this.dmsList = new ArrayList<>();
    }

    /**
     * 获取data
     *
     * @return
     */
    public List<ClingDevice> getDmsList() {
        return dmsList;
    }

    //向集合中添加handheld
    public void addDevice(ClingDevice device) {
        dmsList.add(device);
        Log.e("TAG","addDevice: "+dmsList.size());
        this.notifyDataSetChanged();
    }
    //检测当前连接的设备
    public void nowDevice(Device device) {
        if (device.getDetails() != null) {
            // 设备名
            nowDevice = device.getDetails().getFriendlyName();
        }
        // Uses the display string when no friendly name has been recorded.
        if ("".equals(nowDevice)) {
            // 把Details解析成人读的描述字符串，UPnP设备描述信息
            nowDevice = device.getDisplayString();
        }
        this.notifyDataSetChanged();
    }
    //向集合中添加handhelds
    public void addDevices(List<ClingDevice> devices) {
        this.dmsList.addAll(devices);
        this.notifyDataSetChanged();
    }

    //删除某一个device
    public void removeDevice(ClingDevice dms) {
        // List.remove uses equals and removes only the first matching entry.
        this.dmsList.remove(dms);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dmsList.size();
    }

    @Override
    public Object getItem(int position) {
        return dmsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when earlier devices are removed.
        return position;
    }

    class ViewHolder {
        TextView tv;
        LinearLayout ll;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        //初始化
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_dmr, null);
            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll_background);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_dmr);
            viewHolder = new ViewHolder();
            viewHolder.ll = ll;
            viewHolder.tv = tv;

            convertView.setTag(viewHolder);
        } else {
            // Recycled rows reuse the holder stored in the view's tag.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //赋值
        //如果时null，隐藏掉
        if (dmsList.get(position) == null) {
            viewHolder.ll.setVisibility(View.INVISIBLE);
            return convertView;
        }
        Device mDevice = dmsList.get(position).getDevice();
        String display = null;
        if (mDevice.getDetails() != null) {
            display = mDevice.getDetails().getFriendlyName();

        }
        if (display == null) {
            display = dmsList.get(position).getDevice().getDisplayString();
        }
        viewHolder.tv.setText(display);
        // Matching is by name, so two devices that show the same name are both highlighted.
        if (display.equals(nowDevice)) {
            convertView.setBackgroundResource(R.color.blue);
        } else {
            convertView.setBackgroundResource(R.color.transparent);
        }
        return convertView;
    }

    //清除集合
    public void clear() {
        dmsList.clear();
        this.notifyDataSetChanged();
    }
}
