/*
 * Shows a dialog for creating a share link for the first file in the shared MySubjects selection,
 * with fields for password, valid days, sender and message. A Builder collects the title, type,
 * size, callbacks and optional theme. Builder.show builds the dialog, which copies those values in
 * its constructor, and keeps it in a static field so Builder.dismiss can close it later. onCreate
 * inflates the layout, and initView fills in the file's icon and name and picks the password hint
 * from the type. Create passes the four texts to the confirm callback, while cancel dismisses the
 * dialog and then notifies the cancel callback.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * 自定义布局的Dialog
 */
public class DialogLinkCreate extends Dialog implements View.OnClickListener {
	private int type;
	private int width;
	private int height;
	private Context context;
	private CharSequence link_title;
	private ConfirmCallback confirmCallback;
	private CancelCallback cancelCallback;

	/**
	 * Static and shared by every Builder, so Builder.dismiss closes whichever dialog was shown
	 * last, whichever builder created it.
	 */
	private static DialogLinkCreate create;
	
	private ImageView dialog_open_file_icon;
	private TextView dialog_open_file_name;
	private TextView tv_link_title;
	private TextView tv_link_password;
	private TextView tv_link_effective_day;
	private TextView tv_link_sender;
	private TextView tv_link_message;
	private TextView file_link_create;
	private TextView btn_cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_file_link);
		
		initView();
		
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		dialog_open_file_icon = (ImageView) findViewById(R.id.dialog_open_file_icon);
		dialog_open_file_name = (TextView) findViewById(R.id.dialog_open_file_name);
		tv_link_title = (TextView) findViewById(R.id.file_link_title);
		// When no title was set, the layout's own title text is kept.
		if (null != link_title ) {
			tv_link_title.setText(link_title);
		}
		
		tv_link_password = (TextView) findViewById(R.id.file_link_password);
		tv_link_effective_day = (TextView) findViewById(R.id.file_link_effective_day);
		tv_link_sender = (TextView) findViewById(R.id.file_link_sender);
		tv_link_message = (TextView) findViewById(R.id.file_link_message);
		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		file_link_create = (TextView) findViewById(R.id.file_link_create);

		file_link_create.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		
		
		// At least one file must be selected before the dialog is created, because get(0) throws
		// IndexOutOfBoundsException on an empty list; any other selected files are not shown.
		List<AbsFile> sourcesfiles = MySubjects.getInstance()
				.getSelectFileSubject().getSelectedFiles();
		AbsFile file = sourcesfiles.get(0);
		dialog_open_file_icon.setImageResource(FileUtil
				.getResIdForExtension(file));
		dialog_open_file_name.setText(file.getFileName());
		
		
		// 判断是上传还是下载,设置不同的提示
		if (type == 1) {
			tv_link_password.setHint(context.getString(R.string.download_link_pass_hint));
		} else {
			tv_link_password.setHint(context.getString(R.string.upload_link_pass_hint));
		}
		
	}

	public DialogLinkCreate(Context context) {
		super(context);
	}

	public DialogLinkCreate(Context context, Builder builder) {
		super(context, R.style.customizedDialog);
		readValueFromBuilder(builder);
	}

	public DialogLinkCreate(Context context, int themeResId, Builder builder) {
		super(context, themeResId);
		readValueFromBuilder(builder);
	}
	
	/**
	 * The context stored here comes from the builder and is used for hint strings and toasts,
	 * separately from the Dialog's own getContext.
	 */
	private void readValueFromBuilder(Builder builder) {
		this.link_title = builder.link_title;
		this.context = builder.context;
		this.width = builder.width;
		this.height = builder.height;
		this.confirmCallback = builder.confirmCallback;
		this.cancelCallback = builder.cancelCallback;
		this.type = builder.type;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.file_link_create:
			// Only the exact text "0" is rejected, so empty or other text goes to the callback
			// unchanged. Confirm does not dismiss the dialog; closing it is left to the callback
			// or to Builder.dismiss.
			if (tv_link_effective_day.getText().toString().equals("0")) {
				Toast.makeText(context, "请输入正确的天数", Toast.LENGTH_LONG).show();
			} else {
				if (null != confirmCallback)
					confirmCallback.confirm(
							tv_link_password.getText().toString(),
							tv_link_effective_day.getText().toString(),
							tv_link_sender.getText().toString(), 
							tv_link_message.getText().toString());
			}
			break;
		case R.id.btn_cancel:
			// The dialog is already dismissed when the cancel callback runs.
			dismiss();
			if (null != cancelCallback) {
				cancelCallback.cancel();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void show() {
		super.show();
		// This runs after super.show, so onCreate has set up the window, and the builder's width
		// and height (WRAP_CONTENT unless set) then override the window size.
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.height = height;
		wlp.width = width;
		getWindow().setAttributes(wlp);
	}

	/**
	 * 创建链接对话框的构造类
	 */
	public static class Builder {

		private int type;
		/**
		 * -1 means no theme was given, and show then uses the customizedDialog style; only a
		 * positive id picks the themed constructor.
		 */
		private int themeResId = -1;
		private int width = WindowManager.LayoutParams.WRAP_CONTENT;
		private int height = WindowManager.LayoutParams.WRAP_CONTENT;
		private Context context;

		private CharSequence link_title;
		private ConfirmCallback confirmCallback;
		private CancelCallback cancelCallback;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public CharSequence getLink_title() {
			return link_title;
		}

		public Builder setLink_title(CharSequence link_title) {
			this.link_title = link_title;
			return this;
		}
		
		public Builder setLink_type(int type) {
			this.type = type;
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

		public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
			this.confirmCallback = confirmCallback;
			return this;
		}

		public Builder setCancelCallback(CancelCallback cancelCallback) {
			this.cancelCallback = cancelCallback;
			return this;
		}

		/**
		 * Each call creates a new dialog and overwrites the static reference, so an earlier dialog
		 * can no longer be closed through dismiss.
		 */
		public void show() {
			if (themeResId > 0) {
				create = new DialogLinkCreate(context, themeResId, this);
				create.show();
			} else {
				create = new DialogLinkCreate(context, this);
				create.show();
			}
		}
		
		public void dismiss() {
			if (null != create) {
				create.dismiss();
			}
		}
	}

	public interface ConfirmCallback {
		void confirm(String link_password, String link_effective_day, String link_sender, String link_message);
	}

	public interface CancelCallback {
		void cancel();
	}
}
