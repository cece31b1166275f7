/*
 * Lists local albums to pick for backup, reusing the video-folder list's rows and behaviour and
 * changing only how each row's thumbnail is bound.
 */
package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.widget.ImageView;

import cn.fentelin.imageutils.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 选择要备份的相册：与视频文件夹的列表相同，缩略图取相册的第一张图片 */
public class AdapterSelectLocalAlbum extends AdapterSelectLocalVideoFolder {

	public AdapterSelectLocalAlbum(Context context, Map<String, List<String>> album, HashMap<String, String> pathMap) {
		super(context, album, pathMap);
	}

	@Override
	protected void bindThumbnail(String uri, ImageView imageView, int width) {
		// The image is decoded as a local bitmap at a square size, width by width.
		ImageLoader.getInstance(imageView.getContext()).bindLocalBitmap(uri, imageView, width, width);
	}
}
