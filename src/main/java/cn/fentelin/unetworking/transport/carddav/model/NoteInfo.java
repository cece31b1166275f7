/*
 * Plain holder for a contact's free-text note row and its update timestamp.
 * LocalContactInfo.setNoteInfo keeps a single note per contact and raises the contact's
 * last-update time when this timestamp is newer.
 */
package cn.fentelin.unetworking.transport.carddav.model;

public class NoteInfo {
	private int _id;
	private int contact_id;  //联系人id
	private String data1;		//描述信息
	private long contact_last_updated_timestamp;  //更新时间戳
	
	public String getData1() {
		return data1;
	}
	public void setData1(String data1) {
		this.data1 = data1;
	}
	public long getContact_last_updated_timestamp() {
		return contact_last_updated_timestamp;
	}
	public void setContact_last_updated_timestamp(
			long contact_last_updated_timestamp) {
		this.contact_last_updated_timestamp = contact_last_updated_timestamp;
	}
	public int getContact_id() {
		return contact_id;
	}
	public void setContact_id(int contact_id) {
		this.contact_id = contact_id;
	}
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	
	
}
