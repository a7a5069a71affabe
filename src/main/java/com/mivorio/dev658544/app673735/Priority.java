package com.mivorio.dev658544.app673735;

/**
 * Order of the ad helpers: the higher value is tried first. NONE is 0, the value the banner
 * placeholders return.
 */
public final class Priority {
    public static final int NONE = 0;
    public static final int NETWORK = 1;

    private Priority() {
    }
}
