/*
 * Orders files for listing: folders always come before files. Within each group, the order follows
 * the global sort subject. Sort 0 compares names case-insensitively, and any other sort compares
 * file times. The parity of sortNum flips the direction.
 */
package cn.fentelin.udrive.util;

import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.Comparator;

public class FileSorter implements Comparator<AbsFile> {
    @Override
    public int compare(AbsFile lhs, AbsFile rhs) {
    	  // Only a folder paired with a non-folder decides the result here. Two folders or two
    	  // files fall through to the chosen key.
    	  if (lhs.isDirectory() && !rhs.isDirectory()) {            // 如果第一个(lhs)是文件夹， 第二个(rhs)是文件，那么不交换位置
              return -1;
        } else if (!lhs.isDirectory() && rhs.isDirectory()) {      // 如果第一个(lhs)是文件，第二个(rhs)是文件夹，那么交换位置
              return 1;
        }
        //排序
        if (MySubjects.getInstance().getSortSubject().getSort() == 0) {
            // An even sortNum, such as 2, gives A to Z. An odd one, such as 3, gives Z to A.
            if (MySubjects.getInstance().getSortSubject().getSortNum() % 2 == 0) {
                return lhs.getFileName().toLowerCase().compareTo(rhs.getFileName().toLowerCase());
            }else {
                return  -lhs.getFileName().toLowerCase().compareTo(rhs.getFileName().toLowerCase());
            }
        }else {
            if (MySubjects.getInstance().getSortSubject().getSortNum() % 2 == 0) {
                // With an even sortNum, a larger file time sorts first, so a time of 200 comes
                // before 100. With an odd sortNum, the order is reversed.
                return lhs.getFileTime () ==  rhs.getFileTime() ? 0 : (lhs.getFileTime() > rhs.getFileTime() ? -1 : 1);
            }else {
                return lhs.getFileTime () ==  rhs.getFileTime() ? 0 : (lhs.getFileTime() > rhs.getFileTime() ? 1 : -1);

            }

        }
    }

}
