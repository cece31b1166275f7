/*
 * Adapts a jcifs SmbFile to AbsFile. The constructor reads size, creation time and read and write
 * permissions once and caches them, so later getters answer from those fields without a network
 * call. renameTo, delete, moveTo, copyTo and exists cast attachedServer to CommonProtocolServer
 * and pass this adapter to its protocol, printing any IOException and returning 0, or false for
 * exists. convert maps a whole listing array to adapters in the same order.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import java.io.File;
import java.io.IOException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SambaFileAdapter extends AbsFile{

	private SmbFile mFile;
	private long fileSize = 0;
	private long fileTime = 0;
	private boolean isDirectory = false;
	private boolean isReadable = false;
	private boolean isWritable = false;
	private SmartPath fullPath;
	
	public SambaFileAdapter(AbsServer server,SmbFile file){
		mFile = file;
		attachedServer = server;
		// The URL path serves as both path and id of the SmartPath.
		String tmpPath = file.getURL().getPath();
        fullPath = new SmartPath(tmpPath, tmpPath, true);
        // Directories are detected by a trailing File.separator on the URL path, not by querying
        // the share.
        isDirectory = tmpPath.endsWith(File.separator);
		// The calls run in order and the first SmbException stops the rest; if createTime fails,
		// fileTime and both permission flags keep their defaults of 0 and false.
		try {
			fileSize = isDirectory ? 0 : file.length();
			fileTime = file.createTime();
			isReadable = file.canRead();
			isWritable = file.canWrite();
		} catch (SmbException e) {
            e.printStackTrace();
		}

	}

	@Override
	public boolean isFile() {
		return !isDirectory;
	}

	@Override
	public boolean isDirectory() {
		return isDirectory;
	}

	@Override
	public boolean isLink() {
		return false;
	}

	@Override
	public int renameTo(String name) {
		int state = 0;
		try {
			state = ((CommonProtocolServer)attachedServer).getProtocol().renameTo(this, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public int delete() {
		int state = 0;
		try {
			state = ((CommonProtocolServer)attachedServer).getProtocol().delete(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public int moveTo(SmartPath newDir) {
		int state = 0;
		try {
			state = ((CommonProtocolServer)attachedServer).getProtocol().moveTo(this, newDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public int copyTo(SmartPath newDir) {
		int state = 0;
		try {
			state = ((CommonProtocolServer)attachedServer).getProtocol().copyTo(this, newDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public boolean exists() {
		int state = 0;
		try {
			state = ((CommonProtocolServer)attachedServer).getProtocol().exists(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state == 1;
	}

	@Override
	public String getFileName() {
		return fullPath.getLastName();
	}

	@Override
	public SmartPath getFullPath() {
		// Returns fullPath.copy() rather than the cached field itself.
		return fullPath.copy();
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public long getFileTime() {
		return fileTime;
	}

	@Override
	public boolean isReadable() {
		return isReadable;
	}

	@Override
	public boolean isWritable() {
		return isWritable;
	}

	@Override
	public Object getOriginFile() {
		return mFile;
	}

	/**
	 * Builds one adapter per element in the same order; an empty array yields an empty array.
	 */
	public static AbsFile[] convert(SmbFile[] files,AbsServer server){
		AbsFile[] entities = new AbsFile[files.length];
		for(int c=0;c<files.length;c++){
			entities[c] = new SambaFileAdapter(server,files[c]);
		}
		return entities;
	}

	@Override
	public boolean isExecutable() {
		return false;
	}

	@Override
	public SmartPath getFolder() {
		// Works on a copy, so removeLast does not shorten the cached fullPath.
		SmartPath path = fullPath.copy();
		path.removeLast();
		return path;
	}

	@Override
	public String getFileId() {
		// The id equals the last path segment, since the same string was given as path and id.
		return fullPath.getLastId();
	}
}
