/*
 * Lazily created, process-wide singleton that reports whether the active network is connected.
 * getInstance is synchronized, so concurrent first calls create one instance, and the context
 * passed on any later call is ignored.
 */
package com.app.slh.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class OnlineStatus {

    private static OnlineStatus instance;
    private final Context context;

    private OnlineStatus(Context context) {
        // The application context lives as long as the process, so the singleton does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized OnlineStatus getInstance(Context context) {
        if (instance == null)
            instance = new OnlineStatus(context);
        return instance;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
