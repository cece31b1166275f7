/*
 * Shows a dialog with one success message and a cancel button, configured through the nested
 * Builder. The Builder collects text, size, theme and callbacks, and its show() builds the dialog
 * and shows it. The dialog copies those values in its constructor, sets the message when onCreate
 * inflates the layout, and resizes its window in show(). A click on the cancel button dismisses
 * the dialog and then runs the cancel callback if one was given.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/**
 * 联系人操作成功提示
 *
 */
public class DialogContactSuccess extends Dialog implements View.OnClickListener {
	
	/**
	 * Text put into tv_contact_success in onCreate; when null, the text from the layout stays.
	 */
	private CharSequence success;

	
	
	private TextView tv_contact_success;

	
	private Context context;

	
	/** 是否隐藏提示 */
	private boolean hideSubtitle = false;
	
	/** 文本是否加粗 */
	private boolean showBoldText = true;
	
	/**
	 * Window size in pixels or a LayoutParams constant such as WRAP_CONTENT, written into the
	 * window attributes in show().
	 */
	private int width;
	private int height;
	
	private ConfirmCallback confirmCallback;
	private CancelCallback cancelCallback;

	private CharSequence error1;

	public DialogContactSuccess(Context context, int themeResId, Builder builder) {
		super(context, themeResId);
		// Builder values are copied once here, so later setter calls on the same Builder do not
		// reach this dialog.
		readValueFromBuilder(builder);
	}
	
	public DialogContactSuccess(Context context, Builder builder) {
		super(context, R.style.common_dialog_style);
		readValueFromBuilder(builder);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_contact_success);
		tv_contact_success = (TextView) findViewById(R.id.tv_contact_success);
		if (success != null) {
			tv_contact_success.setText(success);
		}
		findViewById(R.id.btn_cancel).setOnClickListener(this);

	}
	

	
	/**
	 * Copies only the message, context, size and callbacks; the other Builder settings are not
	 * read here.
	 */
	private void readValueFromBuilder(Builder builder) {
		this.success = builder.success_text1;
		this.context = builder.context;
		this.width = builder.width;
		this.height = builder.height;
		this.confirmCallback = builder.confirmCallback;
		this.cancelCallback = builder.cancelCallback;
	}
	

	@Override
	public void onClick(View v) {
		// Only btn_cancel gets this listener in onCreate, so any other view id falls through to
		// default.
		switch (v.getId()) {

		case R.id.btn_cancel:
			// The dialog is dismissed before the callback runs, so the callback runs with the
			// dialog already closed.
			this.dismiss();
			if (cancelCallback != null) {
				cancelCallback.cancel();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 显示 dialog
	 */
	public void show() {
		super.show();
		// Runs after super.show, when onCreate has inflated the layout, so these sizes are the
		// last ones applied; with Builder defaults both are WRAP_CONTENT (-2).
		WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
		windowLayoutParams.height = this.height;
		windowLayoutParams.width = this.width;
		getWindow().setAttributes(windowLayoutParams);

	}
	
	public static class Builder {
		
		private CharSequence success_text1;
		private CharSequence success_text2;
		private CharSequence error1;
		private CharSequence error;

		private Context context;
		/**
		 * -1 marks no theme given; see the check in show().
		 */
		private int themeResId = -1;
		
		/** 是否隐藏提示 */
		private boolean hideSubTitle = false;
		
		/** 文本是否加粗 */
		private boolean showBoldText = true;
		
		/**
		 * The window wraps its content unless setWidth or setHeight replaces these values.
		 */
		private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		private CharSequence confirmPrompt;
		private CharSequence cancelPrompt;
		
		private ConfirmCallback confirmCallback;
		private CancelCallback cancelCallback;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public CharSequence getSuccess_text1() {
			return success_text1;
		}

		public Builder setSuccess_text1(CharSequence success_text1) {
			this.success_text1 = success_text1;
			return this;
		}

		public CharSequence getSuccess_text2() {
			return success_text2;
		}

		public Builder setSuccess_text2(CharSequence success_text2) {
			this.success_text2 = success_text2;
			return this;
		}

		public CharSequence getError1() {
			return error1;
		}
		public Builder setError1(CharSequence error1) {
			this.error1 = error1;
			return this;
		}


		public CharSequence getError() {
			return error;
		}

		public Builder setError(CharSequence error) {
			this.error = error;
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
		
		public Builder setConfirmPrompt(int confirmPrompt) {
			// Resolves a string resource id through the Builder's context, so that context must be
			// non-null at this call.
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
		
		public void show() {
			// Any value above zero is used as the theme, for example Builder(ctx, R.style.x); 0
			// and the default -1 both fall back to common_dialog_style.
			if (themeResId > 0) {
				new DialogContactSuccess(context, themeResId, this).show();
			} else {
				new DialogContactSuccess(context, this).show();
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
