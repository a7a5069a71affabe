package com.mivorio.dev658544.app673735;

public final class AppConfig {

    /**
     * INSTANCE is built lazily, when Holder is first initialized.
     */
    static final class Holder {
        public static final AppConfig INSTANCE = new AppConfig();
    }
    private AppConfig() {}
}
