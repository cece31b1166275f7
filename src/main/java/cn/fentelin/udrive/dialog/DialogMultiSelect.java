/*
 * Shows a title, an optional subtitle and a list of text menu entries, and reports which entry was
 * tapped. The Builder gathers the title, subtitle, bold flag, size, menu strings and callback.
 * Builder.show creates the dialog, which copies these values in its constructor and builds its
 * views in onCreate. AdapterMenu draws each string as a centred TextView, and a tap dismisses the
 * dialog and passes the tapped position to MenuCallBack.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogMultiSelect extends Dialog implements AdapterView.OnItemClickListener {

	private int width;
	private int height;

	private Context context;

	private CharSequence title;
	private CharSequence subtitle;

	private boolean hideSubTitle = false;
	private boolean showBoldText = true;

	/**
	 * The dialog's own list, filled from the builder's list when it is built, so later
	 * setMenuPrompt calls on the same builder leave an existing dialog unchanged.
	 */
	private List<String> menuPrompts = new ArrayList<String>();

	private MenuCallBack callBack;

	private TextView tv_title;
	private TextView tv_subtitle;
	private ListView lv_menus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_multi_select);

		initView();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		if (null != title) {
			tv_title.setText(title);
		}

		// Bold is the default, because the builder also starts with showBoldText true.
		if (showBoldText) {
			tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		} else {
			tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}

		tv_subtitle = (TextView) findViewById(R.id.tv_subtitle_switch);

		if (null != subtitle) {
			tv_subtitle.setText(subtitle);
		}

		// The subtitle is hidden with GONE, so it takes no space and the menu list moves up under
		// the title.
		if (hideSubTitle) {
			tv_subtitle.setVisibility(View.GONE);
		} else {
			tv_subtitle.setVisibility(View.VISIBLE);
		}

		lv_menus = (ListView) findViewById(R.id.lv_menus);
		lv_menus.setAdapter(new AdapterMenu());
		lv_menus.setOnItemClickListener(this);
	}

	class AdapterMenu extends BaseAdapter {

		@Override
		public int getCount() {
			return menuPrompts.size();
		}

		@Override
		public Object getItem(int position) {
			return menuPrompts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are made in code rather than inflated. Colour, 18sp size, 35dp height
			// (converted to pixels by DensityUtil) and centring are set only when a row is first
			// created, and a reused convertView only gets new text.
			if (null == convertView) {
				convertView = new TextView(context);
				convertView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context,
								35)));
				((TextView) convertView).setTextColor(context.getResources()
						.getColor(R.color.blue));
				((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP,
						18);
				((TextView) convertView).setGravity(Gravity.CENTER);
			}

			((TextView) convertView).setText(menuPrompts.get(position));

			return convertView;
		}

	}

	/**
	 * Both constructors are private, so dialogs are made only through Builder.show; this one uses
	 * the platform's default dialog theme.
	 */
	private DialogMultiSelect(Context context, Builder builder) {
		super(context);
		readValueFromBuilder(builder);
	}

	private DialogMultiSelect(Context context, int themeResId, Builder builder) {
		super(context, themeResId);
		readValueFromBuilder(builder);
	}

	private void readValueFromBuilder(Builder builder) {
		this.context = builder.context;
		this.title = builder.title;
		this.subtitle = builder.subtitle;
		this.hideSubTitle = builder.hideSubTitle;
		this.showBoldText = builder.showBoldText;
		this.height = builder.height;
		this.width = builder.width;
		this.menuPrompts.addAll(builder.menuPrompt);
		this.callBack = builder.callBack;
	}

	@Override
	public void show() {
		super.show();

		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.height = height;
		wlp.width = width;
		getWindow().setAttributes(wlp);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The dialog is already dismissed when the callback runs.
		dismiss();
		if (null != callBack) {
			// The position is the index into the list given to setMenuPrompt, so for ["Rename",
			// "Delete"] a tap on the second row passes 1.
			callBack.onMenuClick(position);
		}
	}

	/**
	 * 多选菜单对话框的构造类
	 */
	public static class Builder {

		private int themeResId = -1;
		private int width = WindowManager.LayoutParams.WRAP_CONTENT;
		private int height = WindowManager.LayoutParams.WRAP_CONTENT;
		private boolean hideSubTitle = false;
		private boolean showBoldText = true;

		private CharSequence title;
		private CharSequence subtitle;
		private List<String> menuPrompt = new ArrayList<String>();

		private Context context;

		private MenuCallBack callBack;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int stringId) {
			title = context.getString(stringId);
			return this;
		}

		/**
		 * hideSubTitle and showSubTitle both write the same flag, so whichever is called last
		 * decides whether the subtitle is shown.
		 */
		public Builder hideSubTitle() {
			hideSubTitle = true;
			return this;
		}

		public Builder showBoldText(boolean show) {
			showBoldText = show;
			return this;
		}

		public Builder showSubTitle(CharSequence subtitle) {
			this.subtitle = subtitle;
			this.hideSubTitle = false;
			return this;
		}

		public Builder showSubTitle(int stringId) {
			subtitle = context.getString(stringId);
			this.hideSubTitle = false;
			return this;
		}

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setHeight(int height) {
			this.height = height;
			return this;
		}

		/**
		 * Clears and refills the list, so it replaces earlier entries instead of adding to them; a
		 * null list makes addAll throw NullPointerException.
		 */
		public Builder setMenuPrompt(List<String> stringList) {
			menuPrompt.clear();
			menuPrompt.addAll(stringList);
			return this;
		}

		public Builder setCallBack(MenuCallBack callBack) {
			this.callBack = callBack;
			return this;
		}

		/**
		 * A positive themeResId picks the themed constructor; otherwise the default theme is used.
		 */
		public void show() {
			if (themeResId > 0) {
				DialogMultiSelect dialog = new DialogMultiSelect(context,
						themeResId, this);
				dialog.show();
			} else {
				DialogMultiSelect dialog = new DialogMultiSelect(context, this);
				dialog.show();
			}
		}
	}

	public interface MenuCallBack {
		void onMenuClick(int menuIndex);
	}
}
