/*
 * Adapts the app's generic protocol interface to a WebDAV server through the ownCloud Android
 * library. File operations (listing, rename, move, copy, delete, existence and account checks)
 * each run one library remote operation against a client and map the result to small integer
 * codes. The shared mClient is built once from the server's address and account, while several
 * methods build a fresh client per call. Single-file transfers use library upload/download
 * operations or a raw ranged GET, and folder transfers fill the task's queue, then loop over it
 * calling the per-file method with bounded retries. Stream access hands out reader and writer
 * objects that hold a raw GET or PUT, with the PUT running on its own thread.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.WebdavFileAdapter;
import cn.fentelin.unetworking.transport.model.entity.webdav.TransmitTaskRequestEntity;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.WebdavBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.WebdavBytesWriter;
import cn.fentelin.unetworking.transport.model.writer.util.TestRequestEntity;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.network.WebdavUtils;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.CopyRemoteFileOperation;
import com.owncloud.android.lib.resources.files.CreateRemoteFolderOperation;
import com.owncloud.android.lib.resources.files.DownloadRemoteFileOperation;
import com.owncloud.android.lib.resources.files.ExistenceCheckRemoteOperation;
import com.owncloud.android.lib.resources.files.MoveRemoteFileOperation;
import com.owncloud.android.lib.resources.files.ReadRemoteFolderOperation;
import com.owncloud.android.lib.resources.files.RemoteFile;
import com.owncloud.android.lib.resources.files.RemoveRemoteFileOperation;
import com.owncloud.android.lib.resources.files.RenameRemoteFileOperation;
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jcifs.util.Base64;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public class WebdavProtocol extends IProtocol {
	/**
	 * Serves both as the log tag and as the value returned by getTypeString.
	 */
	private final  String TAG = "WEBDAV";
    /**
     * webdavDownload reports this status and SERVICE_UNAVAILABLE_ERROR as 106, and every other
     * non-success status as 103.
     */
    private static final int FORBIDDEN_ERROR = 403;
    private static final int SERVICE_UNAVAILABLE_ERROR = 503;
    public static final int DEFAULT_PORT = 80;
    /**
     * openFileOutputStream cuts the path at the first occurrence of this suffix, so
     * "/a/b.mp4.ufile" is uploaded as "/a/b.mp4".
     */
    public static final String TEMP_FILE_EXTENSION = ".ufile";
    
    /**
     * Client bound to the server's current account, used by most operations and handed out by
     * prepareForTransmitting and prepareForReceiving.
     */
    OwnCloudClient mClient;
    /**
     * Milliseconds to wait between existence polls after an upload PUT times out. With
     * Read_timed_out_retry polls of 5000 ms each, the wait can last up to 30 × 5 s = 150 s.
     */
    private long Read_timed_out = 5000;
    private int Read_timed_out_retry = 30;
    public WebdavProtocol(Context context, AbsRemoteServer server) {
		super(context, server); 
	    
		// createClient reads mServer and appContext, so it is called only after the superclass
		// constructor has run.
		mClient =createClient();
	}

	/**
	 * Builds a client for the server's display address with 30 s timeouts, anonymous accounts get
	 * no credentials and others get basic user/password credentials. The cast means mServer must
	 * be a CommonProtocolServer. Methods that call this per operation pick up the account info as
	 * it is at that moment.
	 */
	public OwnCloudClient createClient() {
		CommonProtocolServer mServer = (CommonProtocolServer) this.mServer ;
		AccountInfo currentAccount = mServer.getAccountInfo(); 
	    OwnCloudClient client = OwnCloudClientFactory.createOwnCloudClient(Uri.parse(mServer.getDisplayAddress()),appContext, true);
	    client.setDefaultTimeouts(30000, 30000);
	    if(currentAccount.isAnonymous())
	    	client.setCredentials(null);
	    else
	    	client.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials (currentAccount.getUser() ,currentAccount.getPassword()));
	    return client;
	}
	/**
	 * Same construction as createClient but for a given account, so switchAccount can probe
	 * credentials without replacing mClient.
	 */
	private OwnCloudClient createTempClient(AccountInfo newAccount) {
	    OwnCloudClient client = OwnCloudClientFactory.createOwnCloudClient(Uri.parse(((CommonProtocolServer) mServer).getDisplayAddress()),appContext, true);
	    client.setDefaultTimeouts(30000, 30000);
	    if(newAccount.isAnonymous())
	    	client.setCredentials(null);
	    else
	    	client.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials (newAccount.getUser() ,newAccount.getPassword()));
	    return client;
	}

	/**
	 * 获取工作目录
	 * @return
	 */
	@Override
	public SmartPath getRootDir() {
		return new SmartPath();
	}
	  
	/**
	 * 查看当前账户是否还在线
	 * return 
	 * 0: 出错<br/>
	 * 1: 在线<br/>
	 * 3: 帐号密码出错<br/>
	 */
	@Override
	public int login() throws IOException { 
    	// Probes the WebDAV root with an existence check. Success gives 1, a result the library
    	// flags as an account error gives 3, and anything else, network failures included, gives
    	// 0.
    	RemoteOperationResult result = 
                new ExistenceCheckRemoteOperation("",false)
                .execute(mClient);
    	
        if (result.isSuccess()){
        	return 1 ;
        }else if(result.isAccountError()) 
        	return 3 ;
        else
        	return 0 ;
	}
	
	@Override
	public int login(String pDir) throws IOException {
    	// Same mapping as login(), but the existence check targets pDir instead of the root.
    	RemoteOperationResult result = 
                new ExistenceCheckRemoteOperation(pDir,false)
                .execute(mClient);
    	
        if (result.isSuccess()){
        	return 1 ;
        }else if(result.isAccountError()) 
        	return 3 ;
        else
        	return 0 ;
	}

	
	/**
	 * 游客模式登录 浏览权限
	 * @return  
	 * 0: 出错<br/>
	 * 1: 在线<br/> 
	 */
	@Override
	public int loginAnonymous() throws IOException {
    	// Anonymous probing does not single out account errors, so every failure maps to 0.
    	RemoteOperationResult result = 
                new ExistenceCheckRemoteOperation("/",false)
                .execute(mClient);
    	
        if (result.isSuccess())
        	return 1 ;
        else
        	return 0 ; 
	}
	
	/**
	 * 未执行注销操作，直接返回0
	 */
	@Override
	public int logout() throws IOException { 
		return 0 ;
	}
	
	@Override
	public AbsFile[] list_compare_null(SmartPath path) throws IOException {
		  // Unlike list, a failed read or an empty result gives null rather than an empty array.
		  RemoteOperationResult result =
		            new ReadRemoteFolderOperation(path.namePath()).execute(mClient);
		    if (result.isSuccess()) 
		    { 
		        int size = result.getData().size();
		        // Entry 0 of the read result is skipped and the rest shift down by one, e.g. a
		        // data size of 4 yields files[0..2] from entries 1..3.
		        if (size > 0) {
		            AbsFile[] files = new AbsFile[size - 1];
		            for (int i = 1; i < size; i++) {
		                RemoteFile remoteFile = (RemoteFile) result.getData().get(i);
		                String remotePath = remoteFile.getRemotePath();
		                int lastSlashPosition = remotePath.lastIndexOf(File.separator);
		                if (lastSlashPosition < 0) {
		                    // we are at the root of the server
		                } else {
		                    String parentDir = remotePath.substring(0, lastSlashPosition); 
		                }
		                files[i-1] = new WebdavFileAdapter(mServer,remoteFile); 
		            }
		            return files;
		        }
		    }  
		    return null;
	}
	
	
	/**
	 * 重命名
	 * @return 
	 * 0: 出错<br/> 
	 * 1: 成功<br/>
	 * 2: 失败 <br/> 
	 */
	@Override
	public int renameTo(AbsFile absFile, String nameOrdir) throws IOException {   
		String oldName = absFile.getFileName();//文件名
		// Directories get a trailing separator on their path before the rename, and the new name
		// is used as given.
		String oldPath = absFile.getFullPath().namePath();//文件全路径
		boolean oldisFolder = absFile.isDirectory();  
		if(oldisFolder)
			oldPath = oldPath+ File.separator;
	    // A fresh client is built, so the rename uses the account info as it is now.
	    OwnCloudClient client = createClient();
	    RemoteOperationResult result = 
                new RenameRemoteFileOperation(oldName, oldPath, nameOrdir,absFile.isDirectory())
                .execute(client); 
	    
	    // Shared mapping for the write operations here: success gives 1, a FORBIDDEN result gives
	    // 2, and any other failure gives 0.
	    if(result.isSuccess()){
	    	return 1;
	    }else if(result.getCode() == RemoteOperationResult.ResultCode.FORBIDDEN){
	    	return 2;
	    }
		 
		return 0;
	}
	
	/**
	 * 将文件重命名为新名称
	 * @return 
	 * 0: 出错<br/> 
	 * 1: 成功<br/>
	 * 2: 失败 <br/> 
	 */
	@Override
	public int replaceFileWithNewName(SmartPath newFullPath, String oldName) throws IOException {
		Log.e(TAG, "replaceFileWithNewName: "  );
 		SmartPath oldParent = newFullPath.copy();
		Pair<String, String> oldpair = oldParent.removeLast();
		oldParent.appendSelf(oldName, oldName, false);
  
	    // The remote file at newFullPath is renamed to oldName inside the same folder, with
	    // oldpair.first passed as its current name.
	    RemoteOperationResult result = 
                new RenameRemoteFileOperation(oldpair.first, newFullPath.namePath(), oldName,false)
                .execute(mClient);
		    if(result.isSuccess()){
		    	return 1;
		    }else if(result.getCode() == RemoteOperationResult.ResultCode.FORBIDDEN){
		    	return 2;
		    }
		return 0;
	}
	/**
	 * 删除远程文件
	 */
	@Override
	public int delete(AbsFile childfile) throws IOException {
		// Removes the item at the file's full path, with results mapped as in renameTo.
		String newPath = childfile.getFullPath().namePath();//文件全路径
	    RemoteOperationResult result = 
                new RemoveRemoteFileOperation(newPath)
                .execute(mClient); 
		    if(result.isSuccess()){
		    	return 1;
		    }else if(result.getCode() == RemoteOperationResult.ResultCode.FORBIDDEN){
		    	return 2;
		    }
		return 0;
	}

	/**
	 * 移动到新的目录下
	 */
	@Override
	public int moveTo(AbsFile srcAbsFile, SmartPath desSmartPath)   throws IOException {
		String srcPath = srcAbsFile.getFullPath().namePath() ;
		// The destination is the target folder plus the source's file name. For directories both
		// paths end with a separator, e.g. "/a/dir" into "/b" becomes "/a/dir/" → "/b/dir/".
		String desPath = desSmartPath.appendPath(srcAbsFile.getFileName()) ;
		if(srcAbsFile.isDirectory()){
			srcPath = srcPath+ File.separator; 
			desPath = desPath+ File.separator; 
		}
		
	    OwnCloudClient client = createClient();
	    RemoteOperationResult result = 
                new MoveRemoteFileOperation(srcPath, desPath, false)
                .execute(client); 
	    
	    if(result.isSuccess()){
	    	return 1;
	    }else if(result.getCode() == RemoteOperationResult.ResultCode.FORBIDDEN){
	    	return 2;
	    }  
		return 0;
	}

	
	/**
	 * 复制到新的目录下
	 */
	@Override
	public int copyTo(AbsFile srcAbsFile, SmartPath desSmartPath) throws IOException {
		String srcPath = srcAbsFile.getFullPath().namePath() ;
		String desPath = desSmartPath.appendPath(srcAbsFile.getFileName()) ;
		if(srcAbsFile.isDirectory()){
			srcPath = srcPath+ File.separator; 
			desPath = desPath+ File.separator; 
		}
		
	    // Uses the shared mClient, while moveTo builds a fresh client.
	    RemoteOperationResult result = 
                new CopyRemoteFileOperation(srcPath, desPath, false)
                .execute(mClient); 
	    
	    if(result.isSuccess()){
	    	return 1;
	    }else if(result.getCode() == RemoteOperationResult.ResultCode.FORBIDDEN){
	    	return 2;
	    }  
		return 0;
	}

	@Override
	public int exists(AbsFile file) throws IOException { 
	    // Returns 1 when the path exists and 2 when access is forbidden. Not found and any other
	    // failure return 0.
	    RemoteOperationResult result = 
                new ExistenceCheckRemoteOperation(file.getFullPath().namePath(),false)
                .execute(mClient); 
	    
	    if(result.isSuccess()){
	    	return 1;
	    }else if(result.getCode() == RemoteOperationResult.ResultCode.FORBIDDEN){
	    	return 2;
	    }  
		return 0;
	}
	/**
	 * 0: 出错<br/>
	 * 1: 在线<br/>
	 * 2: 被踢<br/>
	 */
	@Override
	public int switchAccount(AccountInfo newAccount) throws IOException { 
		
	    // The probe uses a temporary client, so mClient stays bound to the previous account
	    // whatever the result.
	    OwnCloudClient client = createTempClient(newAccount);
		
    	RemoteOperationResult result = 
                new ExistenceCheckRemoteOperation("/",false)
                .execute(client);
    	
        if (result.isSuccess()){
        	return 1 ;
        }else if(result.getCode() == RemoteOperationResult.ResultCode.FORBIDDEN){
        	return 2 ;
        }else 
        	return 0 ; 
	}
				
	@Override
	public AbsFile[] list(SmartPath pDir) throws IOException { 
	    // A result with data counts as readable even when it is not marked successful. Entry 0 is
	    // skipped as in list_compare_null, and a read with no data yields an empty array, never
	    // null.
	    OwnCloudClient client = createClient();
	    RemoteOperationResult result = 
                new ReadRemoteFolderOperation(pDir.namePath()).execute(client);
	    if (result.getData() != null) 
	    { 
	        int size = result.getData().size();
	        if (size > 0) {
	            AbsFile[] files = new AbsFile[size - 1];
	            for (int i = 1; i < size; i++) {
	                RemoteFile remoteFile = (RemoteFile) result.getData().get(i);
	                Log.e(TAG, remoteFile.getPermissions() +":::"+remoteFile.getRemotePath());
	                files[i-1] = new WebdavFileAdapter(mServer,remoteFile); 
	            }
	            return files;
	        }
	    }  
	    return new AbsFile[0];
	}
	@Override
	public RemoteOperationResult loadList(SmartPath pDir) throws IOException {
		Log.e(TAG, "list1: " + pDir.namePath());
 	    OwnCloudClient client = createClient();
	    return new ReadRemoteFolderOperation(pDir.namePath()).execute(client); 

	}
	  
	@Override
	public boolean haspermission(SmartPath path) {
		// Only HTTP 401 counts as lacking permission, so any other status, failures included,
		// returns true.
		return new ReadRemoteFolderOperation(path.namePath()).execute(mClient).getHttpCode() != 401; 
	}

	@Override
	public Object prepareForTransmitting() {
		// Both prepare methods return the shared client, which openFileInputStream and
		// openFileOutputStream then accept as targetClient.
		return mClient;
	}	
	@Override
	public Object prepareForReceiving() {
		return mClient;
	}	
	
	/**
	 * 拼接AbsFile路径 
	 */
	public String createWebdavPath(String currentFile) {
		StringBuilder uri  = new StringBuilder("smb://");  
		uri.append(((CommonProtocolServer) mServer).getAccountInfo().getUser());
		uri.append(":");
		uri.append(((CommonProtocolServer) mServer).getAccountInfo().getPassword());
		uri.append("@");
		uri.append(((CommonProtocolServer) mServer).getHost());
		
		URLEncoder.encode(uri.toString());
		
		uri.append(currentFile);
		return uri.toString();
	}

	@Override
	public Pair<String, String> createFolder(SmartPath pDir, String newFolderName) throws IOException {

		Log.e(TAG, "createClient createClient createClient");  
		 // The new folder's remote path is the parent path plus the name.
		 String path= pDir.appendPath(newFolderName) ;
		 Log.e(TAG, "path:"+path);  
		 OwnCloudClient client = createClient();
		 
		RemoteOperationResult result = 
               new CreateRemoteFolderOperation(path, true)
               .execute(client);
		// On success both halves of the pair are the requested name. On failure the HTTP code and
		// message are logged and null is returned.
		if (result.isSuccess()) { 
			Log.e(TAG, "isSuccess isSuccess isSuccess");  
			return new Pair<String, String>(newFolderName, newFolderName) ;
		}   
		Log.e(TAG, "isError isError isError:"+result.getHttpCode()+":"+result.getLogMessage());  
		return null;
	}
	@Override
	public int uploadSingleFile(final AbsTask task,boolean transfered) {
		
		// Marks the task as transferring before any network work, so progress callbacks land on an
		// active task.
		task.startDataTransfer();
		
		SmartPath srcFolderPath = task.getSrcFolder();
		SmartPath desFolderPath = task.getDesFolder() ;
		String fileName = task.getFileName();
		
		// The source is the local file srcFolder/fileName. Its modification time is turned from
		// milliseconds into whole seconds, e.g. 12345678 ms → "12345".
		File file = new File(srcFolderPath.appendPath(fileName));//源文件
		 long mModificationTimestamp = (long) (file.lastModified()/1000); //秒

		String desFileFullPath = desFolderPath.appendPath(fileName); //目标文件
		 
          UploadRemoteFileOperation operation = new UploadRemoteFileOperation(srcFolderPath.appendPath(fileName),desFileFullPath,"text/plain",
        		  String.valueOf(mModificationTimestamp),file.length(),0);
          
          // The library reports cumulative byte counts, so the listener adds only the change since
          // the last call, e.g. reports of 1000 then 2500 add 1000 then 1500.
          OnDatatransferProgressListener listener = new OnDatatransferProgressListener() {
              long lastTransferredSoFar = 0L;
              
      		@Override
      		public void onTransferProgress(long progressRate, long totalTransferredSoFar,long totalToTransfer, String fileName) {
      			task.addTransmittedSizeBy(totalTransferredSoFar-lastTransferredSoFar);
      			lastTransferredSoFar = totalTransferredSoFar; 
            	// A pause requested during the transfer cancels the running operation from inside
            	// the progress callback.
            	if(task.isPaused()){ 
            		operation.cancel();
            	}
      		}
          };
          
          operation.addDatatransferProgressListener(listener);
          RemoteOperationResult result = operation.execute(mClient);

        // 8: 成功  7: 暂停  106: 其他错误
        if (result.isSuccess()) {
        	return 8 ;
		} else {
			if(task.isPaused()){ 
        		operation.cancel();
				return 7;
			}else
				return 106;
		}
	}
	
	/**
	 * A fresh run clears the queue and refills it from the local folder. A resume keeps the queue
	 * as left by an earlier pause or failure.
	 */
	@Override
	public int uploadFolder(final AbsTask task,boolean resumeTransfer) {
		//本地文件夹
		if(!resumeTransfer)
			task.getSubFileToTransQueue().clear();

		boolean created;
		try{
			// A failed destination check returns 101, an IOException while checking or creating
			// returns 103, and a failed creation returns 104.
			if(!checkDesFolderExists(task,mClient)) return 101;//目标文件目录判断
			created = createDesFolder(task,mClient);
		}catch(IOException e){
			return 103;
		}
		if(!created) return 104;
		
		if(!resumeTransfer){
			try{
				//获取所有子文件总长度
				task.calculateSize();
				task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
			}catch(IOException e){
				return 103;
			}
			// Only files add to the total, e.g. two files of 100 and 50 bytes plus one folder give
			// a size of 150. All progress counters restart at zero.
			long totallength = 0 ;
			for(AbsFile fileSize:task.getSubFileToTransQueue()){
				totallength += fileSize.isFile() ? fileSize.getFileSize() : 0/*文件夹没有长度*/;
			}
			task.setSize(totallength);
			task.setTotalTransmittedSize(0);	
			task.setCompletedFilesSize(0);
		}else{
			//使用已完成文件大小覆盖totalTransmittedSize
			task.setTotalTransmittedSize(task.getCompletedFilesSize());
		}
		task.startDataTransfer(); 

		// 当前文件连续失败次数，超过3次后放入失败列表
		int testLimite = 0 ; 
		List<AbsFile> transFailedFiles = new ArrayList<AbsFile>();
		while(!task.getSubFileToTransQueue().isEmpty()){
			// A pause returns 7 with the queue intact, so a resumed run continues from the current
			// head.
			if(task.checkPauseFlag()) return 7; 
			  
		    AbsFile curFile = (AbsFile) task.getSubFileToTransQueue().element();
		    
		    int key;
		    if (testLimite > 3) {
				transFailedFiles.add(curFile); 
				task.getSubFileToTransQueue().remove(curFile);
				
				testLimite = 0;

			} else { 

				// The total before the attempt is saved so that a failed attempt's partial
				// progress can be rolled back.
				long formerTransSized = task.getTotalTransmittedSize() ;
				
				key = uploadFileInFolder(task , (File) curFile.getOriginFile());
			     // Only files are retried. A directory leaves the queue whatever its result and
			     // adds no size.
			     if(curFile.isFile()&&  key != 8 ){

			    	 task.setTotalTransmittedSize(formerTransSized);
				     testLimite ++;
				     try {
				    	 Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{   
					task.getSubFileToTransQueue().remove(curFile);
					// The completed-files counter grows by the whole file size. On a later resume
					// it becomes the new starting total.
					task.addFolderTransmittedSizeBy(curFile.isFile() ?  curFile.getFileSize() : 0);
					testLimite = 0;
				}   
			} 
		} 
		  
		  // Failed files go back into the queue, so a later resume retries them. The run returns 8
		  // only when no file failed.
		  task.getSubFileToTransQueue().addAll(transFailedFiles);
		  if(task.getSubFileToTransQueue().isEmpty())
			  return 8;
        return 106;
	}

	@Override
	public int uploadFileInFolder(final AbsTask task, File  oneSubFile) {
		
		SmartPath srcFolderPath = task.getSrcFolder();
		SmartPath desFolderPath = task.getDesFolder() ;

		String fileName = oneSubFile.getName();
		String fromPath = oneSubFile.getParent(); //父目录
		 
		// If the parent is not under the source folder, its whole path is appended to the
		// destination instead.
		if(fromPath.startsWith(srcFolderPath.namePath() )){        
			fromPath = fromPath.substring(srcFolderPath.namePath().length());
		}
		

		if(!oneSubFile.exists()) return 100;
		SmartPath currentUdisk_Folder = desFolderPath.appendBy(fromPath, fromPath, true);

		String path = currentUdisk_Folder.appendPath(fileName);
		
		// A directory only needs its remote folder created, giving 8 on success and 104 otherwise.
		if(oneSubFile.isDirectory()){ 
			boolean dircreat = new CreateRemoteFolderOperation(path, true).execute(mClient).isSuccess();
			return dircreat ? 8 :  104;
		}else{
			
			// The remote parent is created when missing. The result of that creation is not
			// checked, and the upload's own result decides 8 or 106.
			boolean currentUdisknotExists = !(new ExistenceCheckRemoteOperation(currentUdisk_Folder.namePath(),false).execute(mClient).isSuccess()) ;
			
			if(currentUdisknotExists) 
				new CreateRemoteFolderOperation(currentUdisk_Folder.namePath(), true).execute(mClient);
         
		     String modificationTimestamp = Long.valueOf(oneSubFile.lastModified()/1000).toString();
	         UploadRemoteFileOperation operation = new UploadRemoteFileOperation(oneSubFile.getAbsolutePath(), path, "", modificationTimestamp  );
	       
	         OnDatatransferProgressListener listener = new OnDatatransferProgressListener() {

	        	private long lastTransferredSoFar = 0;
				
				@Override
				public void onTransferProgress(long progressRate, long totalTransferredSoFar,
						long totalToTransfer, String fileName) {
					
					// Cumulative-to-delta conversion as in uploadSingleFile, but pauses are not
					// checked during the upload.
					task.addTransmittedSizeBy(totalTransferredSoFar - lastTransferredSoFar);
		            lastTransferredSoFar = totalTransferredSoFar;
				}
	         };
	         
	        operation.addDatatransferProgressListener(listener);
          boolean uploaded = operation.execute(mClient).isSuccess();
	         
	         return (uploaded? 8: 106) ;
		}  
	}

	@Override
	public int downloadSingleFile(final AbsTask task,boolean resumeTransfer) {

		SmartPath srcFolderPath = task.getSrcFolder();      //源文件
		String fileName = task.getFileName();
		SmartPath desFolderPath = task.getDesFolder() ;    //目标文件
		
		task.startDataTransfer();
		
        // A fresh start downloads from byte 0. On resume, a local file whose length equals the
        // task's file size counts as done (8) with no network call. Any other existing file
        // resumes at its current length, and a missing file restarts from 0.
        if(!resumeTransfer){
        	return webdavDownload(mClient,task,0);
        }else{
        	//继续传输
        	File desFile = new File(desFolderPath.appendPath(fileName));    
        	if(desFile.exists()){
        		if(desFile.length() == task.getFileSize()){
        			return 8; //传输结束
        		}else{
        			return webdavDownload(mClient,task,desFile.length());
        		}        		
        	}else{
        		//本地文件不存在，从头下载
        		return webdavDownload(mClient,task,0);
        	}
        }
	}

	/**
	 * Same flow and return codes as uploadFolder, but the queue comes from the remote folder tree.
	 */
	@Override
	public int downloadFolder(final AbsTask task,boolean resumeTransfer) {
		if(!resumeTransfer) task.getSubFileToTransQueue().clear();
		boolean created;
		try{
			if(!checkDesFolderExists(task,mClient)) 
				return 101;//检查目标文件夹是否存在
			created = createDesFolder(task,mClient);
		}catch(IOException e){
			return 103;
		}

		if(!created)
			return 104;
		
		if(!resumeTransfer){
			try{
				task.calculateSize();
				task.getSubFileToTransQueue().addAll(traverseRemoteFolder(task));
			}catch(IOException e){
				return 103;
			}
				
			// Every queued entry's size is summed, directories included, unlike uploadFolder,
			// which counts only files.
			long totallength = 0 ;
			for(AbsFile fileSize:task.getSubFileToTransQueue()){
				totallength += fileSize.getFileSize();
			}
			task.setSize(totallength);
			task.setTotalTransmittedSize(0);
			task.setCompletedFilesSize(0);
		}else{
			task.setTotalTransmittedSize(task.getCompletedFilesSize());
		} 
		task.startDataTransfer();
		
		AbsFile curFile = null;
		// 当前文件连续失败次数，超过3次后放入失败列表
		int testLimite = 0 ;
		List<AbsFile> transFailedFiles = new ArrayList<AbsFile>();
		while(!task.getSubFileToTransQueue().isEmpty()){
			if(task.checkPauseFlag()) return 7;
			curFile =  task.getSubFileToTransQueue().element();
				
			   int key;
			   if (testLimite > 3) {
					transFailedFiles.add(curFile);
					task.getSubFileToTransQueue().remove(curFile);
					
					testLimite = 0;

				} else { 
					long formerTransSized = task.getTotalTransmittedSize() ;
					
					key = downloadFileInFolder(task, curFile);
				     // Any entry whose result is not 8 is retried, directories included, with the
				     // same four-attempt limit and 3 s pause as uploadFolder.
				     if( key != 8 ){

				    	 task.setTotalTransmittedSize(formerTransSized);
					     testLimite ++;
					     try {
					    	 Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{   
						task.getSubFileToTransQueue().remove(curFile);
						task.addFolderTransmittedSizeBy(curFile.isFile() ?  curFile.getFileSize() : 0);
						testLimite = 0;
					}  
		     }
		 
		}
		task.getSubFileToTransQueue().addAll(transFailedFiles);
		if(task.getSubFileToTransQueue().isEmpty())
			return 8;
		
		return 106;   
		
	}
	@Override
	public int downloadFileInFolder(final AbsTask task, AbsFile oneSubFile) {
		SmartPath srcFolderPath = task.getSrcFolder();   //源文件 
		SmartPath desFolderPath = task.getDesFolder() ;  //目标文件

		String fileName = oneSubFile.getFileName();
		String fromPath = oneSubFile.getFolder().namePath();
		
		if(fromPath.startsWith(srcFolderPath.namePath() )){        
			fromPath = fromPath.substring(srcFolderPath.namePath().length());
		}else 
			return 199;   
		
		// The relative folder is applied to both sides, giving the local target folder and the
		// matching remote folder, e.g. relative "/x" → "<des>/x" and "<src>/x".
		SmartPath currentUdisk_aws_Folder = desFolderPath.appendBy(fromPath, fromPath, true);
		SmartPath currentAws_Folder = srcFolderPath.appendBy(fromPath, fromPath, true);
		
		// Returns 199 if the resolved local file would land outside the destination folder.
		if(!isInsideFolder(desFolderPath.namePath(), currentUdisk_aws_Folder.appendPath(fileName)))
			return 199;
		
		if(!oneSubFile.exists()) return 100;
		// A directory counts as done when the local folder already exists. Otherwise one level is
		// created with mkdir, giving 8 on success or 104 if that fails.
		if(oneSubFile.isDirectory()){ 
			boolean mkdir = false;
			File dirdfile = new File(currentUdisk_aws_Folder.appendPath(oneSubFile.getFileName()));
			if(dirdfile.exists())
				return 8;
			else{
				mkdir = dirdfile.mkdir(); 
				return mkdir ? 8 : 104;
			}
		} else{
			
			//本地文件
			File fileddd = new File(currentUdisk_aws_Folder.namePath());
			// Only one missing folder level is created here, because mkdir does not build missing
			// ancestors.
			if(!fileddd.exists())
				fileddd.mkdir();
			
			// The remote file is downloaded into the local target folder, and progress is reported
			// as deltas of the library's cumulative counts.
			DownloadRemoteFileOperation operation = new DownloadRemoteFileOperation(
                    currentAws_Folder.appendPath(fileName),currentUdisk_aws_Folder.namePath()); 
			
			OnDatatransferProgressListener listener = new OnDatatransferProgressListener() {
                long lastTransferredSoFar = 0L;
                  
				@Override
				public void onTransferProgress(long progressRate, long totalTransferredSoFar,long totalToTransfer, String fileName) {
					task.addTransmittedSizeBy(totalTransferredSoFar-lastTransferredSoFar);
					lastTransferredSoFar = totalTransferredSoFar; 
				}   
			};
			
			operation.addDatatransferProgressListener(listener);  
		     RemoteOperationResult downloadsuccess = operation.execute(mClient);
				if (downloadsuccess.isSuccess()) {
					return 8;
			}else{   
				return 106;
			}
		}   
	}


	private boolean checkDesFolderExists(AbsTask task,OwnCloudClient client)throws IOException{
		//目标文件目录判断
		boolean exists = true;
		return exists;
	}
	
	private boolean checkSrcFileExists(AbsTask task,OwnCloudClient client)throws IOException{
		//源文件检查
		boolean exists = true;
		return exists;
	}
	
	private boolean createDesFolder(AbsTask task,OwnCloudClient client)	throws IOException {		return true;}
	
	/**
	 * Downloads the task's single file with a raw GET whose Range header starts at startpos. Bytes
	 * are written to a local path built by getTmpPath, which must resolve inside the destination
	 * folder, or else the method returns 103.
	 */
	private int webdavDownload(OwnCloudClient client,  AbsTask task,long startpos){
		SmartPath srcFolderPath = task.getSrcFolder();
		String fileName = task.getFileName();
		SmartPath desFolderPath = task.getDesFolder() ;
		String srcFullPath = srcFolderPath.appendPath(fileName);
		String desFullPath = desFolderPath.namePath();
		
		String path = getTmpPath(srcFullPath,desFullPath);
		if (!isInsideFolder(desFullPath, path)) {
			return 103;
		}
		File file = new File(path);
		
		GetMethod method = new GetMethod(client.getWebdavUri() + WebdavUtils.encodePath(srcFullPath));
		
		Log.e("WEBDAV", "webdavDownload: path "+ method.getPath());
		method.addRequestHeader("Range", "bytes=" + startpos + "-"); 
		int result = -1; 
		BufferedInputStream br = null;
		FileOutputStream fw = null; 
		try {
			result = client.executeMethod(method);
			
			boolean isMultiStatus = isDownloadSuccess(result);
			boolean isSuccess = false;
			// Statuses other than 200 and 206 are stored in task.errorMsg. 403 and 503 return 106,
			// and any other status returns 103.
			if (!isMultiStatus ) { 
				if (result == FORBIDDEN_ERROR || result == SERVICE_UNAVAILABLE_ERROR) {
					task.errorMsg = String.valueOf(result);
					return 106;
				}else{
					task.errorMsg = String.valueOf(result);
					return 103;
				}
			}else{
				isSuccess = true;
			}  
			file.createNewFile();    
			br = new BufferedInputStream(method.getResponseBodyAsStream());	
			
			long transferred = 0;
			long offset = 0; 
			Header contentLength = null;
			// A resume appends to the existing file. A fresh start truncates it.
			long size = startpos > 0 ? startpos : 0;
			if (startpos > 0) { 
				offset = startpos;

				transferred = startpos; 
				fw = new FileOutputStream(file, true); 
			} else {
				fw = new FileOutputStream(file); 
			}
			// Progress is first set to the bytes already on disk, then each chunk read adds its
			// length.
			task.setTotalTransmittedSize(transferred);
			contentLength = method.getResponseHeader("Content-Length");
			if (contentLength != null) {
				if (contentLength.getValue().length() > 0) {
					// The expected end offset is the response length plus startpos, e.g. startpos
					// 1000 with Content-Length 4000 gives 5000. Without the header it stays at
					// startpos.
					long contentlength = Long.parseLong(contentLength.getValue());
					size = contentlength + transferred;
				}
			} 
			
			int bufflenth = 4096 *2;
			byte buff[] = new byte[bufflenth];
			int length = 0;
			while ((length = br.read(buff)) != -1) {

				Log.d(TAG, String.valueOf(System.currentTimeMillis()));
				// A pause returns 7 after at most one more 8 KB chunk. The finally block still
				// closes the streams and releases the connection.
				if (task.checkPauseFlag()) {
					 return 7;
				}
				fw.write(buff, 0, length);       
				transferred += length;
				offset += length;
				task.addTransmittedSizeBy(length);
			}
			// The download ends with 8 only if the bytes written match the expected end offset
			// exactly, e.g. 1000 + 4000 = 5000. Any shortfall or excess gives 102.
			if (offset == size) {
				 isSuccess = true;
			}else {
				 isSuccess = false;
			}    
			  
			if(isSuccess){ 
				return 8; 
			}else{
				return 102;
			}   
		} catch (IOException e) {
			// An IOException leaves its text in task.errorMsg and falls through to the final 103.
			task.errorMsg = e.toString();
		} finally {
			try {
				if (fw != null) fw.close();
				if (br != null) br.close();
			}catch (IOException ex){
				ex.printStackTrace();
			}
			method.releaseConnection();
		}
		return 103; 
	}
	
	/**
	 * Compares canonical paths, which resolve "." and ".." segments, and adds a trailing separator
	 * to the base. For example, "/sdcard/dl/../x" resolves to "/sdcard/x" and is rejected for base
	 * "/sdcard/dl", and "/sdcard/dl2/a" is rejected because the base becomes "/sdcard/dl/". The
	 * base folder itself fails the test, and any canonicalization error returns false.
	 */
	private boolean isInsideFolder(String baseFolder, String targetPath) {
		try {
			String base = new File(baseFolder).getCanonicalPath();
			String target = new File(targetPath).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Appends the source's last path segment, with its leading slash, to the local folder.
	 * "/r/docs/a.txt" with "/sdcard/dl" gives "/sdcard/dl/a.txt". A trailing slash is ignored for
	 * finding the segment but kept in the result, so "/r/dir/" gives "/sdcard/dl/dir/". With no
	 * slash, the whole source path is appended directly.
	 */
	private String getTmpPath(String srcFullPath,String pLocalFolder) {
		
		String namePart = srcFullPath;
		if (namePart.endsWith("/")) {
			namePart = namePart.substring(0, namePart.length()-1);
		}
		int pos = namePart.lastIndexOf("/");
		if (pos >= 0) {
			return pLocalFolder + srcFullPath.substring(pos );
		}
		return pLocalFolder + srcFullPath;


	}
	
	private int webdavUpload(OwnCloudClient mClient, AbsTask task) {
		
		SmartPath srcFolderPath = task.getSrcFolder();
		SmartPath desFolderPath = task.getDesFolder() ;
		String fileName = task.getFileName(); 
		String srcFullPath = srcFolderPath.appendPath(fileName);
		
		File file = new File(srcFullPath);
		
		if (!file.exists()) return 100;

		String desFullPath = desFolderPath.appendPath(fileName);
		
		String modificationTimestamp = Long.valueOf(file.lastModified()/1000).toString();
		
		PutMethod method = null;
		
		
		try {
			HttpClientParams params = mClient.getParams();
			params.setParameter(HttpClientParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler(0, false));
			method = new PutMethod(mClient.getWebdavUri() + WebdavUtils.encodePath(desFullPath));
			TransmitTaskRequestEntity entity = new TransmitTaskRequestEntity(task,"");
            method.addRequestHeader("OC-Total-Length", String.valueOf(task.getFileSize()));
            method.addRequestHeader("X-OC-Mtime", modificationTimestamp);
            method.setRequestEntity(entity);
            int status = 0 ;
            try{
                status = mClient.executeMethod(method);
            }catch(IOException e){
            	if(!(e instanceof SocketTimeoutException))
            		return 103;
            	// 超时但数据已全部发送，视为成功
            	if(task.getProgress() == 100)
            		return 8;
            }
            if(task.checkPauseFlag()) return 7;
            try {
                mClient.exhaustResponse(method.getResponseBodyAsStream());
            } catch (IOException io) {

                io.printStackTrace();
            }       
            int successcode = isUploadSuccess(status) ? 8 : 106;
            return successcode;
		} finally {
			if (method != null) method.releaseConnection();
		}
	}
	
	@Override
	public boolean downloadFileToStream(String pOnlinePath, OutputStream os) {
	    GetMethod method = new GetMethod(mClient.getWebdavUri() + WebdavUtils.encodePath(pOnlinePath));
	    BufferedInputStream br = null; 

	    try{
	    	int result = mClient.executeMethod(method);
	    	if (isDownloadSuccess(result)) {

				br = new BufferedInputStream(method.getResponseBodyAsStream());	

                int bufflenth = 4096 * 2;
	            byte buff[] = new byte[bufflenth];
                int length = 0;
	            while ((length = br.read(buff)) != -1) {
	                os.write(buff, 0, length);
	            }

	    		return true;
	    	}
	    }catch(IOException e){
	    }finally{
	    	try {
                if (br != null) br.close();
            }catch (IOException ex){
                ex.printStackTrace();
            }
            method.releaseConnection();
	    } 
	    return false;
	} 
	
	/**
	 * Accepts 200 and also 206, the reply to the ranged GETs sent by webdavDownload and
	 * openFileInputStream.
	 */
	private  boolean isDownloadSuccess (int status) {
        return (status == HttpStatus.SC_OK) ||
                (status == HttpStatus.SC_PARTIAL_CONTENT);
    }
	
	@Override
	public int getType() {
		return 	1400;
	}
	
	@Override
	public String getTypeString() {
		return TAG;
	}
	/**
	 * 200, 201 and 204 all count as a successful PUT.
	 */
	public boolean isUploadSuccess(int status) {
    	return (status == HttpStatus.SC_OK) ||
    			(status == HttpStatus.SC_CREATED) ||
    			(status == HttpStatus.SC_NO_CONTENT);
	}

	
	@Override
	public int replaceFileWithNewNameAtTaskEnd(SmartPath newFullPath,
			String oldName) throws IOException {
		// Reports success without contacting the server.
		return 1;
	}
	
	@Override
	public BytesReader openFileInputStream(SmartPath path, long skippedBytes,Object targetClient) {
		
		WebdavBytesReader BRB = null ;
		if(targetClient==null) return BRB ;
		OwnCloudClient client = null;
		if(targetClient instanceof OwnCloudClient )
			client = (OwnCloudClient) targetClient;
		else 
			return BRB ;
		BRB = new WebdavBytesReader();
		BRB.client = client;
		Log.e(TAG, client.getWebdavUri() + WebdavUtils.encodePath(path.namePath()));
		BRB.mGet = new GetMethod(client.getWebdavUri() + WebdavUtils.encodePath(path.namePath()));
		BRB.mGet.addRequestHeader("Range", "bytes=" + skippedBytes + "-");
		try {
			int result = client.executeMethod(BRB.mGet);
			boolean isSuccess = isDownloadSuccess(result);
	    	if (isSuccess) {
				BRB.inputStream = new BufferedInputStream(BRB.mGet.getResponseBodyAsStream());	
	    	}  
		} catch (IOException e) {
			e.printStackTrace(); 
		}
		return BRB;
	}
	
	@Override
	public BytesWriter openFileOutputStream(final SmartPath path, final long contentLength, boolean append,Object targetClient) {
		final WebdavBytesWriter writer = new WebdavBytesWriter();
		// A missing or foreign client yields a writer with no client or method attached.
		if(targetClient==null) return writer;
		final OwnCloudClient client;
		if(targetClient instanceof OwnCloudClient )
			client = (OwnCloudClient) targetClient;
		else
			return writer ; 
		  
		HttpClientParams params = client.getParams();
		// Retries are disabled on the client's parameters, so a failed PUT body is not sent again.
		// The setting stays on the client afterwards.
		params.setParameter("http.method.retry-handler",new DefaultHttpMethodRetryHandler(0, false));
		
		String namePath = path.namePath();
		// The suffix is removed only when it appears after the first character, e.g. "/v/a.ufile"
		// → "/v/a". Both the PUT and the timeout existence poll use the shortened path.
		if(namePath.indexOf(TEMP_FILE_EXTENSION)>0)
			namePath  = path.namePath().substring(0,path.namePath().indexOf(TEMP_FILE_EXTENSION)); //去除扩展名
		final String existPath = namePath;

		final PutMethod mPutMethod= new PutMethod(client.getWebdavUri() + WebdavUtils.encodePath(namePath));
		      
		// The PUT body comes from this entity, sized to contentLength, and the writer keeps a
		// reference to it. The request itself runs on the thread below while the caller works with
		// the returned writer.
		final TestRequestEntity entity = new TestRequestEntity(contentLength);
		mPutMethod.setRequestEntity(entity); 
		      
		writer.OutputStreamEnd = false;   
		writer.OutputStreamEndresult = false ;
		writer.client = client;
		writer.method = mPutMethod;
		writer.skippedBytes = 0;
		writer.entity = entity;
		
		new Thread(new Runnable ( ) {
        	  @Override 
        	    public void run ( ) {
        		boolean result_b = false; 
            	
            	try{
        			// Blocks this thread until the server answers. Success is any status
        			// isUploadSuccess accepts.
        			int status = client.executeMethod(mPutMethod);
                    result_b =  isUploadSuccess(status) ;
            	}catch (Exception e) {
            		String message = e.getMessage() ;
            		// Only a "Read timed out" message starts polling. The thread waits 5 s between
            		// existence checks, up to 30 times, and treats a file found at the target path
            		// as success. Any other exception leaves the result false.
            		if("Read timed out".equals(message)){
            			// 读取超时后轮询检查目标文件是否已存在
            			int retryLeft = Read_timed_out_retry;
            			while(retryLeft>0){ 
        				try {
        					 Thread.sleep(Read_timed_out);
        				}catch (InterruptedException e1) {
        					e1.printStackTrace();
        				}
            			RemoteOperationResult resulteresult = 
                                new ExistenceCheckRemoteOperation(existPath, false).execute(client);
            			if(resulteresult.isSuccess()){
            				result_b = true;
            				break;
            			}
            			retryLeft--;
            			}
            		}
            		
				} 
            	// The result is stored before OutputStreamEnd is raised, so whoever polls the
            	// writer should read the result only after seeing the end flag.
            	writer.OutputStreamEndresult = result_b ;
      			writer.OutputStreamEnd = true;   
        	    }
		}).start();
		
		return writer;
	}
	  
	@Override
	public int initVideoMessage(Map<String, String> infoMap, AbsFile pathForInfo) {

		// Fills infoMap with the file's WebDAV URI and, for non-anonymous accounts, a Basic
		// Authorization value, then returns 0. Any other server type is left untouched and returns
		// 1.
		if(mServer instanceof CommonProtocolServer){
			CommonProtocolServer server = (CommonProtocolServer) this.mServer;
			Log.e(TAG, "initVideoMessage: "+server.getHost() );
			String uri = mClient.getWebdavUri() + WebdavUtils.encodePath(pathForInfo.getFullPath().namePath());
		      
			if(server.getAccountInfo()!=null&&!server.getAccountInfo().isAnonymous()) 
				infoMap.put("Authorization", "Basic "+basicAuth(server.getAccountInfo().getUser(), server.getAccountInfo().getPassword())) ;
			
			infoMap.put("uri", uri);
			
			return 0;
		}
		return 1;
	}

	private String basicAuth(String username, String password) {
		  // Builds the Basic credential text, Base64 of "user:password", with bytes taken in the
		  // platform default charset.
		  return Base64.encode((username + ":" + password).getBytes());
	}
}
