package com.tordezo.coolchat.http;

import com.tordezo.coolchat.http.entity.Result;

/**
 * Receives the events of one ApiClient request; only onSuccess must be written.
 */
public abstract class Callback<T> {

    public void onStart() {
    }

    public void onFinish() {
    }

    /**
     * An HTTP error or a transport failure; business refusals arrive in onSuccess with a non-zero
     * code.
     */
    public void onFailure(int statusCode, String responseString, Throwable throwable) {
    }

    public abstract void onSuccess(Result<T> result);
}
