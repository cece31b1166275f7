/*
 * Shared base for fragments that browse the files in mFileList, shown either as a swipe list
 * (lv_files with adapterFile) or as a grid RecyclerView (lv_files_r with adapterFile_r). Clicks
 * from both views go through the same dispatch. In mode 0 a directory goes to the subclass's
 * openFolder, and a file is routed by its name to the video, audio or image preview or to
 * previewFile. In any other mode a click toggles the file in the MySubjects selection and moves
 * the mode between 0 and 1. Previews pass data to the next activity through shared singleton lists
 * as well as intent extras. A two-finger pinch changes the grid's column count, loadImages and
 * loadImages_r request thumbnails for a range of indexes, and MyHandler forwards messages to
 * handleMessageInfo only while the fragment and its activity are still alive.
 */
package cn.fentelin.udrive.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityPhotoSlide;
import cn.fentelin.udrive.adapter.AdapterFile;
import cn.fentelin.udrive.adapter.AdapterFile_r;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.model.ImageShowModel;
import cn.fentelin.udrive.model.PhotoThumbnail;
import cn.fentelin.udrive.model.VideoHistoryItem;
import cn.fentelin.udrive.preview.AudioPreview;
import cn.fentelin.udrive.preview.VideoPreview;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.udrive.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.widgets.swipelistview.SwipeMenuAutoRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must supply openFolder; previewFile and handleMessageInfo do nothing here unless
 * overridden.
 */
public abstract class FragmentFiles extends Fragment {
    private static final String TAG = "FRAGMENT_FILES";
    /**
     * Holds the fragment only through a WeakReference, so messages still queued do not hold a
     * strong reference to the fragment after it is gone.
     */
    public static class MyHandler extends Handler {
        private WeakReference<FragmentFiles> mFragmentFilesWeakReference;
        public MyHandler(FragmentFiles fragment) {
            mFragmentFilesWeakReference = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FragmentFiles fragment = mFragmentFilesWeakReference.get();
            super.handleMessage(msg);
            // A message is dropped without any call if the fragment has been collected, is
            // detached (no activity) or its activity is finishing, so handleMessageInfo can rely
            // on getActivity() being non-null.
            if (fragment == null) {
                return;
            } else if (fragment.getActivity() == null) {
                return;
            } else if (fragment.getActivity().isFinishing()) {
                return;
            }
            fragment.handleMessageInfo(msg);
        }
    }
    protected SwipeMenuAutoRefreshListView lv_files;
    // 文件列表瀑布流
    protected RecyclerView lv_files_r;
    protected AdapterFile_r adapterFile_r; // 瀑布流适配器
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected AbsServer mServer;
    protected SmartPath mDirs = new SmartPath();
    protected AdapterFile adapterFile;
    /**
     * Stays null until initHandler runs; onDestroy checks for null for that reason.
     */
    public MyHandler commHandler;

    protected TranslateAnimation mShowAction, mHiddenAction;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides a view in from one full own height above its place over 500 ms; mHiddenAction
        // below is the reverse, moving it up by its own height.
        mShowAction  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(500);
        mHiddenAction  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(500);

    }

    public abstract void openFolder(AbsFile folder);
    public void previewFile(AbsFile file) {
        
    }
    /**
     * Pinch detector for the grid: nLenStart is the finger distance at the last column change (0
     * means no baseline yet), and path_move is how far, in event coordinates, the distance must
     * change before the grid reacts.
     */
    protected View.OnTouchListener lv_files_r_t = new View.OnTouchListener() {
        private double nLenStart = 0;
        double path_move = 100;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int pointerCount = event.getPointerCount();

            // 双指|多指触控的动作从DOWN变为POINTER DOWN，也就是二指压力的时候调用
            if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
                    && 2 == pointerCount) {
                for (int i = 0; i < pointerCount; ++i) {
                    float x = event.getX(i);
                    float y = event.getY(i);
                    Point pt = new Point((int) x, (int) y);
                }

                // 记住起始距离
                int a = Math.abs((int) event.getX(0) - (int) event.getX(1));
                int b = Math.abs((int) event.getY(0) - (int) event.getY(1));
                nLenStart = Math.sqrt((double) a * a + (double) b * b);
            }
            // 双指|多指触控的动作从POINTER_DOWN→POINTER
            // UP的时候调用，也就是离开二指压的时候调用
            else if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
                    && 2 == pointerCount) {
                // Clearing the baseline makes the next two-finger move re-anchor at its own
                // distance instead of comparing against an old gesture.
                nLenStart = 0;

            }
            // 双指|多指触控时的手指移动动作时调用
            else if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
                    && 2 == pointerCount) {

                for (int i = 0; i < pointerCount; ++i) {
                    float x = event.getX(i);
                    float y = event.getY(i);
                    Point pt = new Point((int) x, (int) y);
                }

                // 如果有两个手指落下，就认为是变大或者变小操作
                if (2 == pointerCount) {
                    // 记住起始距离
                    int a = Math.abs((int) event.getX(0) - (int) event.getX(1));
                    int b = Math.abs((int) event.getY(0) - (int) event.getY(1));
                    double nLenEnd = Math.sqrt((double) a * a + (double) b * b);
                    // If no POINTER_DOWN set a baseline, the first move becomes the baseline, so
                    // that event gives a span of 0 and changes nothing.
                    if (nLenStart == 0) {
                        nLenStart = nLenEnd;
                    }
                    // 极小的距离来来回回反复的变大变小
                    double nLenSpan = nLenEnd - nLenStart;
                    // Spreading the fingers past the threshold removes a column: from a 500
                    // baseline, a distance of 620 gives a span of 120 > 100. The baseline is then
                    // moved to 620, so each further 100 of spread is one more step.
                    if (nLenSpan > path_move) {
                        // 变大

                        nLenStart = nLenEnd;
                           // realSpancount never drops below 1, and both counts change together so
                           // spancount stays one above it. The adapter gets realSpancount while
                           // the new GridLayoutManager uses spancount.
                           if (realSpancount>1) {
                               realSpancount--;
                               spancount--;
                               adapterFile_r.setSpancount(realSpancount);
                               GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spancount);
                               lv_files_r.setLayoutManager(gridLayoutManager);

                               Log.e(TAG, "onTouch111: "+realSpancount+"||"+spancount );
                           }
                    } else if (nLenSpan < -path_move) {
                        // 变小
                        nLenStart = nLenEnd;
                        // Pinching in adds a column only while realSpancount is below 3 and the
                        // scaled width per column still exceeds 20 dp. Starting from 2,
                        // realSpancount can therefore range from 1 to 3, and spancount from 2 to
                        // 4.
                        if ((int) (ScreenUtil.getScreenWidth(getContext())/realSpancount*0.576) > ScreenUtil.dip2px(getContext(), 20) && realSpancount < 3) {
                            Log.e(TAG, "onTouch222: "+realSpancount+"||"+spancount );
                            realSpancount++;
                            spancount++;
                            adapterFile_r.setSpancount(realSpancount);
                            GridLayoutManager gridLayoutManager=new GridLayoutManager(getContext(),spancount);
                            lv_files_r.setLayoutManager(gridLayoutManager);
                        }

                    }

                }

            }

            // Returning false leaves the event unconsumed, so the RecyclerView still gets it for
            // scrolling and clicks.
            return false;
        }
    };
    /**
     * Starts at 3 columns in the layout manager and 2 in realSpancount; the pinch handler keeps
     * that difference of one.
     */
    protected int spancount =  3;
    protected int realSpancount=spancount-1;//当前的列数
    protected int showmode=0;

    protected List<AbsFile> mFileList = new ArrayList<>();

    /**
     * Returns the live list itself, so any change a caller makes to it changes what this fragment
     * shows and previews.
     */
    public List<AbsFile> getCurrentFiles() {
        return mFileList;
    }

    public void previewVideo(AbsFile t_file, int type) {
       // Replaces whatever was selected with every video file in the current list, in list order,
       // before VideoPreview starts.
       MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        for (int i = 0; i < mFileList.size(); i++) {
            if (mFileList.get(i).isFile() && FileUtil.checkVideoName(mFileList.get(i).getFileName())) {
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add( mFileList.get(i) );
            }
        }

        VideoHistoryItem posHit;
        // Type 0 looks up history with a key of the current remote server's saved string, the name
        // path and the id path of a fresh SmartPath, joined by spaces. Other types look up by the
        // file's full name path alone.
        if (type==0){
            StringBuilder videoCookie = new StringBuilder();
            videoCookie.append(MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().saveToString() + " ");
            videoCookie.append(new SmartPath().namePath() + " ");
            videoCookie.append(new SmartPath().idPath());
            posHit = VideoHistoryContainer.getInstance()
                    .findhistory(t_file.getFullPath().nameString(), videoCookie.toString());
        }else {
            posHit = VideoHistoryContainer.getInstance()
                    .findhistory(t_file.getFullPath().nameString());
        }
        Intent it = new Intent(getActivity(), VideoPreview.class);
        it.putExtra("name", t_file.getFileName());
        // The resume position extra is added only when history was found; otherwise VideoPreview
        // gets no tag_position at all.
        if (posHit != null) {
            Log.e(TAG, "onDestroy: "+posHit.toString() );
            it.putExtra("tag_position", posHit.getCurrPosition());
        }
        it.putExtra("type",type);
        startActivity(it);
    }

    public void previewAudio(AbsFile t_file, int type) {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        // Unlike previewVideo, this puts the whole of mFileList into the selection, folders and
        // non-audio files included.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(mFileList);
        Intent it = new Intent(getActivity(), AudioPreview.class);
        it.putExtra("name", t_file.getFileName());
        it.putExtra("type",type);
        startActivity(it);
    }

    AdapterFile_r.OnItemClickListener_r itemClickListener_r =
            new AdapterFile_r.OnItemClickListener_r() {
                @Override
                public void onItemClick(View view, int itemPosition, AbsFile file, int type) {
                    // Null items are ignored in every mode.
                    if (file == null)
                        return;

                    // 模式0为普通浏览，其余为多选
                    if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                        if (file.isDirectory()) {
                            openFolder(file);
                        } else {
                            if (FileUtil.checkVideoName(file.getFileName())) {
                                previewVideo(file, type);
                            } else if (FileUtil.checkAudioName(file.getFileName())) {
                                previewAudio(file, type);
                            } else if (FileUtil.checkImageName(file.getFileName())) {
                                previewImage(file,type);
                            } else {
                                previewFile(file);
                            }
                        }

                    } else {
                        // After the toggle, all-selected is true only when the counts match, e.g.
                        // 5 selected of 5 listed. An empty selection returns to mode 0, otherwise
                        // mode 1, and observers are notified before the grid redraws.
                        MySubjects.getInstance().getSelectFileSubject().toggle(file);
                        MySubjects.getInstance().getSelectFileSubject()
                                .setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());

                        if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                            MySubjects.getInstance().getModeSubject().setMode(0);
                        } else {
                            MySubjects.getInstance().getModeSubject().setMode(1);
                        }
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                        if (adapterFile_r != null)
                            adapterFile_r.notifyDataSetChanged();

                    }

                }

                @Override
                public void onItemLongClick(View view, int itemPosition, AbsFile file, int type) {
                    if (file != null) {
                        DialogFileDetail file_dlg = new DialogFileDetail(getActivity(), file, R.style.customizedDialog);
                        file_dlg.show();
                    }
                }
            };

    /**
     * Click listener for the AdapterView list; from is passed on as the preview type, just as type
     * is in the grid listener.
     */
    class SimpleItemClickListener implements AdapterView.OnItemClickListener {
        int from;
        public SimpleItemClickListener(int i) {
            from=i;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long itemId) {
            // Positions at or past the adapter's count are ignored before getItem is called.
            if (parent.getAdapter().getCount() <= pos)
                return;

            AbsFile file = (AbsFile) parent.getAdapter().getItem(pos);
            if (file == null)
                return;

            if (MySubjects.getInstance().getModeSubject().getMode() == 0) {

                if (file.isDirectory()) {
                    openFolder(file);
                } else {
                    if (FileUtil.checkVideoName(file.getFileName())) {
                        previewVideo(file,from);
                    } else if (FileUtil.checkAudioName(file.getFileName())) {
                        previewAudio(file,from);
                    }else if (FileUtil.checkImageName(file.getFileName())) {
                        previewImage(file,from);
                    } else {
                        previewFile(file);
                    }
                }

            } else {
                MySubjects.getInstance().getSelectFileSubject().toggle(file);
                MySubjects.getInstance().getSelectFileSubject()
                        .setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());

                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                    MySubjects.getInstance().getModeSubject().setMode(0);
                } else {
                    MySubjects.getInstance().getModeSubject().setMode(1);
                }
                MySubjects.getInstance().getSelectFileSubject().Notify();
                // Both adapters are redrawn, since either view may be showing selection state.
                if (adapterFile != null)
                    adapterFile.notifyDataSetChanged();
                if (adapterFile_r != null)
                    adapterFile_r.notifyDataSetChanged();
            }

        }

    }

    /**
     * Builds parallel thumbnail and display lists from the files whose extension code matches the
     * listed values, in mFileList order. position is the index in that filtered list of the entry
     * with the same name and id as the clicked file. For [doc, imgA, dir, imgB] with imgB clicked,
     * the lists hold [imgA, imgB] and position is 1; with no match it stays 0.
     */
    public void previewImage(AbsFile file,int type) {
        int position = 0;
        List<PhotoThumbnail> imageList = new ArrayList<>();
        List<ImageShowModel> showModels = new ArrayList<>();
        for (AbsFile file1 : mFileList) {
            int ext = FileUtil.getFileExtension(file1);
            if (ext == 11 ||
                    ext == 59 ||
                    ext == 58 ||
                    ext == 60 ||
                    ext == 61) {
                imageList.add(new PhotoThumbnail(file1.getFullPath()));
                showModels.add(new ImageShowModel(file1.getFileName(),file1.getFileTime()));
                if (file.getFileName().equals(file1.getFileName()) && file.getFileId().equals(file1.getFileId())) {
                    position = imageList.size() - 1;
                }
            }
        }

        // The lists go to ActivityPhotoSlide through the static Contracts lists, cleared first so
        // earlier contents are not mixed in. mServer must be set, because its saved string goes
        // into an extra.
        Contracts.thumbnailList.clear();
        Contracts.thumbnailList.addAll(imageList);
        Contracts.imageShowModels.clear();
        Contracts.imageShowModels.addAll(showModels);
        Intent it = new Intent(getContext(), ActivityPhotoSlide.class);
        it.putExtra("SERVER_STR", mServer.saveToString());
        it.putExtra("THUMBNAIL_INDEX", position);
        it.putExtra("SHOULE_SHOW_ICON", true);
        it.putExtra("type",type);
        startActivity(it);

    }

    /**
     * Redraws whichever of the two adapters exist, without reloading mFileList.
     */
    public void refreshData() {
        if (adapterFile != null) {
            adapterFile.notifyDataSetChanged();
        }
        if (adapterFile_r != null) {
            adapterFile_r.notifyDataSetChanged();
        }
    }

    // 加载缩略图
    protected void loadImages(int start, int end) {
        // end is exclusive, so loadImages(3, 7) handles indexes 3 to 6. Indexes outside mFileList
        // are skipped, so callers may pass an unclamped visible range.
        for (int i = start; i <= end - 1; i++) {

            if (i < 0 || i >= mFileList.size())
                continue;

            AbsFile file = mFileList.get(i);

            int ext = FileUtil.getFileExtension(file);
            if (ext == 11 || ext == 59 || ext == 58 || ext == 60 || ext == 61) {
                RequestImageEntity requestImageEntity = new RequestImageEntity();
                requestImageEntity.server = file.getAttachedServer();
                requestImageEntity.path = file.getFullPath();

                // Only an ImageView currently tagged with this request's identifier is loaded; if
                // none is found in the list, no request is made. Size asked is twice 40 dp on each
                // side.
                ImageView img = (ImageView) lv_files.findViewWithTag(requestImageEntity.getIdentifier());
                if (img != null) {
                    requestImageEntity.imageView = img;
                    requestImageEntity.reqHeight = DensityUtil.dip2px(getContext(), 40) * 2;
                    requestImageEntity.reqWidth = DensityUtil.dip2px(getContext(), 40) * 2;//2倍
                    requestImageEntity.loadingResId = R.drawable.list_file_photo;
                    ImageLoader.getInstance().bindBitmap(requestImageEntity);

                }

            }
        }
    }
    // 加载瀑布流缩略图
    protected void loadImages_r(int start, int end) {
        // Same index rules as loadImages, but the ImageView is looked up in the grid instead of
        // the list.
        for (int i = start; i <= end - 1; i++) {

            if (i < 0 || i >= mFileList.size())
                continue;

            AbsFile file = mFileList.get(i);

            int ext = FileUtil.getFileExtension(file);
            if (ext == 11 || ext == 59 || ext == 58 || ext == 60 || ext == 61) {
                RequestImageEntity requestImageEntity = new RequestImageEntity();
                requestImageEntity.server = file.getAttachedServer();
                requestImageEntity.path = file.getFullPath();

                ImageView img = (ImageView) lv_files_r.findViewWithTag(requestImageEntity.getIdentifier());
                if (img != null) {
                    requestImageEntity.imageView = img;
                    // The grid asks for twice 200 dp on each side, matching its larger cells.
                    requestImageEntity.reqHeight = DensityUtil.dip2px(getContext(), 200) * 2;
                    requestImageEntity.reqWidth = DensityUtil.dip2px(getContext(), 200) * 2;//2倍
                    requestImageEntity.loadingResId = R.drawable.list_file_photo;
                    ImageLoader.getInstance().bindBitmap(requestImageEntity);

                }

            }
        }
    }

    /**
     * Called by MyHandler only after its liveness checks pass; empty here, for subclasses to
     * override.
     */
    public void handleMessageInfo(Message message) {

    }

    protected void initHandler() {
        // Must run before commHandler is used; each call replaces the previous handler with a new
        // one.
        commHandler = new MyHandler(this);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, so none is delivered after
        // destruction.
        if (commHandler != null) {
            commHandler.removeCallbacksAndMessages(null);
        }
    }



}
