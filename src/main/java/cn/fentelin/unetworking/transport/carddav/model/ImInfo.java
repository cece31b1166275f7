/*
 * Plain holder for one instant-messaging row of a contact: the description text in data1, a
 * numeric type in data2, an extra text field data3 and an update timestamp. LocalContactInfo has
 * no adder for this type, so its timestamp does not feed the contact's last-update time.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import net.sourceforge.cardme.vcard.types.params.ImppParamType;

/*
 * 聊天软件信息
 * */
public class ImInfo {
	private int _id;
	private int contact_id;  //联系人id
	private String data1;		//聊天软件描述信息
	private int data2;         //聊天软件类型数字
	private String data3;
	private long contact_last_updated_timestamp;  //更新时间戳
	
	public long getContact_last_updated_timestamp() {
		return contact_last_updated_timestamp;
	}
	public void setContact_last_updated_timestamp(
			long contact_last_updated_timestamp) {
		this.contact_last_updated_timestamp = contact_last_updated_timestamp;
	}
	public int getData2() {
		return data2;
	}
	public void setData2(int data2) {
		this.data2 = data2;
	}
	public String getData3() {
		return data3;
	}
	public void setData3(String data3) {
		this.data3 = data3;
	}
	public String getData1() {
		return data1;
	}
	public void setData1(String data1) {
		this.data1 = data1;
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
	
	public static ImppParamType getImType(int data2){
		return null;
	}
}
