package cn.fentelin.udrive.model;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A photo with the day it was taken, for the photo grid grouped by day.
 * The id is the same for every photo of a day and sorts later days first.
 */
public class ClassifiedPhoto {

    private final AbsFile absFile;
    private final int year;
    private final int month;        // 0-based, as Calendar.MONTH
    private final int dayOfMonth;   // 1-based
    private final int id;

    private ClassifiedPhoto(AbsFile absFile, Calendar calendar) {
        this.absFile = absFile;
        calendar.setTimeInMillis(absFile.getFileTime());
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // negated yyyyMMdd: ascending ids put the newest day first
        id = -(year * 10000 + (month + 1) * 100 + dayOfMonth);
    }

    /** Wraps each file with its day; newest photos first. */
    public static List<ClassifiedPhoto> generate(List<AbsFile> files) {
        List<ClassifiedPhoto> photos = new ArrayList<>();
        if (files == null) {
            return photos;
        }
        Calendar calendar = Calendar.getInstance();
        for (AbsFile file : files) {
            if (file != null) {
                photos.add(new ClassifiedPhoto(file, calendar));
            }
        }
        Collections.sort(photos, new Comparator<ClassifiedPhoto>() {
            @Override
            public int compare(ClassifiedPhoto lhs, ClassifiedPhoto rhs) {
                long l = lhs.absFile.getFileTime();
                long r = rhs.absFile.getFileTime();
                return l == r ? 0 : (l > r ? -1 : 1);
            }
        });
        return photos;
    }

    public AbsFile getAbsFile() {
        return absFile;
    }

    public int getId() {
        return id;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }
}
