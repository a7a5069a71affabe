package com.mivorio.dev658544.app673735;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the cache may use the network: to download, and to count cached files as present.
 * Both answer "a network is connected". init is called from the screens' onCreate.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isAvailable() {
        return isConnected();
    }

    public static boolean isAutoDownloadEnabled() {
        return isConnected();
    }

    private static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
