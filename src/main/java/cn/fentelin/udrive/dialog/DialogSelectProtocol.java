/*
 * Lets the user pick a subset of five fixed protocol codes from a list, each row showing the
 * code's name from IProtocol and a selected mark. The codes live in the data array, and all of
 * them start selected. Row taps and the select-all label toggle them, and onSelectionChanged keeps
 * the label and the confirm button in step after each change. Confirm hands the chosen codes to
 * ProtocolSelectCallback in array order.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import java.util.Arrays;

public class DialogSelectProtocol extends Dialog  implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView lv_protocols;

    private Button btn_cancel;
    private Button btn_confirm;
    /**
     * True only when every entry is selected; it decides whether the label offers to deselect all
     * or to select all.
     */
    private boolean isAllSelected=true;
    private TextView tv_select_all;
    private ProtocolAdapter adapter;
    private ProtocolSelectCallback callBack;

    public DialogSelectProtocol(Context context) {
        super(context, R.style.customizedDialog);
    }

    /**
     * The list's row order and the order of codes passed to the callback both follow this array.
     */
    final ProtocolBean[] data = {new ProtocolBean(1300), new ProtocolBean(1100), new ProtocolBean(1200), new ProtocolBean(1400), new ProtocolBean(1500)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_protocol);
        initView();
        // Runs after initView because it writes to the label and confirm button that initView
        // looks up.
        onSelectionChanged();
    }

    private void initView() {
        tv_select_all = findViewById(R.id.tv_select_all);
        tv_select_all.setOnClickListener(this);
        tv_select_all .setText(isAllSelected?R.string.select_files_deselect_all:R.string.select_files_select_all);

        lv_protocols=findViewById(R.id.lv_protocols);
        adapter = new ProtocolAdapter();
        lv_protocols.setAdapter(adapter);
        lv_protocols.setOnItemClickListener( this);


        btn_cancel=findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_confirm=findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm:
                dismiss();
                if(callBack!=null){
                    // p has room for all five entries and is then trimmed to n by Arrays.copyOf.
                    // For example, with only the second and fourth rows selected, the callback
                    // gets {1100, 1400}. Confirm is disabled when nothing is selected, so n is at
                    // least 1 here.
                    int[] p=new int[5];
                    int n=0;
                    for (ProtocolBean protocolBean : data) {
                        if(protocolBean.isSelected){
                            p[n] = protocolBean.protocol;
                            n++;
                        }
                    }
                    int[] selectProtocol= Arrays.copyOf(p,n);
                    callBack.onSelect(selectProtocol);
                }
                break;
            case R.id.tv_select_all:
                // If everything is selected, every entry is cleared; if any entry is unselected,
                // all are selected. For example, 3 of 5 becomes 5 of 5.
                if(isAllSelected){
                    for (ProtocolBean protocolBean : data) {
                        protocolBean.isSelected=false;
                    }
                }else{
                    for (ProtocolBean protocolBean : data) {
                        protocolBean.isSelected=true;
                    }
                }
                onSelectionChanged();
                // Redraws the rows so their marks match the new state.
                adapter.notifyDataSetChanged();

                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes data directly, because the adapter serves data in array order with the
        // position as the id.
        data[position].isSelected=!data[position].isSelected;
        onSelectionChanged();
        adapter.notifyDataSetChanged();
    }

    class ProtocolAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder ;
            if(convertView==null){
                convertView=LayoutInflater.from(getContext()).inflate(R.layout.item_select_protocol,null);
                viewHolder=new ViewHolder();
                viewHolder.tv_protocol=convertView.findViewById(R.id.tv_protocol);
                viewHolder.iv_select=convertView.findViewById(R.id.iv_select);
                convertView.setTag(viewHolder);
            }else {
                viewHolder= (ViewHolder) convertView.getTag();
            }

            viewHolder.tv_protocol.setText(IProtocol.getTypeStringByType(data[position].protocol));
            viewHolder.iv_select.setSelected(data[position].isSelected);
            return convertView;
        }
    }
    class ViewHolder{
        TextView tv_protocol;
        ImageView iv_select;
    }

    class ProtocolBean{
        
        /**
         * Every entry starts selected, which matches the initial isAllSelected value of true.
         */
        ProtocolBean(int protocol){
            this.protocol=protocol;
            this.isSelected=true;
        }
        
        int protocol;
        boolean isSelected;
    }

    /**
     * Selects exactly the entries whose code appears in protocols. Unknown codes and duplicates
     * change nothing, and an empty array clears every entry, which disables confirm. Call it after
     * the dialog has been shown, because onSelectionChanged writes to views that onCreate looks
     * up.
     */
    public void setSelectedProtocols(int[] protocols){
        for (ProtocolBean protocolBean : data) {
            protocolBean.isSelected=false;
            for (int protocol : protocols) {
                if(protocol==protocolBean.protocol){
                    protocolBean.isSelected=true;
                    break;
                }
            }
        }
        onSelectionChanged();
    }

    public void setCallBack(ProtocolSelectCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * 选择项变化时，更新界面
     */
    void onSelectionChanged(){
        int count=0;
        for (ProtocolBean protocolBean : data) {
            if(protocolBean.isSelected){
                count++;
            }
        }
        if(count==data.length){
            isAllSelected=true;
        }else {
            isAllSelected=false;
        }
        tv_select_all .setText(isAllSelected?R.string.select_files_deselect_all:R.string.select_files_select_all);
        btn_confirm.setEnabled(count>0);
    }

    /**
     * Receives the selected codes in data order, never more than five and never with duplicates.
     */
    public interface ProtocolSelectCallback{
        void onSelect(int[] protocol);
    }
}
