package cn.fentelin.udrive.adapter;

import android.view.View;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * 文件或者文件夹点击事件的监听
 */
public interface FileCommonClick {

    /**
     * @param view          item的视图
     * @param position      item在list中的数组下标
     * @param file          item对应的AbsFile对象
     * @param clickPosition 被点击的是item的哪一项，具体参照模型的getClickPosition()
     */
    void onItemClick(View view, int position, AbsFile file, int clickPosition);

    /**
     * @param view          item的视图
     * @param position      item在list中的数组下标
     * @param file          item对应的AbsFile对象
     * @param clickPosition 被长按的是item的哪一项，具体参照模型的getClickPosition()
     */
    void onItemLongClick(View view, int position, AbsFile file, int clickPosition);

    /**
     * @param view     item的视图
     * @param position item在list中的数组下标
     * @param file     item对应的AbsFile对象
     * @param ckBox    是否点击了CheckBox,0点击的是item的内容区域
     */
    void onSelectClick(View view, int position, AbsFile file, int ckBox);
}
