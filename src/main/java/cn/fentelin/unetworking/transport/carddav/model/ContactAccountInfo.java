/*
 * Describes one synced address-book account: the server and account string, the address-book
 * paths, and the matching system account name and id, plus the last sync time and a message to
 * show. equals treats two instances as the same account when both the server string and the path
 * joined with the model name match.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import android.text.TextUtils;
import android.util.Log;

public class ContactAccountInfo {
	private static final String TAG = "ContactAccountInfo";

	//服务器地址：账号
	private String serverString;
	private int id;
	//通讯录路径
	private String namePath;
	//通讯录id路径
	private String idPath;
	
	//系统中账号名称
	private String modelName;
	//系统中账号id
	private String modelId;
	//上次更新时间
	private long lastUpdate;
	//错误信息提示语
	private String displayMsg;
	
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getServerString() {
		return serverString;
	}
	public void setServerString(String serverString) {
		this.serverString = serverString;
	}
	public String getNamePath() {
		return namePath;
	}
	
	public void setNamePath(String namePath) {
		this.namePath = namePath;
	}
	public String getIdPath() {
		return idPath;
	}
	public void setIdPath(String idPath) {
		this.idPath = idPath;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public String getModelId() {
		return modelId;
	}
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	public long getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	public String getDisplayMsg() {
		return displayMsg;
	}
	public void setDisplayMsg(String displayMsg) {
		this.displayMsg = displayMsg;
	}
	
	public ContactAccountInfo(String serverString, int id, String namePath,
			String idPath, String modelName, String modelId, long lastUpdate,
			String displayMsg) {
		super();
		this.serverString = serverString;
		this.id = id;
		this.namePath = namePath;
		this.idPath = idPath;
		this.modelName = modelName;
		this.modelId = modelId;
		this.lastUpdate = lastUpdate;
		this.displayMsg = displayMsg;
	}
	public ContactAccountInfo() {
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null){
			return false;
		}
		if(!(obj instanceof ContactAccountInfo)){
			return false;
		}
		if(this==obj){
			return true;
		}
		ContactAccountInfo o=(ContactAccountInfo)obj;
		Log.e(TAG, "equals: "+serverString+"  "+o.getServerString());
		Log.e(TAG, "equals: "+namePath+"  "+o.getNamePath());
		boolean b=false;
		// Builds the identity key as namePath, a slash, then modelName. For example, namePath
		// "/books/u" and modelName "Main" give "/books/u/Main", and a null part is joined as the
		// text "null".
		String namePath1=namePath+"/"+modelName;
		String namePath2=o.getNamePath()+"/"+o.getModelName();
		// If this side's serverString is null or empty, the result is false even when both objects
		// hold identical fields; only the earlier identity check returns true in that case.
		if(!TextUtils.isEmpty(serverString) 
				&& !TextUtils.isEmpty(namePath1)
				&& serverString.equals(o.getServerString())
				&& namePath1.equals(namePath2)){
			b=true;
		}
		return b;
	}
}
