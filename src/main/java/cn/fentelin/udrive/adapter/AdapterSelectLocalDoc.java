/*
 * Lists local document folders in a RecyclerView and lets the user pick which ones to back up,
 * pairing each picked folder with a remote folder name. albumsAndPhotos maps a folder path to its
 * files and supplies the counts. generateKeyList turns its keys into the ordered keyList that rows
 * are bound from, with camera folders moved to the front. Selection lives in pathMap, keyed by
 * local path with the remote name as value, and the caller's map is changed in place. Picking a
 * folder whose remote name is already taken opens a merge-or-rename dialog chain before the entry
 * is stored.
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

public class AdapterSelectLocalDoc extends RecyclerView.Adapter<AdapterSelectLocalDoc.MyTVHolder> {

    private static final String TAG = "LocalAlbum";

    private LayoutInflater mLayoutInflater;
    private Context context;

    /**
     * Folder path to its file list; only the keys and the list sizes are read.
     */
    private Map<String, List<String>> albumsAndPhotos;

    /**
     * Display order of the folders, which bound rows read by position. getItemCount counts the map
     * instead, so generateKeyList must run after albumsAndPhotos changes or positions can run past
     * the end of this list.
     */
    private List<String> keyList = new ArrayList<>();
    /**
     * Selected folders: local path to the remote folder name they will back up into. The values
     * also serve as the set of taken remote names for duplicate checks.
     */
    private HashMap<String, String> pathMap;
    private BitmapFactory.Options options = new BitmapFactory.Options();
    private int imageViewWidth = 100;
    private boolean isGridViewIdle = true;

    private String systemAlbumPath;
    private String sdCardAlbumPath;

    public AdapterSelectLocalDoc(Context context, Map<String, List<String>> albumsAndPhotos, HashMap<String, String> pathMap) {
        this.context = context;
        this.albumsAndPhotos = albumsAndPhotos;

        this.pathMap = pathMap;

        mLayoutInflater = LayoutInflater.from(context);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        imageViewWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        // Both camera paths are computed once here, so later changes to storage are not seen.
        systemAlbumPath = getSystemAlbumPath();
        sdCardAlbumPath = getSdCardAlbumPath();
    }


    private String getSystemAlbumPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        return new File(path, "Camera").getAbsolutePath();
    }

    /**
     * Returns null when no SD card is reported or its DCIM/Camera folder is missing;
     * checkIsSdCardAlbum treats that as never matching.
     */
    private String getSdCardAlbumPath() {
        if (MyLocalHostServer.getInstance().isHasSdcard()) {
            String sdCardPath = MyLocalHostServer.getInstance().getSdcardRootDir().appendPath("DCIM/Camera");
            File file = new File(sdCardPath);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    @Override
    public MyTVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyTVHolder(mLayoutInflater.inflate(R.layout.item_backup_select_album_folder, parent, false));
    }

    class MyTVHolder extends RecyclerView.ViewHolder {

        ImageView iv_thumbnail;
        TextView text_name;
        TextView text_count;
        ImageView mIvCheck;

        MyTVHolder(View view) {
            super(view);
            iv_thumbnail = (ImageView) view.findViewById(R.id.imageView);
            text_name = (TextView) view.findViewById(R.id.text_name);
            text_count = (TextView) view.findViewById(R.id.text_count);
            mIvCheck = (ImageView) view.findViewById(R.id.iv_check);

        }
    }

    @Override
    public void onBindViewHolder(final MyTVHolder holder, final int position) {

        // The row's path comes from keyList, not from the map's own iteration order.
        final String dirPath = keyList.get(position);
        if (checkIsInSelectedSet(dirPath)) {
            holder.mIvCheck.setImageResource(R.drawable.index_checkbox_active);
        } else {
            holder.mIvCheck.setImageResource(R.drawable.index_checkbox_inactive);
        }

        StringBuilder sb = new StringBuilder();

        holder.text_name.setText(FileUtil.getFolderName(dirPath));

        if (checkIsSystemAlbum(dirPath)) {

        } else if (checkIsSdCardAlbum(dirPath)) {

        } else {

        }

        // A null or an empty list both render as (0); otherwise, for example, 12 files give (12).
        List<String> photoList = albumsAndPhotos.get(dirPath);

        holder.iv_thumbnail.setBackgroundResource(R.drawable.nas_style_icon_word_big_lenovo);

        if (photoList == null || photoList.size() == 0) {
            sb.append("(");
            sb.append("0");
            sb.append(")");
        } else {
            sb.append("(");
            sb.append(String.valueOf(photoList.size()));
            sb.append(")");
        }

        holder.text_count.setText(sb.toString());

        // The listener keeps the position this row was bound with. Every selection change calls
        // notifyDataSetChanged, which rebinds the row and refreshes that position.
        holder.mIvCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelection(position);
            }
        });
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

    @Override
    public int getItemCount() {
        return albumsAndPhotos.size();
    }

    public void setGridViewIdle(boolean idle) {
        isGridViewIdle = idle;
    }

    /**
     * Rebuilds keyList from the map's keys in keySet order, except that camera folders are
     * inserted at index 0 so they lead the list. If both the system and the SD camera folders are
     * present, whichever is met later ends up first.
     */
    public void generateKeyList() {
        keyList.clear();

        for (String path : albumsAndPhotos.keySet()) {
            if (checkIsSdCardAlbum(path) || checkIsSystemAlbum(path)) {
                keyList.add(0, path);
            } else {
                keyList.add(path);
            }
        }
    }

    /**
     * Drops one trailing separator before comparing, so '.../DCIM/Camera/' and '.../DCIM/Camera'
     * both match. The comparison is otherwise exact and case-sensitive.
     */
    private boolean checkIsSystemAlbum(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }

        return systemAlbumPath.equals(path);
    }

    /**
     * Same as checkIsSystemAlbum, but first returns false when no SD card camera path was found.
     */
    private boolean checkIsSdCardAlbum(String path) {
        if (TextUtils.isEmpty(sdCardAlbumPath)) {
            return false;
        }

        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }

        return sdCardAlbumPath.equals(path);
    }

    private boolean checkIsInSelectedSet(String photoPath) {
        return pathMap.keySet().contains(photoPath);
    }

    /**
     * Linear scan over the selected remote names. A name counts as taken once any selected folder
     * uses it, including names typed in promptNewDir.
     */
    private boolean checkIsRemoteFolderExists(String folderName) {
        return pathMap.values().contains(folderName);
    }

    /**
     * An empty keyList counts as all selected.
     */
    public boolean isAllAlbumSelected() {
        if (keyList == null) {
            return false;
        }

        for (int i = 0; i < keyList.size(); i++) {
            String photoPath = keyList.get(i);
            if (!checkIsInSelectedSet(photoPath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds each unselected folder under its own folder name, without the duplicate-name dialog
     * that toggleSelection uses. Folders already selected keep the name they have.
     */
    public void selectAll() {
        if (keyList == null) {
            return;
        }

        for (int i = 0; i < keyList.size(); i++) {
            String photoPath = keyList.get(i);
            if (!checkIsInSelectedSet(photoPath)) {
                String folderName = FileUtil.getFolderName(photoPath);
                pathMap.put(photoPath, folderName);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears every entry of pathMap, including any entries that are not in keyList.
     */
    public void unSelectAll() {
        if (pathMap == null) {
            return;
        }
        pathMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Deselects a selected folder. Otherwise it stores the folder under its folder name, or opens
     * the merge dialog if that name is taken. The refresh below runs at once even when a dialog is
     * shown; the dialog callbacks store the entry and refresh again later.
     */
    public void toggleSelection(int position) {

        String path = keyList.get(position);
        if (checkIsInSelectedSet(path)) {
            pathMap.remove(path);
        } else {
            String folderName = FileUtil.getFolderName(path);
            if (checkIsRemoteFolderExists(folderName)) {
                promptReduplicatedFolder(path, folderName);
            } else {
                pathMap.put(path, folderName);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Confirming merges, storing the folder under the remote name already in use. Cancelling opens
     * promptNewDir so the user can type another name.
     */
    private void promptReduplicatedFolder(final String path, final String folder) {

        DialogAlert.CancelCallback cancelCallback = new DialogAlert.CancelCallback() {
            @Override
            public void cancel() {
                promptNewDir(path, folder);
            }
        };

        DialogAlert.ConfirmCallback confirmCallback = new DialogAlert.ConfirmCallback() {
            @Override
            public void confirm() {
                pathMap.put(path, folder);
                notifyDataSetChanged();
            }
        };

        new DialogAlert.Builder(context)
                .setTitle(context.getString(R.string.backup_select_prompt_dir_exists, folder))
                .showSubTitle(R.string.backup_select_prompt_whether_merge).showBoldText(false)
                .setCancelPrompt(R.string.backup_select_prompt_customized_dir_name)
                .setConfirmPrompt(R.string.backup_select_prompt_merge)
                .setCancelCallback(cancelCallback)
                .setConfirmCallback(confirmCallback)
                .show();
    }

    /**
     * Opens a rename dialog prefilled with the original folder name and checks the input in order:
     * not empty, at most 235 bytes in UTF-8, legal per FileUtil.isFolderLegal, then not already
     * taken. Each failed check except the last shows a toast and stores nothing. A taken name goes
     * back to promptReduplicatedFolder with the original name, so the two dialogs can alternate
     * until the user merges or picks a free name.
     */
    private void promptNewDir(final String path, final String folder) {
        DialogEditText.ConfirmCallback confirmCallback = new DialogEditText.ConfirmCallback() {
            @Override
            public void confirm(CharSequence editTextContent) {
                if (TextUtils.isEmpty(editTextContent)) {
                    Toast.makeText(context, R.string.error_empty_folder_name, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // The limit is on encoded bytes, not characters: 80 Chinese characters take
                    // 240 bytes in UTF-8 and are rejected, while 235 ASCII letters pass.
                    if (editTextContent.toString().getBytes("UTF-8").length > 235) {
                        Toast.makeText(context, "文件夹名称长度不能大于235个字符", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                if (!FileUtil.isFolderLegal(editTextContent)) {
                    Toast.makeText(context, "文件夹名称不能包含表情或特殊字符\\ / : * ? \" < > |", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (checkIsRemoteFolderExists(editTextContent.toString())) {
                    promptReduplicatedFolder(path, folder);
                } else {
                    pathMap.put(path, editTextContent.toString());
                    notifyDataSetChanged();
                }
            }
        };

        new DialogEditText.Builder(context)
                .setTitle(R.string.backup_select_prompt_set_new_dir)
                .showBoldText(false)
                .setContentText(folder)
                .setConfirmCallback(confirmCallback)
                .show();
    }
}
