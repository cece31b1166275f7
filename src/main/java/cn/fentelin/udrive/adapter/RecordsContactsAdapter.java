/*
 * Lists contact backup records in a RecyclerView, with one row per backup file. Each row's two
 * labels are parsed from the file's name. Three buttons per row forward clicks, together with the
 * row position, to a single OnItemClickListener, which can tell them apart only by the view it
 * receives. The list can be swapped through setmList, and the adapter never calls notify itself,
 * so the caller must refresh it.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.List;
import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

public class RecordsContactsAdapter extends RecyclerView.Adapter<RecordsContactsAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Receives the clicked button and the adapter position it was bound with.
     */
    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    private OnItemClickListener onItemClickListener;
    private static final String TAG = "RecordsAdapter";
    /**
     * May be null, in which case getItemCount reports an empty list.
     */
    private List<AbsFile> mList;
    private Map<String, Map<String, VCard>> integers;
    private Context mContext;
    private ContactBackupHelper backupHelper;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_contacts_records, parent, false);
        return new ViewHolder(view);
    }

    public RecordsContactsAdapter(List<AbsFile> list, Context context, ContactBackupHelper backupHelper) {
        this.mList = list;
        this.mContext = context;
        this.backupHelper = backupHelper;
    }

    public List<AbsFile> getmList() {
        return this.mList;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // data bind of every item
        String fileName = mList.get(position).getFileName();
        // The name is cut at its last dot and split on underscores. For example,
        // "home_42_1000.vcf" yields home, 42 and 1000: the second part is shown as the number, and
        // the first is joined by a tab-bar-tab to the formatted time parsed from the third. Names
        // without a dot or with fewer than three parts leave both labels unset here. A non-numeric
        // third part makes Long.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(fileName)) {
            int lastPos = fileName.lastIndexOf(".");
            if (lastPos != -1) {
                String[] strings = fileName.substring(0, lastPos).split("_");
                if (strings.length >= 3) {
                    holder.adapter_contacts_records_num.setText(String.valueOf(strings[1]));
                    holder.adapter_contacts_records_time.setText(strings[0]+ "\t|\t" + TimeUtil.getModifyTimeFormat(Long.valueOf(strings[2])));
                }
            }
        }

        // Listeners are attached only if one is registered when the row binds, so
        // setOnItemClickListener must be called before binding.
        if (onItemClickListener != null) {
            holder.adapter_contacts_records_two.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is the value passed to onBindViewHolder when this row was
                    // bound.
                    onItemClickListener.onClick(view, position);
                }
            });
            holder.adapter_contacts_records_recovery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onClick(view, position);
                }
            });
            holder.adapter_contacts_records_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onClick(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (mList == null)
            return 0;
        else
            return mList.size();
    }

    public void setmList(List<AbsFile> mList) {
        this.mList = mList;
    }

    public void setIntegers(Map<String, Map<String, VCard>> integers) {
        this.integers = integers;
    }

    /**
     * Caches the row's text views and its three buttons, looked up once when the holder is
     * created.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView adapter_contacts_records_time;
        TextView adapter_contacts_records_num;
        TextView adapter_contacts_records_mobel;
        Button adapter_contacts_records_two;
        Button adapter_contacts_records_recovery;
        Button adapter_contacts_records_delete;

        public ViewHolder(View itemView) {
            super(itemView);
            adapter_contacts_records_time = (TextView) itemView.findViewById(R.id.adapter_contacts_records_time);
            adapter_contacts_records_num = (TextView) itemView.findViewById(R.id.adapter_contacts_records_num);
            adapter_contacts_records_two = (Button) itemView.findViewById(R.id.adapter_contacts_records_two);
            adapter_contacts_records_recovery = (Button) itemView.findViewById(R.id.adapter_contacts_records_recovery);
            adapter_contacts_records_delete = (Button) itemView.findViewById(R.id.adapter_contacts_records_delete);
        }
    }


    @Override
    public void onClick(View view) {

    }
}
