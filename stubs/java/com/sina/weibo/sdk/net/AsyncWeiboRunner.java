// Stand-in for the Weibo SDK: runs an API request over HTTP and reports it on the main thread.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rendavan.http.OkHttpClientService;
import com.sina.weibo.sdk.exception.WeiboException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class AsyncWeiboRunner {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

    public AsyncWeiboRunner(Context context) {
    }

    /** httpMethod "POST" sends the parameters as a form, anything else as a GET query. */
    public void requestAsync(String url, WeiboParameters params, String httpMethod, final RequestListener listener) {
        String query = params == null ? "" : params.encode();
        Request.Builder builder = new Request.Builder();
        if ("POST".equalsIgnoreCase(httpMethod)) {
            builder.url(OkHttpClientService.serverUrl(url)).post(RequestBody.create(FORM, query));
        } else {
            builder.url(OkHttpClientService.serverUrl(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query));
        }
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliver(listener, null, new WeiboException(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    deliver(listener, body, null);
                } else {
                    deliver(listener, null, new WeiboException(body));
                }
            }
        });
    }

    private static void deliver(final RequestListener listener, final String body, final WeiboException error) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onComplete(body);
                } else {
                    listener.onWeiboException(error);
                }
            }
        });
    }
}
