/*
 * Reads the Google advertising ID on a new background thread and hands it to a listener; any
 * exception during the read is logged and reported as null.
 */
package com.ng.apps.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceUtil {

    public interface OnDeviceIdsRead {
        void onGoogleAdIdRead(String googleAdId);
    }

    /**
     * 在子线程读取 google 广告 id（不能在主线程读取），读取失败时回调 null
     */
    public static void getGoogleAdId(final Context context, final OnDeviceIdsRead listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String googleAdId = null;
                try {
                    googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    LogUtil.e("read googleAdId error: " + e.getMessage());
                }
                // This runs on the background thread rather than the main thread, and the listener
                // must not be null.
                listener.onGoogleAdIdRead(googleAdId);
            }
        }).start();
    }
}
