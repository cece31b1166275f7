package cn.fentelin.udrive.backup.adapter;

import android.content.Context;

import cn.fentelin.udrive.adapter.AdapterUploadFolder;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.List;

/** The folders of a server in the backup folder picker: the upload folder picker's list. */
public class AdapterBackupServerFolder extends AdapterUploadFolder {

    public AdapterBackupServerFolder(Context context, List<AbsFile> fileList) {
        super(context, fileList);
    }
}
