/*
 * Holds one lazily created OkHttp client with a 12 MiB response cache in the app cache directory,
 * shared through getInstance.
 */
package com.britefen.app.http;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;

public class ServiceClient {

    private static ServiceClient  instance = null;
    OkHttpClient client;
    private ServiceClient(Context context) throws IOException {
        client = new OkHttpClient();
        int cacheSize = 12 * 1024 * 1024; // 12 MiB
        Cache cache = new Cache(context.getCacheDir(), cacheSize);
        client.setCache(cache);
    }

    public static ServiceClient getInstance(Context context){
        // If construction throws, the error is printed, instance stays null and is returned, and
        // the next call tries to build it again.
        if(instance == null)
        try {
            instance = new ServiceClient(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
