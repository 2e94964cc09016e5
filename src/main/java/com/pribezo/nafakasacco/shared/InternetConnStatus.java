package com.pribezo.nafakasacco.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Each call to Connecting asks the
 * ConnectivityManager afresh, so one instance can be checked again later.
 */
public class InternetConnStatus {

    private Context mContext;

    public InternetConnStatus(Context context) {
        mContext = context;
    }

    /** True when the active network is connected. */
    public boolean Connecting() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
