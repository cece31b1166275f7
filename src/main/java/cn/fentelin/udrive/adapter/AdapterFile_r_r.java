/*
 * Binds AbsFile entries to cells of item_file_list_r through BaseQuickAdapter's convert, which
 * receives the data list at construction. Each convert call sizes the cell from the screen width
 * and column count, and chooses a fixed drawable or an ImageLoader bitmap request for the
 * thumbnail. It then shows the selection mode and selected set held by the MySubjects singleton,
 * and finally sets a width-limited name label. No tap handlers are wired on the row or on the
 * selectors here.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.udrive.util.TextUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.io.File;
import java.util.List;

public class AdapterFile_r_r  extends BaseQuickAdapter<AbsFile, BaseViewHolder> {
    private List<AbsFile> files;
    private Context context;
    private int from;
    /**
     * These view fields are overwritten on every convert call, so between calls they point at the
     * views of the most recently bound row.
     */
    private ImageView iv_thumbnail;
    private ImageView iv_thumbnail_s;
    private ImageView iv_thumbnail_big;
    private ImageView iv_select_small;
    private ImageView iv_select_big;
    /**
     * Column count used by the height formula and by the label-hiding rule; stays 2 until
     * setSpancount is called.
     */
    private int spancount = 2;
    private TextView tv_name;
    private static final int DP_TEXT_FILE_NAME_WIDTH = 110;
    /**
     * Cached name width in px; -1 until adjustText first computes it.
     */
    private int fileNameMaxWidth = -1;
    public AdapterFile_r_r(Context context,List<AbsFile> files, int from) {
        // The list passed to the base class is the data it binds, and the files field keeps the
        // same reference.
        super(R.layout.item_file_list_r,files);
        this.files = files;
        this.context = context;
        this.from = from;
    }

    @Override
    protected void convert(BaseViewHolder helper, AbsFile item) {
        iv_thumbnail = helper.getView(R.id.iv_thumbnail);
        iv_thumbnail_s = helper.getView(R.id.iv_thumbnail_s);
        iv_thumbnail_big = helper.getView(R.id.iv_thumbnail_big);
        iv_select_big  = helper.getView(R.id.iv_select_big);
        iv_select_small = helper.getView(R.id.iv_select_small);
        tv_name= helper.getView(R.id.name);
        tv_name.setText(item.getFileName());
        ViewGroup.LayoutParams layoutParams = helper.getView(R.id.list_p).getLayoutParams();
        int width = ScreenUtil.getScreenWidth(getContext());
        // Cell width is the screen width minus 10 px per column, divided by the column count, and
        // the height is 0.576 of that; 1080 px with 3 columns gives (1080 - 30) / 3 = 350 and a
        // height of 201.
        int item_width = (width - spancount * 10) / spancount;
        int item_height = (int) (item_width * 0.576);
        layoutParams.height = item_height;
        helper.getView(R.id.list_p).setLayoutParams(layoutParams);
        // A recycled row may hold an earlier loader tag, so it is cleared together with the plain
        // tag.
        ImageLoader.getInstance().clearImageViewTag(iv_thumbnail);
        iv_thumbnail.setTag(null);
        if (item.isDirectory()) {
            iv_thumbnail.setImageResource(R.drawable.folder);
            iv_thumbnail_s.setImageResource(R.drawable.folder);
            iv_thumbnail.setVisibility(View.VISIBLE);
            iv_thumbnail_big.setVisibility(View.GONE);
        } else if (item.isFile()) {
            int extension = FileUtil.getFileExtension(item);
            //大图展示的图片文件

            if (extension == 11
                    || extension == 59
                    || extension == 58
                    || extension == 60
                    || extension == 61) {
                iv_thumbnail.setVisibility(View.GONE);
                iv_thumbnail_big.setVisibility(View.VISIBLE);
                RequestImageEntity imageEntity = new RequestImageEntity();
                imageEntity.imageView = iv_thumbnail_big;
                imageEntity.server = item.getAttachedServer();
                imageEntity.path = item.getFullPath();
                imageEntity.reqHeight = DensityUtil.dip2px(getContext(), 200) * 2;
                imageEntity.reqWidth = DensityUtil.dip2px(getContext(), 200) * 2;
                imageEntity.loadingResId = R.drawable.list_file_photo;
                // The placeholder comes from the lower-cased suffix after the last dot: ".gif" and
                // ".png" have their own drawables, and any other suffix uses the jpg one.
                String fileName = item.getFileName();
                // 获取文件类型
                String notesName = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
                if (notesName.equals(".gif")) {
                    imageEntity.loadingResId = R.drawable.gif;
                } else if (notesName.equals(".png")) {
                    imageEntity.loadingResId = R.drawable.png;
                } else {
                    imageEntity.loadingResId = R.drawable.jpg;
                }
                iv_thumbnail_big.setTag(imageEntity.getIdentifier());
                iv_thumbnail_big.setTag(R.id.imageView, imageEntity.getIdentifier());
                // The small thumbnail shows the same drawable that was chosen as the loader
                // placeholder.
                iv_thumbnail_s.setImageResource(imageEntity.loadingResId);
                ImageLoader.getInstance().bindBitmap(imageEntity);
            } else {
                //小图标展示的文件
                iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(item));
                iv_thumbnail_s.setImageResource(FileUtil.getResIdForExtension(item));
                iv_thumbnail.setVisibility(View.VISIBLE);
                iv_thumbnail_big.setVisibility(View.GONE);
            }

        } else {
            iv_thumbnail.setImageResource(R.drawable.list_file_file);
            iv_thumbnail_s.setImageResource(R.drawable.list_file_file);
            iv_thumbnail.setVisibility(View.VISIBLE);
            iv_thumbnail_big.setVisibility(View.GONE);
        }



        // Mode 0 shows the small selector; any other mode shows the big one, selected when the
        // shared selected set contains this entry.
        if(MySubjects.getInstance().getModeSubject().getMode()==0){
            iv_select_big.setVisibility(View.GONE);
            iv_select_small.setVisibility(View.VISIBLE);
        }else{
            iv_select_big.setVisibility(View.VISIBLE);
            iv_select_small.setVisibility(View.GONE);
            if(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().contains(item)){
                iv_select_big.setSelected(true);
            }else {
                iv_select_big.setSelected(false);
            }
        }
        // Above five columns the small thumbnail hides, and the name hides too when the screen
        // width divided by the column count, times 0.576, is at most 20 dp.
        if (spancount > 5) {
            iv_thumbnail_s.setVisibility(View.GONE);
            tv_name.setVisibility(View.VISIBLE);
            int width2 = ScreenUtil.getScreenWidth(getContext());
            int item2 = (int) (width2 / spancount * 0.576);
            if (item2 <= ScreenUtil.dp2px(getContext(), 20)) {
                tv_name.setVisibility(View.GONE);
            }
        } else {
            iv_thumbnail_s.setVisibility(View.VISIBLE);
            tv_name.setVisibility(View.VISIBLE);

        }

        // A null name shows as "null" and a trailing separator is stripped; the result replaces
        // the raw name set at the start of convert.
        String labelName = item.getFileName();
        if (labelName == null) {
            labelName = "null";
        }
        if (labelName.endsWith(File.separator)) {
            labelName = labelName.substring(0, labelName.length() - 1);
        }
        adjustText(tv_name, labelName);



    }

    /**
     * Stores the count only, and cells pick it up when they are next bound.
     */
    public void setSpancount(int spancount) {
        this.spancount = spancount;
    }

    private void adjustText(TextView t, String value) {
        if (fileNameMaxWidth < 0) {
            // Screen width minus 110 dp, computed on the first call and reused after that.
            fileNameMaxWidth = ScreenUtil.getScreenWidth(getContext()) - DensityUtil.dip2px(getContext(), DP_TEXT_FILE_NAME_WIDTH);
        }

        TextPaint tp = t.getPaint();
        String text = TextUtil.getAdjustedMultiLineText(tp, value, fileNameMaxWidth, 2);
        t.setText(text);
    }
}
