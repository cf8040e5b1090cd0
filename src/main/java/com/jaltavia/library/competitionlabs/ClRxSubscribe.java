/*
 * Adapts an RxJava Observer into two callbacks: non-null items go to the abstract onSuccess, and
 * every error ends in onFailed with an ErrorBean. For HTTP errors the error body is parsed with
 * Gson into ErrorDataBean, and its nested error is passed on. Every other throwable leads to an
 * empty ErrorBean. By default onFailed calls onComplete, so failures also reach the completion
 * hook.
 */
package com.jaltavia.library.competitionlabs;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.jaltavia.library.model.ErrorBean;
import com.jaltavia.library.model.ErrorDataBean;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

import retrofit2.HttpException;

/**
 * rxjavaMvp：订阅者
 */

public abstract class ClRxSubscribe<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onNext(T baseResponse) {
        // Null items are skipped, so onSuccess is never called with null.
        if (baseResponse != null) {
            onSuccess(baseResponse);
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            try {
                // The body is read once as a string and reused for both parses below; a read
                // failure lands in the IOException catch.
                String errorBody = httpException.response().errorBody().string();
                ErrorDataBean errorDataBean = new Gson().fromJson(errorBody, ErrorDataBean.class);

                ErrorBean errorBean = null;
                // Gson returns null for an empty body, so the nested error is read only when
                // parsing produced an object.
                if (null != errorDataBean) {
                    errorBean = new Gson().fromJson(errorBody, ErrorDataBean.class).getError();
                }
                // Falls back to an empty bean when the JSON has no error field, so onFailed always
                // gets a non-null argument.
                if (errorBean == null) {
                    errorBean = new ErrorBean();
                }
                onFailed(errorBean);

            } catch (IllegalStateException | JsonSyntaxException | IOException es) {
                // Malformed JSON or an unreadable body still reports a failure, with an empty
                // ErrorBean.
                es.printStackTrace();
                onFailed(new ErrorBean());
            }
        } else if (e instanceof JsonParseException || e instanceof JSONException) {
            // The non-HTTP branches, including the final else, all pass a new empty ErrorBean.
            onFailed(new ErrorBean());
        } else if (e instanceof ConnectException) {
            onFailed(new ErrorBean());
        } else if (e instanceof UnknownHostException) {
            onFailed(new ErrorBean());
        } else if (e instanceof SSLHandshakeException) {
            onFailed(new ErrorBean());
        } else if (e instanceof ConnectTimeoutException) {
            onFailed(new ErrorBean());
        } else if (e instanceof SocketTimeoutException) {
            onFailed(new ErrorBean());
        } else {
            onFailed(new ErrorBean());
        }

    }


    /**
     * The default only signals completion; a subclass that overrides this chooses whether to keep
     * that call.
     */
    protected void onFailed(ErrorBean errorBean) {
        onComplete();
    }

    /**
     * 成功执行
     *
     * @param t t
     */
    protected abstract void onSuccess(T t);

}
