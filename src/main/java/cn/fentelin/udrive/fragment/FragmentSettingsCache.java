/*
 * Shows the image loader's cache size on a settings screen and clears that cache on request. Both
 * the cache row and the clear-all button open a DialogAlert. Only its confirm callback clears the
 * images and calls refreshContent, so the row shows the new total; cancelling changes nothing.
 */
package cn.fentelin.udrive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

public class FragmentSettingsCache extends Fragment implements View.OnClickListener,
        ViewSettingItemNavigation.OnNavigatedListener {

    /**
     * Root view inflated in onCreateView, from which the row and button are looked up.
     */
    private View view;

    private ViewSettingItemNavigation item_cache; // 图片缓存
    private Button btn_clear_all; // 清除所有缓存

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_clear_cache, container, false);
        item_cache = view.findViewById(R.id.setting_item_image_cache);
        btn_clear_all = view.findViewById(R.id.btn_clear_all);
        item_cache.setOnNavigatedListener(this);
        btn_clear_all.setOnClickListener(this);
        // Fills in the size as soon as the views are bound, before the fragment is shown.
        refreshContent();
        return view;
    }

    /**
     * Formats the image loader's cached size and writes it to the row. It runs at creation and
     * again after each confirmed clear.
     */
    private void refreshContent() {
        String formattedSize = FileUtil.getSizeFormat(ImageLoader.getInstance().getCachedImageSize());
        item_cache.setContent(formattedSize);
    }

    @Override
    public void onNavigated(View view) {
        switch (view.getId()) {
            case R.id.setting_item_image_cache:
                // A tap on the cache row only asks for confirmation; the clear runs inside
                // confirm.
                new DialogAlert.Builder(getContext()).setTitle(R.string.settings_confirm_clear_image_cache)
                        .setConfirmCallback(new DialogAlert.ConfirmCallback() {

                            @Override
                            public void confirm() {
                                clearImageCaches();
                                refreshContent();
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    /**
     * clearAllCaches and clearImageCaches make the same removeAllCachedImages call. The confirm
     * callbacks ignore the boolean each one returns.
     */
    private boolean clearAllCaches() {
        return ImageLoader.getInstance().removeAllCachedImages();
    }

    private boolean clearImageCaches() {
        return ImageLoader.getInstance().removeAllCachedImages();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clear_all:
                new DialogAlert.Builder(getContext()).setTitle(R.string.settings_confirm_clear_all_caches)
                        .setConfirmCallback(new DialogAlert.ConfirmCallback() {

                            @Override
                            public void confirm() {
                                clearAllCaches();
                                refreshContent();
                            }
                        }).show();
                break;
        }
    }

}
