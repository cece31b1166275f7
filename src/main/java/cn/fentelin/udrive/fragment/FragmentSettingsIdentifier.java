/*
 * Lets the user choose how servers are labelled: by IP address, stored as 0, or by alias, stored
 * as 1. Two selection rows act as a pair of radio buttons. The initial selection comes from
 * Configurations, and each tap saves the new value at once.
 */
package cn.fentelin.udrive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemSelection;

/**
 * 服务器标识
 */
public class FragmentSettingsIdentifier extends Fragment implements ViewSettingItemSelection.OnSelectedListener {

    private View view;
    private ViewSettingItemSelection item_ip;
    private ViewSettingItemSelection item_alias;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_identifier, container, false);
        item_ip = (ViewSettingItemSelection) view.findViewById(R.id.setting_item_ip);
        item_alias = (ViewSettingItemSelection) view.findViewById(R.id.setting_item_alias);
        // Any stored value other than 0 marks the alias row as selected.
        if (Configurations.getServerIdentifier() == 0) {// 用IP表示
            item_ip.setItemSelected(true);
            item_alias.setItemSelected(false);
        } else {// 用别名表示
            item_ip.setItemSelected(false);
            item_alias.setItemSelected(true);
        }
        item_ip.setOnSelectedListener(this);
        item_alias.setOnSelectedListener(this);
        return view;
    }

    @Override
    public void onSelected(View view) {
        switch (view.getId()) {
            case R.id.setting_item_alias:// 服务器别名
                item_ip.setItemSelected(false);
                Configurations.setServerIdentifier(1, getActivity());
                break;
            case R.id.setting_item_ip:// ip地址
                item_alias.setItemSelected(false);
                Configurations.setServerIdentifier(0, getActivity());
                break;

            default:
                break;
        }
    }
}
