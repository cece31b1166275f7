/*
 * Switches the shared file sort between name (0) and time (1) from a drop-down popup and mirrors
 * the current choice in its own rows. The constructor reads the sort from the shared sort subject
 * and, for the active row, colours the text, swaps its icon to blue and shows its check mark.
 * Tapping the other row writes the new value, notifies the subject's observers and updates the
 * same views. Any tap on either row dismisses the popup.
 */
package cn.fentelin.udrive.popup;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.MySubjects;

public class PopWindowOrderFile extends PopupWindow implements View.OnClickListener {
    //view
    private View anchorView;
    private View contentView;
    private LinearLayout ll_order_name;
    private LinearLayout ll_order_time;
    private ImageView iv_order_name;
    private ImageView iv_order_time;
    private ImageView iv_order_name_select;
    private ImageView iv_order_time_select;
    private TextView tv_order_name;
    private TextView tv_order_time;

    private Context context;

    public PopWindowOrderFile(Context context, View anchor, View contentView,
                              int width, int height, boolean focusable){
        super(contentView, width, height, focusable);
        this.context = context;
        this.anchorView = anchor;
        this.contentView = contentView;
        // The focusable argument only reaches the superclass, because setFocusable(true) below
        // overrides it.
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popup));
        setTouchable(true);
        setFocusable(true);

        ll_order_name = contentView.findViewById(R.id.ll_order_name);
        ll_order_time = contentView.findViewById(R.id.ll_order_time);
        iv_order_name = contentView.findViewById(R.id.iv_order_name);
        iv_order_name_select = contentView.findViewById(R.id.iv_order_name_select);
        iv_order_time = contentView.findViewById(R.id.iv_order_time);
        iv_order_time_select = contentView.findViewById(R.id.iv_order_time_select);
        tv_order_name = contentView.findViewById(R.id.tv_order_name);
        tv_order_time = contentView.findViewById(R.id.tv_order_time);

        ll_order_name.setOnClickListener(this);
        ll_order_time.setOnClickListener(this);

        // Only a value of exactly 0 takes this branch; any other value, not just 1, is drawn as
        // the time choice.
        if (MySubjects.getInstance().getSortSubject().getSort() == 0) {
            tv_order_name.setTextColor(context.getResources().getColor(R.color.popup_order_txt_selected));
            tv_order_time.setTextColor(context.getResources().getColor(R.color.popup_order_txt));
            iv_order_name.setImageResource(R.drawable.icon_name_blue);
            iv_order_time.setImageResource(R.drawable.icon_time_black);
            iv_order_name_select.setVisibility(View.VISIBLE);
            iv_order_time_select.setVisibility(View.GONE);
        } else {
            tv_order_name.setTextColor(context.getResources().getColor(R.color.popup_order_txt));
            tv_order_time.setTextColor(context.getResources().getColor(R.color.popup_order_txt_selected));
            iv_order_name.setImageResource(R.drawable.icon_name_black);
            iv_order_time.setImageResource(R.drawable.icon_time_blue);
            iv_order_name_select.setVisibility(View.GONE);
            iv_order_time_select.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the window below the anchor with no offset.
     */
    public void show(){
        showAsDropDown(anchorView);
    }

    /**
     * A tap on the row that is already selected writes nothing and sends no notification; it only
     * closes the popup. For example, with the sort at 0, tapping ll_order_time sets 1, notifies,
     * recolours both rows and then dismisses, while tapping ll_order_name only dismisses.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_order_name: {
                // Only a current value of exactly 1 switches to name; for any other non-zero value
                // this tap changes neither the sort nor the views.
                if (MySubjects.getInstance().getSortSubject().getSort() == 1) {
                    MySubjects.getInstance().getSortSubject().setSort(0);
                    // setSort runs before Notify, so observers notified here can read the new
                    // value.
                    MySubjects.getInstance().getSortSubject().Notify();
                    // These six view updates match the constructor's branch for sort 0.
                    tv_order_name.setTextColor(context.getResources().getColor(R.color.popup_order_txt_selected));
                    tv_order_time.setTextColor(context.getResources().getColor(R.color.popup_order_txt));
                    iv_order_name.setImageResource(R.drawable.icon_name_blue);
                    iv_order_time.setImageResource(R.drawable.icon_time_black);
                    iv_order_name_select.setVisibility(View.VISIBLE);
                    iv_order_time_select.setVisibility(View.GONE);
                }
                dismiss();
                break;
            }
            case R.id.ll_order_time: {
                // Only a current value of exactly 0 switches to time.
                if (MySubjects.getInstance().getSortSubject().getSort() == 0) {
                    MySubjects.getInstance().getSortSubject().setSort(1);
                    MySubjects.getInstance().getSortSubject().Notify();
                    // These six view updates match the constructor's else branch.
                    tv_order_name.setTextColor(context.getResources().getColor(R.color.popup_order_txt));
                    tv_order_time.setTextColor(context.getResources().getColor(R.color.popup_order_txt_selected));
                    iv_order_name.setImageResource(R.drawable.icon_name_black);
                    iv_order_time.setImageResource(R.drawable.icon_time_blue);
                    iv_order_name_select.setVisibility(View.GONE);
                    iv_order_time_select.setVisibility(View.VISIBLE);
                }
                dismiss();
                break;
            }
        }
    }
}
