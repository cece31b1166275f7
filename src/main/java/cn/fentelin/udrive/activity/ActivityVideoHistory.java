/*
 * Shows the saved video playback history in a list and lets the user either open an entry or
 * delete entries in an edit mode. The list comes from the VideoHistoryContainer singleton and is
 * copied into video_historys, the same list object the adapter reads, so every refresh clears and
 * refills it in place and then notifies the adapter. The action bar's edit/cancel text flips the
 * modify flag, which decides what a row tap does: in edit mode it toggles the item's chosen flag
 * and updates the bottom bar (select all, select none, delete with a count); otherwise it wraps
 * the item in an AbsFile and opens VideoPreview. A long press opens a file detail dialog. onCreate
 * must run initview before initList, because initList calls selectMessage, which needs the
 * empty-state and list layouts.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterVideoHistory;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.model.VideoHistoryItem;
import cn.fentelin.udrive.preview.VideoPreview;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

public class ActivityVideoHistory extends BaseActivity {
    /**
     * Handed to the adapter by reference, so it must only be changed in place (clear/addAll);
     * assigning a new list here would leave the adapter showing the old one.
     */
    protected List<VideoHistoryItem> video_historys = new ArrayList<>();
    private RecyclerView video_history_list;
    private AdapterVideoHistory video_history_adapter;
    private TextView tv_cancel;//action bar中的编辑/取消
    private LinearLayout video_history_layout;
    private LinearLayout video_history_none;
    /**
     * Edit-mode flag; it starts as false so the unboxing in if (modify) never meets null.
     */
    private Boolean modify = false;
    private LinearLayout modifyview;
    private TextView selectall;
    private TextView selectno;
    private TextView delete;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_history);
        initActionBar();
        initview();
        // Runs after initview because selectMessage inside initList uses video_history_none and
        // video_history_layout.
        initList();
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);

    }

    private void initview() {
        modifyview = findViewById(R.id.modifyview);
        selectall = findViewById(R.id.selectall);
        selectno = findViewById(R.id.selectno);
        video_history_layout = findViewById(R.id.video_history_layout);
        video_history_none = findViewById(R.id.video_history_none);
        delete = findViewById(R.id.delete);
        // The bottom select/delete bar stays hidden until edit mode is entered from the action
        // bar.
        modifyview.setVisibility(View.GONE);
        delete.setTextColor(getResources().getColor(R.color.grey));
        selectall.setTextColor(getResources().getColor(R.color.black));
        selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Marks every entry as chosen; the colour and visibility calls repeat for each
                // item but end in the same state. On an empty list the loop body never runs, so
                // the select-all/select-none swap does not happen, yet the delete label below
                // still gets "(0)" and turns red.
                for (VideoHistoryItem video_history:video_historys){
                    video_history.setIschoosed(true);
                    selectall.setTextColor(getResources().getColor(R.color.grey));
                    delete.setTextColor(getResources().getColor(R.color.black));
                    selectall.setVisibility(View.GONE);
                    selectno.setVisibility(View.VISIBLE);

                }
                // Because every item is now chosen, the count equals the list size; with 3 items
                // the label becomes the bottom_delete string followed by "(3)".
                delete.setText(getResources().getString(R.string.bottom_delete) + "("+video_historys.size() + ")");
                delete.setTextColor(getResources().getColor(R.color.red));
                video_history_adapter.notifyDataSetChanged();
            }
        });

        selectno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Clears every chosen flag and restores the plain delete label; as with
                // select-all, an empty list skips the button swap.
                for (VideoHistoryItem video_history:video_historys){
                    video_history.setIschoosed(false);
                    selectall.setTextColor(getResources().getColor(R.color.black));
                    delete.setTextColor(getResources().getColor(R.color.grey));
                    delete.setText(getResources().getString(R.string.bottom_delete));
                    selectall.setVisibility(View.VISIBLE);
                    selectno.setVisibility(View.GONE);

                }
                video_history_adapter.notifyDataSetChanged();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands the whole displayed list and this activity to the container; the items
                // carry their chosen flags, and which entries are removed is decided there.
                // Afterwards the label is reset and selectMessage rechecks whether the list is
                // empty.
                VideoHistoryContainer.getInstance().removeVideoHistory(video_historys,ActivityVideoHistory.this);
                delete.setTextColor(getResources().getColor(R.color.grey));
                delete.setText(getResources().getString(R.string.bottom_delete));
                selectMessage();
            }
        });


    }

    private void initList() {

        // addAll copies references, so the items are the container's own objects; clearing their
        // chosen flags here stops choices from an earlier visit from showing up as already
        // selected.
        video_historys.clear();
        video_historys.addAll(VideoHistoryContainer.getInstance().getVideoHistoryList());
        for (VideoHistoryItem video_history:video_historys){
            video_history.setIschoosed(false);
        }
        // Sets the container's listener field, replacing any listener set earlier. The refresh
        // re-reads the list and redraws it, but it does not reset chosen flags or call
        // selectMessage.
        VideoHistoryContainer.getInstance().onChangedListener_r = new VideoHistoryContainer.OnChangedListener_r() {
            @Override
            public void onChanged() {


                video_historys.clear();
                video_historys.addAll(VideoHistoryContainer.getInstance().getVideoHistoryList());
                video_history_adapter.notifyDataSetChanged();
            }
        };
        // Safe before the adapter exists, since selectMessage only reads the list size and
        // switches the two layouts.
        selectMessage();
        video_history_adapter = new AdapterVideoHistory(this, video_historys);
        video_history_adapter.setOnItemClickListener(new AdapterVideoHistory.OnItemClickListener_r() {
            @Override
            public void onItemClick(View view, int position, final VideoHistoryItem file,int type) {
                int selectcount = 0;
                // In edit mode a tap only flips the item's chosen flag; after that the bottom bar
                // is rebuilt from a full pass over the list.
                if (modify){
                    file.setIschoosed(!file.getIschoosed());

                    video_history_adapter.notifyDataSetChanged();
                    // Both labels start grey; the loop turns delete black if any item is chosen
                    // and select-all black if any item is not chosen, and a non-zero count then
                    // turns delete red.
                    delete.setTextColor(getResources().getColor(R.color.grey));
                    selectall.setTextColor(getResources().getColor(R.color.grey));
                    for (VideoHistoryItem video_history: video_historys ){

                            if (video_history.getIschoosed()){
                                selectcount++;
                                delete.setTextColor(getResources().getColor(R.color.black));
                            }else {
                                selectall.setTextColor(getResources().getColor(R.color.black));
                            }


                    }
                    // Example: with 5 items and 2 chosen, selectcount is 2, delete shows the
                    // bottom_delete string followed by "(2)" in red, and because 2 != 5 select-all
                    // stays visible.
                    if (selectcount> 0){
                        delete.setTextColor(getResources().getColor(R.color.red));
                        delete.setText(getResources().getString(R.string.bottom_delete) + "("+selectcount + ")");
                    }else {
                        delete.setText(getResources().getString(R.string.bottom_delete));
                    }
                    // Only when every item is chosen does select-none replace select-all; one
                    // unchosen item switches them back.
                    if (selectcount == video_historys.size()){
                        selectall.setVisibility(View.GONE);
                        selectno.setVisibility(View.VISIBLE);
                    }else {
                        selectall.setVisibility(View.VISIBLE);
                        selectno.setVisibility(View.GONE);
                    }
                }else {

                    // The shared selection is emptied first so the preview sees this history entry
                    // as the only selected file.
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                    // Adapts the history entry to the AbsFile shape the preview reads: the file
                    // name serves as both name and id, and the URL is used as both parts of the
                    // full path.
                    AbsFile file1 = new AbsFile() {
                        @Override
                        public String getFileName() {
                            return file.getFilename();
                        }

                        @Override
                        public String getFileId() {
                            return file.getFilename();
                        }

                        @Override
                        public SmartPath getFullPath() {
                            return new SmartPath(file.getUrl(), file.getUrl(),true);
                        }

                        @Override
                        public long getFileSize() {
                            return file.getSize();
                        }

                        @Override
                        public long getFileTime() {
                            return file.getUpdateTime();
                        }

                        @Override
                        public Object getOriginFile() {
                            return null;
                        }

                        @Override
                        public SmartPath getFolder() {
                            // getFullPath builds a new SmartPath on each call, so removeLast trims
                            // only this copy and leaves later getFullPath results whole.
                            SmartPath folder = getFullPath();
                            folder.removeLast();
                            return folder;
                        }

                        @Override
                        public boolean isExecutable() {
                            return false;
                        }

                        @Override
                        public boolean isReadable() {
                            return false;
                        }

                        @Override
                        public boolean isWritable() {
                            return true;
                        }

                        @Override
                        public boolean isDirectory() {
                            return false;
                        }

                        @Override
                        public boolean isFile() {
                            return true;
                        }

                        @Override
                        public boolean isLink() {
                            return false;
                        }
                    };
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(file1);
                    Intent intent = new Intent(ActivityVideoHistory.this, VideoPreview.class);
                    // history=1 and tag_position (the saved playback position) are passed with the
                    // name, type and server; VideoPreview reads them.
                    intent.putExtra("name",file1.getFileName());
                    intent.putExtra("type",type);
                    intent.putExtra("history",1);
                    intent.putExtra("tag_position",file.getCurrPosition());
                    intent.putExtra("server",file.getServer());
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position, final VideoHistoryItem file, int type) {


                Log.e("TAG", "onItemLongClick: " + file.getSize() + "||" + file.getUpdateTime() );
                // Same adapter as for a tap, except that getFolder returns null here; the wrapper
                // is only passed to the detail dialog.
                final AbsFile finalFile = new AbsFile() {
                    @Override
                    public String getFileName() {
                        return file.getFilename();
                    }

                    @Override
                    public String getFileId() {
                        return file.getFilename();
                    }

                    @Override
                    public SmartPath getFullPath() {
                        return new SmartPath(file.getUrl(), file.getUrl(),true);
                    }

                    @Override
                    public long getFileSize() {
                        return file.getSize();
                    }

                    @Override
                    public long getFileTime() {
                        return file.getUpdateTime();
                    }

                    @Override
                    public Object getOriginFile() {
                        return null;
                    }

                    @Override
                    public SmartPath getFolder() {
                        return null;
                    }

                    @Override
                    public boolean isExecutable() {
                        return false;
                    }

                    @Override
                    public boolean isReadable() {
                        return false;
                    }

                    @Override
                    public boolean isWritable() {
                        return true;
                    }

                    @Override
                    public boolean isDirectory() {
                        return false;
                    }

                    @Override
                    public boolean isFile() {
                        return true;
                    }

                    @Override
                    public boolean isLink() {
                        return false;
                    }
                };
                DialogFileDetail dialogFileDetail = new DialogFileDetail(ActivityVideoHistory.this, finalFile, R.style.customizedDialog, 1);
                dialogFileDetail.show();
            }
        });
        // The layout manager is set before the adapter so the RecyclerView can lay out rows as
        // soon as it has data.
        video_history_list = findViewById(R.id.video_history_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        video_history_list.setLayoutManager(layoutManager);
        video_history_list.setAdapter(video_history_adapter);
    }

    /**
     * Switches between the empty-history placeholder and the list layout; it runs at start-up and
     * after each delete.
     */
    private void selectMessage() {
        Log.e("TAG", "selectMessage: " + video_historys.size() );
        if (video_historys.size()==0){
            video_history_none.setVisibility(View.VISIBLE);
            video_history_layout.setVisibility(View.GONE);
        }else {
            video_history_none.setVisibility(View.GONE);
            video_history_layout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sets up the custom action bar: the back icon finishes the activity, and tv_cancel switches
     * edit mode on and off.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            // inflate navigation bar layout
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_initial_dir, new LinearLayout(this), false);

            // enable custom view display
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // add custom view
            actionBar.setCustomView(actionBarView);

            ImageView iv_action = actionBarView.findViewById(R.id.iv_action);
            iv_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            tv_cancel = actionBarView.findViewById(R.id.tv_cancel);
            tv_cancel.setText(R.string.edit);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!modify){
                        // Entering edit mode leaves the chosen flags as they are; they were
                        // already cleared by initList or by the last exit from edit mode, so the
                        // bar starts with a grey delete and select-all showing.
                        modify = true;
                        video_history_adapter.setModify(true);
                        tv_cancel.setText(R.string.cancel);
                        modifyview.setVisibility(View.VISIBLE);
                        delete.setTextColor(getResources().getColor(R.color.grey));
                        selectall.setTextColor(getResources().getColor(R.color.black));
                        selectall.setVisibility(View.VISIBLE);
                        selectno.setVisibility(View.GONE);
                        delete.setText(getResources().getString(R.string.bottom_delete));
                    }else {
                        modify = false;
                        // Leaving edit mode clears every chosen flag so the next entry starts with
                        // nothing selected; the bottom bar labels are reset only when edit mode is
                        // entered again.
                        for (VideoHistoryItem video_history: video_historys ){
                            video_history.setIschoosed(false);
                        }

                        tv_cancel.setText(R.string.edit);
                        modifyview.setVisibility(View.GONE);
                        video_history_adapter.setModify(modify);
                    }
                    // Runs in both branches so the rows redraw with or without their selection
                    // state after the adapter's mode changes.
                    video_history_adapter.notifyDataSetChanged();

                }
            });
            TextView tv_title = actionBarView.findViewById(R.id.tv_title);
            tv_title.setText(R.string.video_history);
        }
    }
}
