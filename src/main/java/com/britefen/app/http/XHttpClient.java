/*
 * Wraps one lazily built Apache caching HTTP client, created on the first synchronized getInstance
 * call, and sends JSON POST and GET requests through it. The relative-path methods prefix a fixed
 * HTTPS API host and, when given a key, add an X-Auth-Token header; the full-URL GET sends its
 * argument unchanged. Every method catches any exception, prints it and returns null, so callers
 * must check the result.
 */
package com.britefen.app.http;

import android.content.Context;
import android.util.Log;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.cache.CacheResponseStatus;
import org.apache.http.client.cache.HttpCacheContext;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class XHttpClient {

    CloseableHttpClient cachingClient;
    private static XHttpClient xHttpClient;

    /**
     * Synchronized so concurrent first calls build only one client; the context is read only for
     * its cache directory during construction.
     */
    public static synchronized XHttpClient getInstance(Context applicationContext){
        if(xHttpClient == null) {
            xHttpClient = new XHttpClient(applicationContext);
        }
        return xHttpClient;
    }

    private XHttpClient(Context applicationContext){
        // The pool allows 200 connections overall and 50 to any single host route.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(50);

        SSLContext sslContext = SSLContexts.createSystemDefault();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslContext);

        // The cache keeps at most 1000 entries and stores only responses whose bodies are at most
        // 100000 bytes.
        CacheConfig cacheConfig = CacheConfig.custom()
                .setMaxCacheEntries(1000)
                .setMaxObjectSize(100000)
                .build();
        // Connect and socket-read timeouts are both 10000 ms, that is 10 seconds, for every
        // request.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(10000)
                .setSocketTimeout(10000)
                .build();

        // Create a new builder for a caching client:
        cachingClient = CachingHttpClients.custom()
                .setCacheConfig(cacheConfig)
                .setCacheDir(applicationContext.getCacheDir())
                .setDefaultRequestConfig(requestConfig)
                .setSSLSocketFactory(sslsf)
                .setMaxConnPerRoute(50)
                .setMaxConnTotal(200)
                .setConnectionManager(cm)
                .build();
    }

    /**
     * Builds a POST to the API host plus url with JSON content and accept headers; a null json
     * sends no body. The returned response is unread, so the caller consumes and closes it.
     */
    public HttpResponse executeHttpPostRequest(String url, String json, String apiKey) {
        Log.d("http", "url request https://api.chatservice.example"+url);
        HttpPost httpPost = new HttpPost("https://api.chatservice.example"+url);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept", "application/json");
        if(apiKey != null){
            httpPost.addHeader("X-Auth-Token", apiKey);
        }
        CloseableHttpResponse response = null;
        try {
            if(json!=null) {
                // Encodes the body as UTF-8 and also sets the entity's own content type to JSON.
                StringEntity entity = new StringEntity(json, "UTF-8");
                entity.setContentType("application/json");
                httpPost.setEntity(entity);
            }
            response = cachingClient.execute(httpPost, HttpCacheContext.create());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends a GET with an optional auth key and prints to standard output how the cache served it:
     * from the cache, from the caching module, from the origin, or after revalidation.
     */
    public HttpResponse executeHttpGetRequest(String url, String apiKey) {
        Log.d("http", "url request https://api.chatservice.example"+url);
        HttpGet httpGet = new HttpGet("https://api.chatservice.example"+url);
        if(apiKey != null){
            httpGet.addHeader("X-Auth-Token",apiKey);
        }
        HttpResponse response = null;
        // Each request has its own context, which reports how that response was served by the cache
        HttpCacheContext context = HttpCacheContext.create();
        try {
            response = cachingClient.execute(httpGet, context);
            CacheResponseStatus responseStatus = context.getCacheResponseStatus();
            switch (responseStatus) {
                case CACHE_HIT:
                    System.out.println("A response was generated from the cache with " +
                            "no requests sent upstream");
                    break;
                case CACHE_MODULE_RESPONSE:
                    System.out.println("The response was generated directly by the " +
                            "caching module");
                    break;
                case CACHE_MISS:
                    System.out.println("The response came from an upstream server");
                    break;
                case VALIDATED:
                    System.out.println("The response was generated from the cache " +
                            "after validating the entry with the origin server");
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Requests url exactly as given, with no auth header and no cache status report; each call
     * uses a fresh cache context.
     */
    public HttpResponse executeHttpGetRequest(String url) {
        Log.d("http", "url request https://api.chatservice.example"+url);
        HttpGet httpGet = new HttpGet(url);
        CloseableHttpResponse response = null;
        try {
            response = cachingClient.execute(httpGet, HttpCacheContext.create());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }

}
