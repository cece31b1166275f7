/*
 * Callbacks for the progress of one transfer, plus onShouldPause, through which the listener can
 * ask for a pause.
 */
package cn.fentelin.unetworking.transport.model.server;

public interface TransmissionListener {
	public void onBegin(long fileSize);
	public void onTransmit(long current,long all);
	public void onFinish(long currentRemainBytes);
	public boolean onShouldPause();
}
