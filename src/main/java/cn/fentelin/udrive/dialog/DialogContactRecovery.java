/*
 * Shows a bottom-anchored sheet where the user picks how backed-up contacts are restored:
 * overwrite the local address book (type 1) or merge into it (type 0, the default). The Builder
 * collects the label texts, the contact map and a ContactBackupHelper. Either constructor copies
 * these through readValueFromBuilder, which also resets the static recoveryType to 0. On first
 * show, onCreate inflates the layout and initView wires the two option rows and the confirm view
 * to onClick. onClick swaps the selection icons and records the type. On confirm it dismisses the
 * sheet and hands the map and chosen type to the helper.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;

import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

/**
 * 恢复联系人方式
 *
 */
public class DialogContactRecovery extends Dialog implements View.OnClickListener {

    /**
     * Texts for the backup and local labels. Null leaves whatever text the layout already defines.
     */
    private CharSequence contact_backup;
    private CharSequence contact_local;

    private Button btn_confirm;
    private Button btn_cancal;
    private TextView tv_contact_backup;
    private TextView tv_contact_local;

    private Context context;
    private TextView dialog_contact_recovery;

    /**
     * 是否隐藏提示
     */
    private boolean hideSubtitle = false;

    /**
     * 文本是否加粗
     */
    private boolean showBoldText = true;

    /**
     * Copied from the Builder, but show() in this class sizes the window itself (full width,
     * content height), so these do not affect it.
     */
    private int width;
    private int height;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    private DialogAlert.ConfirmCallback confirm;

    private ImageView dialog_contact_cover; //覆盖
    private ImageView dialog_contact_intelligence;  //智能融合

    /**
     * Mirrors the highlighted option: true for merge, false for overwrite. It starts true to match
     * the default recoveryType of 0.
     */
    private boolean check_intelligence = true;  //是否选择智能融合

    /**
     * Static so that code outside the dialog can read the last choice. It is shared by every
     * instance, and each new dialog resets it to 0 in readValueFromBuilder. Opening a second sheet
     * therefore discards the first one's choice.
     */
    public static int recoveryType = 0;  //恢复方式，默认0

    private RelativeLayout backup_contact_view_local; //覆盖本地通讯录布局
    private RelativeLayout backup_contact_view_merge; //智能融合本地通讯录布局
    private ImageView dialog_contact_img; //提示图标

    /**
     * Contacts keyed by string. They are passed unchanged to the helper when the confirm view is
     * tapped.
     */
    private Map<String, VCard> VCard;
    /**
     * Performs the actual restore. It must be non-null by the time confirm is tapped, because
     * onClick calls it without a check.
     */
    private ContactBackupHelper backupHelper;



    /**
     * Used by Builder.show() when a positive theme id was given.
     */
    public DialogContactRecovery(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    /**
     * Used by Builder.show() when no theme was given; falls back to the common dialog style.
     */
    public DialogContactRecovery(Context context, Builder builder) {
        super(context, R.style.common_dialog_style);
        readValueFromBuilder(builder);
    }

    /**
     * The title feature must be requested before setContentView. Android rejects feature requests
     * once content has been added.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.dialog_contact_recovery);
        initView();
    }

    /**
     * Must run after setContentView, otherwise every findViewById here returns null.
     */
    private void initView() {

        tv_contact_backup = findViewById(R.id.dialog_contact_backup);
        if (contact_backup != null) {
            tv_contact_backup.setText(contact_backup);
        }
        tv_contact_local = findViewById(R.id.dialog_contact_local);
        if (contact_local != null) {
            tv_contact_local.setText(contact_local);
        }

        dialog_contact_cover = findViewById(R.id.dialog_contact_cover);
        dialog_contact_intelligence = findViewById(R.id.dialog_contact_intelligence);

        dialog_contact_recovery = findViewById(R.id.dialog_contact_recovery);

        backup_contact_view_local = findViewById(R.id.backup_contact_view_local);
        backup_contact_view_merge = findViewById(R.id.backup_contact_view_merge);

        dialog_contact_img = findViewById(R.id.dialog_contact_img);

        // Only these three views get this listener, so the switch in onClick only ever sees their
        // ids.
        backup_contact_view_local.setOnClickListener(this);
        backup_contact_view_merge.setOnClickListener(this);
        dialog_contact_recovery.setOnClickListener(this);

    }

    /**
     * Runs inside both constructors, before onCreate, so the texts and helper are in place when
     * initView reads them.
     */
    private void readValueFromBuilder(Builder builder) {
        this.contact_backup = builder.contact_backup;
        this.contact_local = builder.contact_local;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
        this.backupHelper = builder.backupHelper;
        this.VCard = builder.VCard;
        recoveryType = 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 1 覆盖本地通讯录
            case R.id.backup_contact_view_local:
                // Overwrite row tapped: its icon becomes selected, the merge icon unselected, and
                // recoveryType becomes 1.
                dialog_contact_cover.setImageDrawable(context.getResources().getDrawable(R.drawable.backup_selected_icon));
                dialog_contact_intelligence.setImageDrawable(context.getResources().getDrawable(R.drawable.backup_unselected_icon));
                check_intelligence = false;
                recoveryType = 1;
                break;
            // 0 智能融合
            case R.id.backup_contact_view_merge:
                // Merge row tapped: the reverse of the overwrite case, and recoveryType returns to
                // 0.
                dialog_contact_intelligence.setImageDrawable(context.getResources().getDrawable(R.drawable.backup_selected_icon));
                dialog_contact_cover.setImageDrawable(context.getResources().getDrawable(R.drawable.backup_unselected_icon));
                check_intelligence = true;
                recoveryType = 0;
                break;
            // 确认按钮
            case R.id.dialog_contact_recovery:
                // Dismisses first, then starts the restore with a constant 1, the contact map and
                // the current type. If neither row was tapped, the type is still 0, so a merge is
                // requested.
                this.dismiss();
                backupHelper.Backop_local2(1,VCard,recoveryType);
                break;

            default:
                break;
        }

    }

    /**
     * 显示 dialog
     */
    public void show() {
        // super.show() triggers onCreate on the first call. The window attributes are changed
        // afterwards so that these values are the ones left in force.
        super.show();
        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        windowLayoutParams.gravity = Gravity.BOTTOM;
        windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置窗口大小
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        // Writing the attributes back makes the bottom gravity, full width and content height take
        // effect. The zeroed decor padding lets the sheet reach both screen edges.
        getWindow().setAttributes(windowLayoutParams);

    }



    /**
     * Fluent collector of dialog settings. Each setter returns the Builder, and show() builds and
     * shows a new dialog on every call.
     */
    public static class Builder {

        private CharSequence contact_backup;
        private CharSequence contact_local;

        private Context context;
        /**
         * A value of -1 means no custom theme; show() uses the themed constructor only for values
         * above 0.
         */
        private int themeResId = -1;

        /**
         * 是否隐藏提示
         */
        private boolean hideSubTitle = false;

        /**
         * 文本是否加粗
         */
        private boolean showBoldText = true;

        /**
         * Width and height default to WRAP_CONTENT unless setWidth or setHeight is called.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        private CharSequence confirmPrompt;
        private CharSequence cancelPrompt;

        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;

        private Map<String, VCard> VCard;
        private ContactBackupHelper backupHelper;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Map<String, VCard> getVCard() {
            return VCard;
        }

        public Builder setVCard(Map<String, VCard> VCard) {
            this.VCard = VCard;
            return this;
        }

        public ContactBackupHelper getBackupHelper() {
            return backupHelper;
        }

        public Builder setBackupHelper(ContactBackupHelper backupHelper) {
            this.backupHelper = backupHelper;
            return this;
        }

        public CharSequence getContact_backup() {
            return contact_backup;
        }

        public Builder setContact_backup(CharSequence contact_backup) {
            this.contact_backup = contact_backup;
            return this;
        }

        public CharSequence getContact_local() {
            return contact_local;
        }

        public Builder setContact_local(CharSequence contact_local) {
            this.contact_local = contact_local;
            return this;
        }

        public Builder hideSubTitle() {
            this.hideSubTitle = true;
            return this;
        }

        public Builder showBoldText(boolean showBoldText) {
            this.showBoldText = showBoldText;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * Resolves the string resource immediately through the context, so the Builder's context
         * must be non-null.
         */
        public Builder setConfirmPrompt(int confirmPrompt) {
            this.confirmPrompt = context.getString(confirmPrompt);
            return this;
        }

        public Builder setConfirmPrompt(CharSequence confirmPrompt) {
            this.confirmPrompt = confirmPrompt;
            return this;
        }

        public Builder setCancelPrompt(int cancelPrompt) {
            this.cancelPrompt = context.getString(cancelPrompt);
            return this;
        }

        public Builder setCancelPrompt(CharSequence cancelPrompt) {
            this.cancelPrompt = cancelPrompt;
            return this;
        }

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        /**
         * Example: new Builder(ctx, 0).show() fails the > 0 test and uses the default-style
         * constructor.
         */
        public void show() {
            if (themeResId > 0) {
                new DialogContactRecovery(context, themeResId, this).show();
            } else {
                new DialogContactRecovery(context, this).show();
            }
        }

    }

    public interface ConfirmCallback {

        void confirm();

    }

    public interface CancelCallback {

        void cancel();

    }
}
