/*
 * Represents one object-storage entry whose key is a slash-separated path. No parent path is
 * stored: name, full path, folder and id are each rebuilt from key on every call. createFolder
 * makes folder entries with size and time 0; every other instance stays a file.
 * setProperties(server) must run before renameTo, delete, moveTo, copyTo or exists, which cast
 * attachedServer to AbsRemoteServer and hand this object to its protocol, printing any IOException
 * and returning 0, or false for exists.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.io.IOException;

public class QiniuyunAdapter extends AbsFile{

	public int type;
	public String mimeType;
	public String key;
	public String hash;
	public long fsize;
	public long putTime;
	public int status;
	
	/**
	 * Private and false by default; createFolder is the only code that sets it true.
	 */
	private boolean isFolder = false;
	
	/**
	 * The given name is used as the whole key, so it should be the full path of the folder.
	 */
	public static QiniuyunAdapter createFolder(String name){
		QiniuyunAdapter folder = new QiniuyunAdapter();
		folder.key = name;
		folder.fsize = 0;
		folder.isFolder = true;
		folder.putTime = 0;
		return folder;
	}

	public void setProperties(AbsServer server){
		this.attachedServer = server;
	}

	@Override
	public String getFileName() {
		// The key serves as both path and id, so the last name is the final key segment.
		SmartPath item = new SmartPath(key,key, true);
		return item.getLastName();
	}

	@Override
	public SmartPath getFullPath() {
		return new SmartPath(key, key, true);
	}

	@Override
	public long getFileSize() {
		return fsize;
	}

	@Override
	public long getFileTime() {
		// Integer division by 10000, so putTime 15000000000000000 gives 1500000000000 and any
		// remainder is dropped.
		return putTime / 10000;
	}

	@Override
	public boolean isFile() {
		return !isFolder;
	}

	@Override
	public boolean isDirectory() {
		return isFolder;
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
		return state == 1;
	}

	@Override
	public Object getOriginFile() {
		return this;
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
	public boolean isExecutable() {
		return true;
	}

	@Override
	public SmartPath getFolder() {
		SmartPath path = new SmartPath(key,key,true);
		// Dropping the last segment leaves the key's parent path.
		path.removeLast();
		return path;
	}

	@Override
	public String getFileId() {
		SmartPath path = new SmartPath(key,key,true);
		// Because the key was passed as the ids too, the id equals the final key segment.
		return path.getLastId();
	}

}
