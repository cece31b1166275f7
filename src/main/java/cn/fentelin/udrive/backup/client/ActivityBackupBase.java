/*
 * Provides the shared screen logic for backup activities. It binds to BackupService, registers a
 * listener for its own backup type, and mirrors the service's state on the start button, the
 * auto-backup toggle and the progress views. Service callbacks arrive on binder threads and are
 * repackaged as Messages for mHandler, which applies them on the main thread. Starting a backup
 * flips the container out with a 3D rotation, swaps the button layout for the progress layout and
 * flips it back in; finishing reverses the swap. Subclasses supply the type key, layout, action
 * bar and folder handling through the abstract methods.
 */
package cn.fentelin.udrive.backup.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import cn.fentelin.animation.Rotate3DAnimation;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.IBackupListener;
import cn.fentelin.udrive.backup.IBackupService;
import cn.fentelin.udrive.backup.ProgressEntity;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.widgets.controls.ProgressIndicator;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemToggle;

import java.util.HashMap;

public abstract class ActivityBackupBase extends BaseActivity implements View.OnClickListener, ViewSettingItemToggle.OnToggleListener, ViewSettingItemNavigation.OnNavigatedListener {
	private final static String TAG = "ACTIVITY_BACKUP";
	protected ViewGroup layout_container, layout_progress, layout_buttons;
	protected TextView tv_cancel;
	protected ProgressIndicator pi;
	protected TextView tv_progress;	
	/**
	 * Format string read in initializeState; every progress text passes it two ints, the done
	 * count and the total.
	 */
	protected String txtProgress;
	protected Button btn_start, btn_inspect;
	protected ViewSettingItemToggle item_auto_backup;
	protected ViewSettingItemNavigation item_select_folder;
	
	protected String autoBackupKey;
	
	/**
	 * Milliseconds the auto-backup toggle stays disabled after a tap, until MSG_ENABLE_TOGGLE
	 * re-enables it.
	 */
	private final static int ENABLE_INTERVAL = 2000;
	/**
	 * Kept apart from the 1 to 6 callback codes so the same handler can tell the toggle lockout
	 * from service events.
	 */
	private final static int MSG_ENABLE_TOGGLE = 120;
	
	/**
	 * Codes posted by listener to mHandler, one per IBackupListener callback.
	 */
	private final static int MSG_AUTO_BACKUP_STARTED = 1;
	private final static int MSG_AUTO_BACKUP_STOPPED = 2;
	private final static int MSG_BACKUP_STARTED = 3;
	private final static int MSG_DIF_FILES = 4;
	private final static int MSG_PROGRESS= 5;
	private final static int MSG_BACKUP_FINISHED = 6;
	
	/**
	 * Bundle keys that carry callback arguments from the binder thread to mHandler.
	 */
	private final static String DIF_FILES_COUNT = "DIF_FILES_COUNT";
	private final static String PROGRESS_INDEX = "PROGRESS_INDEX";
	private final static String PROGRESS_COUNT = "PROGRESS_COUNT";
	private final static String PROGRESS_PATH = "PROGRESS_PATH";
	private final static String PROGRESS_VALUE = "PROGRESS_VALUE";
	
	/**
	 * Null until onServiceConnected runs; most callers check it and that its binder is alive
	 * before using it.
	 */
	protected IBackupService backupService;
	
	/**
	 * Registers listener under getType() as soon as the binder arrives, then refreshServiceState
	 * reads the current state, so a backup already running when the screen opens shows its
	 * progress at once.
	 */
	private ServiceConnection mConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {		
			backupService = IBackupService.Stub.asInterface(service);
			try {
				backupService.registerListener(getType(), listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			refreshServiceState();							
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// On a lost connection the controls drop to the idle, unusable state until
			// onServiceConnected runs again.
			item_auto_backup.setValue(false);
			btn_start.setEnabled(false);
		}
		
	};
	
	/**
	 * Called by the service on binder threads, so each method only packs its arguments into a
	 * Message for mHandler instead of touching views.
	 */
	private IBackupListener listener = new IBackupListener.Stub(){

		@Override
		public void onNotifyBackupStarted() throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_BACKUP_STARTED;
			msg.sendToTarget();
		}

		@Override
		public void onNotifyDifFiles(int difFilesCount) throws RemoteException {
			Log.e(TAG, "onNotifyDifFiles: " + difFilesCount);
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_DIF_FILES;
			Bundle bundle = new Bundle();
			bundle.putInt(DIF_FILES_COUNT, difFilesCount);
			msg.setData(bundle);
			msg.sendToTarget();
		}

		@Override
		public void onNotifyProgress(ProgressEntity entity) throws RemoteException {
			Log.e(TAG, "onNotifyDifFiles: " + entity.index);
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_PROGRESS;
			// Path, index, total and percentage travel as separate Bundle entries and are unpacked
			// by the handler into onReceiveProgress's four parameters.
			Bundle bundle = new Bundle();
			bundle.putString(PROGRESS_PATH, entity.path);
			bundle.putInt(PROGRESS_INDEX, entity.index);
			bundle.putInt(PROGRESS_COUNT, entity.totalCount);
			bundle.putInt(PROGRESS_VALUE, entity.progress);
			msg.setData(bundle);
			msg.sendToTarget();
		}

		@Override
		public void onNotifyBackupFinished() throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_BACKUP_FINISHED;
			msg.sendToTarget();
		}

		@Override
		public void onNotifyMonitorStarted() throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_AUTO_BACKUP_STARTED;
			msg.sendToTarget();			
		}

		@Override
		public void onNotifyMonitorStopped() throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_AUTO_BACKUP_STOPPED;
			msg.sendToTarget();
		}
		
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * this is where service callbacks reach the views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			switch(message.what){
			case MSG_AUTO_BACKUP_STARTED:
				// Monitor start and stop only move the toggle; onToggle undoes the user's tap and
				// relies on these messages to show the real state.
				item_auto_backup.setValue(true);
				break;
			case MSG_AUTO_BACKUP_STOPPED:
				item_auto_backup.setValue(false);
				break;
			case MSG_BACKUP_STARTED:
				onBackupStarted();
				break;
			case MSG_DIF_FILES:
				Bundle bundle1 = message.getData();
				onNotifyDifFiles(bundle1.getInt(DIF_FILES_COUNT));
				break;
			case MSG_PROGRESS:
				Bundle bundle2 = message.getData();
				onReceiveProgress(bundle2.getInt(PROGRESS_INDEX), 
						bundle2.getInt(PROGRESS_COUNT), 
						bundle2.getString(PROGRESS_PATH), 
						bundle2.getInt(PROGRESS_VALUE));
				break;
			case MSG_BACKUP_FINISHED:
				onBackupFinished();
				break;
			// Ends the ENABLE_INTERVAL lockout set in onToggle.
			case MSG_ENABLE_TOGGLE:
				item_auto_backup.setEnabled(true);
				break;
			}
			super.handleMessage(message);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView runs before findControls, which looks up views that must already be in the
		// layout; bindService comes after initializeState so the disabled defaults are set before
		// the connection callback can enable anything.
		super.onCreate(savedInstanceState);
		initView();
		initActionBar();
		findControls();
		initializeState();
		bindService();
		showBackupFolders();
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		// Re-syncs the controls with the service on every return to the foreground; before the
		// first connection this just leaves the start button and toggle disabled.
		refreshServiceState();
	}
	
	@Override
	protected void onDestroy() {
		// The listener is unregistered before unbinding, while the binder can still be reached; a
		// dead binder is skipped.
		if(backupService != null && backupService.asBinder().isBinderAlive()){			
			try {
				backupService.unregisterListener(getType(), listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		unbindService(mConnection);
		super.onDestroy();
	}
	
	protected final void findControls() {		
		layout_container = (ViewGroup)this.findViewById(R.id.layout_container);
		layout_progress = (ViewGroup) this.findViewById(R.id.layout_total_progress);
		layout_buttons = (ViewGroup) this.findViewById(R.id.layout_buttons);
		tv_cancel = (TextView) this.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);
		pi = (ProgressIndicator)this.findViewById(R.id.pi);
		tv_progress = (TextView)this.findViewById(R.id.tv_progress);
		btn_start = (Button) this.findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
		btn_inspect = (Button) this.findViewById(R.id.btn_inspect);
		btn_inspect.setOnClickListener(this);
		item_auto_backup = (ViewSettingItemToggle)this.findViewById(R.id.item_auto_backup);
		item_auto_backup.setOnToggleListener(this);
		// The toggle stays disabled until refreshServiceState has read the auto-backup state from
		// the service.
		item_auto_backup.setEnabled(false);
		item_select_folder = (ViewSettingItemNavigation)this.findViewById(R.id.item_select_folder);
		item_select_folder.setOnNavigatedListener(this);
	}
	
	protected void initializeState(){
		this.txtProgress = getText(R.string.backup_progress_txt).toString();
		// The start button stays disabled until the service is connected and reports no backup in
		// progress.
		btn_start.setEnabled(false);
		item_auto_backup.setValue(false);
	}
	
	/**
	 * Example: with a backup running at file 3 of 10, start is disabled and the progress view
	 * shows 3 of 10 through onReceiveProgress; with no live service, or on a RemoteException, both
	 * start and the toggle are disabled.
	 */
	protected void refreshServiceState(){
		if(backupService != null && backupService.asBinder().isBinderAlive()){
			try {
				boolean isInBackup = backupService.getIsInBackup(getType());
				btn_start.setEnabled(!isInBackup);		
				if(isInBackup){
					ProgressEntity pe = backupService.getBackupProgress(getType());
					onReceiveProgress(pe.index, pe.totalCount, pe.path, pe.progress);
				}
				boolean isInAutoBackup = backupService.getIsInAutoBackup(getType());
				item_auto_backup.setEnabled(true);				
				item_auto_backup.setValue(isInAutoBackup);				
			} catch (RemoteException e) {				
				btn_start.setEnabled(false);
				item_auto_backup.setEnabled(false);
			}
		}else{
			btn_start.setEnabled(false);
			item_auto_backup.setEnabled(false);
		}
	}
	
	protected void bindService(){
		Intent service = new Intent(this, BackupService.class);
		// BIND_AUTO_CREATE creates the service if needed; the connection is released in onDestroy.
		bindService(service, mConnection, BIND_AUTO_CREATE);
	}
	
	protected void cancelCurrentTask(){
		if(backupService != null && backupService.asBinder().isBinderAlive()){
			// Without a live service nothing happens; otherwise stopping the task needs
			// confirmation in the dialog.
			new DialogAlert.Builder(this)
			.setTitle(R.string.backup_cancel_prompt_title)
			.setConfirmPrompt(R.string.confirm)
			.setCancelPrompt(R.string.cancel)
			.setConfirmCallback(new DialogAlert.ConfirmCallback() {				
				@Override
				public void confirm() {
						try {
							backupService.stopCurrentBackupTask(getType());
						} catch (RemoteException e) {
							e.printStackTrace();
						}					
				}
			}).show();
		}		
	}	
	
	/**
	 * Both cases rotate the container out from 0 to 90 degrees; which layout shows afterwards is
	 * decided by DisplayNextView from the animation code.
	 */
	private void doAnimation(final int animation){
		switch (animation) {
		case ANIMATION_START_BACKUP:
			// go out
			applyRotation(animation, 0, 90);
			break;
		case ANIMATION_END_BACKUP:
			// go out
			applyRotation(animation, 0, 90);
			break;
		}
	}
	
	private void applyRotation(final int animation, final float start, final float end) {
		// Find the center of the container
		final float centerX = layout_container.getWidth() / 2.0f;
		final float centerY = layout_container.getHeight() / 2.0f;
		final float depthZ = 310.0f;
		// reverse is true when start is not greater than end, so the 0 to 90 rotation-out from
		// doAnimation always passes true, while the rotate-back in DisplayNextView passes false.
		boolean reverse = true;
		if(start > end){			
			reverse = false;
		}
		// Create a new 3D rotation with the supplied parameter The animation
		// listener is used to trigger the next animation
		final Rotate3DAnimation rotation = new Rotate3DAnimation(start, end, centerX, centerY, depthZ, reverse);
		// Each half of the flip lasts 500 ms, so a full swap takes about one second; fillAfter
		// keeps the container edge-on until the second half starts.
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(animation));
		layout_container.startAnimation(rotation);
	}
	
	protected void onBackupStarted(){
		// The animation swaps to the progress layout only at its midpoint; the counter reads 0 of
		// 0 until onNotifyDifFiles reports a total.
		doAnimation(ANIMATION_START_BACKUP);
		btn_start.setEnabled(false);
		tv_progress.setText(String.format(txtProgress, 0, 0));
		
	}
	
	protected void onBackupFinished(){
		doAnimation(ANIMATION_END_BACKUP);
		btn_start.setEnabled(true);	
		tv_progress.setText(String.format(txtProgress, 0, 0));
	}
	

	/**
	 * Resets the bar to the number of files to back up, e.g. 12 gives an empty bar of capacity 12
	 * and text formatted with 0 and 12.
	 */
	protected void onNotifyDifFiles(int difFilesCount){
		pi.setProgress(0);
		pi.setCapacity(difFilesCount);
		tv_progress.setText(String.format(txtProgress, 0, difFilesCount));
	}
	
	/**
	 * Also switches to the progress layout directly, without animation, so progress shows even
	 * when no onBackupStarted flip preceded it, as when refreshServiceState finds a backup already
	 * running.
	 */
	protected void onReceiveProgress(int index, int total, String path, int percentage){			
		pi.setCapacity(total);
		pi.setProgress(index);
		layout_progress.setVisibility(View.VISIBLE);
		layout_buttons.setVisibility(View.GONE);
		tv_progress.setText(String.format(txtProgress, index, total));
	}
	
	private static final int ANIMATION_START_BACKUP = 1;
	private static final int ANIMATION_END_BACKUP = 2;
	
	/**
	 * Second half of the flip: once the container is edge-on, swaps which layout is visible and
	 * rotates it back from 90 to 0 degrees.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mAnimation;

		private DisplayNextView(final int animation) {
			mAnimation = animation;
		}

		public void onAnimationStart(final Animation animation) {
		}

		public void onAnimationRepeat(final Animation animation) {
		}

		public void onAnimationEnd(final Animation animation) {
			final float centerX = layout_container.getWidth() / 2.0f;
			final float centerY = layout_container.getHeight() / 2.0f;
			final float depthZ = 310.0f;
			boolean reverse = false;	
			// Rotate the container back in after switching the visible layout
			final Rotate3DAnimation rotation = new Rotate3DAnimation(90, 0, centerX, centerY, depthZ, reverse);
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			// Focus moves to the layout being shown so key navigation lands on it.
			switch (mAnimation) {
			case ANIMATION_START_BACKUP:
				layout_buttons.setVisibility(View.GONE);
				layout_progress.setVisibility(View.VISIBLE);
				layout_progress.requestFocus();				
				break;
			case ANIMATION_END_BACKUP:				
				layout_progress.setVisibility(View.GONE);
				layout_buttons.setVisibility(View.VISIBLE);				
				layout_buttons.requestFocus();
				break;
			}
			layout_container.startAnimation(rotation);
		}

	}
	@Override
	public void onClick(View view){
		switch(view.getId()){
		case R.id.btn_start:
			// When checkBackupFolders returns false nothing is sent to the service.
			if(checkBackupFolders()){
				startFullBackup();
			}			
			break;
		case R.id.tv_cancel:
			cancelCurrentTask();
			break;
		case R.id.btn_inspect:
			inspectRemoteFolders();
			break;
		}
	}

	@Override
	public void onToggle(View view, boolean value) {
		switch(view.getId()){
		case R.id.item_auto_backup:
			ViewSettingItemToggle toggle = (ViewSettingItemToggle)view;
			// Undoes the tap at once: the toggle only changes when the service confirms through
			// MSG_AUTO_BACKUP_STARTED or MSG_AUTO_BACKUP_STOPPED.
			toggle.setValue(!value);
			Log.e(TAG, "onToggle:!value " + !value);
			try {
				boolean autoBackup = backupService.getIsInAutoBackup(getType());
				Log.i(TAG, "auto backup " + (autoBackup ? "on" : 
					("off, and trying to turn it " + (value ? "on" : "off"))));
				// A request is sent only when it would change the state; if the service already
				// matches the requested value, the toggle is set to that value directly.
				if(autoBackup && !value){
					backupService.stopAutoBackup(getType());
				}else if(!autoBackup && value){					
					backupService.startAutoBackup(getType());
				}else{
					toggle.setValue(autoBackup);
					Log.e(TAG, "onToggle:setValue " + autoBackup);
				}
			} catch (RemoteException e) {
				Log.i(TAG, "remote error occurred while turning it " + (value ? "on" : "off"));
			}
			// Every tap, whether or not a request was sent, disables the toggle, so further taps
			// within 2000 ms are ignored.
			item_auto_backup.setEnabled(false);
			mHandler.sendEmptyMessageDelayed(MSG_ENABLE_TOGGLE, ENABLE_INTERVAL);
			break;
		}

	}
	
	@Override
	public void onNavigated(View view) {
		switch(view.getId()){
		case R.id.item_select_folder:
			selectFolders();
			break;
		}
	}

	protected void startFullBackup(){
		// Disabled before any check; if the service is gone or already backing up, no request is
		// sent and the button stays disabled until onBackupFinished or refreshServiceState enables
		// it.
		btn_start.setEnabled(false);
		if(backupService != null && backupService.asBinder().isBinderAlive()){
			Log.e(TAG, "startFullBackup: "+" ACTIVITY_BACKUP");
			try {					
				if(!backupService.getIsInBackup(getType())){
					Log.e(TAG, "doFullBackup: "+" ACTIVITY_BACKUP");
					backupService.doFullBackup(getType());
				}				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Key for this screen's backup type, passed to every service call and to listener registration
	 * and removal.
	 */
	abstract int getType();	
	protected abstract void initView();
	protected abstract void initActionBar();
	protected abstract void showBackupFolders();
	protected abstract boolean checkBackupFolders();
	protected abstract void inspectRemoteFolders();
	protected abstract void selectFolders();	
	protected abstract void saveBackupFolders(HashMap<String, String> backupFolderInfo);
}
