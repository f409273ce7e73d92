package com.tordezo.coolchat;

import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Result;

/**
 * A Callback that keeps what arrives, for the tests to wait on.
 */
public class Capture<T> extends Callback<T> {

    public Result<T> result;
    public int failureStatus = -1;

    @Override
    public void onSuccess(Result<T> result) {
        this.result = result;
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable throwable) {
        failureStatus = statusCode;
    }

    public boolean done() {
        return result != null || failureStatus != -1;
    }

    /** Waits for the answer and returns it; fails on a transport failure. */
    public Result<T> await() {
        TestHost.waitFor("an HTTP answer", this::done);
        if (result == null) {
            throw new AssertionError("HTTP failure " + failureStatus);
        }
        return result;
    }
}
