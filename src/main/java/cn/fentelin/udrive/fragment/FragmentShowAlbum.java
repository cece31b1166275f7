/*
 * Lists the device's media albums, image albums when type is 0 and video albums for any other
 * value, in a vertical RecyclerView. The album list is built on an io thread by ShowImageUtil or
 * ShowVideoUtil and handed to the main thread, where it replaces the adapter's data. A tap on an
 * album is passed to the hosting upload activity's showAlbumImage. The view must be inflated in
 * onCreateView before onActivityCreated builds the adapter and starts loading, since both steps
 * use mRecycAlbum and the adapter.
 */
package cn.fentelin.udrive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityUploadImages;
import cn.fentelin.udrive.activity.ActivityUploadVideos;
import cn.fentelin.udrive.adapter.AlbumImageAdapter;
import cn.fentelin.udrive.bean.AlbumBean;
import cn.fentelin.udrive.showimage.ShowImageUtil;
import cn.fentelin.udrive.showimage.ShowVideoUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FragmentShowAlbum extends FragmentFiles{
    private AlbumImageAdapter mAlbumImageAdapter;
    private RecyclerView mRecycAlbum;
    /**
     * Selects the album source: 0 loads image albums, anything else loads video albums.
     */
    private int type=0;

    /**
     * Puts type into the arguments bundle as well as the field, so an instance the framework
     * recreates with the no-arg constructor gets the value back in onActivityCreated.
     */
    public FragmentShowAlbum(int type){
        this.type=type;
        Bundle args=new Bundle();
        args.putInt("type",type);
        setArguments(args);
    }
    /**
     * Leaves type at 0 until onActivityCreated reads the arguments.
     */
    public FragmentShowAlbum(){}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_show_album,container,false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A value from the arguments replaces the field; with no arguments the field keeps its
        // current value.
        if(getArguments()!=null)
            type=getArguments().getInt("type");
        // The adapter is created before showAlbumFun subscribes, so the result callback finds it
        // non-null.
        initAlbumRecycler();
        showAlbumFun();
    }

    //相册页
    private void initAlbumRecycler(){
        LinearLayoutManager llManager=new LinearLayoutManager(getActivity());
        mAlbumImageAdapter=new AlbumImageAdapter(getActivity());
        mRecycAlbum.setLayoutManager(llManager);
        mRecycAlbum.setAdapter(mAlbumImageAdapter);
        mAlbumImageAdapter.setItemListener(new AlbumImageAdapter.OnItemListener() {
            @Override
            public void imageItemListener(final int position) {
                if(mAlbumImageAdapter==null)
                    return;

                // 获取对象
                AlbumBean albumBean=mAlbumImageAdapter.getList().get(position);
                if(albumBean==null)
                    return;

                if(getActivity() instanceof ActivityUploadImages){
                    //显示的是图片
                    ActivityUploadImages activity=(ActivityUploadImages)getActivity();
                    if(activity==null)
                        return;

                    // An entry at position 0 with no image list counts as the "all" entry: the
                    // activity gets a null list and true. For example, tapping position 0 whose
                    // bean has a null list calls showAlbumImage(null, true, name), while tapping
                    // position 2 passes that album's own list and false.
                    if(position==0 && albumBean.getImageList()==null){
                        //显示全部图片
                        activity.showAlbumImage(null,true,albumBean.getAlbumName());
                    }else{
                        activity.showAlbumImage(albumBean.getImageList(),false,albumBean.getAlbumName());
                    }
                }else if(getActivity() instanceof ActivityUploadVideos){
                    //显示的是视频
                    ActivityUploadVideos activity=(ActivityUploadVideos)getActivity();
                    if(activity==null)
                        return;

                    if(position==0 && albumBean.getImageList()==null){
                        //显示全部视频
                        activity.showAlbumImage(null,true,albumBean.getAlbumName());
                    }else{
                        activity.showAlbumImage(albumBean.getImageList(),false,albumBean.getAlbumName());
                    }
                }
            }
        });
    }

    private void showAlbumFun(){
        // Emits exactly one list and then completes, so BUFFER never has more than one item to
        // hold.
        Flowable<List<AlbumBean>> getDataFlowable=Flowable.create(new FlowableOnSubscribe<List<AlbumBean>>() {
            @Override
            public void subscribe(FlowableEmitter<List<AlbumBean>> emitter) throws Exception {
                List<AlbumBean> mAlbumList=null;
                if(type==0){
                    // 显示图片相册
                    mAlbumList= ShowImageUtil.getInstance().createAlbumBeans(getActivity().getApplicationContext());
                }else{
                    // 显示视频相册
                    mAlbumList= ShowVideoUtil.getInstance().createAlbumBeans(getActivity().getApplicationContext());
                }
                // A null result becomes an empty list, so onNext never receives null.
                if(mAlbumList==null)
                    mAlbumList=new ArrayList<>();

                emitter.onNext(mAlbumList);
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER);

        // Albums are gathered on an io thread and delivered on the main thread, where the adapter
        // may be touched.
        getDataFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<AlbumBean>>() {
                    @Override
                    public void accept(List<AlbumBean> albumBeans) throws Exception {
                        // An empty result leaves the adapter's current data untouched instead of
                        // clearing it.
                        if(albumBeans!=null && albumBeans.size()>0 && mAlbumImageAdapter!=null){
                            mAlbumImageAdapter.setData(albumBeans);
                            mAlbumImageAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors are only printed, and the list keeps whatever it showed before.
                        throwable.printStackTrace();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    /**
     * Required by FragmentFiles; this fragment shows no folders and ignores the call.
     */
    @Override
    public void openFolder(AbsFile folder) {

    }

    private void initView(View view){
        mRecycAlbum=(RecyclerView)view.findViewById(R.id.recyc_album);
    }
}
