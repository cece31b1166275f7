/*
 * Lets the user toggle which discovery protocols to scan for and returns the choice to the caller.
 * The starting set arrives as an int array under the intent extra "KEY_ENABLED_PORTS" and is
 * handed to AdapterSelectProtocol. Each row tap flips one protocol, and the scan button returns
 * the adapter's enabled set under KEY_ENABLED_PROTOCOLS with result code RESULT_PROTOCOLS_FILTER.
 * The back arrow finishes without setting a result.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterSelectProtocol;

/**
 * 发现服务器，协议过滤界面
 *
 */
public class ActivityDiscoverServerFilter extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Result code the caller checks before reading KEY_ENABLED_PROTOCOLS from the returned intent.
	 */
	public static final int RESULT_PROTOCOLS_FILTER = 83268;
	
	public static final String KEY_ENABLED_PROTOCOLS = "KEY_ENABLED_PROTOCOLS";
	
	private ListView lv_protocols;
	AdapterSelectProtocol adapter;
	private Button btn_scan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_server_filter);
		initActionBar();
		initView();
		initData();
	}
	
	private void initActionBar(){
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(customView);
			
			ImageView ivBack = (ImageView)customView.findViewById(R.id.iv_action);
			ivBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			TextView tvTitle = (TextView)customView.findViewById(R.id.tv_title);
			tvTitle.setText(R.string.search_server_filter_title);
		}
	}
	
	private void initView() {
		lv_protocols = (ListView)findViewById(R.id.lv_protocols);
		adapter = new AdapterSelectProtocol(this);
		lv_protocols.setAdapter(adapter);
		lv_protocols.setOnItemClickListener(this);
		btn_scan = (Button)findViewById(R.id.btn_scan);
		btn_scan.setOnClickListener(this);
	}
	
	private void initData() {
		// A missing extra yields null here, which setEnabledProtocols receives as is.
		int[] enabledProtocols = getIntent().getIntArrayExtra("KEY_ENABLED_PORTS");
		adapter.setEnabledProtocols(enabledProtocols);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int parentId = parent.getId();
		switch (parentId) {
		case R.id.lv_protocols:
			// Toggles the tapped row's protocol; the adapter holds the selection until the scan
			// button reads it.
			adapter.switchValue(position);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_scan:
			Intent intent = new Intent();
			intent.putExtra(KEY_ENABLED_PROTOCOLS, adapter.getEnabledProtocols());
			setResult(RESULT_PROTOCOLS_FILTER, intent);
			finish();
			break;
		default:
			break;
		}
	}

}
