/*
 * Wraps a SugarSyncItem together with the parent path given at construction. Name, size, kind and
 * id come from the wrapped item, and the full path is the parent extended by the item's name and
 * id. renameTo, delete, moveTo, copyTo and exists cast attachedServer to AbsRemoteServer and pass
 * this adapter to its protocol. An IOException is printed, and the method then returns 0, or false
 * for exists.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.entity.sugarsync.SugarSyncItem;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.util.DateUtils;

import java.io.IOException;

public class SugarSyncAdapter extends AbsFile{

	private SugarSyncItem mFile;
	/**
	 * Holds the caller's object itself, and getFolder returns that same object.
	 */
	protected SmartPath currentDirectory;
	
	public SugarSyncAdapter(AbsServer server,SmartPath path,SugarSyncItem file){
		mFile = file;
		attachedServer = server;
		currentDirectory = path;
	}

	@Override
	public boolean isFile() {
		return mFile.isFile();
	}

	@Override
	public boolean isDirectory() {
		// Anything the item does not call a file is treated as a directory.
		return !mFile.isFile();
	}

	@Override
	public boolean isLink() {
		return false;
	}

	@Override
	public int renameTo(String name) {
		int state = 0;
		try {
			state = ((AbsRemoteServer)attachedServer).getProtocol().renameTo(this, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public int delete() {
		int state = 0;
		try {
			state = ((AbsRemoteServer)attachedServer).getProtocol().delete(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public int moveTo(SmartPath newDir) {
		int state = 0;
		try {
			state = ((AbsRemoteServer)attachedServer).getProtocol().moveTo(this, newDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public int copyTo(SmartPath newDir) {
		int state = 0;
		try {
			state = ((AbsRemoteServer)attachedServer).getProtocol().copyTo(this, newDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public boolean exists() {
		int state = 0;
		try {
			state = ((AbsRemoteServer)attachedServer).getProtocol().exists(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A status of 1 means present; any other value, or an IOException, gives false.
		return state == 1;
	}

	@Override
	public String getFileName() {
		return mFile.getFileName();
	}

	@Override
	public SmartPath getFullPath() {
		// The path segment uses the item's name and its id.
		return currentDirectory.appendBy(mFile.getFileName(),mFile.getFileId(),false);
	}

	@Override
	public long getFileSize() {
		return mFile.getFileSize();
	}

	@Override
	public long getFileTime() {
		// A missing modify time gives 0; otherwise DateUtils converts the item's time value to
		// milliseconds.
		if(mFile.getModifyTime() != null)
			return DateUtils.getSugarSyncMillisecond(mFile.getModifyTime());
		else
			return 0;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public boolean isWritable() {
		return true;
    }

	@Override
	public Object getOriginFile() {
		// Returns the wrapped item itself, so callers can reach its fields directly.
		return mFile;
	}

	@Override
	public boolean isExecutable() {
		return false;
	}

	@Override
	public SmartPath getFolder() {
		return currentDirectory;
	}

	@Override
	public String getFileId() {
		return mFile.getFileId();
	}
}
