/*
 * Represents a path as two parallel lists, display names and ids, plus a depth counter. The
 * mutating methods keep that counter equal to both list sizes. A path is built from
 * separator-joined strings or single segments. It is extended in place (appendSelf) or on a copy
 * (appendBy, copy), and shortened with removeLast or trimStart. Paths are compared by prefix
 * (startsWith) or as a whole (equals), and a segment matches only when both its name and id match.
 * namePath and idPath put a separator before each segment, so names [a, b] give "/a/b" where the
 * separator is "/".
 */
package cn.fentelin.unetworking.transport.data;

import android.text.TextUtils;
import android.util.Pair;

import cn.fentelin.unetworking.transport.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 这个类是对path的一些基本操作
 * smartPath : 这个类担心上相对路径和绝对路径
 * 可以操作 1. 任意组成一个智能的路径 2.相互相加，2. 减，3. 包含，4. 相等关系 5. 相对路径的获取问题
 */
public class SmartPath {

    private final static String TAG = "SmartPath";

    private final static String SEPARATOR = File.separator;

    // 分隔符
    private final static char SEPARATORCHAR = File.separatorChar;

    /**
     * Invariant: namePath.get(i) and idPath.get(i) describe the same segment, and this equals both
     * sizes.
     */
    private int hierarchyDepth = 0;                         // 目录深度
    private List<String> namePath = new ArrayList<>();      // 名字的路经
    private List<String> idPath = new ArrayList<>();        // id的路径

    // smartPath : 这个类担心上相对路径和绝对路径
    public SmartPath() {
        hierarchyDepth = 0;
    }

    /**
     * 通过两个路经直接构造一个智能路径
     * @param name           路径
     * @param id            对应的id
     * @param splitFlag     是否使用用分隔符区分 ：如果是上层传过来的可以使用， 如果是本层自己用的时候不应该使用
     */
    public SmartPath(String name , String id , boolean splitFlag) {
        this.hierarchyDepth = 0;
        if (splitFlag) {
            if (TextUtils.isEmpty(name)) {
                return;
            }
            // The id must be non-null whenever the name is non-empty, or split throws
            // NullPointerException.
            String[] tmpNames = name.split(SEPARATOR);
            String[] tmpIds = id.split(SEPARATOR);

            // Splitting "/a/b" gives ["", "a", "b"]. The empty piece is skipped but i still
            // advances, so names and ids pair by position in the original strings. For example,
            // name "/a/b" with id "/1/2" yields [a, b] and [1, 2] at depth 2, and a name whose id
            // piece is missing is dropped.
            int i = 0;
            for (String tmp : tmpNames) {
                if (!TextUtils.isEmpty(tmp) && tmpIds.length > i) {
                    this.namePath.add(tmp);
                    this.idPath.add(tmpIds[i]);
                    this.hierarchyDepth++;
                }
                i++;
            }
        } else {
            if (TextUtils.isEmpty(name)) {
                return;
            }
            // Without splitting, the trimmed string becomes one segment, so any inner separators
            // stay part of it and the depth is 1.
            name = StringUtil.trimStart(name, SEPARATOR);
            name = StringUtil.trimEnd(name, SEPARATOR);
            id = StringUtil.trimStart(id, SEPARATOR);
            id = StringUtil.trimEnd(id, SEPARATOR);
            this.namePath.add(name);
            this.idPath.add(id);
            this.hierarchyDepth = 1;
        }
    }

    // 获取深度
    public int getDepth() {
        return hierarchyDepth;
    }

    // 获取路经的名字
    public String namePath() {
        // Each segment gets a separator prefix, so an empty path gives "" and [a, b] gives "/a/b".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < this.namePath.size(); i++) {
            builder.append(SEPARATOR);
            builder.append(this.namePath.get(i));
        }
        return builder.toString();
    }

    // 获取id的路径
    public String idPath() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < this.idPath.size(); i++) {
            builder.append(SEPARATOR);
            builder.append(this.idPath.get(i));
        }
        return builder.toString();
    }


    // 名字的路径
    public String nameString() {
        return namePath();
    }

    // 路经的相加
    public String appendPath(String path) {
        path = StringUtil.trimStart(path, SEPARATOR);
        path = StringUtil.trimEnd(path, SEPARATOR);
        // Returns a plain string and leaves this path unchanged. For example, namePath "/a" with
        // the argument "b" gives "/a/b".
        return namePath() + SEPARATOR + path;
    }

    // 相加 ： 这个和上面的appendPath是不一样的，这个是比较智能的相加，可以根据是不是 SEPARATOR进行拼接
    public SmartPath appendBy(String name , String id , boolean splitFlag) {
        // Works on a copy, so the receiver stays as it was. In split mode a skipped empty name
        // drops the id piece at the same index.
        SmartPath smartPath = this.copy();
        if (splitFlag) {
            String[] tmpNames = name.split(SEPARATOR);
            String[] tmpIds = id.split(SEPARATOR);
            for (int i = 0; i < tmpNames.length; i++) {
                if (!TextUtils.isEmpty(tmpNames[i]) && tmpIds.length > i) {
                    smartPath.namePath.add(tmpNames[i]);
                    smartPath.idPath.add(tmpIds[i]);
                    smartPath.hierarchyDepth++;
                }
            }
        } else if (!TextUtils.isEmpty(name)) {
            // A single segment is added only for a non-empty name, so an empty name returns a copy
            // equal to this path.
            smartPath.namePath.add(name);
            smartPath.idPath.add(id);
            smartPath.hierarchyDepth++;
        }
        return smartPath;
    }

    /**
     * Same rules as appendBy, but it changes this object and returns it so calls can chain.
     * FileTreeNode relies on this when it builds a path leaf-first.
     */
    public SmartPath appendSelf(String name , String id , boolean splitFlag) {
        if (splitFlag) {
            String[] tmpNames = name.split(SEPARATOR);
            String[] tmpIds = id.split(SEPARATOR);
            for (int i = 0; i < tmpNames.length; i++) {
                if (!TextUtils.isEmpty(tmpNames[i]) && tmpIds.length > i) {
                    this.namePath.add(tmpNames[i]);
                    this.idPath.add(tmpIds[i]);
                    this.hierarchyDepth++;
                }
            }
        } else if (!TextUtils.isEmpty(name)) {
            this.namePath.add(name);
            this.idPath.add(id);
            this.hierarchyDepth++;
        }
        return this;
    }

    /**
     * Appends every segment of the other path in order, and the argument is left unchanged.
     */
    public SmartPath appendSelf(SmartPath smartPath) {
        this.namePath.addAll(smartPath.namePath);
        this.idPath.addAll(smartPath.idPath);
        this.hierarchyDepth += smartPath.hierarchyDepth;
        return this;
    }

    // 这个是移除尾部
    public Pair<String, String> removeLast() {
        // An empty path returns null instead of throwing. Otherwise the removed last (name, id)
        // pair is returned.
        if (this.hierarchyDepth <= 0) {
            return null;
        }
        String name = this.namePath.remove(this.namePath.size() - 1);
        String id = this.idPath.remove(this.idPath.size() - 1);
        this.hierarchyDepth--;
        return new Pair<>(name, id);

    }


    // 裁剪
    public SmartPath trimStart(SmartPath smartPath) {
        // When smartPath is not a prefix, an unchanged copy comes back. For example, [a, b, c]
        // trimmed by [a, b] gives [c] with depth 1.
        if (this.startsWith(smartPath)) {
            int depth = smartPath.getDepth();
            SmartPath result = new SmartPath();
            // addAll copies the subList view into new lists, so later changes to this path don't
            // reach the result.
            result.namePath.addAll(this.namePath.subList(depth, this.hierarchyDepth));
            result.idPath.addAll(this.idPath.subList(depth, this.hierarchyDepth));
            result.hierarchyDepth = this.hierarchyDepth - depth;
            return result;
        }
        return this.copy();
    }

    // 智能路径的中是否存在另一个智能路径
    public boolean startsWith(SmartPath smartPath) {
        // A whole-segment prefix test in which both name and id must match at each position. An
        // empty argument is a prefix of every path.
        if (smartPath.hierarchyDepth > this.hierarchyDepth) {
            return false;
        }
        for (int i = 0; i < smartPath.hierarchyDepth; i++) {
            if (!this.namePath.get(i).equals(smartPath.namePath.get(i)) ||
                    !this.idPath.get(i).equals(smartPath.idPath.get(i))) {
                return false;
            }
        }
        return true;
    }


    // 获取相对路径的问题
    public String getRelativePath(SmartPath parentSmartPath) {
        // Unlike startsWith, this compares joined name strings only and ignores ids. The separator
        // check rejects partial names: under "/a", "/ab" gives "" while "/a/b" gives "/b". An
        // equal path also gives "".
        String path = this.namePath();
        String parentPath = parentSmartPath.namePath();
        boolean isSubAbs = path.startsWith(parentPath) && path.length() > parentPath.length()
                && path.charAt(parentPath.length()) == SEPARATORCHAR;
        if (isSubAbs)
            return path.substring(parentPath.length());
        else
            return "";
    }

    // 相对路径 ： 获取一个path为当前this的相对的一个路经
    public SmartPath getRelativeSmartPath(SmartPath otherSmartPath) {
        // Returns the segments of otherSmartPath that follow this path, or null when this path is
        // not its prefix. For example, this [a, b] with other [a, b, c, d] gives [c, d], and equal
        // paths give an empty path.
        if (otherSmartPath.startsWith(this)) {
            SmartPath smartPath = new SmartPath();
            int diff = otherSmartPath.hierarchyDepth - this.hierarchyDepth;
            for (int i = 0; i < diff; i++) {
                smartPath.appendSelf(otherSmartPath.namePath.get(this.hierarchyDepth + i),
                        otherSmartPath.idPath.get(this.hierarchyDepth + i), false);
            }
            return smartPath;
        }
        return null;
    }

    // 复制
    public SmartPath copy() {
        SmartPath smartPath = new SmartPath();
        smartPath.namePath.addAll(this.namePath);
        smartPath.idPath.addAll(this.idPath);
        smartPath.hierarchyDepth = this.hierarchyDepth;
        return smartPath;
    }


    //清空
    public void clear() {
        this.namePath.clear();
        this.idPath.clear();
        this.hierarchyDepth = 0;
    }


    // 比较两个Path是否相等
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj.getClass() == SmartPath.class) {
            SmartPath smartPath = (SmartPath) obj;
            // Uses getClass rather than instanceof, so a subclass instance never equals a
            // SmartPath. Depth is not compared, since it follows from the list sizes.
            return this.namePath.equals(smartPath.namePath) && this.idPath.equals(smartPath.idPath);
        }
        return false;
    }

    // 获取自己的hash
    @Override
    public int hashCode() {
        // Built from the same lists that equals compares, so equal paths get equal hashes.
        return this.namePath().hashCode() + this.idPath().hashCode();
    }

    // 获取值LIST
    public List<Pair<String, String>> getHierarchy() {
        // Returns null if the depth disagrees with either list size. Otherwise it returns (name,
        // id) pairs from first segment to last in a new list the caller may modify.
        if (this.namePath.size() != this.hierarchyDepth || this.idPath.size() != this.hierarchyDepth) {
            return null;
        }
        List<Pair<String, String>> list = new ArrayList<>();
        for (int i = 0; i < this.hierarchyDepth; i++) {
            list.add(new Pair<>(this.namePath.get(i), this.idPath.get(i)));
        }
        return list;
    }

    // 获取名字的路径
    public List<String> getNameHierarchy() {
        // Returns a copy, so callers can change it without touching this path.
        return new ArrayList<>(this.namePath);
    }

    // 获取id路径
    public List<String> getIdHierarchy() {
        return new ArrayList<>(this.idPath);
    }

    // 获取最后的名字
    public String getLastName() {
        // Null on an empty path rather than an exception.
        return this.namePath.size() == 0 ? null : this.namePath.get(this.namePath.size() - 1);
    }

    // 获取最后的id
    public String getLastId() {
        return this.idPath.size() == 0 ? null : this.idPath.get(this.idPath.size() - 1);
    }

    /**
     * Reverses both lists in place, and depth is untouched because the segment count doesn't
     * change.
     */
    public void revertSelf() {
        Collections.reverse(namePath);
        Collections.reverse(idPath);
    }
}
