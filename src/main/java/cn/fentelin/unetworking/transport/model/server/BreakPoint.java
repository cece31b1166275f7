/*
 * Stop flag for searches: each isShouldBreak call asks the subclass's checkShouldBreak again and
 * stores the answer in a volatile field.
 */
package cn.fentelin.unetworking.transport.model.server;

public abstract class BreakPoint {
    private volatile boolean shouldBreak = false;


    public BreakPoint() {

    }

    public final boolean isShouldBreak() {
        shouldBreak = checkShouldBreak();
        return shouldBreak;
    }

    public abstract boolean checkShouldBreak();

}
