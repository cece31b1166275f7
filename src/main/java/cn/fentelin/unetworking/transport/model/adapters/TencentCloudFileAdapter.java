/*
 * Wraps one ListBucket.Contents entry from an object listing together with the parent path given
 * at construction. The kind is inferred from the entry's eTag and whether its key ends in "/", and
 * the name and id are both the last key segment. renameTo, delete, moveTo, copyTo and exists cast
 * attachedServer to AbsRemoteServer and pass this adapter to its protocol, printing any
 * IOException and returning 0, or false for exists. getOriginFile returns null.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import android.text.TextUtils;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.util.DateUtils;

import com.tencent.cos.xml.model.tag.ListBucket;

import java.io.IOException;

public class TencentCloudFileAdapter extends AbsFile{

	private static final String TAG="TencentCloudFileAdapter";
	private ListBucket.Contents mFile;
	protected SmartPath currentDirectory;
	
	public TencentCloudFileAdapter(AbsServer server, SmartPath path, ListBucket.Contents file){
		mFile = file;
		attachedServer = server;
		currentDirectory = path;
	}

	@Override
	public boolean isFile() {
		// An entry is a file only when it has a non-empty eTag and a key not ending in "/"; key
		// "a/b.txt" with an eTag is a file, while "a/b/" is a directory.
		if(TextUtils.isEmpty(mFile.eTag))
			return false;
		else{
			if(mFile.key.endsWith("/"))
				return false;
			else
				return true;
		}
	}

	@Override
	public boolean isDirectory() {
		// Exact complement of isFile, so each entry is one or the other.
		if(TextUtils.isEmpty(mFile.eTag))
			return true;
		else{
			if(mFile.key.endsWith("/"))
				return true;
			else
				return false;
		}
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
	public String getFileName() {
		return getFileName(mFile.key);
	}

	// last segment of an object key
	public String getFileName(String source){
		// split drops trailing empty strings, so "a/b/" gives ["a","b"] and returns "b"; "/" gives
		// an empty array and returns "", as does "".
		String[] sp = source.split("/");
		if(sp.length>0){
			return sp[sp.length-1];
		}else {
			return "";
		}
	}

	@Override
	public SmartPath getFullPath() {
		String sourcePath=mFile.key;
		// The last key segment serves as both the segment name and the id.
		return currentDirectory.appendBy(getFileName(sourcePath),getFileName(sourcePath),false);
	}

	@Override
	public long getFileSize() {
		return mFile.size;
	}

	@Override
	public long getFileTime() {
		// A null lastModified gives 0; otherwise DateUtils converts the value to milliseconds.
		if(mFile.lastModified != null)
			return DateUtils.getTencentCloudMillisecond(mFile.lastModified);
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
		// Returns null, so callers cannot reach the wrapped listing entry through this method.
		return null;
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
		// The id is the name, so keys ending in the same segment under different parents share an
		// id.
		return getFileName(mFile.key);
	}
}
