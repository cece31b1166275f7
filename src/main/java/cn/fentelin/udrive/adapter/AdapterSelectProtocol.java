/*
 * Backs a list of optional protocols, each row with a check mark, keeping one boolean per entry of
 * Constants.OPTIONAL_PROTOCOL_PORTS at the same index. All protocols start enabled.
 * setEnabledProtocols loads a set of ports, switchValue flips one row, and getEnabledProtocols
 * reads the enabled ports back out in the order of the constants.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Constants;

public class AdapterSelectProtocol extends BaseAdapter {
    
    private LayoutInflater inflater;
    
    /**
     * Parallel to OPTIONAL_PROTOCOL_PORTS, and read by position alongside OPTIONAL_PROTOCOL_NAMES
     * in getView.
     */
    private boolean [] values = new boolean[Constants.OPTIONAL_PROTOCOL_PORTS.length];
    
    public AdapterSelectProtocol(Context context) {
        this.inflater = LayoutInflater.from(context);
        for (int i = 0; i < values.length; i++) {
            values[i] = true;
        }
    }
    
    @Override
    public int getCount() {
        return Constants.OPTIONAL_PROTOCOL_PORTS.length;
    }

    @Override
    public Object getItem(int position) {
        return Constants.OPTIONAL_PROTOCOL_PORTS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_scan_protocols, null);
            ImageView iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
            TextView tv_protocol = (TextView) convertView.findViewById(R.id.tv_protocol);
            holder = new ViewHolder();
            holder.iv_select = iv_select;
            holder.tv_protocol = tv_protocol;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.iv_select.setSelected(values[position]);
        holder.tv_protocol.setText(Constants.OPTIONAL_PROTOCOL_NAMES[position]);
        return convertView;
    }
    
    /**
     * Enables exactly the listed ports and disables the rest. Ports not in OPTIONAL_PROTOCOL_PORTS
     * are ignored, and duplicates have no extra effect. It does not refresh the list itself.
     */
    public void setEnabledProtocols(int [] ports) {
        for (int i = 0; i < Constants.OPTIONAL_PROTOCOL_PORTS.length; i++) {
            int port = Constants.OPTIONAL_PROTOCOL_PORTS[i];
            values[i] = false;
            for (int tp : ports) {
                if (port == tp) {
                    values[i] = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Counts first to size the array, then fills it. For example, values {true, false, true} give
     * the ports at index 0 and 2, in that order.
     */
    public int[] getEnabledProtocols() {
        int count = 0;
        for (boolean select : values) {
            if (select) {
                count++;
            }
        }
        int [] usabledPorts = new int[count];
        count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i]) {
                usabledPorts[count] = Constants.OPTIONAL_PROTOCOL_PORTS[i];
                count += 1;
            }
        }
        return usabledPorts;
    }
    
    class ViewHolder {
        ImageView iv_select;
        TextView tv_protocol;
    }
    
    /**
     * Flips one row's flag and redraws the list.
     */
    public void switchValue(int position) {
        values[position] = !values[position];
        notifyDataSetChanged();
    }
}
