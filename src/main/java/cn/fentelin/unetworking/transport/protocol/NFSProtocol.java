/*
 * Implements the NFS version 3 transport for the remote-server layer on top of the nfs-client
 * library. It mounts an export and maps rename, move, copy, delete, list, create-folder and
 * upload/download tasks onto Nfs3File operations. Most operations first call createNfsClient,
 * which builds and mounts a client cached in the nfs3 field, then address remote files as a
 * separator plus SmartPath.namePath(). Folder transfers drain a queue of sub-files kept on the
 * task, retrying each entry and rolling progress back on failure. Per-file streams come from the
 * retriever factories and the inherited transmitSingleFile and transmitSubFile helpers.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.NFSFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.NFSBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.NFSBytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import com.emc.ecs.nfsclient.mount.MountException;
import com.emc.ecs.nfsclient.mount.MountRequest;
import com.emc.ecs.nfsclient.mount.MountResponse;
import com.emc.ecs.nfsclient.mount.MountStatus;
import com.emc.ecs.nfsclient.network.NetMgr;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.portmap.Portmapper;
import com.emc.ecs.nfsclient.rpc.Credential;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;
import com.emc.ecs.nfsclient.rpc.RejectStatus;
import com.emc.ecs.nfsclient.rpc.RpcException;
import com.emc.ecs.nfsclient.rpc.RpcStatus;
import com.emc.ecs.nfsclient.rpc.Xdr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class NFSProtocol extends IProtocol {
	
	private static final String TAG = "NFSProtocol";

	public final static int DEFAULT_PORT = 111;
	
	protected String host;

	/**
	 * Starts with the separator, because it is cut from the host string at the first separator.
	 */
	protected String exportedPath;

	/**
	 * Client cached by createNfsClient. Most operations read this field rather than the local they
	 * assign, so they must call createNfsClient first.
	 */
	private Nfs3 nfs3;

	/**
	 * Set only after a successful mount. While false, each createNfsClient call builds a new
	 * client and mounts again.
	 */
	private boolean isMounted = false;
	
	public NFSProtocol(Context context,AbsRemoteServer abstractRemoteServer) {
		super(context,abstractRemoteServer);
		
		// The server's host string carries the export after the host, so it must contain
		// File.separator. Otherwise indexOf gives -1 and substring(0, -1) throws. Example:
		// "nas/volume1/share" yields host "nas" and exportedPath "/volume1/share".
		String origin = ((CommonProtocolServer)mServer).getHost();
		int objectDir = origin.indexOf(File.separator);
		host = origin.substring(0, objectDir);
		exportedPath = origin.substring(objectDir, origin.length());
	}

	/**
	 * 创建NFS客户端
	 */
	private Nfs3 createNfsClient() throws IOException {

		// Builds a new client only when none exists or the last mount did not succeed. Otherwise
		// the same mounted instance is reused across calls.
		if (nfs3 == null || !isMounted) {
			CredentialUnix cred = new CredentialUnix();
			// The client and the mount request share the same default Unix credential.
			nfs3 = new Nfs3(host, exportedPath, cred, 1);
			MountResult result = mount(cred);
			if (result.success) {
				isMounted = true;
			}
		}

		return nfs3;
	}

	protected MountResult mount(Credential cred) throws IOException {
        MountResult result = new MountResult();
        int nfsMountVersion = 3;

        // Determine mount port.
        int portOfMountService = Portmapper.queryPortFromPortMap(
                100005, nfsMountVersion, host);

        // Initiate mount.
        boolean usePrivilegedPort = false;
        // The request is built once and marshalled again on each attempt.
        MountRequest mountRequest = new MountRequest(nfsMountVersion,
                exportedPath, cred);

        // At most two attempts. The first RPC failure may lead to a retry, and a failure on the
        // second attempt is rethrown by handleRpcException.
        for (int attempts = 0; attempts < 2; attempts++) {
            try {
                // A fresh 8192-byte buffer on each pass, so the second attempt does not marshal
                // into a buffer that already holds the first request.
                Xdr argsAndRpcHeader = new Xdr(8192);
                mountRequest.marshalling(argsAndRpcHeader);
                MountResponse mountResponse = new MountResponse(
                        nfsMountVersion);
                if (usePrivilegedPort) {
                    Log.d(TAG,"Mounting with privileged port - attempt with unprivileged failed with an authentication error.");
                }
                mountResponse
                        .unmarshalling(NetMgr
                                .getInstance()
                                .sendAndWait(host, portOfMountService,
                                        usePrivilegedPort, argsAndRpcHeader,
                                        10));

                int mountStatus = mountResponse.getMountStatus();
                // A reply that arrives but reports any status other than MNT3_OK is turned into a
                // MountException carrying that status. It is not an RpcException, so it is not
                // retried.
                if (mountStatus != MountStatus.MNT3_OK.getValue()) {
                    String errorMessage = String
                            .format("mount failure, server: %s, export: %s, nfs version: %s, returned state: %s",
                                    host, exportedPath, nfsMountVersion,
                                    mountStatus);
                    throw new MountException(
                            MountStatus.fromValue(mountStatus), errorMessage);
                }

                // The port and port mode are kept so a later unmount can reach the same service
                // the same way.
                result.success = true;
                result.portOfMountService = portOfMountService;
                result.usePrivilegedPort = usePrivilegedPort;

                return result;
            } catch (RpcException rpcException) {
                // The returned flag decides whether the next attempt binds a privileged local
                // port.
                usePrivilegedPort = handleRpcException(rpcException, attempts);
            }
        }

        // Reached only if the loop ends without returning, and then success stays false.
        return result;
    }

    /**
     * Decides whether an RPC failure gets another attempt. It throws a MountException when it does
     * not, and otherwise returns the port mode for the retry.
     */
    private boolean handleRpcException(RpcException rpcException, int attempts)
            throws IOException {
        String errorMessage;

        // Only authentication rejections and network errors count as retriable.
        boolean retriableError = rpcException.getStatus().equals(
                RejectStatus.AUTH_ERROR)
                || rpcException.getStatus().equals(RpcStatus.NETWORK_ERROR);
        boolean usePrivilegedPort;

        {
            // With two attempts, a retry is allowed only after attempt 0. Attempt 1 always falls
            // through to the throw.
            boolean retry = retriableError && ((attempts + 1) < 2);

            if (!retry) {

                String type = rpcException.getStatus().equals(
                        RpcStatus.NETWORK_ERROR) ? "network" : "rpc";
                errorMessage = String
                        .format("%s error, server: %s, export: %s, RPC error: %s",
                                type, host, exportedPath,
                                rpcException.getMessage());
                throw new MountException(MountStatus.MNT3ERR_IO, errorMessage,
                        rpcException);
            } else {
                System.out.println("retry " + (attempts + 1));
            }

            // An authentication rejection switches the retry to a privileged port. A network error
            // retries on an unprivileged one.
            if (rpcException.getStatus().equals(RejectStatus.AUTH_ERROR)) {
                usePrivilegedPort = true;
                Log.i(TAG,"Next try will be with a privileged port.");
            } else {
                usePrivilegedPort = false;
            }
        }
        return usePrivilegedPort;
    }

	protected void unmount(boolean usePrivilegedPort,
                           int portOfMountService, Credential cred) {
	}

	/**
	 * Mount outcome passed from mount to the callers that pair it with unmount: whether it
	 * succeeded, the mount-service port and the port mode used.
	 */
	class MountResult {
		boolean success;
		boolean usePrivilegedPort;
		int portOfMountService;

	}

	@Override
	public SmartPath getRootDir() {
		return new SmartPath();
	}

	@Override
	public int getType() {
		return 1500;
	}

	@Override
	public int login() throws IOException {
		// Mounts with a credential built from 0, 0 and null, independent of the cached client. The
		// mount is used only as a reachability check.
		CredentialUnix mCred = new CredentialUnix(0, 0, null);
		MountResult mr = null;

		try {
			mr = mount(mCred);
			// Returns 1 for a successful mount and 0 otherwise. RPC and mount failures propagate
			// as exceptions.
			return mr.success ? 1 : 0;
		} finally {
			// mr stays null if mount threw, so unmount runs only for a mount that actually
			// succeeded.
			if (mr != null && mr.success) {
				unmount(mr.usePrivilegedPort, mr.portOfMountService, mCred);
			}
		}
	}

	@Override
	public int login(String account) throws IOException {
		return 0;
	}

	@Override
	public int loginAnonymous() throws IOException {
		return 0;
	}

	@Override
	public int logout() throws IOException {
		return 0;
	}

	@Override
	public int renameTo(AbsFile absFile, String newName) throws IOException {

		try {
			// Called for its effect on the nfs3 field, which the next lines use.
			Nfs3 clientnfs = createNfsClient();
			Nfs3File file = new Nfs3File(nfs3, File.separator
					+ absFile.getFullPath().namePath());
			// The target keeps the file's folder and swaps in the new name, so this renames in
			// place rather than moving.
			Nfs3File destFile = new Nfs3File(nfs3, File.separator
					+ absFile.getFolder().appendBy(newName, newName, false)
							.namePath());
			file.renameTo(destFile);
		} catch (IOException e) {

			e.printStackTrace();
			// IOException is reported as 0 instead of propagating, although the signature declares
			// it.
			return 0;
		}
		return 1;
	}

	@Override
	public int replaceFileWithNewName(SmartPath srcFolder, String newName)
			throws IOException {

		try {
			Nfs3 clientnfs = createNfsClient();
			// srcFolder is the full path of the item. The destination drops its last segment and
			// appends newName. Example: a/b/old.txt with newName new.txt gives a/b/new.txt.
			SmartPath desFolder = srcFolder.copy();
			desFolder.removeLast();
			desFolder.appendSelf(newName, newName, false);

			// srcFolder itself, not the derived copy, names the source.
			Nfs3File file = new Nfs3File(nfs3, File.separator
					+ srcFolder.namePath());
			Nfs3File destFile = new Nfs3File(nfs3, File.separator
					+ desFolder.namePath());
			file.renameTo(destFile);
		} catch (IOException e) {

			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	@Override
	public int replaceFileWithNewNameAtTaskEnd(SmartPath srcFolder,
                                               String newName) throws IOException {

		try {
			// Same rename-to-sibling logic as replaceFileWithNewName.
			Nfs3 clientnfs = createNfsClient();
			SmartPath desFolder = srcFolder.copy();
			desFolder.removeLast();
			desFolder.appendSelf(newName, newName, false);

			Nfs3File file = new Nfs3File(nfs3, File.separator
					+ srcFolder.namePath());
			Nfs3File destFile = new Nfs3File(nfs3, File.separator
					+ desFolder.namePath());
			file.renameTo(destFile);
		} catch (IOException e) {

			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	@Override
	public int uploadFileInFolder(AbsTask task, File osFile) {
		return 0;
	}

	@Override
	public int downloadFileInFolder(AbsTask task, AbsFile nfsFile) {
		return 0;
	}

	@Override
	public int delete(AbsFile currentFile) throws IOException {

		try {
			Nfs3 clientnfs = createNfsClient();
			Nfs3File nfsF = new Nfs3File(nfs3, File.separator
					+ currentFile.getFullPath().namePath());
			// Directories are removed through the recursive helper because they are emptied before
			// they are deleted.
			if (nfsF.isDirectory()) {
				return deleteFolder(nfsF) ? 1 : 0;
			} else {
				return deleteSingleFile(nfsF) ? 1 : 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * Depth-first. All children are deleted before the folder itself, and the walk stops at the
	 * first child that reports failure.
	 */
	protected boolean deleteFolder(Nfs3File folder) throws IOException {
		for (Nfs3File f : folder.listFiles()) {
			if (f.isDirectory()) {
				if (!deleteFolder(f)) {
					return false;
				}
			} else {
				if (!deleteSingleFile(f)) {
					return false;
				}
			}
		}
		folder.delete();
		return true;
	}

	protected boolean deleteSingleFile(Nfs3File nfsFile) throws IOException {
		// Reports true whenever delete returns. A failure surfaces only as an IOException, which
		// delete turns into 0.
		nfsFile.delete();
		return true;
	}

	@Override
	public boolean downloadFileToStream(String remote, OutputStream stream) {
		return false;
	}

	@Override
	public int initVideoMessage(Map<String, String> params, AbsFile currentFile) {
		if(mServer instanceof CommonProtocolServer) {
			// Uses the raw host string, which still includes the export path, followed by the
			// item's name path, and stores it under "uri".
			String remoteUri = "nfs://"+((CommonProtocolServer)mServer).getHost() + currentFile.getFullPath().namePath();
			params.put("uri", remoteUri);
			Log.e(TAG, "initVideoMessage: " + remoteUri);
			// Returns 0 when a URI was stored and 1 when the server type gives no host string.
			return 0;
		}
		return 1;
	}

	@Override
	public int moveTo(AbsFile currentFile, SmartPath desFolder)
			throws IOException {
		try {
			Nfs3 clientnfs = createNfsClient();
			Nfs3File file = new Nfs3File(nfs3, File.separator
					+ currentFile.getFullPath().namePath());
			// Moves by renaming into desFolder while keeping the file's own name.
			Nfs3File destFile = new Nfs3File(nfs3, File.separator
					+ desFolder.appendBy(currentFile.getFileName(),
							currentFile.getFileName(), false).namePath());
			file.renameTo(destFile);
		} catch (IOException e) {

			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	@Override
	public int copyTo(AbsFile currentFile, SmartPath desFolder)
			throws IOException {
		Nfs3 clientnfs = createNfsClient();
		Nfs3File fromFile = new Nfs3File(nfs3,
				File.separator + currentFile.getFullPath().namePath());
		Nfs3File desFile = new Nfs3File(nfs3, File.separator
				+ desFolder.appendPath(currentFile.getFileName()));
		// Never overwrites. Returns 0 when the source is missing or the target name is already
		// taken.
		if (!fromFile.exists() || desFile.exists()) {
			return 0;
		}

		// The AbsFile's own flag, not a remote lookup, chooses between single-file and recursive
		// copy.
		return currentFile.isFile() ? (copyFile(fromFile, desFile) ? 1 : 0)
				: (copyFolder(fromFile, desFile) ? 1 : 0);
	}

	protected boolean copyFile(Nfs3File sourceFile, Nfs3File destFile) {

		InputStream is = null;
		OutputStream os = null;
		try {
			is = new NfsFileInputStream(sourceFile);
			os = new com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream(destFile);
			// Copies through the client in 16 KB chunks until read returns -1.
			byte[] buf = new byte[16384];
			int length;
			while ((length = is.read(buf)) != -1) {
				os.write(buf, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Input is closed first, then output is flushed and closed. Errors here are only
			// printed, so a copy whose close fails still returns true.
			try {
				if (is != null) {
					is.close();
				}

				if (os != null) {
					os.flush();
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	protected boolean copyFolder(Nfs3File fromFile, Nfs3File desFile) {
		try {
			// Creates the target folder before filling it. Any entry that is neither file nor
			// directory is skipped.
			desFile.mkdir();
			for (Nfs3File f : fromFile.listFiles()) {
				if (f.isFile()) {
					if (!copyFile(f, new Nfs3File(desFile, f.getName()))) {
						// The first failed child aborts the walk, leaving the entries already
						// copied in place.
						return false;
					}
				} else if (f.isDirectory()) {
					if (!copyFolder(f, new Nfs3File(desFile, f.getName()))) {
						return false;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public int exists(AbsFile currentFile) throws IOException {
		// Unlike most operations here, IOException from mounting or the lookup propagates to the
		// caller.
		Nfs3 clientnfs = createNfsClient();
		Nfs3File fromFile = new Nfs3File(nfs3,
				File.separator + currentFile.getFullPath().namePath());
		return fromFile.exists() ? 1 : 0;
	}

	@Override
	public AbsFile[] list(SmartPath path) throws IOException {

		try {
			Nfs3 clientnfs = createNfsClient();
			Nfs3File file = new Nfs3File(nfs3, File.separator + path.namePath());
			// Any listing or mount failure yields an empty array, so callers cannot tell an error
			// from an empty folder.
			return NFSFileAdapter.convert(file.listFiles(), mServer);
		} catch (IOException e) {
			e.printStackTrace();
			return new AbsFile[0];
		}

	}

	@Override
	public Pair<String, String> createFolder(SmartPath path, String name)
			throws IOException {

		try {
			Nfs3 clientnfs = createNfsClient();
			Nfs3File file = new Nfs3File(nfs3, File.separator
					+ path.appendBy(name, name, false).namePath());
			file.mkdir();
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}

		// Returns the name twice on success and null when mkdir or the mount fails.
		return new Pair<>(name, name);
	}

	@Override
	public int uploadSingleFile(AbsTask task, boolean isResume) {

		SmartPath osFolder = task.getSrcFolder();
		SmartPath ndfsFolder = task.getDesFolder();
		String fileName = task.getFileName();
		File osFile = null;
		Nfs3File nfsFile = null;
		try {
			Nfs3 clientnfs = createNfsClient();
			// The local source is srcFolder plus the file name, and the remote target is desFolder
			// plus the same name.
			osFile = new File(osFolder.appendPath(fileName));
			nfsFile = new Nfs3File(nfs3, File.separator
					+ ndfsFolder.appendBy(fileName, fileName, false)
							.namePath());

			// On resume, the retriever starts at the length already on the server.
			RafRetriever retriever = createUploadRetriever(osFile, nfsFile,
					isResume);
			if (retriever == null) {
				return 103;
			}

			try {
				if (!retriever.isValid()) {
					retriever.releaseStreams();
					return 103;
				}

				// Marks the task as transferring only after both streams are known to be usable.
				task.startDataTransfer();
				try {
					return transmitSingleFile(task, retriever, isResume);
				} catch (IOException e) {
					return 103;
				}
			} finally {
				// Streams are released on every path once the retriever exists, including a failed
				// or paused transfer.
				if (retriever != null) {
					retriever.releaseStreams();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 103;
		}

	}
	
	@Override
	public int uploadFolder(AbsTask task, boolean isResume) {
		// A fresh upload discards any sub-files left queued from an earlier run. A resumed one
		// keeps them.
		if (!isResume) {
			task.getSubFileToTransQueue().clear();
		}
		SmartPath osFolder = task.getSrcFolder();
		SmartPath ndfsFolder = task.getDesFolder();
		String fileName = task.getFileName();
		File currentFolder = null;
		Nfs3File ndesFolder = null;
		try {
			Nfs3 clientnfs = createNfsClient();
			currentFolder = new File(osFolder.appendPath(fileName));
			// Returns 100 when the local folder is missing, 101 when the remote parent is missing
			// and 104 when the remote folder still does not exist after mkdir.
			if (!currentFolder.exists()) {
				return 100;
			}

 			Nfs3File ndesFather = new Nfs3File(nfs3, File.separator
					+ ndfsFolder.namePath());
			if (!ndesFather.exists()) {
				return 101;
			}

			ndesFolder = new Nfs3File(ndesFather, fileName);
			try {
				// A mkdir error is only printed, since the folder may already exist. The exists
				// check below decides.
				ndesFolder.mkdir();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!ndesFolder.exists()) {
				return 104;
			}
			if (!isResume) {
				// 第一次全新传输
				try {
					// Fresh run: queue every local sub-entry and set the task size to the sum of
					// file sizes only. Folders count 0.
					task.calculateSize();
					Queue<AbsFile> allSubFiles = traverseLocalFolder(task);
					task.getSubFileToTransQueue().addAll(allSubFiles);
				} catch (IOException e) {
					return 103;
				}
				long transmittedSize = 0;
				for (AbsFile file : task.getSubFileToTransQueue()) {
					transmittedSize += file.isFile() ? file.getFileSize() : 0;
				}
				task.setSize(transmittedSize);
				task.setTotalTransmittedSize(0);
				task.setCompletedFilesSize(0);
			} else {
				// 断点续传
				long completedFileSize = task.getCompletedFilesSize();
				// Resumed run: progress restarts from the bytes of files already finished,
				// discarding any partial-file progress.
				task.setTotalTransmittedSize(completedFileSize);
			}
			task.startDataTransfer();
			List<AbsFile> leaveToTransmitted = new ArrayList<AbsFile>();
			int retry = 0;
			// Processes the queue head until the queue is empty. A set pause flag returns 7 and
			// leaves the remaining entries queued for resume.
			OUT: while (!task.getSubFileToTransQueue().isEmpty()) {
				if (task.checkPauseFlag()) {
					return 7;
				}
				AbsFile absFile = task.getSubFileToTransQueue().element();
				// retry counts consecutive failures of the current head. When it reaches 4 (four
				// attempts, each followed by a 3 s sleep), the entry is set aside and the next one
				// starts fresh.
				if (retry > 3) {
					// 暂时跳过这个文件
					leaveToTransmitted.add(absFile);
					task.getSubFileToTransQueue().remove(absFile);
					retry = 0;
					continue OUT;
				}
				long beforeTransfer = task.getTotalTransmittedSize();

				int info = uploadFileInFolder(task,
						(File) absFile.getOriginFile(), nfs3);
				// Only file entries are retried. A directory entry is dequeued whatever its mkdir
				// result, and any code other than 8 counts as a failed file.
				if (absFile.isFile() && info != 8) {
					// 回退totalTransmittedSize到转移前的数值
					task.setTotalTransmittedSize(beforeTransfer);
					retry++;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue OUT;
				} else {
					task.getSubFileToTransQueue().remove(absFile);
					task.addFolderTransmittedSizeBy(absFile.isFile() ? absFile
							.getFileSize() : 0);
					retry = 0;
				}
			}

			// Set-aside entries go back onto the queue, so a non-empty queue reports 106 and a
			// later resume retries them.
			task.getSubFileToTransQueue().addAll(leaveToTransmitted);

			return task.getSubFileToTransQueue().isEmpty() ? 8 : 106;
		} catch (IOException ex) {
			ex.printStackTrace();
			return 103;
		}
	}

	/**
	 * Uploads one queued local entry to its mirrored remote location and returns the code the
	 * folder loop tests against 8.
	 */
	public int uploadFileInFolder(AbsTask task, File file, Nfs3 nfs) {

		SmartPath desFolder = task.getDesFolder();
		SmartPath srcFolder = task.getSrcFolder();
		String subFileName = file.getName();
		String subFilePath = file.getParent();
		// Strips the srcFolder prefix from the entry's parent path so the remainder can be
		// appended to desFolder. Example: srcFolder /sdcard and file /sdcard/Pics/a.jpg give
		// /Pics, so the target is desFolder/Pics/a.jpg. Without the prefix, the whole parent path
		// is appended.
		if (subFilePath.startsWith(srcFolder.namePath())) {
			subFilePath = subFilePath.substring(srcFolder.namePath().length());
		}
		SmartPath targetFolder = desFolder.appendBy(subFilePath, subFilePath,
				true);
		RafRetriever raf = null;

		try {
			Nfs3File desFile = new Nfs3File(nfs,
					File.separator + targetFolder.appendPath(subFileName));

			if (file.isDirectory()) {
				try {
					// mkdir is not recursive. It relies on the parent having been queued, and
					// therefore created, before its children.
					desFile.mkdir();
				} catch (IOException e) {
					return 104;
				}
				return 8;
			} else {
				// Sub-files are always written from offset 0. Resume works per file, by skipping
				// finished entries, not per byte.
				raf = createUploadRetriever(file, desFile, false);
				if (raf == null || !raf.isValid()) {
					return 103;
				}
				return transmitSubFile(task, raf);
			}

		} catch (IOException e) {
			// Errors building the target map to 106, unlike the 103 used for unusable streams.
			return 106;
		} finally {
			if (raf != null) {
				raf.releaseStreams();
			}
		}
	}

	@Override
	public int downloadSingleFile(AbsTask task, boolean isResume) {

		SmartPath odsFolder = task.getDesFolder();
		SmartPath ndfsFolder = task.getSrcFolder();
		String fileName = task.getFileName();
		File odsFile = null;
		Nfs3File ndfsFile = null;

		try {
			Nfs3 clientnfs = createNfsClient();
			odsFile = new File(odsFolder.appendPath(fileName));
			ndfsFile = new Nfs3File(nfs3, File.separator
					+ ndfsFolder.appendBy(fileName, fileName, false)
							.namePath());
			// On resume, the remote read starts at the length of the local file already present.
			StreamRetriever ins = createDownloadRetriever(odsFile, ndfsFile,
					isResume);
			if (ins == null) {
				return 103;
			}

			if (!ins.isValid()) {
				ins.releaseStreams();
				return 103;
			}

			task.startDataTransfer();
			try {
				return transmitSingleFile(task, ins, isResume);
			} catch (IOException e) {
				return 103;
			} finally {
				if (ins != null) {
					ins.releaseStreams();
				}
			}

		} catch (IOException e) {

			e.printStackTrace();
			return 103;
		}
	}
	
	@Override
	public int downloadFolder(AbsTask task, boolean isResume) {

		if (!isResume) {
			// A fresh download discards queued sub-files from an earlier run. A resumed one keeps
			// them.
			task.getSubFileToTransQueue().clear();
		}
		SmartPath ndfsFolder = task.getSrcFolder();
		SmartPath odesFolder = task.getDesFolder();
		String fileName = task.getFileName();
		File currentODesFolder = null;
		String currentFileInfo = fileName;
		MountResult mountResult = null;
		CredentialUnix mCred = new CredentialUnix();
		try {
			// Uses its own client and mount rather than the cached nfs3, and unmounts in the
			// finally block below.
			Nfs3 clientnfs = new Nfs3(host, exportedPath, mCred, 1);
			mountResult = mount(mCred);
			if (!mountResult.success) {
				// A failed mount is thrown so the outer catch maps it to 103.
				throw new IOException("Mount failed");
			}
			Nfs3File nfsDesFolder = new Nfs3File(clientnfs, File.separator
					+ ndfsFolder.namePath());
			// Returns 100 when the remote source folder is missing, 101 when the local parent is
			// missing and 104 when the local folder cannot be created.
			if (!nfsDesFolder.exists()) {
				return 100;
			}

			File osFatherFolder = new File(odesFolder.namePath());
			if (!osFatherFolder.exists()) {
				return 101;
			}

			currentODesFolder = new File(odesFolder.appendPath(currentFileInfo));
			if (!currentODesFolder.exists()) {
				if (!currentODesFolder.mkdir()) {
					return 104;
				}
			}

			if (!isResume) {
				// 第一次全新传输
				task.calculateSize();
				// Fresh run: queues every remote descendant. A traversal error yields null, which
				// is reported as 103.
				Queue<AbsFile> allSubFiles = traverseRemoteFolder(task,
						clientnfs);
				if (allSubFiles == null) {
					return 103;
				}
				task.getSubFileToTransQueue().addAll(allSubFiles);
				long totalSize = 0;
				for (AbsFile file : task.getSubFileToTransQueue()) {
					totalSize += file.isFile() ? file.getFileSize() : 0;
				}
				task.setSize(totalSize);
				task.setTotalTransmittedSize(0);
				task.setCompletedFilesSize(0);
			} else {
				// 断点续传
				long completedFileSize = task.getCompletedFilesSize();
				// Resumed run: progress restarts from the bytes of files already finished.
				task.setTotalTransmittedSize(completedFileSize);
			}

			task.startDataTransfer();
			List<AbsFile> leaveToTransmitted = new ArrayList<AbsFile>();
			int retry = 0;
			OUT: while (!task.getSubFileToTransQueue().isEmpty()) {
				if (task.checkPauseFlag()) {
					return 7;
				}
				AbsFile absFile = task.getSubFileToTransQueue().element();
				// Same skip rule as the upload loop: an entry is set aside after four failed
				// attempts.
				if (retry != 0 && retry > 3) {
					// 暂时跳过这个文件
					leaveToTransmitted.add(absFile);
					task.getSubFileToTransQueue().remove(absFile);
					retry = 0;
					continue OUT;
				}
				long beforeTransfer = task.getTotalTransmittedSize();
				int info = downloadFileInFolder(task, absFile, clientnfs);
				// Unlike the upload loop, a directory whose creation fails is also retried.
				if (info != 8) {
					// 回退totalTransmittedSize到转移前的数值
					task.setTotalTransmittedSize(beforeTransfer);
					retry++;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue OUT;
				} else {
					task.getSubFileToTransQueue().remove(absFile);
					task.addFolderTransmittedSizeBy(absFile.isFile() ? absFile
							.getFileSize() : 0);
					retry = 0;
				}
			}
			task.getSubFileToTransQueue().addAll(leaveToTransmitted);
			return task.getSubFileToTransQueue().isEmpty() ? 8 : 106;
		} catch (IOException ex) {
			ex.printStackTrace();
			return 103;
		} finally {
			// Pairs the private mount above with unmount on every exit path, including early
			// returns.
			if (mountResult != null && mountResult.success) {
				unmount(mountResult.usePrivilegedPort,
						mountResult.portOfMountService, mCred);
			}
		}
	}
	
	/***
	 * 从服务器下载文件到本地
	 */
	public int downloadFileInFolder(AbsTask task, AbsFile ndfsFile, Nfs3 nfs) {

		// Maps one remote entry to its local twin. The remote folder path below srcFolder is
		// appended both to srcFolder, to read the file, and to desFolder, to write it.
		SmartPath ndfsFolder = task.getSrcFolder();
		SmartPath odesFolder = task.getDesFolder();
		String subFilename = ndfsFile.getFileName();
		String subFilePath = ndfsFile.getFolder().namePath();
		if (subFilePath.startsWith(ndfsFolder.namePath())) {
			subFilePath = subFilePath.substring(ndfsFolder.namePath().length());
		}
		SmartPath ndesFolder = ndfsFolder.appendBy(subFilePath, subFilePath,
				true);
		SmartPath odsFolder = odesFolder.appendBy(subFilePath, subFilePath,
				true);
		StreamRetriever ins = null;
		try {
			// Directories are only created locally. An existing folder counts as success, mkdir
			// success gives 8 and failure gives 104.
			if (ndfsFile.isDirectory()) {
				File osFile = new File(odsFolder.appendPath(subFilename));
				if (osFile.exists()) {
					return 8;
				} else {
					if (!osFile.exists()) {
						if (osFile.mkdir()) {
							return 8;
						} else {
							return 104;
						}
					}
					return 104;
				}
			}
			// Sub-files are always downloaded from the start, overwriting any local partial file.
			ins = createDownloadRetriever(
					new File(odsFolder.appendPath(subFilename)),
					new Nfs3File(nfs, File.separator
							+ ndesFolder.appendPath(subFilename)), false);
			if (ins == null || !ins.isValid()) {
				return 103;
			}
			return transmitSubFile(task, ins);
		} catch (IOException ex) {
			return 106;
		} finally {
			if (ins != null) {
				ins.releaseStreams();
			}
		}
	}

	/**
	 * Pairs a read-only local RandomAccessFile with a remote output stream. On resume, both are
	 * positioned at the remote file's current length.
	 */
	protected RafRetriever createUploadRetriever(File osFile, Nfs3File ndfsFile,
                                                 boolean isResume) {
		RafRetriever raf = new RafRetriever();
		if (isResume) {
			// Bytes already on the server are treated as uploaded. A length of 0 takes the
			// fresh-start branch even when resuming.
			raf.skippedBytes = ndfsFile.length();
		}
		try {
			raf.raf = new RandomAccessFile(osFile, "r");
			if (raf.skippedBytes != 0) {
				raf.outputStream = new NfsFileOutputStream(ndfsFile,
						raf.skippedBytes, 2);
				// The local read position must match the remote write offset, or the resumed file
				// would be misaligned.
				raf.raf.seek(raf.skippedBytes);

			} else {
				raf.outputStream = new NfsFileOutputStream(ndfsFile, 0, 2);
			}
		} catch (IOException e) {
		}

		return raf;
	}

	protected StreamRetriever createDownloadRetriever(File osFile, Nfs3File ndfsFile,
                                                      boolean isResume) {
		StreamRetriever ins = new StreamRetriever();
		// Resume needs an existing local file. Its length is where the remote read restarts.
		if (isResume && osFile.exists()) {
			ins.skippedBytes = osFile.length();
		}
		try {
			if (ins.skippedBytes != 0) {
				long offset = ins.skippedBytes;
				// Reads the remote file from the offset with an 8 KB buffer and appends to the
				// local file.
				ins.inputStream = new NfsFileInputStream(ndfsFile, offset, 1024 * 8);
				ins.outputStream = new FileOutputStream(osFile, true);
			} else {
				ins.inputStream = new NfsFileInputStream(ndfsFile);
				// Fresh download: append false truncates any existing local file.
				ins.outputStream = new FileOutputStream(osFile, false);
			}
		} catch (IOException e) {
		}
		return ins;
	}

	/**
	 * Breadth-first walk of the remote folder srcFolder/fileName. It collects every descendant,
	 * files and folders, but not the folder itself. Each folder appears before its contents, which
	 * the non-recursive mkdir in downloadFileInFolder depends on.
	 */
	protected Queue<AbsFile> traverseRemoteFolder(AbsTask task, Nfs3 nfs) {
		Queue<AbsFile> allSubFiles = new ArrayDeque<AbsFile>();
		try {
			Queue<AbsFile> files = new ArrayDeque<AbsFile>();
			SmartPath folder = task.getSrcFolder();
			SmartPath path = folder.appendBy(task.getFileName(),
					task.getFileName(), false);
			Nfs3File currentNodeFolder = new Nfs3File(nfs, File.separator
					+ path.namePath());
			files.addAll(Arrays.asList(NFSFileAdapter
					.convert(currentNodeFolder.listFiles(), mServer)));
			while (!files.isEmpty()) {
				AbsFile poll = files.remove();
				allSubFiles.add(poll);
				// Subfolders are listed through the Nfs3File kept as each entry's origin file.
				if (poll.isDirectory()) {
					files.addAll(Arrays.asList(NFSFileAdapter
							.convert(((Nfs3File) poll.getOriginFile())
									.listFiles(), mServer)));
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// Any listing failure discards the partial result and returns null.
			return null;
		}
		return allSubFiles;
	}

	@Override
	public Object prepareForTransmitting() {
		
		try {
			// Hands out the cached mounted client as the protocol resource that
			// openFileInputStream and openFileOutputStream expect. Returns null if mounting fails.
			return createNfsClient();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public Object prepareForReceiving() {
		
		try {
			return createNfsClient();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public int switchAccount(AccountInfo account)
			throws IOException {
		return 0;
	}

	@Override
	public BytesReader openFileInputStream(SmartPath filePath,
			long fileSize, Object protocolResource) {
		
		NFSBytesReader bytesReader = null;
		// Anything other than an Nfs3 client, including null, yields no reader.
		if(protocolResource == null || !(protocolResource instanceof Nfs3)) {
			return null;
		}else {
			Nfs3 clientNfs = (Nfs3)protocolResource;
			bytesReader = new NFSBytesReader();
			bytesReader.nfs3 = clientNfs;
			try {
				Nfs3File sourceFile = new Nfs3File(clientNfs, File.separator
						+ filePath.namePath());
				
				// A positive fileSize selects the three-argument stream constructor with an 8 KB
				// buffer. Otherwise the stream is opened with defaults.
				if(fileSize > 0) {
					bytesReader.inputStream = new NfsFileInputStream(sourceFile, fileSize, 1024*8);
				}else {
					bytesReader.inputStream = new NfsFileInputStream(sourceFile);
				}
				
			} catch (IOException e) {
				// On an open error, the reader is still returned, holding the client but no
				// stream.
				e.printStackTrace();
			}
		}
		return bytesReader;
	}

	@Override
	public BytesWriter openFileOutputStream(SmartPath filePath,
			long fileSize, boolean isBackUp, Object protocolResource) {
		NFSBytesWriter bytesWriter = null;
		if(protocolResource == null || !(protocolResource instanceof Nfs3)) {
			return null;
		}else {
			Nfs3 clientNfs = (Nfs3)protocolResource;
			bytesWriter = new NFSBytesWriter();
			bytesWriter.nfs3 = clientNfs;
			try {
				Nfs3File destFile = new Nfs3File(clientNfs, File.separator
						+ filePath.namePath());
				// Backup mode continues after the bytes already on the server. A remote length of
				// 0 writes from offset 0, the same as the other branch.
				if(isBackUp) {
					bytesWriter.skippedBytes = destFile.length();
					if(bytesWriter.skippedBytes>0) {
						bytesWriter.outputStream = new com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream(destFile, bytesWriter.skippedBytes, 2);
					}else {
						bytesWriter.outputStream = new com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream(destFile, 0, 2);
					}
				}else {
					// Without backup mode, writing always starts at offset 0.
					bytesWriter.outputStream = new NfsFileOutputStream(destFile, 0, 2);
				}
			} catch (IOException e) {
				// On an open error, the writer is still returned, without an output stream.
				e.printStackTrace();
			}
		}
		return bytesWriter;
	}

}
