/*
 * Pairs a local contact with its server counterpart and an operation code for one sync step. Each
 * constructor fills either vCardInfo or vCard and leaves the other null. ContactTaskInfo branches
 * on the operation code when building its summary.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import net.sourceforge.cardme.vcard.VCard;

public class ContactTaskItem {

	//更新操作
	public static final int OPERATOR_UPDATE=7;
	//新增或删除操作
	public static final int OPERATOR_ADD_OR_DELETE=6;
	//本地联系人信息
	private LocalContactInfo localContactInfo;
	//远程服务器数据
	private VCardInfo vCardInfo;
	//操作类型
	private int operateType;
	/**
	 * Set only by the VCard constructor; ContactTaskInfo.getHintMsg reads vCardInfo, not this
	 * field.
	 */
	private VCard vCard;
	
	public ContactTaskItem(LocalContactInfo localContactInfo,
			VCardInfo vCardInfo, int operateType) {
		super();
		this.localContactInfo = localContactInfo;
		this.vCardInfo = vCardInfo;
		this.operateType = operateType;
	}
	/**
	 * Used by ContactTaskInfo.addOrDelete2 together with OPERATOR_ADD_OR_DELETE.
	 */
	public ContactTaskItem(LocalContactInfo localContactInfo,
			VCard vCard, int operateType) {
		super();
		this.localContactInfo = localContactInfo;
		this.vCard = vCard;
		this.operateType = operateType;
	}
	public LocalContactInfo getLocalContactInfo() {
		return localContactInfo;
	}
	public void setLocalContactInfo(LocalContactInfo localContactInfo) {
		this.localContactInfo = localContactInfo;
	}
	public VCardInfo getvCardInfo() {
		return vCardInfo;
	}
	public void setvCardInfo(VCardInfo vCardInfo) {
		this.vCardInfo = vCardInfo;
	}
	public int getOperateType() {
		return operateType;
	}
	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}
	public VCard getvCard() {
		return vCard;
	}
	public void setvCard(VCard vCard) {
		this.vCard = vCard;
	}
	
	
}
