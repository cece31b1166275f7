package cn.fentelin.udrive.backup.adapter;

import android.content.Context;

import cn.fentelin.imageutils.StreamDownloader;

import java.util.List;
import java.util.Map;

/** The backed-up video folders on the server: name, video count and a frame of the first video. */
public class AdapterRemoteVideoFolderGrid extends AdapterRemoteAlbumGrid {

	public AdapterRemoteVideoFolderGrid(Context context, StreamDownloader downloader, Map<String, List<String>> videoFolders) {
		super(context, downloader, videoFolders);
		mVideo = true;
	}
}
