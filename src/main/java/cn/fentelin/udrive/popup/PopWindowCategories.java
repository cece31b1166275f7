/*
 * Shows a drop-down list of file categories and reports the tapped one as an int code. The
 * constructor wraps a content view supplied by the caller, looks up its six category rows and
 * registers itself as their click listener. show anchors the window below a given view. onClick
 * maps the tapped row's id to a CATEGORY_ constant, dismisses the window and passes the code to
 * the callback set through setCallback.
 */
package cn.fentelin.udrive.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.fentelin.udrive.R;

public class PopWindowCategories extends PopupWindow implements View.OnClickListener {
    /**
     * These are the codes handed to SelectCategoryCallback.onSelect; a view id outside the six
     * rows yields -1 instead.
     */
    public static final int CATEGORY_PHOTO = 0;
    public static final int CATEGORY_VIDEO = 1;
    public static final int CATEGORY_MUSIC = 3;
    public static final int CATEGORY_DOC = 4;
    public static final int CATEGORY_OTHER = 5;
    public static final int CATEGORY_ALL = 6;
    private Context context;
    private View contentView;
    private SelectCategoryCallback callback;

    private ViewGroup layout_photos;
    private ViewGroup layout_videos;
    private ViewGroup layout_documents;
    private ViewGroup layout_musics;
    private ViewGroup layout_others;
    private ViewGroup layout_all;
    /**
     * The focusable argument only reaches the superclass, because setFocusable(true) right after
     * it makes the window focusable whatever was passed.
     */
    public PopWindowCategories(Context context, View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.context = context;
        this.contentView = contentView;
        setTouchable(true);
        setFocusable(true);
        initView();
    }

    /**
     * contentView must contain all six row ids; if one is missing, findViewById returns null and
     * the matching setOnClickListener call throws NullPointerException.
     */
    private void initView() {
        layout_videos = contentView.findViewById(R.id.layout_videos);
        layout_photos = contentView.findViewById(R.id.layout_photos);
        layout_documents = contentView.findViewById(R.id.layout_documents);
        layout_musics = contentView.findViewById(R.id.layout_musics);
        layout_others = contentView.findViewById(R.id.layout_others);
        layout_all = contentView.findViewById(R.id.layout_all);

        layout_videos.setOnClickListener(this);
        layout_photos.setOnClickListener(this);
        layout_documents.setOnClickListener(this);
        layout_musics.setOnClickListener(this);
        layout_others.setOnClickListener(this);
        layout_all.setOnClickListener(this);


    }

    /**
     * Places the window directly below parent, aligned to its left edge, with no offset.
     */
    public void show(View parent) {showAsDropDown(parent);}

    /**
     * Each matched row dismisses the window before the callback runs, so the callback sees the
     * window already closed. For an unknown id the window stays open and the callback still
     * receives -1. For example, tapping layout_musics yields 3 and tapping layout_all yields 6.
     */
    public void onClick(View v) {
        int category;
        switch (v.getId()) {
            case R.id.layout_videos: {
                category = CATEGORY_VIDEO;
                dismiss();
                break;
            }
            case R.id.layout_photos: {
                category = CATEGORY_PHOTO;
                dismiss();
                break;
            }
            case R.id.layout_documents: {
                category = CATEGORY_DOC;
                dismiss();
                break;
            }
            case R.id.layout_musics: {
                category = CATEGORY_MUSIC;
                dismiss();
                break;
            }
            case R.id.layout_others: {
                category = CATEGORY_OTHER;
                dismiss();
                break;
            }
            case R.id.layout_all: {
                category = CATEGORY_ALL;
                dismiss();
                break;
            }
            default:
                category = -1;
        }
        // With no callback set, a tap still closes the window, but the choice is dropped.
        if (callback != null)
            callback.onSelect(category);
    }

    public void setCallback(SelectCategoryCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives one of the CATEGORY_ codes, or -1 for an id that none of the six rows match.
     */
    public interface SelectCategoryCallback {
        void onSelect(int category);
    }
}
