/*
 * Holds one phone-number row of a local contact and converts its numeric type code to and from the
 * vCard telephone parameter type. LocalContactInfo.addPhoneInfo collects these rows and raises the
 * contact's last-update time from contact_last_updated_timestamp.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import net.sourceforge.cardme.vcard.types.params.TelParamType;

/* 电话号码信息类
 * contact_id: 联系人的id
 * data1 : 电话的具体内容
 * data2 : 电话的类型
 * date3 : 电话类型对应的文字表示
 * contact_last_updated_timestamp：电话上次更新的时间
 * */
public class PhoneInfo {
	private int _id;
	private String contact_id;
	private String data1;
	private int data2;
	private String date3;
	private long contact_last_updated_timestamp;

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

	public String getContact_id() {
		return contact_id;
	}

	public void setContact_id(String contact_id) {
		this.contact_id = contact_id;
	}

	public int getData2() {
		return data2;
	}

	public void setData2(int data2) {
		this.data2 = data2;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
	
	public String getDate3() {
		return date3;
	}

	public void setDate3(String date3) {
		this.date3 = date3;
	}

	/*
	 * 得到联系人的类型
	 * */
	public static TelParamType getPhoneType(int data2){
		TelParamType telType=TelParamType.OTHER;
		// Code 1 maps to HOME, 2 to CELL and 3 to WORK; any other code stays OTHER.
		switch (data2) {
		case 1:
			telType=TelParamType.HOME;
			break;
		case 2:
			telType=TelParamType.CELL;
			break;
		case 3:
		telType=TelParamType.WORK;
			break;
		}
		return telType;
	}
	//得到与系统对应的数字
	public static int getPhoneTypeNum(TelParamType  telParamType){
		// Maps back by type name and gives 7 for anything not HOME, CELL or WORK, not 3 as in the
		// address and email rows. So code 7 survives a round trip through OTHER, while code 4
		// comes back as 7.
		int num = 0;
		switch (telParamType.getType()) {
		case "HOME":
			num = 1;
			break;
		case "CELL":
			num = 2;
			break;
		case "WORK":
			num = 3;
			break;
		default:
			num = 7;
			break;
		}
		return num;
	}
}
