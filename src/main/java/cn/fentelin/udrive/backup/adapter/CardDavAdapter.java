/*
 * Lists two kinds of contact sync targets in one ListView: CardDAV accounts first, then other
 * contact accounts, with a single selection kept in shared preferences. Positions below mList's
 * size index mList. Higher positions index otherAccountInfos, offset by that size. A CardDAV row
 * is selected when its alias equals the stored server. Another account's row needs both its server
 * string and its name path to match. onItemSelect updates the fields and the preferences, then
 * redraws. getSelectedServer and getSelectedOtherServer resolve the stored choice against the
 * current lists.
 */
package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;

import java.util.List;

public class CardDavAdapter extends BaseAdapter {

	private static final String TAG = "CardDavAdapter";

	private List<CardDavAccountInfo> mList;
	private List<ContactAccountInfo> otherAccountInfos;

	private Context mContext;

	private SharedPreferences sharedPreferences;
	/**
	 * Preference keys for the selected server and for the path. The server is a CardDAV alias or
	 * another account's server string; the path is written only when another account is chosen.
	 */
	private String TAG_SELECT_CARDDAV_SERVER = "CARDDAV_SERVER";
	private String TAG_SELECT_CARDDAV_PATH = "CARDDAV_PATH";

	/**
	 * Read once in the constructor, as an empty string if nothing is stored, and kept in step with
	 * the preferences by onItemSelect.
	 */
	private String selectedServer;
	private String selectedPath;

	public CardDavAdapter(List<CardDavAccountInfo> mList, List<ContactAccountInfo> otherList, Context context) {
		this.mList = mList;
		this.otherAccountInfos = otherList;
		mContext = context;
		sharedPreferences = Configurations.getSP(context);
		selectedServer = sharedPreferences.getString(TAG_SELECT_CARDDAV_SERVER, "");
		selectedPath = sharedPreferences.getString(TAG_SELECT_CARDDAV_PATH, "");
	}

	@Override
	public int getCount() {
		// Either list may be null, and a null list counts as empty.
		int number = mList == null ? 0 : mList.size();
		number = otherAccountInfos == null ? number : number + otherAccountInfos.size();
		return number;
	}

	@Override
	public Object getItem(int arg0) {
		int first = mList == null ? 0 : mList.size();
		// For example, with 2 CardDAV accounts, position 3 returns otherAccountInfos.get(1).
		return arg0 < first ? mList.get(arg0) : otherAccountInfos.get(arg0 - first);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		// A new row is inflated on every call; the recycled arg1 is not used.
		View view = LayoutInflater.from(mContext).inflate(R.layout.layout_carddav_item, null);
		TextView carddavItemInfo = (TextView) view.findViewById(R.id.carddav_item_info);
		ImageView imgSelected = (ImageView) view.findViewById(R.id.carddav_item_select);
		int first = mList == null ? 0 : mList.size();
		if (arg0 < first) {
			CardDavAccountInfo cardDavAccountInfo = mList.get(arg0);
			if (selectedServer == null || !cardDavAccountInfo.getAlias().equals(selectedServer))
				imgSelected.setImageResource(R.drawable.backup_unselected_icon);
			else
				imgSelected.setImageResource(R.drawable.backup_selected_icon);
			// First line "host:account", second line the alias.
			carddavItemInfo.setText(
					getHost(cardDavAccountInfo.getHost()) + ":" + cardDavAccountInfo.getAccount() + "\n" + cardDavAccountInfo.getAlias());
		} else {
			ContactAccountInfo info = otherAccountInfos.get(arg0 - first);
			// Choosing a CardDAV account stores only the server, so the earlier selectedPath stays
			// and is compared here.
			if (selectedServer.equals(info.getServerString()) && selectedPath.equals(info.getNamePath()))
				imgSelected.setImageResource(R.drawable.backup_selected_icon);
			else
				imgSelected.setImageResource(R.drawable.backup_unselected_icon);
			carddavItemInfo.setText(info.getDisplayMsg() + "\n" + info.getNamePath() + "/" + info.getModelName());
		}
		return view;
	}

	private String getHost(String host) {
		Log.e(TAG, "getHost:message " + host);
		try {
			int index1 = host.lastIndexOf("/");
			int index2 = host.lastIndexOf(":");
			Log.e(TAG, "getHost:index2 " + index2);
			return host.substring(index1 + 1, index2);
		} catch (Exception e) {
			e.printStackTrace();
			return host;
		}
	}

	/**
	 * Returns the stored alias only while some account in mList still has it. Otherwise it returns
	 * null, and also when mList is null or nothing is stored.
	 */
	public String getSelectedServer() {
		if (mList == null) {
			return null;
		}
		if (TextUtils.isEmpty(selectedServer)) {
			return null;
		}
		for (int i = 0; i < mList.size(); i++)
			if (selectedServer.equals(mList.get(i).getAlias()))
				return mList.get(i).getAlias();
		return null;
	}

	/**
	 * Returns the other account whose server string and name path both match the stored values, or
	 * null.
	 */
	public ContactAccountInfo getSelectedOtherServer() {
		if (TextUtils.isEmpty(selectedServer)) {
			return null;
		}
		if (otherAccountInfos == null || otherAccountInfos.size() == 0) {
			return null;
		}
		for (int i = 0; i < otherAccountInfos.size(); i++) {
			if (selectedServer.equals(otherAccountInfos.get(i).getServerString()) &&
					selectedPath.equals(otherAccountInfos.get(i).getNamePath()))
				return otherAccountInfos.get(i);
		}
		return null;
	}

	public void onItemSelect(int position) {
		int first = mList == null ? 0 : mList.size();
		if (position < first) {
			CardDavAccountInfo accountInfo = mList.get(position);
			// Picking the item that is already selected returns early, with no preference write
			// and no redraw.
			if (accountInfo.getAlias().equals(selectedServer)) {
				return;
			}
			selectedServer = accountInfo.getAlias();
			// commit writes synchronously, so the choice is saved before the list redraws.
			sharedPreferences.edit().putString(TAG_SELECT_CARDDAV_SERVER, accountInfo.getAlias()).commit();
			notifyDataSetChanged();
		} else {
			// For positions at or past first, otherAccountInfos must be non-null.
			ContactAccountInfo info = otherAccountInfos.get(position - first);
			if (selectedServer.equals(info.getServerString()) && selectedPath.equals(info.getNamePath())) {
				return;
			}
			selectedServer = info.getServerString();
			selectedPath = info.getNamePath();
			sharedPreferences.edit().putString(TAG_SELECT_CARDDAV_SERVER, info.getServerString())
					.putString(TAG_SELECT_CARDDAV_PATH, info.getNamePath()).commit();
			notifyDataSetChanged();
		}
	}
}
