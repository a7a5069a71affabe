package com.mivorio.dev658544.app673735;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which ad networks are on, as the resource R.array.ad_networks_on names them. AdHelper reads it
 * before it creates the ad helpers.
 */
public final class AdSettings {
    private static AdSettings instance;
    final Set<String> enabledNetworks = new HashSet<>();

    private AdSettings() {
    }

    static void init(Context context) {
        if (instance == null) {
            instance = new AdSettings();
            Collections.addAll(instance.enabledNetworks, context.getResources().getStringArray(R.array.ad_networks_on));
        }
    }

    public static AdSettings getInstance() {
        return instance;
    }

    public boolean isNetworkEnabled(String network) {
        return enabledNetworks.contains(network);
    }
}
