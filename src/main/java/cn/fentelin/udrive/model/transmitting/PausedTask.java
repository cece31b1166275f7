/*
 * Wraps an existing task as a paused copy that can later be resumed. The copy constructor carries
 * over direction, timing, transmitted and completed sizes, the queue of pending sub-files and the
 * session fields, and forces status to 7. reset() clears the pause flag and sets status back to 0.
 * start() checks both servers like a normal task but always asks transmit to resume.
 */
package cn.fentelin.udrive.model.transmitting;

import android.util.Log;

public class PausedTask extends MyAbsTask {

    private static final String TAG = "PausedTask";

    public PausedTask(MyAbsTask task) {
        super(task);
        this.pauseFlag = false;
        this.direction = task.getDirection();

        this.initialTime = task.getInitialTime();
        this.startTime = task.getStartTime();
        this.finishTime = task.getFinishedTime();
        this.duration = task.getDuration();
        this.totalTransmittedSize = task.getTotalTransmittedSize();
        this.completedFilesSize = task.getCompletedFilesSize();
        // Status is set to 7 regardless of the wrapped task's status. Queued sub-files are
        // appended so a resumed run still has the remaining entries.
        this.status = 7;
        this.subFileToTransQueue.addAll(task.getSubFileToTransQueue());

        this.sessionId = task.getSessionId();
        this.sessionTime = task.getSessionTime();
    }

    @Override
    public void reset() {
        this.pauseFlag = false;
        this.status = 0;
    }

    @Override
    public void start(){
        if((srcServer == null) || (destServer == null)) {
            setStatus(105);
            return;
        }
        initialTime = System.currentTimeMillis();
        prepare();
        Log.e("PausedTask", "PausedTask start--->" + ":" + fileName);
        int result = srcServer.transmit(this, true);
        Log.e("PausedTask", "PausedTask result--->" + result + ":" + fileName);
        setStatus(result);
    }
}
