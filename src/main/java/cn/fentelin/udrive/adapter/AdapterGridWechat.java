/*
 * Shows dated sections of media files in a grid; BaseSectionQuickAdapter feeds TimeData entries to
 * convertHeader for headers and to convert for cells. Cells load a local file with Glide for two
 * sets of extension codes, and the second set also gets a length label read by
 * getLocalVideoDuration. The select set supplied by setSelect decides which cells show the big
 * mark. Taps on header or cell selectors are only reported to the FileCommonClick listener, and
 * the set is left untouched.
 */
package cn.fentelin.udrive.adapter;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.bean.TimeData;
import cn.fentelin.udrive.preview.utils.ScreenParamConstants;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ShowTimeStyle;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class AdapterGridWechat extends BaseSectionQuickAdapter<TimeData, BaseViewHolder> {

    /**
     * Each tap handler checks for null, so taps are ignored until setOnItemClickListener is
     * called.
     */
    private FileCommonClick OnItemClickListener_r;
    /**
     * Membership uses AbsFile's equals and hashCode; setSelect replaces the whole set.
     */
    HashSet<AbsFile> select = new HashSet<>();
    /**
     * Cell side in px; the three-argument constructor sets it to the screen width minus 12,
     * divided by 4, so 1080 gives 267, while the other constructors leave it 0.
     */
    private int width;

    public AdapterGridWechat(int layoutResId) {
        super(layoutResId);
    }

    public AdapterGridWechat(int layoutResId, int sectionHeadResId, List<TimeData> data) {
        super(layoutResId, sectionHeadResId, data);
        // 每行展示4张图片
        width = (ScreenParamConstants.screenWidth - 12) / 4;
    }

    public AdapterGridWechat(int layoutResId, List<TimeData> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convertHeader(BaseViewHolder baseViewHolder, TimeData data) {
        baseViewHolder.setText(R.id.adapter_wechat_time, data.getDate());
        // The header's select-all view reports the header's file with the same last argument, 1,
        // that cell taps use.
        baseViewHolder.getView(R.id.adapter_wechat_select_r_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseViewHolder.getLayoutPosition();
                if (OnItemClickListener_r != null) {
                    OnItemClickListener_r.onSelectClick(baseViewHolder.itemView, baseViewHolder.getAdapterPosition(), data.getAbsFile(), 1);
                }
            }
        });
    }

    @Override
    protected void convert(BaseViewHolder helper, TimeData data) {
        AbsFile item = data.getAbsFile();
        int fileType = FileUtil.getFileExtension(item);

        // Files with an extension code in this first set are loaded as a still image sized width
        // by width, and the length label is hidden.
        if (fileType == 11
                || fileType == 58
                || fileType == 59
                || fileType == 60
                || fileType == 61) {
            String path = item.getFullPath().namePath();
            Glide.with(getContext())
                    .load(new File(path))
                    .placeholder(R.drawable.backup_image)
                    .override(width,width)
                    .into((ImageView) helper.getView(R.id.adapter_wechat_image_r));
            helper.setGone(R.id.adapter_wechat_backup_time, true);
        } else if (fileType == 13
                || fileType == 65
                || fileType == 66
                || fileType == 67
                || fileType == 68) {
            // The second set loads through a file Uri with DiskCacheStrategy.DATA, so Glide caches
            // the fetched source data, and shows the length formatted by ShowTimeStyle.
            Glide.with(getContext())
                    .load(Uri.fromFile(new File(item.getFullPath().namePath())))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.backup_video)
                    .override(width,width)
                    .into((ImageView) helper.getView(R.id.adapter_wechat_image_r));
            helper.setText(R.id.adapter_wechat_backup_time, ShowTimeStyle.createTimeStyle(getLocalVideoDuration(item.getFullPath().namePath())));
            helper.setVisible(R.id.adapter_wechat_backup_time, true);
        }

        // Files whose code is in neither set get no image request above, so their image view and
        // length label keep whatever the recycled view last held.
        helper.setVisible(R.id.adapter_wechat_select_r, true);
        helper.setVisible(R.id.adapter_wechat_select_r_all, true);
        //根据已选择的文件显示选中状态
        if (select.contains(item)) {
            // The big mark shows only when the select set contains this cell's file.
            helper.setVisible(R.id.adapter_wechat_select_r_big, true);
        } else {
            helper.setGone(R.id.adapter_wechat_select_r_big, true);
        }
        // Both selectors send the same call, and the adapter position is read at tap time.
        helper.getView(R.id.adapter_wechat_select_r).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnItemClickListener_r != null) {
                    OnItemClickListener_r.onSelectClick(helper.itemView, helper.getAdapterPosition(), data.getAbsFile(), 1);
                }
            }
        });

        helper.getView(R.id.adapter_wechat_select_r_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnItemClickListener_r != null) {
                    OnItemClickListener_r.onSelectClick(helper.itemView, helper.getAdapterPosition(), data.getAbsFile(), 1);
                }
            }
        });
        //每个item动态获取写死的宽高
        ViewGroup.LayoutParams layoutParams = helper.getView(R.id.adapter_wechat_image_r).getLayoutParams();
        // Only the height is forced to the computed side; the width comes from the layout.
        layoutParams.height = width;
        helper.getView(R.id.adapter_wechat_image_r).setLayoutParams(layoutParams);
    }


    /**
     * Returns the duration metadata parsed as an int (milliseconds on Android), or 0 when the
     * source cannot be opened or the value is missing or not a number; finally releases the
     * retriever on both paths.
     */
    public static int getLocalVideoDuration(String videoPath) {
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } catch (Exception exception) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return duration;
    }

    /**
     * Keeps the caller's set itself, so later changes the caller makes show up at the next bind.
     */
    public void setSelect(HashSet<AbsFile> select) {
        this.select = select;
    }

    /**
     * Returns the live set that the adapter reads, not a copy.
     */
    public HashSet<AbsFile> getSelect() {
        return select;
    }

    public void setOnItemClickListener(FileCommonClick listener_r) {
        this.OnItemClickListener_r = listener_r;
    }
}
