/*
 * Stand-in for OkGo's callback base (see com.lzy.okgo.OkGo): convertResponse turns the okhttp
 * reply into the result; onSuccess is required, the other hooks do nothing unless overridden.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import okhttp3.Request;

public abstract class AbsCallback<T> {
    public void onStart(Request request) {
    }

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
        Throwable exception = response.getException();
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    public void onFinish() {
    }

    public abstract T convertResponse(okhttp3.Response response) throws Throwable;
}
