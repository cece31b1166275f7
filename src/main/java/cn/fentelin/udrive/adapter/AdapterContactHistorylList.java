/*
 * Shows saved contact-card records in a RecyclerView, in the reverse of the order given to the
 * constructor, and passes row button taps to a RecoverClick listener. onBindViewHolder formats
 * each record's creation time and splits its title into a name and a count. The delete button
 * passes the whole record and the recover button passes only its title. Taps made before
 * setRecoverClick is called do nothing.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.bean.AddressBookCardsData;
import cn.fentelin.udrive.util.TimeUtil;

import java.util.Collections;
import java.util.List;

public class AdapterContactHistorylList extends RecyclerView.Adapter<AdapterContactHistorylList.MyTVHolder> {

    private final Context mContext;
    private List<AddressBookCardsData.ListBean> list;
    private final LayoutInflater mLayoutInflater;
    private RecoverClick recoverClick;

    /**
     * Replaces the backing list as given. It does not apply the constructor's reversal and does
     * not notify the RecyclerView, so the caller must call a notify method for rows to refresh.
     */
    public void setnewData(List<AddressBookCardsData.ListBean> list) {
        this.list = list;
    }

    public AdapterContactHistorylList(Context mContext, List<AddressBookCardsData.ListBean> list) {
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.list = list;
        // Reverses the caller's list in place, so any other holder of that list reference also
        // sees the reversed order.
        Collections.reverse(list);
    }

    public void setRecoverClick(RecoverClick recoverClick) {
        this.recoverClick = recoverClick;
    }

    @NonNull
    @Override
    public AdapterContactHistorylList.MyTVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyTVHolder(mLayoutInflater.inflate(R.layout.item_contact_history_lenovo, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterContactHistorylList.MyTVHolder holder, final int pos) {

        // The creation time is multiplied by 1000 in long arithmetic before it is formatted.
        holder.time.setText(TimeUtil.getModifyTimeFormat(list.get(pos).getCreateTime() * 1000L));
        String recordTitle = list.get(pos).getTitle();
        String title = "null";
        String time = "";

        // The title is split at underscores. "Backup_25_x" gives name "Backup" and count "25", so
        // the row reads "Backup 联系人25人". With no underscore the name stays "null", and with a
        // single underscore ("Backup_25") the count becomes "null".
        if (recordTitle.contains("_")) {
            title = recordTitle.substring(0, recordTitle.indexOf("_"));
            time = recordTitle.substring(recordTitle.indexOf("_") + 1);
        }
        if (time.contains("_")) {
            time = time.substring(0, time.indexOf("_"));
        } else
            time = "null";


        holder.mTextView.setText(title + " 联系人" + time + "人");

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pos is captured when the row is bound, so the record read here is whatever sits
                // at that index when the button is tapped. With no listener set, the tap is a
                // no-op.
                if (recoverClick != null)
                    recoverClick.onDeleteClick(view, pos, list.get(pos));
            }
        });

        holder.recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recoverClick != null)
                    recoverClick.onRecoverClick(view, pos, list.get(pos).getTitle());
            }
        });


    }

    @Override
    public int getItemCount() {
        // A null list can only come from setnewData, because the constructor reverses the list it
        // is given; in that case zero rows are reported.
        return list == null ? 0 : list.size();
    }

    class MyTVHolder extends RecyclerView.ViewHolder{

        TextView mTextView;
        TextView time;
        Button delete;
        Button recover;
        MyTVHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.phone);
            time = itemView.findViewById(R.id.time);
            delete = itemView.findViewById(R.id.delete);
            recover = itemView.findViewById(R.id.recover);
        }
    }

    /**
     * delete receives the full record, while recover receives only its raw title string.
     */
    public interface RecoverClick {
        void onDeleteClick(View view, int position, AddressBookCardsData.ListBean data);

        void onRecoverClick(View view, int position, String title);
    }

}
