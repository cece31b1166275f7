/*
 * Generic tree in which each node holds a value and a HashSet of children. traverseLeaves gathers
 * the values of childless nodes depth first. parent is only stored and returned; addChild and
 * addAll never set it.
 */
package cn.fentelin.udrive.backup.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 树节点
 * @param <T> 泛型数据
 */
public class TreeNode<T> {

    private T value;
    private TreeNode parent;
    /**
     * TreeNode does not override equals, so adding the same node object twice keeps it once.
     */
    private Set<TreeNode<T>> children;

    public TreeNode(T value) {
        this.value = value;
        this.parent = null;
        this.children = new HashSet<>();
    }

    public T getValue() {
        return value;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public void addChild(TreeNode<T> child) {
        children.add(child);
    }

    public void addAll(Collection<TreeNode<T>> children) {
        this.children.addAll(children);
    }

    public Set<TreeNode<T>> getChildren() {
        return children;
    }

    public List<T> traverseLeaves() {
        List<T> treeLeaves = new ArrayList<>();
        // A root with no children counts as a leaf, so the result is never empty. Example: a root
        // with children a (a leaf) and b (which has child c) gives a and c, in set order.
        if(children.size()==0){
            treeLeaves.add(value);
        }else {
            for (TreeNode<T> child : children) {
                treeLeaves.addAll(child.traverseLeaves());
            }
        }
        return treeLeaves;
    }
}
