/*
 * Holds one email row of a local contact and converts its numeric type code to and from the vCard
 * email parameter type. LocalContactInfo.addEmailInfo gathers these rows and raises the contact's
 * last-update time from their timestamps.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import net.sourceforge.cardme.vcard.types.params.EmailParamType;

public class EmailInfo {
	private int _id; 
	private int contact_id;  //联系人id
	private String data1;    //邮箱信息
	private int data2;		//邮箱类型数据库中标识
	private String data3;   //邮箱类型名称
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
	//得到邮箱参数类型
	public static EmailParamType getEmailType(int data2){
		// Any code other than 1 or 2 keeps the initial OTHER, so the switch needs no default case.
		EmailParamType emailType=EmailParamType.OTHER;
		switch (data2) {
		case 1:
			emailType=EmailParamType.HOME;
			break;
		case 2:
			emailType=EmailParamType.WORK;
			break;
		}
		
		return emailType;
	}
	
	public static int getEmailTypeNum(EmailParamType emailParamType){
		// Maps back by type name: HOME gives 1, WORK gives 2 and anything else gives 3. So code 3
		// survives a round trip, while code 0 returns as 3.
		int num = 0;
		switch (emailParamType.getType()) {
		case "HOME":
			num = 1;
			break;
		case "WORK":
			num = 2;
			break;
		default:
			num = 3;
			break;
		}
		
		return num;
	}
	
}
