/*
 * Gathers everything known about one device contact for pairing with server vCards: identity,
 * account, sync state, and its phone, email, address, website, nickname, note and organization
 * parts. Each add or set method for a part also raises lastUpdate to the newest part timestamp
 * seen, and ContactTaskInfo.getHintMsg compares that value with the last sync time under two-way
 * sync. Part lists stay null until their first add, so their getters can return null.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地通讯录数据 联系人数据
 * */
public class LocalContactInfo {
	private String display_name;//详细名称-姓名=拼接后
	private String account_name;  //账户名称
	private String account_type;   //账户类型
	private String sourceid;	//远程服务器唯一标识
	private int _id;  //联系人id
	private String sync2; //联系人记录的同步更新状态
	private String user;
	private List<PhoneInfo> phoneInfos; //电话
	private List<EmailInfo> emailInfos;//邮箱
	private List<AddressInfo> addressInfos;//地址
	private NicknameInfo nickName;//昵称
	private List<WebsiteInfo> websiteInfos;//URL
	private NoteInfo noteInfo; //备注
	private OrganizationInfo organizationInfo; //公司名称，部门，职位
	/**
	 * Only ever raised by the part adders and setters, while setLastUpdate replaces it outright.
	 * Example: parts with timestamps 100, 250 and 180, added in any order, leave 250.
	 */
	private long lastUpdate;  //最后更新时间
	private boolean refresh=false;
	/**
	 * Set to true by ContactTaskInfo.update once the contact has been matched to a server card.
	 */
	private boolean used=false; //是否被使用过作已配对的数据
	public String getDisplay_name() {
		return display_name;
	}
	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}
	public String getAccount_name() {
		return account_name;
	}
	public void setAccount_name(String account_name) {
		this.account_name = account_name;
	}
	public String getAccount_type() {
		return account_type;
	}
	public void setAccount_type(String account_type) {
		this.account_type = account_type;
	}
	public String getSourceid() {
		return sourceid;
	}
	public void setSourceid(String sourceid) {
		this.sourceid = sourceid;
	}
	
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getSync2() {
		return sync2;
	}
	public void setSync2(String sync2) {
		this.sync2 = sync2;
	}
	
	public List<PhoneInfo> getPhoneInfos() {
		return phoneInfos;
	}
	public void addPhoneInfo(PhoneInfo phoneInfo){
		if(phoneInfos==null){
			phoneInfos=new ArrayList<>();
		}
		phoneInfos.add(phoneInfo);
		// Keeps the larger of the current value and this part's timestamp, so adding an older part
		// never moves lastUpdate back.
		if(phoneInfo.getContact_last_updated_timestamp()>lastUpdate){
			lastUpdate=phoneInfo.getContact_last_updated_timestamp();
		}
	}
	public void addPhoneInfos(List<PhoneInfo> phos){
		// A null list is ignored, and an empty list adds nothing and leaves lastUpdate as it was.
		if(phos==null){
			return;
		}
		for (int i = 0; i < phos.size(); i++) {
			addPhoneInfo(phos.get(i));
		}
	}
	public List<EmailInfo> getEmailInfos() {
		return emailInfos;
	}
	public void addEmailInfo(EmailInfo emailInfo){
		if(emailInfos==null){
			emailInfos=new ArrayList<>();
		}
		emailInfos.add(emailInfo);
		if(emailInfo.getContact_last_updated_timestamp()>lastUpdate){
			lastUpdate=emailInfo.getContact_last_updated_timestamp();
		}
	}
	public void addEmailInfo(List<EmailInfo> emails){
		if(emails==null){
			return;
		}
		for (int i = 0; i < emails.size(); i++) {
			addEmailInfo(emails.get(i));
		}
	}
	public List<AddressInfo> getAddressInfos() {
		return addressInfos;
	}
	public void addAddressInfo(AddressInfo addressInfo){
		if(addressInfos==null){
			addressInfos=new ArrayList<>();
		}
		addressInfos.add(addressInfo);
		if(addressInfo.getContact_last_updated_timestamp()>lastUpdate){
			lastUpdate=addressInfo.getContact_last_updated_timestamp();
		}
	}
	public void addAddressInfo(List<AddressInfo> addrs){
		if(addrs==null){
			return;
		}
		for (int i = 0; i < addrs.size(); i++) {
			addAddressInfo(addrs.get(i));
		}
	}
	public long getLastUpdate() {
		return lastUpdate;
	}
	/**
	 * Overwrites the derived maximum. Calling it after the adds discards what they computed, while
	 * calling it before lets later adds only raise it.
	 */
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public NicknameInfo getNickName() {
		return nickName;
	}
	public void setNickName(NicknameInfo nickName) {
		// A null nickname is ignored, so this setter cannot clear an existing nickname; the note
		// and organization setters behave the same way.
		if(nickName==null){
			return;
		}
		this.nickName = nickName;
		if(nickName.getContact_last_updated_timestamp()>lastUpdate){
			lastUpdate=nickName.getContact_last_updated_timestamp();
		}
	}
	
	public void addWebsiteInfo(WebsiteInfo websiteInfos) {
		// Unlike addPhoneInfo, addEmailInfo and addAddressInfo, this method skips a null entry
		// before the list is created.
		if(websiteInfos==null){
			return ;
		}
		if(this.websiteInfos==null){
			this.websiteInfos=new ArrayList<>();
		}
		this.websiteInfos.add(websiteInfos);
		if(websiteInfos.getContact_last_updated_timestamp()>lastUpdate){
			lastUpdate=websiteInfos.getContact_last_updated_timestamp();
		}
	}
	public List<WebsiteInfo> getWebsiteInfos() {
		return websiteInfos;
	}
	public void addWebsiteInfos(List<WebsiteInfo> websiteInfos) {
		if(websiteInfos==null){
			return ;
		}
		for(int i=0;i<websiteInfos.size();i++){
			addWebsiteInfo(websiteInfos.get(i));
		}
	}
	public NoteInfo getNoteInfo() {
		return noteInfo;
	}
	public void setNoteInfo(NoteInfo noteInfo) {
		if(noteInfo==null){
			return;
		}
		this.noteInfo = noteInfo;
		if(noteInfo.getContact_last_updated_timestamp()>lastUpdate){
			lastUpdate=noteInfo.getContact_last_updated_timestamp();
		}
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public OrganizationInfo getOrganizationInfo() {
		return organizationInfo;
	}
	public void setOrganizationInfo(OrganizationInfo organizationInfo) {
		if(organizationInfo==null){
			return;
		}
		this.organizationInfo = organizationInfo;
		if(organizationInfo.getContact_last_updated_timestamp()>lastUpdate){
			lastUpdate=organizationInfo.getContact_last_updated_timestamp();
		}
	}
	public boolean isUsed() {
		return used;
	}
	public void setUsed(boolean used) {
		this.used = used;
	}
	public boolean isRefresh() {
		return refresh;
	}
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
	
	
}
