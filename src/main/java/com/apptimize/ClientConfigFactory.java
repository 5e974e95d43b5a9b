/*
 * Reads the app key from the application's manifest meta-data and stores it in the given config,
 * which is returned in every case.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Completes a ClientConfig from the app's manifest: the app key in its meta-data. */
final class ClientConfigFactory {
    static final String APP_KEY = "com.apptimize.APP_KEY";

    private ClientConfigFactory() {
    }

    static ClientConfig build(Context context, ClientConfig config) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An absent key leaves any app key already set on the config untouched.
            if (info.metaData != null && info.metaData.getString(APP_KEY) != null) {
                ClientConfig.setAppKey(config, info.metaData.getString(APP_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is logged, not thrown, so build() does not fail for this
            // reason.
            Log.warn(AppEnvironment.tag, "no package info", e);
        }
        return config;
    }
}
