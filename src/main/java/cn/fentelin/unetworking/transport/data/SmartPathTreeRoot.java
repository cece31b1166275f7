/*
 * Merges flat SmartPaths lying under one fixed root path into a tree of (name, id) segments,
 * sharing common prefixes. The root keeps its own copy of the root path. Each SmartPathTreeNode
 * holds one segment and its children, and a segment matches an existing child only when both name
 * and id are equal. put strips the root prefix, then matches or creates children level by level.
 * getElementSecond follows the same walk and returns the id of the node where the path ends.
 */
package cn.fentelin.unetworking.transport.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 以SmartPath为element构建树。根保存SmartPath根路径，树枝保存部分目录名与id
 *
 * 使用场景:
 * SmartPath: A/B/C/D/E/a/b/c
 * A/B/C/D/E: 我的路径
 * a~c: 从web端获取到的备份数据路径
 *
 * 需求: 从web获取到是一个平铺的List<SmartPath>，现在把a~c放到以我的路径为根的树上，得到一颗树
 *
 */
public class SmartPathTreeRoot {
    private SmartPath root;
    private List<SmartPathTreeNode> subs;

    public SmartPathTreeRoot(SmartPath root) {
        // Copied so that later changes to the caller's path can't move the root.
        this.root = root.copy();
        subs = new ArrayList<>(0);
    }

    public SmartPath getRoot() {
        return root;
    }

    public List<SmartPathTreeNode> getSubs() {
        return subs;
    }

    /**
     * 将SmartPath放到树上
     * example:
     * 已知 root = a > b, 并且已经存在 c > d > e
     * 此时如果
     * put a > b > f 得到
     *              a > b > c > d > e
     *                        > f
     *
     * put a > b > c > d 得到
     *              a > b > c > d > e
     *
     * @param path SmartPath
     * @return path不在root之下时返回false，否则返回true
     */
    public boolean put(SmartPath path) {
        // A path outside the root returns false and leaves the tree untouched.
        if(!path.startsWith(root))
            return false;
        // 从path中取出与root平级的子目录
        SmartPath relativePath = root.getRelativeSmartPath(path);
        // The segments below the root, in order. For example, root [A, B] with path [A, B, c, d]
        // gives [(c, id), (d, id)].
        List<Pair<String, String>> pathList = relativePath.getHierarchy();
        if(pathList.size() == 0) {
            // 完全重叠，不需要添加
            return true;
        }
        // Only the head segment is matched at this level. The rest goes to the matching child,
        // which repeats the same step one level down.
        Pair<String, String> currentPair = pathList.get(0);
        // 遍历每一个子树
        for(SmartPathTreeNode sub : subs) {
            // 名字与id都相同才算同一个目录下的节点
            if(sub.getCurrent().first.equals(currentPair.first) &&
                    sub.getCurrent().second.equals(currentPair.second)) {
                // The consumed head is removed before recursing, so the list shrinks by one per
                // level.
                pathList.remove(0);
                return sub.put(pathList);
            }
        }
        // 遍历一圈都没找到，则要新建子树
        SmartPathTreeNode sub = new SmartPathTreeNode(this, pathList);
        subs.add(sub);
        return true;
    }

    /**
     * 获取某一个在树中的目录项的id
     * @param path 想要获取的目录项的SmartPath
     * @param secondDefaultLastName 最后一级目录项应有的名字，名字相同时才返回其id
     * @return 对应的id，找不到时返回null
     */
    public String getElementSecond(SmartPath path, String secondDefaultLastName) {
        if(!path.startsWith(root)) return null;
        // 从root中取出与path平级的子目录
        SmartPath relativePath = root.getRelativeSmartPath(path);
        List<Pair<String, String>> pathList = relativePath.getHierarchy();
        if(pathList.size() == 0) {
            // A path equal to the root resolves to the root's own last id without checking
            // secondDefaultLastName.
            return root.getLastId();
        }

        // Unlike put, the head is removed at once, so pathList already holds only the deeper
        // segments when it is passed down.
        Pair<String, String> currentPair = pathList.remove(0);
        // 遍历每一个子树
        for(SmartPathTreeNode sub : subs) {
            // 名字与id都相同才算同一个目录下的节点
            if(sub.getCurrent().first.equals(currentPair.first) &&
                    sub.getCurrent().second.equals(currentPair.second)) {
                return sub.getElementSecond(pathList, secondDefaultLastName);
            }
        }
        // 遍历一圈都没找到
        return null;
    }

    class SmartPathTreeNode {
        private SmartPathTreeRoot root;
        private Pair<String, String> current;
        private List<SmartPathTreeNode> subs;

        SmartPathTreeNode(SmartPathTreeRoot root, List<Pair<String, String>> pathList) {
            this.root = root;
            // Consumes pathList: the head becomes this node and put builds the remainder. A new
            // node has no children, so put creates one child per remaining segment. The list must
            // be non-empty.
            this.current = pathList.remove(0);
            this.subs = new ArrayList<>(0);
            put(pathList);
        }

        SmartPathTreeRoot getRoot() {
            return root;
        }

        Pair<String, String> getCurrent() {
            return current;
        }

        List<SmartPathTreeNode> getSubs() {
            return subs;
        }

        /**
         * Mutates the passed list by removing one head per level, so the caller's list ends up
         * emptied.
         */
        boolean put(List<Pair<String, String>> pathList) {
            // pathList为null时返回false
            if(pathList == null) {
                return false;
            }
            if(pathList.size() == 0) {
                return true;
            }

            Pair<String, String> currentPair = pathList.get(0);
            // 遍历每一个子树
            for(SmartPathTreeNode sub : subs) {
                // 名字与id都相同才算同一个目录下的节点
                if(sub.getCurrent().first.equals(currentPair.first) &&
                        sub.getCurrent().second.equals(currentPair.second)) {
                    // 找到对应子树，将对应的pathList去掉已有的节点传入
                    pathList.remove(0);
                    return sub.put(pathList);
                }
            }
            // 遍历一圈都没找到，则要新建子树
            SmartPathTreeNode sub = new SmartPathTreeNode(root, pathList);
            subs.add(sub);
            return true;
        }

        String getElementSecond(List<Pair<String, String>> pathList, String secondDefaultLastName) {
            if(pathList == null) {
                return null;
            } else if(pathList.size() == 0) {
                // The id is returned only if the final node's name equals secondDefaultLastName.
                // For example, a path ending at (d, 7) gives "7" for the name "d" and null for any
                // other name.
                if(current.first.equals(secondDefaultLastName)) {
                    return current.second;
                } else {
                    return null;
                }
            }
            // The head is removed before the search, so each recursive call sees the list one
            // level shorter.
            Pair<String, String> currentPair = pathList.remove(0);
            // 遍历每一个子树
            for(SmartPathTreeNode sub : subs) {
                // 名字与id都相同才算同一个目录下的节点
                if(sub.getCurrent().first.equals(currentPair.first) &&
                        sub.getCurrent().second.equals(currentPair.second)) {
                    // 找到对应子树，将对应的pathList去掉已有的节点传入
                    return sub.getElementSecond(pathList, secondDefaultLastName);
                }
            }
            // 遍历一圈都没找到
            return null;
        }
    }
}
