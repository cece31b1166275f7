/*
 * Feeds a sticky-header photo grid from the shared photos list. Each cell loads a thumbnail
 * through ImageLoader at twice a quarter of the screen width, and shows a selection mark when the
 * global mode is not 0. Headers are grouped by each photo's id, and their label is the month and
 * day, with the year added when the photo is not from the current year. The list must already be
 * sorted by id, which the photo activity does.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.ClassifiedPhoto;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.Calendar;
import java.util.List;

public class AdapterCategoryPhoto extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private Context mContext;
    private Calendar calendar = Calendar.getInstance();

    private List<ClassifiedPhoto> photos;

    private String[] monthNames, dayNames;
    private String formatMonthDay, formatYearMonthDay;
    /**
     * currentYear is read once at construction; requiredPicWidth is a quarter of the screen width,
     * for example 270 for a 1080-pixel screen.
     */
    private int currentYear, requiredPicWidth;

    public AdapterCategoryPhoto(Context mContext, List<ClassifiedPhoto> photos) {
        this.photos = photos;
        this.mContext = mContext;
        currentYear = calendar.get(Calendar.YEAR);
        monthNames = mContext.getResources().getStringArray(R.array.month_name);
        dayNames = mContext.getResources().getStringArray(R.array.day_name);
        formatMonthDay = mContext.getResources().getString(R.string.classify_format_month_day);
        formatYearMonthDay = mContext.getResources().getString(R.string.classify_format_year_month_day);
        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        requiredPicWidth = screenWidth / 4;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category_photo, null);

            holder = new ViewHolder();
            holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
            holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_select);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AbsFile absFile = photos.get(position).getAbsFile();

		/*	判断当前的界面模式：浏览模式还是选择模式 */
        if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
            holder.iv_selected.setVisibility(View.GONE);
        } else {
            holder.iv_selected.setVisibility(View.VISIBLE);
            // Membership uses the selected-files collection's contains, so it depends on how
            // AbsFile compares equal.
            if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().contains(absFile)) {
                holder.iv_selected.setSelected(true);
            } else {
                holder.iv_selected.setSelected(false);
            }
        }

        RequestImageEntity requestImageEntity = new RequestImageEntity();
        requestImageEntity.imageView = holder.iv_photo;
        requestImageEntity.server = absFile.getAttachedServer();
        requestImageEntity.path = absFile.getFullPath();
        // Requests twice the cell width in both directions, for example 540 by 540 when
        // requiredPicWidth is 270.
        requestImageEntity.reqHeight = requiredPicWidth * 2;
        requestImageEntity.reqWidth = requiredPicWidth * 2;
        requestImageEntity.loadingResId = R.drawable.loading_small;
        // Tags the image view with the identifier of this request, so a recycled view carries the
        // identifier of its latest request.
        holder.iv_photo.setTag(requestImageEntity.getIdentifier());
        ImageLoader.getInstance().bindBitmapImmediately(requestImageEntity);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView tvDay;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.header_category_photo, null);

            tvDay = (TextView) convertView.findViewById(R.id.tv_day);
            convertView.setTag(tvDay);
        } else {
            tvDay = (TextView) convertView.getTag();
        }


        // The year test uses the year stored at construction.
        tvDay.setText(photos.get(position).getYear() == currentYear ? getFormatMonthDay(photos.get(position)) : getFormatYearMonthDay(photos.get(position)));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Items with the same id share a header, so photos must be ordered by id for each group to
        // form one run.
        return photos.get(position).getId();
    }

    private String getFormatMonthDay(ClassifiedPhoto photo) {
        // getMonth() is used directly as an index, while the day of month is shifted down by one.
        // For example, month 0 and day 5 pick monthNames[0] and dayNames[4]. The arrays must be
        // long enough, or an ArrayIndexOutOfBoundsException is thrown.
        return String.format(formatMonthDay, monthNames[photo.getMonth()], dayNames[photo.getDayOfMonth() - 1]);
    }

    private String getFormatYearMonthDay(ClassifiedPhoto photo) {
        return String.format(formatYearMonthDay, photo.getYear(), monthNames[photo.getMonth()], dayNames[photo.getDayOfMonth() - 1]);
    }

    class ViewHolder {
        ImageView iv_photo;
        ImageView iv_selected;
    }

    //指示在UI滑动的时候所有图片都不进行加载
    private boolean shouldLoadBitmapAsync = true;

    //滚动时不加载图片
    public void setShouldLoadBitmapAsync(boolean shouldLoadBitmapAsync) {
        // Set to false while the grid scrolls and to true once it is idle.
        this.shouldLoadBitmapAsync = shouldLoadBitmapAsync;
    }
}
