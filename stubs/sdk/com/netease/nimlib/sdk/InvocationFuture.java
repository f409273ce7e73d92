/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk), which no registry serves; see
 * NimCore for what it does.
 */
package com.netease.nimlib.sdk;

/**
 * The result of an asynchronous call, handed to its callback on the main thread.
 */
public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
