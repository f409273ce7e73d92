/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk), which no registry serves; see
 * NimCore for what it does.
 */
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
