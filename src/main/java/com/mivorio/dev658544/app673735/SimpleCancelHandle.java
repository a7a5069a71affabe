/*
 * Cancel flag: cancel sets it, isCancelled polls it, and volatile lets other threads see the set.
 */
package com.mivorio.dev658544.app673735;

public class SimpleCancelHandle implements CancelHandle {
    private volatile boolean cancelled;

    public SimpleCancelHandle() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
