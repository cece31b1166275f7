/*
 * Builds an in-memory tree of named files and folders, where each node links to its parent and its
 * children. The append methods attach children and set their parent link. This lets lookups go
 * down by a list of names, and lets getRelativeSmartPath climb back up to the top. A path lookup
 * starts by matching this node's own name. Every step but the last must be a folder, and the last
 * step must match the requested folder flag.
 */
package cn.fentelin.unetworking.transport.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件树节点
 */
public class FileTreeNode {
    //存储文件节点名
    public String name;
    //存储文件id
    public String id;
    //是否是文件夹
    public boolean isFolder;
    public FileTreeNode parent;
    //存储节点的子节点
    public List<FileTreeNode> subFileTreeNodes;

    public FileTreeNode(String name, String id, boolean isFolder) {
        this.name = name;
        this.id = id;
        this.isFolder = isFolder;
        subFileTreeNodes = new ArrayList<>(0);
    }

    public void appendSubTree(String name, String id, boolean isFolder) {
        FileTreeNode fileTreeNode = new FileTreeNode(name, id, isFolder);
        fileTreeNode.parent = this;
        subFileTreeNodes.add(fileTreeNode);
    }

    public void appendSubTrees(List<FileTreeNode> fileTreeNodes) {
        for (FileTreeNode node : fileTreeNodes) {
            node.parent = this;
            subFileTreeNodes.add(node);
        }
    }

    /**
     * Returns the first child that matches both name and folder flag, or null when none does.
     */
    public FileTreeNode findInChild(String name, boolean isFolder) {
        for (FileTreeNode node : subFileTreeNodes) {
            if (node.name.equals(name) && node.isFolder == isFolder) {
                return node;
            }
        }
        return null;
    }

    public FileTreeNode findInPath(List<String> namePath, boolean isFolder) {
        return namePath == null || namePath.size() == 0 ? null : this.findInPath(namePath, 0, isFolder);
    }

    private FileTreeNode findInPath(List<String> namePath, int index, boolean isFolder) {
        // Index 0 is checked against this node, not a child. For example, [root, docs, a.txt] with
        // isFolder false needs root and docs to be folders and a.txt to be a file.
        if (!this.name.equals(namePath.get(index)) || this.isFolder != (index == namePath.size() - 1 ? isFolder : true)) {
            return null;
        }
        if (index == namePath.size() - 1) {
            return this;
        }
        return this.findInSubNodes(namePath, index + 1, isFolder);
    }

    private FileTreeNode findInSubNodes(List<String> namePath, int index, boolean isFolder) {
        for (FileTreeNode node : subFileTreeNodes) {
            if (node.name.equals(namePath.get(index)) && node.isFolder == (index == namePath.size() - 1 ? isFolder : true)) {
                if (index == namePath.size() - 1) {
                    return node;
                }
                // Re-enters findInPath on the matched child at the same index. That call re-checks
                // the name and then descends one level further.
                return node.findInPath(namePath, index, isFolder);
            }
        }
        return null;
    }

    public SmartPath getRelativeSmartPath() {
        SmartPath smartPath;
        FileTreeNode subFileTreeNode = this;
        // Walks from this node up through the parent links, so segments arrive leaf-first.
        // revertSelf then puts the topmost ancestor first.
        for (smartPath = new SmartPath(); subFileTreeNode != null; subFileTreeNode = subFileTreeNode.parent) {
            smartPath.appendSelf(subFileTreeNode.name, subFileTreeNode.id, false);
        }
        smartPath.revertSelf();
        return smartPath;
    }
}
