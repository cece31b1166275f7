/*
 * Defines the operations a file server offers, whether local or remote. These are listing,
 * renaming, folder creation, searching and traversal, existence checks, task-driven upload,
 * download and backup, and byte streams opened at an offset. Many methods both return their result
 * and report it through an optional callback. The Object returned by the prepare methods, and the
 * Object taken by the stream methods and closeConnection, have no fixed type here, so each
 * implementation decides what they hold.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.FileExistsCallback;
import cn.fentelin.unetworking.transport.callback.ListFileCallback;
import cn.fentelin.unetworking.transport.callback.ListStringCallback;
import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.util.Queue;

public interface IServer {
	
	public SmartPath getRootDir();

	public String[] listFileNames(SmartPath path, ListStringCallback callback);

	public AbsFile[] listFiles(SmartPath path, ListFileCallback callback);
	
	public AbsFile[] listFiles(SmartPath path, AbsFileFilter filter,ListFileCallback callback);
	
	public AbsFile[] listFiles(AbsFile folder,ListFileCallback callback);
	
	public void newListFiles(SmartPath path, ListFileCallback callback);
	
	public boolean replaceFileWithNewName(SmartPath path, String newFileName);
	
	public boolean replaceFileWithNewNameAtTaskEnd(SmartPath path, String newFileName);
	
	/**
	 * LocalServer returns the new folder name in both halves of the pair on success, including
	 * when the folder already exists, and returns null on failure.
	 */
	public Pair<String, String> createFolder(SmartPath parenetPath,String newFolderName,CreateFolderCallback callback);

	public Pair<String, String> createFolder(SmartPath pathNameWithNewFolderName,CreateFolderCallback callback);

	/**
	 * LocalServer fills the returned array from traverseSubFiles and forwards each hit to the
	 * callback as it is found.
	 */
	public AbsFile[] searchFilesAt(final SmartPath path,final String keyword,
			final AbsFileFilter filter,final BreakPoint breakPoint,final SearchCallback callback);

	public int traverseSubFiles(SmartPath path, AbsFileFilter filter,
			BreakPoint breakPoint,TraverseCallback callback);
	
	public void traverseSubFiles(AbsFile path,TraverseCallback callback);
	
	public Queue<AbsFile> traverseSubFiles(AbsFile path);
	
	public Queue<AbsFile> traverseSubFilesAndFolders(AbsFile path);
	
	/**
	 * The result object carries the matching file when one exists; the boolean overload gives only
	 * yes or no.
	 */
	public FileExistsResult fileExistsAt(SmartPath path, String fileName,FileExistsCallback callback);

	public boolean fileExistsAt(SmartPath path,String fileName);

	public boolean fileExists(SmartPath file);

	public Object prepareForTransmitting();

	public int transmit(AbsTask task, boolean isBackup);

	public int uploadSingleFile(AbsTask task, boolean isBackup);

	public int uploadFloder(AbsTask task, boolean isBackup);

	public int downloadSingleFile(AbsTask task, boolean isBackup);

	public int downloadFloder(AbsTask task, boolean isBackup);

	public int backupSingleFile(AbsTask task, boolean isBackup);

	public int backupFloder(AbsTask task, boolean isBackup);

	public Object prepareForReceiving();
	
	/**
	 * LocalServer treats the boolean as an append flag for an existing file and reports that
	 * file's length as the bytes already written.
	 */
	public BytesWriter openFileOutputStream(SmartPath file, long offset,boolean startFromBegin, Object op);

	public BytesReader openFileInputStream(SmartPath file, long offset, Object op);

	public void closeConnection(Object object);
	
	public String getServerIdentifier();

	/**
	 * DriveServer's output is key=value lines that its Builder can parse back; LocalServer's
	 * output is a fixed marker string.
	 */
	public String saveToString();

}
