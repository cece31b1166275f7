/*
 * Holds one row of a date-grouped grid. Header rows carry only the date and year, and item rows
 * also carry a file. Everything except the selection flag is fixed at construction.
 */
package cn.fentelin.udrive.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * One entry of a date-grouped grid: a date header (type 1, no file) or a file of that date (type 0).
 */
public class TimeData implements SectionEntity {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;

    private final int type;
    private final String date;
    private final String year;
    private final AbsFile absFile;
    private int isSelected;         // 1 selected, 0 not

    public TimeData(int type, String date, String year, AbsFile file) {
        this.type = type;
        this.date = date;
        this.year = year;
        this.absFile = file;
    }

    /**
     * The section adapter uses this to choose the header layout. Any type other than 1 counts as
     * an item, not only 0.
     */
    @Override
    public boolean isHeader() {
        return type == TYPE_HEADER;
    }

    public String getDate() {
        return date;
    }

    public String getYear() {
        return year;
    }

    public AbsFile getAbsFile() {
        return absFile;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }
}
