/*
 * Collects pending sync actions that pair local contacts with server vCards and turns them into a
 * summary message for the user. Callers add items through update, addOrDelete or addOrDelete2,
 * then read getTaskSum or getHintMsg. The item list stays null until the first add, so
 * getTaskItems can return null while getTaskSum returns 0.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import android.content.Context;

import cn.fentelin.unetworking.R;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.cardme.vcard.VCard;

/*
 * 联系人任务信息
 * */
public class ContactTaskInfo {
	private static final String TAG = "ContactTaskInfo";
	
	private List<ContactTaskItem> taskItems;
	
	//更新操作
	public void update(LocalContactInfo localContactInfo,VCardInfo vCardInfo){
		// Marks both sides as used; the add-or-delete methods do not set this flag on either side.
		localContactInfo.setUsed(true);
		vCardInfo.setUsed(true);
		if(taskItems==null){
			taskItems=new ArrayList<>();
		}
		taskItems.add(new ContactTaskItem(localContactInfo, vCardInfo, ContactTaskItem.OPERATOR_UPDATE));
	}
	//新添或删除操作
	public void addOrDelete(LocalContactInfo localContactInfo,VCardInfo vCardInfo){
		if(taskItems==null){
			taskItems=new ArrayList<>();
		}
		taskItems.add(new ContactTaskItem(localContactInfo, vCardInfo, ContactTaskItem.OPERATOR_ADD_OR_DELETE));
	}
	//新添或删除操作
		public void addOrDelete2(LocalContactInfo localContactInfo,VCard card){
			if(taskItems==null){
				taskItems=new ArrayList<>();
			}
			// The item keeps the raw VCard and no VCardInfo, so getHintMsg counts it as a contact
			// the server lacks.
			taskItems.add(new ContactTaskItem(localContactInfo, card, ContactTaskItem.OPERATOR_ADD_OR_DELETE));
		}
	
	
	public List<ContactTaskItem> getTaskItems() {
		return taskItems;
	}
	public int getTaskSum(){
		return taskItems==null?0:taskItems.size();
	}
	
	/*
	 * 输出提示信息
	 * taskOperator: 0 双向同步, 1 以本地为准, 2 以服务器为准
	 * */
	public String getHintMsg(int taskOperator,long updateTime,Context context){
		String msg=null;
		if(taskItems==null){
			msg=context.getResources().getString(R.string.contact_no_data_updates);
			return msg;
		}
		int localDelete=0;
		int serverDelete=0;
		int localAdd=0;
		int serverAdd=0;
		int localUpdate=0;
		int serverUpdate=0;
		for(int j=0;j<taskItems.size();j++){
			ContactTaskItem taskItem=taskItems.get(j);
			String display_name=null;
			if(taskItem.getLocalContactInfo()!=null){
				display_name=taskItem.getLocalContactInfo().getDisplay_name();
			}
			String href=null;
			if(taskItem.getvCardInfo()!=null){
				href=taskItem.getvCardInfo().getHref();
			}
			// Only OPERATOR_ADD_OR_DELETE is matched by name; OPERATOR_UPDATE and any other code
			// take the default branch.
			switch (taskItem.getOperateType()) {
			case ContactTaskItem.OPERATOR_ADD_OR_DELETE:
				//新增或删除行为
				if(taskItem.getvCardInfo()!=null){
					//服务器有数据 
					if(taskOperator==2||taskOperator==0){
						// An unpaired item that has server data becomes a local add under two-way
						// (0) or server-wins (2) sync, and a server delete under local-wins (1).
						localAdd++;
					}else{
						serverDelete++;
					}
				}else{
					//服务器无数据
					if(taskOperator==0||taskOperator==1){
						// An item without server data becomes a server add under two-way or
						// local-wins sync; under server-wins it is deleted locally.
						serverAdd++;
					}else{
						localDelete++;
					}
				}
				
				break;
			default:
				//更新本地数据或更新服务器数据
				boolean localLatest = false;
				// Two-way sync compares the local contact's newest part timestamp with updateTime.
				// For example, 500 against 400 counts a server update, while 400 against 400
				// counts a local update. getLocalContactInfo must be non-null on this path.
				if(taskOperator==0){
					//通过上次更新时间判断 本地端是否为最新的
					localLatest=taskItem.getLocalContactInfo().getLastUpdate()>updateTime;
				}else{
					localLatest = (taskOperator==1);
							
				}
				if(localLatest){
					//本地最新的，更新到服务器
					serverUpdate++;
				}else{
					//服务器最新的，更新到本地
					localUpdate++;
				}
				
				break;
			}
		}
		StringBuilder sb=new StringBuilder();
		if(localDelete>0){
			sb.append(String.format(context.getResources().getString(R.string.contact_delete_data_local),localDelete));
		}
		if(serverDelete>0){
			sb.append(String.format(context.getResources().getString(R.string.contact_delete_data_server),serverDelete));
		}
		if(localAdd>0){
			sb.append(String.format(context.getResources().getString(R.string.contact_add_data_local),localAdd));
		}
		if(serverAdd>0){
			sb.append(String.format(context.getResources().getString(R.string.contact_add_data_server),serverAdd));
		}
		if(localUpdate>0){
			sb.append(String.format(context.getResources().getString(R.string.contact_update_data_local),localUpdate));
		}
		if(serverUpdate>0){
			sb.append(String.format(context.getResources().getString(R.string.contact_update_data_server),serverUpdate));
		}
		msg=sb.toString();
		if(msg.length()==0){
			msg=context.getResources().getString(R.string.contact_no_data_updates);
		}else{
			// When at least one count is non-zero, the result is the joined formatted counts minus
			// their first character. If every count is zero, the no-updates text is returned, the
			// same as for a never-filled list.
			msg=msg.substring(1);
		}
		return msg;
	}
}
