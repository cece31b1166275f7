package cn.fentelin.udrive.backup.adapter;

import android.content.Context;

import cn.fentelin.imageutils.StreamDownloader;

import java.util.List;

/** The backed-up videos of a remote folder: name and a frame of the video fetched through the downloader. */
public class AdapterRemoteVideosGrid extends AdapterRemoteImagesGrid {

	public AdapterRemoteVideosGrid(Context context, StreamDownloader downloader, List<String> videos) {
		super(context, downloader, videos, null);
		mVideo = true;
	}
}
