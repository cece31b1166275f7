/*
 * Binds a sectioned grid of local media files grouped under date headers. Headers show a TimeData
 * date, and items show a square Glide thumbnail, a duration label for video-type entries, and
 * selection controls. Selection state lives in a HashSet of AbsFile that the caller can replace or
 * read. Clicks go to the FileCommonClick listener set with setOnItemClickListener.
 */
package cn.fentelin.udrive.adapter;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class AdapterUploadImage extends BaseSectionQuickAdapter<TimeData, BaseViewHolder> {
    private int width;
    private FileCommonClick OnItemClickListener_r;
    /**
     * Membership uses HashSet lookup, so it depends on AbsFile's equals and hashCode. setSelect
     * replaces this instance rather than copying into it.
     */
    HashSet<AbsFile> select = new HashSet<>();
    public AdapterUploadImage(int layoutResId) {
        super(layoutResId);
    }

    public AdapterUploadImage(int layoutResId,List<TimeData> data){
        super(layoutResId,data);
    }

    public AdapterUploadImage(int layoutResId, int sectionHeadResId, List<TimeData> data) {
        super(layoutResId, sectionHeadResId, data);
        // This makes four cells per row after 12 pixels are taken from the screen width, so a
        // 1080-pixel screen gives (1080 - 12) / 4 = 267. The other constructors leave width at 0.
        width = ((ScreenParamConstants.screenWidth - 12) / 4);
    }

    @Override
    protected void convertHeader(final BaseViewHolder holder, TimeData data) {
        holder.setText(R.id.adapter_wechat_time, data.getDate());
    }

    @Override
    protected void convert(final BaseViewHolder baseViewHolder, final TimeData item) {
        // The extension code picks the branch: codes 11 and 58 to 61 load the file as a still
        // image, and codes 13 and 65 to 68 load it as a video with a duration label. For any other
        // code neither branch runs, and both views keep whatever they last showed.
        final int type = FileUtil.getFileExtension(item.getAbsFile());
        boolean b = true;
        if (type == 11 || type == 58 || type == 59 || type == 60 || type == 61) {
            Log.e("TAG","1111");
            RequestBuilder mRequestBuilder = Glide.with(getContext())
                    .load(new File(item.getAbsFile().getFullPath().namePath()))
                    .placeholder(R.drawable.backup_image);
            ((RequestBuilder) mRequestBuilder.override(width, width))
                    .into((ImageView) baseViewHolder.getView(R.id.adapter_wechat_image_r));
            // b is always true here, so the duration label is removed from the layout for this
            // branch.
            baseViewHolder.setGone(R.id.adapter_wechat_backup_time, b);
        } else if (type == 13 || type == 65 || type == 66 || type == 67 || type == 68) {
            File file = new File(item.getAbsFile().getFullPath().namePath());
            // DiskCacheStrategy.DATA keeps the source data in Glide's disk cache, and override
            // decodes the image at the cell size.
            RequestBuilder mRequestBuilder = Glide.with(getContext())
                    .load(Uri.fromFile(file))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.backup_video);
            ((RequestBuilder) mRequestBuilder.override(width, width))
                    .into((ImageView) baseViewHolder.getView(R.id.adapter_wechat_image_r));
            // The duration is read during this bind by opening the file with
            // MediaMetadataRetriever, and it is 0 when that read fails.
            baseViewHolder.setText(R.id.adapter_wechat_backup_time, ShowTimeStyle.createTimeStyle(getLocalVideoDuration(item.getAbsFile().getFullPath().namePath())));
            baseViewHolder.setVisible(R.id.adapter_wechat_backup_time, true);
        }

        baseViewHolder.getView(R.id.ll_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = baseViewHolder.getLayoutPosition();
                OnItemClickListener_r.onItemClick(baseViewHolder.itemView,
                        position, item.getAbsFile(), 1);
            }
        });

        baseViewHolder.setVisible(R.id.adapter_wechat_select_r, true);
        baseViewHolder.setVisible(R.id.adapter_wechat_select_r_all, true);
        // The large overlay shows only for files in the current set. Replacing the set does not
        // redraw any rows, so the set is only read again on the next bind.
        if (select.contains(item.getAbsFile())) {
            baseViewHolder.setVisible(R.id.adapter_wechat_select_r_big, true);
        } else {
            baseViewHolder.setGone(R.id.adapter_wechat_select_r_big, true);
        }

        baseViewHolder.getView(R.id.adapter_wechat_select_r).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OnItemClickListener_r != null) {
                            OnItemClickListener_r.onSelectClick(baseViewHolder.itemView,
                                    baseViewHolder.getAdapterPosition(), item.getAbsFile(), 1);
                        }
                    }
                });
        // The wider select area sends exactly the same onSelectClick call as the small selector.
        baseViewHolder.getView(R.id.adapter_wechat_select_r_all).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OnItemClickListener_r != null) {
                            OnItemClickListener_r.onSelectClick(baseViewHolder.itemView,
                                    baseViewHolder.getAdapterPosition(), item.getAbsFile(), 1);
                        }
                    }
                });

        final ViewGroup.LayoutParams layoutParam = baseViewHolder.getView(R.id.adapter_wechat_image_r).getLayoutParams();
        // Setting the height equal to the width makes each image cell square.
        layoutParam.height = width;

        baseViewHolder.getView(R.id.adapter_wechat_image_r).setLayoutParams(layoutParam);
    }


    /**
     * Returns the video's duration in milliseconds as stored in the file's metadata. It returns 0
     * if the path cannot be opened or the value is missing or not an integer, because
     * Integer.parseInt throws on null. The retriever is released in every case, and errors while
     * releasing are ignored.
     */
    public static int getLocalVideoDuration(String videoPath) {

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(videoPath);
            String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int timeInMillisec = Integer.parseInt(time);


            String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH); //宽
            String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT); //高

            return timeInMillisec;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retr.release();
            } catch (Exception ignored) {
            }
        }


    }

    public void setSelect(HashSet<AbsFile> select){
        this.select =select;
    }

    public HashSet<AbsFile> getSelect(){
        return select;
    }

    public void setOnItemClickListener(FileCommonClick onItemClickListener_r) {
        OnItemClickListener_r = onItemClickListener_r;
    }

}
