/*
 * Second tree model for backup comparison, holding a path, name, size and server ids for each
 * node. Trees are built either from a local java.io.File walk or from a remote AbsFile listing.
 * minusTree diffs by name and then by file size, reusing the left tree's node objects in its
 * result. minusTreeNodes and compareTreeNodes diff by name only and attach the destination folder
 * path to unmatched nodes. hierarchyTraverse flattens a tree breadth first. Its server variant
 * also asks the server to create each folder that has a folder id, and copies each node's file id
 * down to its children as their folder id.
 */
package cn.fentelin.udrive.backup.data;

import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class FileTree {
    /**
     * Remote folder that contains the node. It is set by generateRemoteFileTress and for unmatched
     * nodes in compareTreeNodes; otherwise it stays an empty SmartPath.
     */
    public SmartPath folderPath = new SmartPath();
    private String path;
    /**
     * Node name; it is the key for matching nodes.
     */
    private String value;
    private boolean isFolder;
    private long size;
    private Set<FileTree> subTrees;
    /**
     * Server id of the parent folder. fileId below is the id of this node itself.
     */
    private String folderId;
    private String fileId;
    private static final String TAG = "FileTree";

    public FileTree(String path, String value, boolean isDirectory, long size) {
        this(path, value, isDirectory, size, null);
    }

    /**
     * fileId is not set here and stays null until setFileId is called.
     */
    public FileTree(String path, String value, boolean isFolder, long size, String folderId) {
        this.path = path;
        this.value = value;
        this.isFolder = isFolder;
        this.size = size;
        subTrees = new HashSet<>(0);
        this.folderId = folderId;
    }

    public String getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public long getSize() {
        return size;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Set<FileTree> getSubTrees() {
        return subTrees;
    }

    public void addSub(FileTree fileTree) {
        subTrees.add(fileTree);
    }

    public void addAll(Set<FileTree> subTrees) {
        this.subTrees.addAll(subTrees);
    }

    /**
     * Nodes match when both are folders or both are files and their values are equal. Size and ids
     * are ignored.
     */
    public boolean valueEquals(FileTree other) {
        return this.isFolder == other.isFolder
                && this.value.equals(other.value);
    }

    public FileTree minusTree(FileTree other) {
        Log.e(TAG, "minusTree: " + value + " == " + other.getValue());
        // A non-matching pair gives null.
        if (!valueEquals(other)) return null;
        if (this.isFolder) {//文件夹
            //见左树比右树多出的节点为差集部分
            Set<FileTree> resultTrees = compareTrees(this.subTrees, other.subTrees);
            if (resultTrees != null && resultTrees.size() > 0) {//左树中文件不包含再右边
                // A fresh folder node holds only the differing children and takes the right node's
                // folder id.
                FileTree minusTree = new FileTree(this.path, this.value, true, this.size);
                minusTree.setFolderId(other.getFolderId());
                minusTree.addAll(resultTrees);
                return minusTree;
            } else {
                return null;
            }
        } else {//文件
            // A right-side size of 0 counts as already backed up.
            if (other.size == 0) return null;
            // Example: left is 120 bytes and right is 100, so the left node is returned carrying
            // the right node's folderId. If right were 120 bytes, the result would be null.
            if (this.size != other.size) {
                // Mutates the left node and returns that same object, not a copy.
                this.folderId = other.folderId;
                return this;
            } else {
                return null;
            }
        }
    }

    /**
     * 见左树比右树多出的节点为差集部分
     */
    public static Set<FileTree> compareTrees(Set<FileTree> leftTrees, Set<FileTree> rightTrees) {
        Set<FileTree> resultTrees = new HashSet<>(0);
        for (FileTree leftTree : leftTrees) {
            boolean isContainer = false;
            for (FileTree rightTree : rightTrees) {
                if (leftTree.valueEquals(rightTree)) {//相同值的节点放到一起比较
                    isContainer = true;
                    FileTree subTree = leftTree.minusTree(rightTree);
                    if (subTree != null) {
                        resultTrees.add(subTree);
                    }
                    break;
                }
            }
            if (!isContainer) {
                // An unmatched left node is added as the same object, with its whole subtree.
                resultTrees.add(leftTree);
            }
        }
        return resultTrees;
    }

    public FileTree minusTreeNodes(FileTree other) {
        Log.e(TAG, "minusTree: " + value + " == " + other.getValue());
        if (!valueEquals(other)) return null;
        if (this.isFolder) {//文件夹
            //见左树比右树多出的节点为差集部分
            SmartPath folderPath = other.folderPath.appendBy(other.value, other.fileId, false);

            Set<FileTree> resultTrees = compareTreeNodes(this.subTrees, other.subTrees, folderPath);
            if (resultTrees != null && resultTrees.size() > 0) {//左树中文件不包含再右边
                // The new node keeps the default empty folderPath and a null folderId.
                FileTree minusTree = new FileTree(this.path, this.value, true, this.size);
                minusTree.addAll(resultTrees);
                return minusTree;
            } else {
                return null;
            }
        } else {//文件
            // Matched files always return null, whatever their size.
            return null;
        }
    }


    /**
     * @param leftTrees  左 本地
     * @param rightTrees 右 备份盘
     */
    public Set<FileTree> compareTreeNodes(Set<FileTree> leftTrees, Set<FileTree> rightTrees, SmartPath folderPath) {
        // Unmatched left nodes are copied with folderPath set to the destination folder. Their
        // children are shared with the left tree, not copied, and keep their own folderPath.
        Set<FileTree> resultTrees = new HashSet<>(0);
        for (FileTree leftTree : leftTrees) {
            boolean isContainer = false;
            for (FileTree rightTree : rightTrees) {
                if (leftTree.valueEquals(rightTree)) {//相同值的节点放到一起比较
                    isContainer = true;
                    /*文件节点不需要判断*/
                    FileTree subTree = leftTree.minusTreeNodes(rightTree);
                    if (subTree != null) {
                        resultTrees.add(subTree);
                    }
                    break;
                }
            }
            if (!isContainer) {
                /*代表备份盘无此文件夹或文件*/
                FileTree name = new FileTree(leftTree.path, leftTree.value, leftTree.isFolder, leftTree.size);
                name.folderPath = folderPath;
                name.addAll(leftTree.subTrees);
                resultTrees.add(name);
            }
        }
        return resultTrees;
    }


    public static FileTree generateRemoteFileTress(AbsFile file) {
        return generateRemoteFileTress(file, null);
    }

    /**
     * Each child receives this node's fileId as its folderId, which links children to their parent
     * on the server.
     */
    public static FileTree generateRemoteFileTress(AbsFile file, String folderId) {
        FileTree tree = new FileTree(file.getFullPath().namePath(), file.getFileName(), file.isDirectory(), file.getFileSize(), folderId);
        // The node's own id is the last id in its full path.
        tree.setFileId(file.getFullPath().getLastId());
        if (file.isDirectory()) {//文件夹
            AbsFile[] subFiles = file.getAttachedServer().listFiles(file, null);
            Set<FileTree> subTreeSet = new HashSet<>();
            for (AbsFile subFile : subFiles) {//去子列表
                FileTree subTree = generateRemoteFileTress(subFile, tree.getFileId());
                subTreeSet.add(subTree);
            }
            tree.addAll(subTreeSet);
        }
        // folderPath is set only after the children have been built.
        tree.folderPath = file.getFolder();
        return tree;
    }

    public static FileTree generateLocalFileTress(File file) {
        // Local nodes carry no folder id or file id.
        FileTree tree = new FileTree(file.getAbsolutePath(), file.getName(), file.isDirectory(), file.length());
        if (file.isDirectory()) {//文件夹
            File[] subFiles = file.listFiles();
            Set<FileTree> subTreeSet = new HashSet<>();
            // listFiles() returns null for unreadable folders
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    FileTree subTree = generateLocalFileTress(subFile);
                    subTreeSet.add(subTree);
                }
            }
            tree.addAll(subTreeSet);
        }
        return tree;
    }


    /**
     * 层序遍历
     */
    public List<FileTree> hierarchyTraverse() {
        // Breadth first: the root comes first, then each level in HashSet iteration order.
        // Example: root r with children a and b, where a has child c, gives r, then a and b, then
        // c.
        List<FileTree> resultFileTrees = new ArrayList<>();
        Queue<FileTree> queue = new ArrayDeque<>();
        queue.add(this);
        FileTree cur;
        do {
            // The root is queued first, so remove never meets an empty queue.
            cur = queue.remove();
            resultFileTrees.add(cur);
            for (FileTree subTree : cur.subTrees) {
                queue.offer(subTree);
            }
        } while (!queue.isEmpty());
        return resultFileTrees;
    }

    public List<FileTree> hierarchyTraverse(AbsRemoteServer server) {
        List<FileTree> resultFileTrees = new ArrayList<>();
        Queue<FileTree> queue = new ArrayDeque<>();
        queue.add(this);
        do {
            FileTree cur = queue.remove();
            // Only folders with a non-empty folderId trigger createFolder, using this node's
            // folderPath as the parent and its value as the name.
            if (cur.isFolder() && !TextUtils.isEmpty(cur.getFolderId())) {
                SmartPath smartPath = cur.folderPath;
                // The callback outcome does not change the returned list.
                server.createFolder(smartPath, cur.value, new CreateFolderCallback() {
                    @Override
                    public void onFolderExists(SmartPath path) {

                    }

                    @Override
                    public void onFailed(SmartPath path) {
                        AbsFile[] files = server.listFiles(smartPath, null);
                        if (files.length > 0) {
                            Log.e(TAG, "onFailed: " + files.length);
                            for (AbsFile file : files) {
                                if (file.getFileName().equals(cur.getValue())) {

                                }
                            }
                        } else {
                            Log.e(TAG, "onFailed: file is null");
                        }
                    }

                    @Override
                    public void onSuccess(SmartPath path) {

                    }
                });
            }
            resultFileTrees.add(cur);
            for (FileTree subTree : cur.subTrees) {
                // Overwrites each child's folderId with this node's fileId before the child is
                // dequeued, so the check above sees the parent's id. The root's folderId is never
                // overwritten.
                subTree.setFolderId(cur.getFileId());
                queue.offer(subTree);
            }
        } while (!queue.isEmpty());
        for (FileTree resultFileTree : resultFileTrees) {
            Log.e(TAG, "hierarchyTraverse: " + resultFileTree.value + "  " + resultFileTree.getFolderId());

        }
        return resultFileTrees;
    }
}
