/*
 * Static device checks: whether a network is active and connected, and whether a view is on
 * screen; a missing network or a null view gives false rather than an exception.
 */
package com.draviza.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class DeviceUtils {

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // Shown: attached to a window, with the view and all its parents visible.
    public static boolean isViewVisible(View view) {
        return view != null && view.isShown();
    }
}
