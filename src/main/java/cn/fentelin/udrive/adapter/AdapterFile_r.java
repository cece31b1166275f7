/*
 * Binds a list of AbsFile entries to grid cells inflated from item_file_list_r, sizing each cell
 * from the screen width and the current column count. onBindViewHolder picks the thumbnail by
 * kind: folders and files with other extensions get fixed drawables, while files whose extension
 * code is in a five-value set get a bitmap request through the ImageLoader singleton. Selection
 * state lives in the shared MySubjects singleton, whose mode decides which selector view shows and
 * whose selected set decides the big selector's state. Taps and long presses go to an
 * OnItemClickListener_r, which must be set with setOnItemClickListener before the user touches a
 * cell.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.udrive.util.TextUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.List;

public class AdapterFile_r extends RecyclerView.Adapter<AdapterFile_r.MyTVHolder> {

    private final Context mContext;
    /**
     * Number of grid columns used by the height formula and by the label-hiding rule; stays 2
     * until setSpancount is called.
     */
    private int spancount = 2;
    private List<AbsFile> files;
    /**
     * Value given at construction and handed back unchanged with every tap and long-press
     * callback.
     */
    private int from;
    private final LayoutInflater mLayoutInflater;
    /**
     * Width in dp subtracted from the screen width to get the pixel limit for file names in
     * adjustText.
     */
    private static final int DP_TEXT_FILE_NAME_WIDTH = 110;
    /**
     * Cached pixel width for file-name text; -1 means not computed yet, and adjustText fills it on
     * its first call and reuses it after that.
     */
    private int fileNameMaxWidth = -1;

    public AdapterFile_r(Context context, List<AbsFile> files, int from) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.files = files;
        this.from = from;
    }

    private OnItemClickListener_r OnItemClickListener_r;

    public void setOnItemClickListener(OnItemClickListener_r listener_r) {
        this.OnItemClickListener_r = listener_r;
    }

    /**
     * Only stores the value and requests no refresh, so rows already bound keep their old size
     * until they are bound again.
     */
    public void setSpancount(int spancount) {
        this.spancount = spancount;
    }

    @NonNull
    @Override
    public MyTVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyTVHolder(mLayoutInflater.inflate(R.layout.item_file_list_r, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MyTVHolder holder, int position) {
        final AbsFile absFile = files.get(position);
        // The final label text is set later by adjustText, which replaces this raw name.
        holder.tv_name.setText(files.get(position).getFileName());

        ViewGroup.LayoutParams layoutParams = holder.list_p.getLayoutParams();

        int width = ScreenUtil.getScreenWidth(mContext);
        // Cell height is 0.576 of the cell width, where the width is the screen width minus 10 px
        // per column, divided by the column count; with a 1080 px screen and 2 columns, (1080 -
        // 20) / 2 = 530, and 530 * 0.576 truncates to 305.
        int item = (int) ((width - spancount * 10) / spancount * 0.576);
        layoutParams.height = item;
        holder.list_p.setLayoutParams(layoutParams);

        //单击回调
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not at bind time, while absFile is
                // the entry captured when the row was bound.
                int position = holder.getLayoutPosition();
                OnItemClickListener_r.onItemClick(holder.itemView, position, absFile, from);

            }
        });
        //长按回调
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getLayoutPosition();
                OnItemClickListener_r.onItemLongClick(holder.itemView, position, absFile, from);
                return true;
            }
        });


        // A recycled holder may still carry tags from an earlier row, so the small thumbnail's
        // loader tag and plain tag are reset before the new entry is drawn.
        ImageLoader.getInstance().clearImageViewTag(holder.iv_thumbnail);
        holder.iv_thumbnail.setTag(null);
        if (absFile.isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.ufile_folder_icon);
            holder.iv_thumbnail_s.setImageResource(R.drawable.ufile_folder_icon);

            // Margins in LayoutParams are in pixels, so 13 here is 13 px whatever the screen
            // density.
            ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
            params2.leftMargin = 13;
            holder.tv_name.setLayoutParams(params2);


            holder.iv_thumbnail.setVisibility(View.VISIBLE);
            holder.iv_thumbnail_big.setVisibility(View.GONE);
        } else if (absFile.isFile()) {
            // FileUtil reduces the extension to an integer code, and only the five codes tested
            // below take the loaded large-thumbnail path.
            int extension = FileUtil.getFileExtension(absFile);
            //大图展示的图片文件

            if (extension == 11
                    || extension == 59
                    || extension == 58
                    || extension == 60
                    || extension == 61) {
                // Each branch sets the visibility of both the small and the large view, because
                // the holder may last have shown a different kind of entry.
                holder.iv_thumbnail.setVisibility(View.GONE);
                holder.iv_thumbnail_big.setVisibility(View.VISIBLE);
                RequestImageEntity imageEntity = new RequestImageEntity();
                imageEntity.imageView = holder.iv_thumbnail_big;
                imageEntity.server = absFile.getAttachedServer();
                imageEntity.path = absFile.getFullPath();
                // The request asks for twice 200 dp in each dimension; for example, 1200 px if 200
                // dp came to 600 px.
                imageEntity.reqHeight = DensityUtil.dip2px(mContext, 200) * 2;
                imageEntity.reqWidth = DensityUtil.dip2px(mContext, 200) * 2;
                imageEntity.loadingResId = R.drawable.list_file_photo;
                imageEntity.fileName = absFile.getFileName();
                imageEntity.fileTime = absFile.getFileTime();
                // Both the plain tag and the R.id.imageView-keyed tag hold this request's
                // identifier before bindBitmap starts, so the view carries the id of its latest
                // request.
                holder.iv_thumbnail_big.setTag(imageEntity.getIdentifier());
                holder.iv_thumbnail_big.setTag(R.id.imageView, imageEntity.getIdentifier());
                holder.iv_thumbnail_s.setImageResource(R.drawable.list_file_photo);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
                params2.leftMargin = 13;
                holder.tv_name.setLayoutParams(params2);
                // The suffix from the last dot, lower-cased, chooses the placeholder, so
                // "Photo.PNG" yields ".png".
                String fileName = absFile.getFileName();
                // 获取文件类型
                String notesName = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
                if (notesName.equals(".gif")) {

                    imageEntity.loadingResId = R.drawable.ufile_gif_icon;
                } else if (notesName.equals(".png")) {

                    imageEntity.loadingResId = R.drawable.ufile_png_icon;
                } else if (notesName.equals(".jpg")) {

                    imageEntity.loadingResId = R.drawable.ufile_jpg_icon;
                } else if (notesName.equals(".bmp")) {

                    imageEntity.loadingResId = R.drawable.ufile_bmp_icon;
                }
                imageEntity.loadingResId = R.drawable.ufile_picture_icon;
                ImageLoader.getInstance().bindBitmap(imageEntity,true);
            } else {
                //小图标展示的文件
                final int resIdForExtension = FileUtil.getResIdForExtension(absFile);
                holder.iv_thumbnail.setImageResource(resIdForExtension);
                holder.iv_thumbnail_s.setImageResource(resIdForExtension);
                // Only non-folder icons reset the name margin; when the icon is the folder
                // drawable, the margin keeps whatever value the recycled view last had.
                if (R.drawable.folder != FileUtil.getResIdForExtension(absFile)) {
                    ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
                    params2.leftMargin = 13;
                    holder.tv_name.setLayoutParams(params2);
                }
                holder.iv_thumbnail.setVisibility(View.VISIBLE);
                holder.iv_thumbnail_big.setVisibility(View.GONE);
            }

        } else {
            // Entries that are neither a directory nor a file fall back to the generic file
            // drawable.
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
            holder.iv_thumbnail_s.setImageResource(R.drawable.list_file_file);

            holder.iv_thumbnail.setVisibility(View.VISIBLE);
            holder.iv_thumbnail_big.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
            params2.leftMargin = 13;
            holder.tv_name.setLayoutParams(params2);
        }

        String labelName = absFile.getFileName();
        // A missing name is shown as the text "null" instead of being left empty.
        if (labelName == null) {
            labelName = "null";
        }
        // A trailing path separator is dropped, so "Docs/" shows as "Docs".
        if (labelName.endsWith(File.separator)) {
            labelName = labelName.substring(0, labelName.length() - 1);
        }
        adjustText(holder.tv_name, labelName);

        holder.iv_select_small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the small selector switches the shared mode to 1 and restarts the
                // selection with only this entry; the set is cleared before mode observers are
                // notified, and the entry is added only afterwards, just before selection
                // observers are notified.
                MySubjects.getInstance().getModeSubject().setMode(1);
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                MySubjects.getInstance().getModeSubject().Notify();
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(absFile);
                MySubjects.getInstance().getSelectFileSubject().Notify();
            }
        });

        // Mode 0 shows only the small selector; any other mode shows the big selector, marked
        // selected when the shared set contains this entry according to AbsFile's equals.
        if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
            holder.iv_select_big.setVisibility(View.GONE);
            holder.iv_select_small.setVisibility(View.VISIBLE);
        } else {
            holder.iv_select_big.setVisibility(View.VISIBLE);
            holder.iv_select_small.setVisibility(View.GONE);
            if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().contains(absFile)) {
                holder.iv_select_big.setSelected(true);
            } else {
                holder.iv_select_big.setSelected(false);
            }
        }
        // Above five columns the small thumbnail is hidden, and the name is hidden too when the
        // cell height falls to 20 dp or less; with a 1080 px screen and 18 columns, 60 * 0.576
        // truncates to 34, which hides the name if 20 dp is 34 px or more.
        if (spancount > 5) {
            holder.iv_thumbnail_s.setVisibility(View.GONE);
            holder.tv_name.setVisibility(View.VISIBLE);
            int width2 = ScreenUtil.getScreenWidth(mContext);
            // Unlike the height formula above, this leaves out the 10 px per-column gap.
            int item2 = (int) (width2 / spancount * 0.576);
            if (item2 <= ScreenUtil.dip2px(mContext, 20)) {
                holder.tv_name.setVisibility(View.GONE);
            }
        } else {
            holder.iv_thumbnail_s.setVisibility(View.VISIBLE);
            holder.tv_name.setVisibility(View.VISIBLE);

        }


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return files == null ? 0 : files.size();
    }

    /**
     * Looks up the row's views once, when the holder is created, so each bind reuses the same
     * references.
     */
    class MyTVHolder extends RecyclerView.ViewHolder {
        LinearLayout list_p;
        ImageView iv_thumbnail;
        ImageView iv_thumbnail_s;
        ImageView iv_thumbnail_big;
        TextView tv_name;
        ImageView iv_select_small;
        ImageView iv_select_big;

        MyTVHolder(View itemView) {
            super(itemView);
            list_p = itemView.findViewById(R.id.list_p);
            iv_thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            iv_thumbnail_s = itemView.findViewById(R.id.iv_thumbnail_s);
            iv_thumbnail_big = itemView.findViewById(R.id.iv_thumbnail_big);
            tv_name = itemView.findViewById(R.id.name);
            iv_select_small = itemView.findViewById(R.id.iv_select_small);
            iv_select_big = itemView.findViewById(R.id.iv_select_big);
        }
    }

    /**
     * Both methods receive the view, the layout position at the moment of the touch, the entry
     * captured at bind time and the adapter's from value.
     */
    public interface OnItemClickListener_r {
        void onItemClick(View view, int position, AbsFile absFile, int from);
        void onItemLongClick(View view, int position, AbsFile absFile, int from);
    }

    /**
     * Fits the label to the cached width by passing it through TextUtil.getAdjustedMultiLineText
     * with 2 as its last argument, then sets the returned text.
     */
    private void adjustText(TextView t, String value) {
        if (fileNameMaxWidth < 0) {
            // Computed once per adapter as the screen width minus 110 dp; later changes to the
            // screen width do not update it.
            fileNameMaxWidth = ScreenUtil.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, DP_TEXT_FILE_NAME_WIDTH);
        }

        TextPaint tp = t.getPaint();
        String text = TextUtil.getAdjustedMultiLineText(tp, value, fileNameMaxWidth, 2);
        t.setText(text);
    }
}
