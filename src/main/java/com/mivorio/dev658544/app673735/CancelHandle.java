package com.mivorio.dev658544.app673735;

/**
 * Lets one thread ask a job running on another to stop.
 */
public interface CancelHandle {
    void cancel();

    boolean isCancelled();
}
