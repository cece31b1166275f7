/*
 * Wraps one item record from a remote drive listing as an AbsFile, keeping the listing's values as
 * public string fields and deriving name, path, size, time and kind from them on demand.
 * setProperties binds the server and parent path and must be called before getFullPath, getFolder
 * or any file operation. The operations renameTo, delete, moveTo, copyTo and exists do no work
 * here: each casts attachedServer to AbsRemoteServer and passes this object to its protocol. If
 * the protocol throws IOException, the trace is printed and the method returns 0, or false for
 * exists.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class GoogleDriveItemAdapter extends AbsFile{
    
    public String id;
    
    /**
     * Transient, so Java serialization leaves it null; it is filled only by setProperties.
     */
    protected transient SmartPath currentDirectory;
    
    public String title;
    public String mimeType;
    public String originalFilename;
    public String fileExtension;
    
    public String createDate;
    public String modifiedDate;
    public String fileSize;
    public String downloadUrl;
    
    /**
     * One formatter shared by every instance, with millisecond precision and a literal 'Z', so the
     * zone that getFileTime sets decides the instant parsed.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    
    public void setProperties(AbsServer server,SmartPath parent){
    	attachedServer = server;
    	// Keeps parent.copy() rather than the caller's object; parent must not be null.
    	currentDirectory = parent.copy();
    }

	@Override
	public String getFileName() {
		return title;
	}

	@Override
	public SmartPath getFullPath() {
		// The title becomes the path segment name and the id its identifier.
		return currentDirectory.appendBy(title, id,false);
	}

	@Override
	public long getFileSize() {
		// Folders report 0 whatever fileSize holds; for files the string is parsed, so "1024"
		// gives 1024 and a null or non-numeric value throws NumberFormatException.
		return this.isDirectory() ? 0 : Long.valueOf(fileSize);
	}

	@Override
	public long getFileTime() {
		// The zone is set on the shared formatter before every parse, because the pattern itself
		// carries no zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+:08:00"));
		try {
			return sdf.parse(modifiedDate).getTime();
		} catch (ParseException e) {
			// unparseable dates are reported as 0
		}
		return 0;
	}
	
	@Override
	public boolean isFile() {
		return !this.isDirectory();
	}

	@Override
	public boolean isDirectory() {
		// Kind comes only from the MIME type, and isFile is its negation; a null mimeType throws
		// NullPointerException.
		if(mimeType.equals("application/vnd.google-apps.folder")){
			return true;
		}else{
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
			// The protocol's status code is returned unchanged.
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
		// Only a protocol status of exactly 1 counts as present.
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
		return currentDirectory;
	}

	@Override
	public String getFileId() {
		return id;
	}

}
