/*
 * Shows the image files found by a search as a grid with sticky section headers, and loads
 * thumbnails only for the cells on screen. Found files arrive through onFoundFiles, are wrapped by
 * ClassifiedPhoto.generate, appended to the shared photos list, sorted by id, and then the adapter
 * is refreshed; clearData empties the list for a new search. A tap previews an image or toggles
 * its selection, depending on the mode held by MySubjects. Both tap handlers refuse to act while
 * isinsearch is true, which only onSearchEnd clears.
 */
package cn.fentelin.udrive.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityPhotoSlide;
import cn.fentelin.udrive.adapter.AdapterCategoryPhoto;
import cn.fentelin.udrive.model.ClassifiedPhoto;
import cn.fentelin.udrive.model.ImageShowModel;
import cn.fentelin.udrive.model.PhotoThumbnail;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentCategoryPhotos extends FragmentCategoryBase{

    public static final String TAG = "FragmentCategoryPhotos";

    StickyGridHeadersGridView gv_photos;

    /**
     * A quarter of the screen width, set in initView. loadImages requests bitmaps at twice this
     * size: a 1080 px screen gives 270, so the request is 540x540.
     */
    int requiredPicWidth;

    /**
     * Backing list passed to the adapter at construction, so edits made here show after
     * notifyDataSetChanged. Its indices are item positions, while grid positions also count header
     * cells.
     */
    List<ClassifiedPhoto> photos = new ArrayList<>();

    @Override
    public List<AbsFile> getCurrentFiles() {
        // Builds a new list of the underlying files in the current sorted order, leaving out the
        // ClassifiedPhoto wrappers.
        ArrayList<AbsFile> files = new ArrayList<>();
        for (ClassifiedPhoto photo : photos){
            files.add(photo.getAbsFile());
        }
        return files;
    }

    /**
     * Set true on every adapter refresh and cleared by the first onScroll that reports visible
     * cells, so thumbnails appear without waiting for the user to scroll.
     */
    boolean firstScrollFlag = true;

    /**
     * Starts true and is set back to true by clearData. Until onSearchEnd sets it false, clicks
     * and long clicks only show the scanning toast.
     */
    Boolean isinsearch = true;

    @Override
    protected int getContentViewResId() {
        return R.layout.fragment_category_photos;
    }@Override
    public void order() {
    }

    public void setType(int type) {
        this.cateType = type;
    }

    @Override
    protected void initView() {
        requiredPicWidth = ScreenUtil.getScreenWidth(getContext()) / 4;

        tv_none = (TextView) contentView.findViewById(R.id.tv_none);
        ll_none = (LinearLayout) contentView.findViewById(R.id.ll_none);
        iv_none = (ImageView) contentView.findViewById(R.id.iv_none);
        gv_photos = (StickyGridHeadersGridView) contentView.findViewById(R.id.gv_photos);

        // The anonymous subclass hooks every refresh, including the selection toggles below, so
        // that each data change triggers one fresh load of the visible range.
        adapterFile = new AdapterCategoryPhoto(getContext(), photos) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        gv_photos.setAdapter(adapterFile);

        gv_photos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(isinsearch){
                    Toast.makeText(getContext(), R.string.search_server_btn_scanning, Toast.LENGTH_SHORT).show();
                    return true;
                }
                AbsFile absFile = photos.get(position).getAbsFile();

                // switch to selection mode
                MySubjects.getInstance().getModeSubject().setMode(1);
                MySubjects.getInstance().getModeSubject().Notify();

                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(absFile);
                MySubjects.getInstance().getSelectFileSubject().Notify();

                return true;
            }
        });

        gv_photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(isinsearch){
                    Toast.makeText(getContext(), R.string.search_server_btn_scanning, Toast.LENGTH_SHORT).show();
                    return;
                }
                AbsFile file = photos.get(position).getAbsFile();
                // In mode 0 a tap previews the image. type is 1 when the current server is local
                // and 0 otherwise, and it is forwarded to the slide activity. Any other mode
                // toggles the tapped file's selection.
                if(MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    int type = 0;
                    if(MySubjects.getInstance().getServerSubject().isCurrentLocal()){
                        type = 1;
                    }else {
                        type = 0;
                    }

                    if (FileUtil.checkImageName(file.getFileName())) {
                        previewImage(file, type);
                    }

                }else{
                    MySubjects.getInstance().getSelectFileSubject().toggle(file);
                    // The all-selected flag comes from comparing counts: with 12 photos and 12
                    // selected files it becomes true. onFoundFiles reads the flag to extend the
                    // selection to new results.
                    MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == photos.size());
                    MySubjects.getInstance().getSelectFileSubject().Notify();

                    adapterFile.notifyDataSetChanged();
                }
            }
        });

        gv_photos.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The last visible range recorded by onScroll. It is reused when scrolling stops, so
            // thumbnails load only at idle and not during a fling or touch scroll.
            int imgStart;
            int imgEnd;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch(scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        loadImages(imgStart, imgEnd);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                imgStart = firstVisibleItem;
                // imgEnd is one past the last visible grid position, and loadImages loops
                // inclusively. For example, first 4 and count 8 gives positions 4 through 12.
                imgEnd =  (firstVisibleItem + visibleItemCount);
                Log.i("category scroll", "---->"+firstVisibleItem+"----"+visibleItemCount);
                if(firstScrollFlag) {
                    int pos = visibleItemCount;

                    if(pos > 0) {
                        loadImages(imgStart, imgEnd);
                        firstScrollFlag = false;
                    }
                }
            }
        });
    }

    /**
     * Translates each grid position through the sticky-headers wrapper, skipping header cells and
     * item positions outside photos. It finds the cell's ImageView by the request identifier used
     * as a view tag, so a cell not currently tagged with that identifier gets no request.
     * ImageLoader then binds the bitmap at the doubled size with a loading placeholder.
     */
    private void loadImages(int imgStart, int imgEnd) {
        for(int i = imgStart;i <= imgEnd; i++){
            StickyGridHeadersBaseAdapterWrapper.Position pos = gv_photos.translatePosition(i);
            if(pos.isViewTypeItem()) {
                int mPosition = pos.mPosition;
                if(mPosition >= 0 && mPosition < photos.size()) {
                    Log.i("category adapter", "------->"+mPosition);
                    AbsFile absFile = photos.get(mPosition).getAbsFile();
                    RequestImageEntity requestEntity = new RequestImageEntity();
                    requestEntity.server = absFile.getAttachedServer();
                    requestEntity.path = absFile.getFullPath();
                    ImageView imageView = (ImageView)gv_photos.findViewWithTag(requestEntity.getIdentifier());
                    if (imageView != null) {
                        requestEntity.imageView = imageView;
                        requestEntity.reqHeight = requiredPicWidth * 2;
                        requestEntity.reqWidth = requiredPicWidth * 2;
                        requestEntity.loadingResId = R.drawable.loading_small;
                        ImageLoader.getInstance().bindBitmap(requestEntity);
                    }
                }
            }
        }
    }

    @Override
    AbsFileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    void onFoundFiles(List<AbsFile> absFiles) {
        if (absFiles != null)
            Log.e(TAG, "absFiles size:" + absFiles.size());
        else Log.e(TAG, "absFiles size:0");
        // New results are appended and the whole list is re-sorted, so batches arriving over
        // several callbacks end up ordered by id rather than by arrival.
        photos.addAll(ClassifiedPhoto.generate(absFiles));
        Collections.sort(photos, comparator);
        // If everything was selected, newly found files join the selection, so the all-selected
        // state stays consistent as results keep arriving.
        if(MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()){
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(absFiles);
        }
        adapterFile.notifyDataSetChanged();
    }

    @Override
    void onSearchEnd() {
        Toast.makeText(getContext(), R.string.search_server_search_finished, Toast.LENGTH_SHORT).show();
        isinsearch = false;
    }

    @Override
    void clearData() {
        photos.clear();
        isinsearch = true;
        adapterFile.notifyDataSetChanged();
    }

    /**
     * Accepts only regular files whose names pass the image-name check. The base class receives it
     * through getFileFilter.
     */
    final AbsFileFilter fileFilter = new AbsFileFilter(){
        @Override
        public boolean accept(AbsFile file) {
            return file.isFile() && FileUtil.checkImageName(file.getFileName());
        }
    };

    final Comparator<ClassifiedPhoto> comparator = new Comparator<ClassifiedPhoto>() {
        @Override
        public int compare(ClassifiedPhoto lhs, ClassifiedPhoto rhs) {
            // Orders ascending by id using explicit comparisons, and equal ids give 0.
            return lhs.getId() == rhs.getId() ? 0 : (lhs.getId() < rhs.getId() ? -1 : 1);
        }
    };
    @Override
    public void notifyDataSetChanged() {
        adapterFile.notifyDataSetChanged();
    }

    //点击图片预览
    public void previewImage(AbsFile absFile, int type) {
        // Builds parallel lists of thumbnails and name/time models for photos with the accepted
        // extension codes. It also records the index of the tapped file, matched by name and file
        // id, within that filtered list, and the index stays 0 if nothing matches. The lists
        // replace the previous contents of the static Contracts collections, while the intent
        // carries only the server string, the index and flags.
        ArrayList<PhotoThumbnail> photoThumbnails = new ArrayList<>();
        ArrayList<ImageShowModel> imgNameAndTime = new ArrayList<>();
        int photoThumbnailIndex = 0;
        for (ClassifiedPhoto photo : photos) {
            AbsFile photoFile = photo.getAbsFile();
            int fileExtension = FileUtil.getFileExtension(photoFile);
            // only file types the slide viewer can show
            if (fileExtension == 11 ||
                    fileExtension == 59 ||
                    fileExtension == 58 ||
                    fileExtension == 60 ||
                    fileExtension == 61 ) {
                PhotoThumbnail photoThumbnail = new PhotoThumbnail(photoFile.getFullPath());
                photoThumbnails.add(photoThumbnail);
                ImageShowModel model = new ImageShowModel(photoFile.getFileName(), photoFile.getFileTime());
                imgNameAndTime.add(model);
                // Example: if the tapped file is the third accepted photo, the list size is 3 and
                // the index becomes 2.
                if (absFile.getFileName().equals(photoFile.getFileName()) && absFile.getFileId().equals(photoFile.getFileId()))
                    photoThumbnailIndex = photoThumbnails.size() - 1;
            }
        }

        Log.e(TAG, "photoThumbnails size:" + photoThumbnails.size());
        Contracts.thumbnailList.clear();
        Contracts.thumbnailList.addAll(photoThumbnails);
        Contracts.imageShowModels.clear();
        Contracts.imageShowModels.addAll(imgNameAndTime);
        Intent intent = new Intent(getContext(), ActivityPhotoSlide.class);
        intent.putExtra("SERVER_STR", server.saveToString());
        intent.putExtra("THUMBNAIL_INDEX", photoThumbnailIndex);
        intent.putExtra("SHOULE_SHOW_ICON", true);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    void locateFile(String path, String pathId) {
        // Walks photos and smooth-scrolls to the first one whose name path and id path both match;
        // nothing happens when there is no match. The index used is the item's position in photos.
        int index = 0;
        for (ClassifiedPhoto photo : photos){
            String namePath = photo.getAbsFile().getFullPath().namePath();
            String idPath = photo.getAbsFile().getFullPath().idPath();
            if (namePath.equals(path)&&idPath.equals(pathId)){
                gv_photos.smoothScrollToPosition(index);
                break;
            }else {
                index++;
            }
        }
    }
}
