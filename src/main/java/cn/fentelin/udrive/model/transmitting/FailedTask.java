/*
 * Retries a copied failed transfer: reset clears only the pause flag and status, keeping the
 * sizes, and start requires both servers (otherwise status 105) and always calls transmit with the
 * resume flag set.
 */
package cn.fentelin.udrive.model.transmitting;

public class FailedTask extends MyAbsTask {
    public FailedTask(MyAbsTask task) {
        super(task);
    }

    @Override
    public void reset() {
        pauseFlag = false;
        status = 0;
    }

    @Override
    public void start() {
        if ((srcServer == null) || destServer == null) {
            this.setStatus(105);
            return;
        }
        initialTime = System.currentTimeMillis();
        prepare();
        int result = srcServer.transmit(this, true);
        setStatus(result);
    }
}
