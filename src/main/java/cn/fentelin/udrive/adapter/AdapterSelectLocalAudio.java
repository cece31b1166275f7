/*
 * Lists local folders, the keys of a map from folder path to its files, as RecyclerView rows with
 * a name, a file count and a checkbox. The selection lives in pathMap, shared with the caller,
 * which maps each chosen local path to a target folder name. The constructor makes sure the camera
 * folder and, if present, the SD card camera folder are rows. generateKeyList must run before
 * binding, because rows are read from keyList. toggleSelection keeps target names apart through a
 * merge dialog and a rename dialog that can send the user back and forth.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择本地相册的适配器
 *
 */
public class AdapterSelectLocalAudio extends RecyclerView.Adapter<AdapterSelectLocalAudio.MyTVHolder>{
	private final static String TAG="LocalAlbum";
	
	private LayoutInflater mLayoutInflater;
	private Context context;
	/**
	 * The constructor puts entries into this same map object, so the caller's map gains the camera
	 * folder keys too.
	 */
	private Map<String, List<String>> albumsAndPhotos;
	/**
	 * Display order of the map's keys; filled only by generateKeyList, and binding and all
	 * selection methods index into it.
	 */
	private List<String> keyList = new ArrayList<String>();
	/**
	 * Shared with the caller; a target name repeats only when the user chooses to merge or
	 * selectAll is used.
	 */
	private HashMap<String, String> pathMap;				//存放用户选择的本地相册，key是本地路径，value是相册名
	
    private BitmapFactory.Options options = new BitmapFactory.Options();
    private int imageViewWidth = 100;

    private String systemAlbumPath;  //系统相机拍照的路径
    private String sdCardAlbumPath;  //系统相机拍照在sdcard中的路径

	private boolean isGridViewIdle=true;			//判断GridView是否不处于滑动状态
	
	public AdapterSelectLocalAudio(Context context, Map<String, List<String>> albumFiles,HashMap<String, String> pathMap){
		this.context = context;
		albumsAndPhotos = albumFiles;
		this.pathMap = pathMap;
		mLayoutInflater = LayoutInflater.from(context);

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        WindowManager manager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        imageViewWidth = manager.getDefaultDisplay().getWidth();

        systemAlbumPath=getSystemAlbumPath();
        sdCardAlbumPath=getSdCardAlbumPath();
        
        // Missing camera folders get an empty list so they still appear as rows with count (0);
        // the SD card one is added only when that folder exists.
        if(!this.albumsAndPhotos.containsKey(systemAlbumPath)){
        	this.albumsAndPhotos.put(systemAlbumPath, new ArrayList<String>());
        }
        
        if(!TextUtils.isEmpty(sdCardAlbumPath) && !this.albumsAndPhotos.containsKey(sdCardAlbumPath)){
        	this.albumsAndPhotos.put(sdCardAlbumPath, new ArrayList<String>());
        }
	}
	
	/**
	 * 返回系统相机拍照的路径
	 */
    private String getSystemAlbumPath(){
    	// File.getAbsolutePath yields no trailing separator, which is why the check methods trim
    	// one from the compared path before the equals test.
    	String picturesPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    	File picturesFolder=new File(picturesPath,"Camera");
    	return picturesFolder.getAbsolutePath();
    }
	
	/**
	 * 返回系统相机拍照在sdcard中的路径
	 */
    private String getSdCardAlbumPath(){
    	// Returns null when there is no SD card or its DCIM/Camera folder doesn't exist; callers
    	// test it with TextUtils.isEmpty.
    	if(MyLocalHostServer.getInstance().isHasSdcard()){
    		String path = MyLocalHostServer.getInstance().getSdcardRootDir().appendPath("DCIM/Camera");
    		File file=new File(path);
    		//文件存在才返回
    		if(file.exists()){
    			return file.getAbsolutePath();
    		}
    	}
    	
    	return null;
    }

	/**
	 * 创建视图
	 */
	@Override
	public MyTVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyTVHolder(mLayoutInflater.inflate(R.layout.item_backup_select_album_folder,parent,false));
	}

	/**
	 * 绑定视图
	 */
	@Override
	public void onBindViewHolder(MyTVHolder holder, final int position) {
		// Position is resolved through keyList, so keyList has to have been rebuilt after the map
		// last changed.
		String path = keyList.get(position);
		if(checkIsInSelectedSet(path)){
			((MyTVHolder)holder).mIvChack.setImageResource(R.drawable.index_checkbox_active);
		}else{
			((MyTVHolder)holder).mIvChack.setImageResource(R.drawable.index_checkbox_inactive);
		}
		StringBuilder countText = new StringBuilder();
	 	((MyTVHolder)holder).text_name.setText(FileUtil.getFolderName(path));
	 	if(checkIsSystemAlbum(path)){
	 		
	 	}else if(checkIsSdCardAlbum(path)){
	 		
	 	}
	 	List<String> files = albumsAndPhotos.get(path);
	 	((MyTVHolder)holder).iv_thumbnail.setBackgroundResource(R.drawable.nas_style_icon_sound_big_lenovo);
	 	// A folder with 12 files shows "(12)"; a missing or empty list shows "(0)".
	 	if(files==null || files.size()==0){
	 		countText.append("(0)");
	 	}else{
		 	countText.append("(");
		 	countText.append(String.valueOf(files.size()));
		 	countText.append(")");
	 	}

	 	((MyTVHolder)holder).text_count.setText(countText.toString());
	 	//响应多选按钮
	 	((MyTVHolder)holder).mIvChack.setOnClickListener(new View.OnClickListener(){
	 		@Override
	 		public void onClick(View view){
	 			// Uses the position captured when this row was bound.
	 			toggleSelection(position);
	 		}
	 	});
	}

	/**
	 * 获取条目总数
	 */
	@Override
	public int getItemCount() {
		// Equals keyList's size once generateKeyList has run over the current map.
		return albumsAndPhotos.size();
	}

	/*** 条目视图 ***/
	class MyTVHolder extends RecyclerView.ViewHolder {
	    ImageView iv_thumbnail;  //相册缩略图
	    TextView text_name;		//桶名（即相册名）
	    TextView text_count;		//图片的数目
	    ImageView mIvChack;         //多选框

	    MyTVHolder(View view){
	        super(view);
	        iv_thumbnail = (ImageView) view.findViewById(R.id.imageView);
	        text_name = (TextView) view.findViewById(R.id.text_name);
	        text_count = (TextView) view.findViewById(R.id.text_count);
	        mIvChack = (ImageView) view.findViewById(R.id.iv_check);
	    }
	}

	class ViewHolder {
		ImageView iv_select;
		ImageView iv_thumbnail;
		TextView tv_count;
		TextView tv_name;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 设置GridView是否处于空闲状态
	 * @param isGridViewIdle
	 */
	public void setGridViewIdle(boolean isGridViewIdle){
		this.isGridViewIdle=isGridViewIdle;
	}

	/**
	 * 生成keyList中的key列表，SdCard的相册和系统相册排在列表前面，其他的排在后面
	 */
	public void generateKeyList(){
		// Each camera folder is inserted at index 0, ahead of all others; with both present, the
		// one met later in the map's iteration ends up first, and other keys keep iteration order.
		keyList.clear();
        for(String key : albumsAndPhotos.keySet()){
        	if(checkIsSdCardAlbum(key) || checkIsSystemAlbum(key)){
        		//将SdCard和摄像头图片排在首位
        		keyList.add(0, key);
        	}else{
        		keyList.add(key);
        	}
        }
	}
	
	/**
	 * E.g. ".../DCIM/Camera/" and ".../DCIM/Camera" both match the system camera path.
	 */
	private boolean checkIsSystemAlbum(String path){
		if(TextUtils.isEmpty(path))
			return false;
		
		if(path.endsWith(File.separator))
			path=path.substring(0, path.length()-1);
		
		if(systemAlbumPath.equals(path))
			return true;
		
		return false;
	}
	
	private boolean checkIsSdCardAlbum(String path){
		// Without an SD card camera folder nothing counts as one.
		if(TextUtils.isEmpty(sdCardAlbumPath))
			return false;
		
		if(TextUtils.isEmpty(path))
			return false;
		//为了其他需要，此处必须保证文件夹不以斜杠结尾
		if(path.endsWith(File.separator))
			path=path.substring(0, path.length()-1);
		
		if(sdCardAlbumPath.equals(path))
			return true;
		
		return false;
	}
	
	private boolean checkIsInSelectedSet(String path){
	       if(pathMap.keySet().contains(path))
	    	   return true;
	       
	       return false;
	}
	//判断已选的目标文件夹名中是否已有该名称
	private boolean checkIsRemoteFolderExists(String dirName){
	       // Checks the values, so it catches the same target name already chosen for another
	       // local path.
	       if(pathMap.values().contains(dirName))
	    	   return true;
	       
	       return false;
	}
	
	/**
	 * 判断是否所有的相册都已经被选中
	 */
	public boolean isAllAlbumSelected() {
		if(keyList==null)
			return false;
		
		for (int i = 0; i < keyList.size(); i++) {
			if(!checkIsInSelectedSet(keyList.get(i)))
				return false;
		}
		
		return true;
	}
	
	/**
	 * 全选相册
	 */
	public void selectAll() {
		if(keyList==null)
			return;
		
		// No name-collision prompt is shown here; entries already selected keep their names,
		// including renamed ones.
		for (int i = 0; i < keyList.size(); i++) {
			String path=keyList.get(i);
			if(!checkIsInSelectedSet(path)){
				String dirName=FileUtil.getFolderName(path);
				pathMap.put(path, dirName);
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * 全不选
	 */
	public void unSelectAll() {
		if(pathMap==null)
			return;
		
		// Clears the caller's map too, as it is the same object.
		pathMap.clear();
		
		notifyDataSetChanged();
	}
	
	
	//切换某个位置的选择状态
    public void toggleSelection(int pos){
    	String path = keyList.get(pos);
    	if(checkIsInSelectedSet(path)){
    		//选择后，删除该条,path为Key值
    		pathMap.remove(path);
    	}else{
    		String dirName=FileUtil.getFolderName(path);
    		// When another selected folder already targets this name, nothing is stored yet; the
    		// merge dialog stores the same name, and its other button opens the rename dialog.
    		if(checkIsRemoteFolderExists(dirName)){
                //弹出重复文件夹的提醒对话框
                promptReduplicatedFolder(path,dirName);
    		}else{
    			pathMap.put(path, dirName);
    		}
    	}
    	// Runs even while a dialog is pending; the dialog callbacks notify again after they change
    	// pathMap.
    	notifyDataSetChanged();
    }
    
    /**
     * 弹出重复文件夹的提醒对话框
     */
    private void promptReduplicatedFolder(final String path,final String dirName){
        //取消按钮的点击事件
        DialogAlert.CancelCallback cancelCallback=new DialogAlert.CancelCallback() {

            @Override
            public void cancel() {
                promptNewDir(path,dirName);
            }
        };
        
        //确认按钮的点击事件
        DialogAlert.ConfirmCallback confirmCallback=new DialogAlert.ConfirmCallback() {

            @Override
            public void confirm() {
           	     //用户选择合并文件夹，则直接加入文件夹
         	    pathMap.put(path, dirName);
         	    notifyDataSetChanged();
            }
        };
        
        //显示重复文件夹提醒对话框
        (new DialogAlert.Builder(context))
            .setTitle(context.getString(R.string.backup_select_prompt_dir_exists, dirName))
            .showSubTitle(R.string.backup_select_prompt_whether_merge)
            .showBoldText(false)
            .setCancelPrompt(R.string.backup_select_prompt_customized_dir_name)
            .setConfirmPrompt(R.string.backup_select_prompt_merge)
            .setCancelCallback(cancelCallback)
            .setConfirmCallback(confirmCallback).show();
    	
    }
    
    /**
     * 重新设置新的文件夹名称
     */
    private void promptNewDir(final String path,final String dirName){
        // Checks run in order: empty name, UTF-8 length over 235 bytes, illegal characters, then
        // collision; each failure shows a toast and returns without touching pathMap. E.g. 79
        // characters of three bytes each make 237 bytes and are rejected.
        DialogEditText.ConfirmCallback confirmCallback=new DialogEditText.ConfirmCallback() {
            @Override
            public void confirm(CharSequence text) {
                if(TextUtils.isEmpty(text)){
                    Toast.makeText(context,R.string.error_empty_folder_name,Toast.LENGTH_SHORT).show();
                    return;
                }
                //如果超过云服务器能容纳的最大字符长度则提示用户
                try {
                    int len = text.toString().getBytes("UTF-8").length;
                    if(len > 235) {
                        Toast.makeText(context, "文件夹名称长度不能大于235个字符", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is required on every Java platform, so this catch isn't
                    // reached in practice.
                    e.printStackTrace();
                }

                //如果文件夹名称不合法则提示，注意是英文状态下的冒号，双引号等
                if(!FileUtil.isFolderLegal(text)){
                	Toast.makeText(context,"文件夹名称不能包含表情或特殊字符\\ / : * ? \" < > |",Toast.LENGTH_SHORT).show();
                	return;
                }
                
                //判断文件夹是否存在
               	if(checkIsRemoteFolderExists(text.toString())){
            		// A colliding new name reopens the merge prompt with the original folder name,
            		// so the user can move between the two dialogs until a name is accepted.
            		promptReduplicatedFolder(path,dirName);
               	}else{
            	    	//存入新的文件夹名称
            		pathMap.put(path, text.toString());
            	    //修改完文件夹名称，直接刷新界面并返回
            	    notifyDataSetChanged();
               	}
            }
        };
        
        //显示合并文件夹提醒对话框
        (new DialogEditText.Builder(context))
            .setTitle(R.string.backup_select_prompt_set_new_dir)
            .showBoldText(false)
            .setContentText(dirName)
            .setConfirmCallback(confirmCallback).show();
    	
    }

}
