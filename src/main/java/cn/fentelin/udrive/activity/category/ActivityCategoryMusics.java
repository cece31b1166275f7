/*
 * Lists audio files by giving the shared file-list search a filter that accepts only names
 * FileUtil treats as audio, and the music title.
 */
package cn.fentelin.udrive.activity.category;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

public class ActivityCategoryMusics extends ActivityCategoryFiles {

    @Override
    AbsFileFilter getFileFilter() {
        // A new filter is built on each call; it tests only the file name, not the content.
        return new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile pathname) {
                return FileUtil.checkAudioName(pathname.getFileName());
            }
        };
    }

    @Override
    int getTitleResId() {
        return R.string.classify_musics;
    }
}
