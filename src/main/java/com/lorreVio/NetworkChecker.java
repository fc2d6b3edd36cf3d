package com.lorreVio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Conditions for caching and downloading. Callers pass no Context, so the application context is
 * kept here, set by AudioCacheService when it is created.
 */
public final class NetworkChecker
{
    static Context appContext;

    private NetworkChecker()
    {
    }

    static void setContext(Context context)
    {
        appContext = (context != null) ? context.getApplicationContext() : null;
    }

    /** True when a network is connected, or when there is no context to ask yet */
    public static boolean isNetworkAvailable()
    {
        Context context = appContext;
        if (context == null) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** True when the cache directory can be read (it is made when missing) */
    public static boolean isCachingAllowed()
    {
        File dir = new File(AudioCacheMap.cacheDirectory());
        return dir.isDirectory() ? dir.canRead() : dir.mkdirs();
    }

    /** Downloading needs both a usable cache directory and a network */
    public static boolean isDownloadingAllowed()
    {
        return isCachingAllowed() && isNetworkAvailable();
    }
}
