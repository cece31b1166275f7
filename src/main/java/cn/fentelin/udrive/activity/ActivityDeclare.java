/*
 * Shows a declaration text read from an app asset whose file is picked by the configured language:
 * 0 selects the English file, 2 the traditional Chinese one, and any other value the simplified
 * Chinese one. The back arrow in the custom action bar closes the screen.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.AssetUtil;
import cn.fentelin.udrive.util.Configurations;

public class ActivityDeclare extends BaseActivity{
	private TextView tv_declare;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_declare);
		initActionBar();
		initViews();
	}
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_declare, new FrameLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(customView);
			ImageView ivBack = (ImageView)customView.findViewById(R.id.action_bar_declare_iv_back);
			ivBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityDeclare.this.finish();
					
				}
			});
		}
	}
	
	private void initViews() {
		tv_declare = (TextView)findViewById(R.id.tv_declare);
		String declare = AssetUtil.readAsset(this, nameForLocale());
		// If readAsset returns null or an empty string, the text view keeps its layout text.
		if(!TextUtils.isEmpty(declare)){
			tv_declare.setText(declare);
		}
	}
	
	private String nameForLocale(){
		int language = Configurations.getLanguage();
		switch (language) {
		case 0:
			return "declare_english.txt";
		case 2:
			return "declare_chinese_traditional.txt";
		default:
			return "declare_chinese_simple.txt";
		}
	}
}
