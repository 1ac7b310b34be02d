// A small stand-in for OkGo's base Request (see com.lzy.okgo.OkGo): a tagged OkHttp call run
// either blocking or with a callback whose methods run on the main thread.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class Request<T, R extends Request> {

    private final String url;
    private final String method;
    private Object tag;

    protected Request(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    private Call newCall() {
        return OkGo.getInstance().getOkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(url).method(method, null).tag(tag).build());
    }

    /** Runs the request on the calling thread; the caller closes the response. */
    public okhttp3.Response execute() throws IOException {
        return newCall().execute();
    }

    /**
     * Runs the request in the background: onStart, then onSuccess with the converted body (a
     * response that is not 2xx is an error) or onError, then onFinish, all on the main thread.
     */
    public void execute(AbsCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> callback.onStart(this));
        Call call;
        try {
            call = newCall();
        } catch (RuntimeException e) {
            main.post(() -> finish(callback, Response.error(e)));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> finish(callback, Response.error(e)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                Response<T> result;
                try (okhttp3.Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    result = Response.success(callback.convertResponse(r));
                } catch (Throwable e) {
                    result = Response.error(e);
                }
                Response<T> done = result;
                main.post(() -> finish(callback, done));
            }
        });
    }

    private static <T> void finish(AbsCallback<T> callback, Response<T> response) {
        if (response.getException() == null) {
            callback.onSuccess(response);
        } else {
            callback.onError(response);
        }
        callback.onFinish();
    }
}
