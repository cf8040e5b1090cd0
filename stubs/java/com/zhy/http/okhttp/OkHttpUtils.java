// Stand-in for okhttputils (not served by the registry): GET requests over OkHttp whose results reach the callback on
// the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;
import com.zhy.http.okhttp.callback.Callback;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpUtils {
    private static OkHttpClient client = new OkHttpClient();
    private static Handler mainHandler;

    /** As okhttputils' initClient: the client that every later request uses. */
    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static synchronized void runOnMain(Runnable runnable) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    public static final class GetBuilder {
        private String url;
        private final Headers.Builder headers = new Headers.Builder();

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public GetBuilder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).headers(headers.build()).get().build());
        }
    }

    public static final class RequestCall {
        /**
         * Every callback gets id 0 in this stub because this GetBuilder has no id setter, unlike
         * okhttputils, whose builders pass on the id they were given.
         */
        private static final int ID = 0;
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        /** Runs on OkHttp's threads; the callback parses the body there, then hears the outcome on the main thread. */
        public <T> void execute(Callback<T> callback) {
            // Only onError and onResponse reach the callback in this stub, whereas okhttputils
            // also calls its onBefore before sending and its onAfter after each outcome.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnMain(() -> callback.onError(call, e, ID));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        if (!r.isSuccessful()) throw new IOException("HTTP " + r.code() + " for " + r.request().url());
                        T result = callback.parseNetworkResponse(r, ID);
                        runOnMain(() -> callback.onResponse(result, ID));
                    } catch (Exception e) {
                        runOnMain(() -> callback.onError(call, e, ID));
                    }
                }
            });
        }
    }
}
