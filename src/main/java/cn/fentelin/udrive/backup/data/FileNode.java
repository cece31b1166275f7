/*
 * Builds in-memory trees from a server's file listing and diffs a source tree against a
 * destination tree to find what still needs backing up. The generate methods walk folders
 * recursively through the attached server's listing. The local variant drops folders it cannot
 * list and counts files in Backupnum.LOCAL_FILES. The remote variant abandons the whole tree if
 * any folder cannot be listed. minusTreeNodes and compareTreeNodes recurse into each other over
 * matching children and build a TreeNode of BackupEntity values. Its leaves are the top-most
 * source items missing from the destination, each paired with the remote folder it belongs in.
 */
package cn.fentelin.udrive.backup.data;

import cn.fentelin.udrive.util.Backupnum;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FileNode {
   /**
    * Folder that contains this node; the constructor replaces this default with its argument.
    */
   public SmartPath folderPath = new SmartPath();
   private String name;
    public Set<FileNode> subTrees;
    /**
     * Name used for matching; it starts equal to name and can be changed through setValue.
     */
    private String value;
    private boolean isFolder;
    private long size;
    private String id;
    private static final String TAG = "FileTree";

    public FileNode(SmartPath folderPath, String name, String id, boolean isDirectory, long size) {
        this.folderPath = folderPath;
        this.name = name;
        this.value = name;
        this.id = id;
        this.isFolder = isDirectory;
        this.size = size;
        subTrees = new HashSet<>(0);
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Nodes match when both are folders or both are files and their values are equal. Size and id
     * are ignored, so a same-named file always counts as already present.
     */
    public boolean valueEquals(FileNode other) {
        return this.isFolder == other.isFolder
                && this.value.equals(other.value);
    }

    /**
     * The result root holds this node's folder path as a local File, the other node's folder as
     * the destination, and this node's name.
     */
    public TreeNode<BackupEntity> minusTreeNodes(FileNode other) {
        TreeNode<BackupEntity> minusTree = new TreeNode<>(new BackupEntity(new File(this.folderPath.namePath()),other.folderPath,name));
        // A non-matching pair returns the bare root. A matching pair with nothing missing returns
        // null instead.
        if(!valueEquals(other))return minusTree;
        if (this.isFolder) {//文件夹
            //见左树比右树多出的节点为差集部分
            SmartPath folderPath = other.folderPath.appendBy(other.name,other.id,false);
            Set<TreeNode<BackupEntity>> resultTrees = compareTreeNodes(this.subTrees, other.subTrees,folderPath);
            if (resultTrees!=null&&resultTrees.size() >0) {//左树中文件不包含再右边
                minusTree.addAll(resultTrees);
                return minusTree;
            } else {
                // Null tells compareTreeNodes that nothing under this folder needs backup.
                return null;
            }
        } else {//文件
                   // Matching files always return null, whatever their size.
                   return null;
        }
    }

    /**
     * 见左树比右树多出的节点为差集部分
     */
    public Set<TreeNode<BackupEntity>> compareTreeNodes(Set<FileNode> leftTrees, Set<FileNode> rightTrees, SmartPath folderNodePath) {
        // Each left node is compared only with the first right node of equal value. For example,
        // left {a.txt, docs/} against right {docs/} yields a leaf for a.txt, while docs recurses
        // and is kept only if something inside it is missing.
        Set<TreeNode<BackupEntity>> resultTrees = new HashSet<>(0);
        for (FileNode leftTree : leftTrees) {
            boolean isContainer = false;
            for (FileNode rightTree : rightTrees) {
                if (leftTree.valueEquals(rightTree)) {//相同值的节点放到一起比较
                    isContainer = true;
                    TreeNode<BackupEntity> resultTree = leftTree.minusTreeNodes(rightTree);
                    if (resultTree != null) {
                        resultTrees.add(resultTree);
                    }
                    break;
                }
            }
            if (!isContainer) {
               // The local File is the node's full path, built from its folder plus its own name
               // and id. The target is the caller's destination folder, and value is kept as the
               // name.
               BackupEntity backupEntity = new BackupEntity(new File(leftTree.folderPath.appendBy(leftTree.name, leftTree.id, false).namePath()), folderNodePath,leftTree.value);
                TreeNode<BackupEntity> fileTree = new TreeNode<>(backupEntity);
                resultTrees.add(fileTree);
            }
        }
        return resultTrees;
    }

    public static FileNode generateFileTreeNode(AbsFile node) {
        FileNode thisNode = new FileNode(node.getFolder(), node.getFileName(), node.getFileId(), node.isDirectory(), node.getFileSize());

        if (node.isDirectory()) {//文件夹
            // A folder whose listing is null is kept as a childless node.
            AbsFile[] subNodes = node.getAttachedServer().listFiles(node, null);
            if (subNodes == null) {
                return thisNode;
            }
            Set<FileNode> subTreeSet = new HashSet<>();
            for (AbsFile subNode : subNodes) {
                FileNode subFileTree = generateFileTreeNode(subNode);
                // FileNode does not override equals, so the set keeps every listed child, even
                // same-named ones.
                subTreeSet.add(subFileTree);
            }
            thisNode.subTrees.addAll(subTreeSet);
        }
         return thisNode;
    }

    public static FileNode generateFileTreeNode_local(AbsFile node) {
        FileNode thisNode = new FileNode(node.getFolder(), node.getFileName(), node.getFileId(), node.isDirectory(),  node.getFileSize());
        if (node.isDirectory()) {//文件夹
            AbsFile[] subNodes = node.getAttachedServer().listFiles(node, null);
            if(subNodes==null){
                // An unlistable folder yields null, and its parent skips it rather than keeping an
                // empty node.
                return null;
            }else{
                Set<FileNode> subTreeSet = new HashSet<>();
                for (AbsFile subNode : subNodes) {
                    FileNode subFileTree = generateFileTreeNode_local(subNode);
                    if (subFileTree != null) {
                        subTreeSet.add(subFileTree);
                    }
                }
                thisNode.subTrees.addAll(subTreeSet);
            }
        } else {
            // Only files are counted. The static counter accumulates across calls, and this method
            // never resets it.
            Backupnum.LOCAL_FILES++;
        }
        return thisNode;
    }

    public static FileNode generateFileTreeNode_remote(AbsFile node) {
        FileNode thisNode = new FileNode(node.getFolder(), node.getFileName(), node.getFileId(), node.isDirectory(),  node.getFileSize());

        if (node.isDirectory()) {//文件夹
        // The cast requires the attached server to be an AbsRemoteServer.
        AbsFile[] subNodes = ((AbsRemoteServer)node.getAttachedServer()).listFiles_compare_null(node, null);
        if(subNodes==null){
            return null;
        }else{
            Set<FileNode> subTreeSet = new HashSet<>();
            for (AbsFile subNode : subNodes) {
                FileNode subFileTree = generateFileTreeNode_remote(subNode);
                if (subFileTree == null) {
                    // One failed subfolder makes every ancestor return null, so a partial remote
                    // tree is never produced.
                    return null;
                }
                subTreeSet.add(subFileTree);
            }
            thisNode.subTrees.addAll(subTreeSet);
        }
        }
        return thisNode;
    }

}
