/*
 * Base class for categories shown as a flat list of files. Each batch the search delivers is
 * appended to fileList, the list that backs the ListView adapter. A long press on a row opens a
 * detail dialog for that file. Subclasses supply only the file filter and the title.
 */
package cn.fentelin.udrive.activity.category;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterFile;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityCategoryFiles extends ActivityCategoryBase {
    ListView lv_files;
    AdapterFile adapterFile;
    /**
     * Shared with adapterFile, which reads it directly, so each change is followed by
     * notifyDataSetChanged.
     */
    List<AbsFile> fileList = new ArrayList<>();
    private ArrayList<AbsFile> tempFileList = new ArrayList<>();

    @Override
    void onFoundFiles(List<AbsFile> foundFiles) {
        fileList.addAll(foundFiles);
        adapterFile.notifyDataSetChanged();
    }

    @Override
    void onSearchEnd(List<AbsFile> allFiles) {
        // Appends only the contents of tempFileList; the allFiles argument is not read.
        fileList.addAll(tempFileList);
        adapterFile.notifyDataSetChanged();
    }

    @Override
    void initView() {
        lv_files = (ListView) findViewById(R.id.lv_files);
        adapterFile = new AdapterFile(this, fileList);
        lv_files.setAdapter(adapterFile);

        lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                //弹出框：显示详情
                new DialogFileDetail(ActivityCategoryFiles.this, fileList.get(position)).show();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    @Override
    int getContentViewResId() {
        return R.layout.activity_category_files;
    }

}
