// Stand-in for okhttputils' Callback (not served by the registry): parses a response off the main thread and hears
// the outcome on it.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /** Download progress (0..1 of total bytes), on the main thread; nothing by default. */
    public void inProgress(float progress, long total, int id) {
    }
}
