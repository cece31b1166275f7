/*
 * Shows the chosen FTP security protocol as text. A tap opens a popup listing the
 * security_protocols string array, and picking a row stores its position, updates the text and
 * closes the popup. The stored index is the position in that array, counted from 0.
 */
package cn.fentelin.udrive.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.popup.PopWindowSecurityProtocolSelector;

import java.util.Arrays;
import java.util.List;

/** FTP 安全协议下拉框：0 不加密，1 显式 TLS（FTPES），2 隐式 TLS（FTPIS） */
public class DropSelectorSecurityProtocol extends TextView implements View.OnClickListener, AdapterView.OnItemClickListener {

    private List<String> items;
    private int selectedIndex;
    private PopWindowSecurityProtocolSelector popWindow;

    public DropSelectorSecurityProtocol(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = Arrays.asList(context.getResources().getStringArray(R.array.security_protocols));
        setOnClickListener(this);
        // The view starts on the first entry so its text is never blank. An empty array makes
        // items.get(0) throw here.
        setSelectedIndex(0);
    }

    /**
     * There is no range check, so an index outside the array throws from items.get before
     * selectedIndex is used.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        setText(items.get(index));
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onClick(View v) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_selector, null);
        // A new popup is built on every tap. This view is both the anchor and the item listener,
        // so picks arrive in onItemClick below.
        popWindow = new PopWindowSecurityProtocolSelector(getContext(), items, this, contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, this);
        popWindow.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setSelectedIndex(position);
        // Dismisses the popup created by the most recent onClick.
        popWindow.dismiss();
    }
}
