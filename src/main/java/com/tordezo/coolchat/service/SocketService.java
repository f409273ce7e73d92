/*
 * Exposes the process-wide SocketConnectionController to bound clients. onCreate takes the
 * controller singleton, first initialising it with the Application if it does not exist yet.
 * Clients reach the service through the binder's getService, then send packets or register
 * handlers for packet codes. Each call is forwarded to the controller while the service holds it.
 * After onDestroy clears the reference, sends fail at once through their callback and handler
 * calls are ignored.
 */
package com.tordezo.coolchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.support.annotation.Nullable;

import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.BasePacket;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;

public class SocketService extends Service {

    private SocketConnectionController socketConnectionController;

    public SocketService() {
    }

    @Nullable
    @Override
    public SocketServiceBinder onBind(Intent intent) {
        // Each bind gets a new binder, and getService returns this instance, so it only serves
        // clients in the same process.
        return new SocketServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When instance() returns null the controller was never initialised, so init runs with the
        // Application and the lookup is repeated.
        if (null == socketConnectionController) {
            socketConnectionController = SocketConnectionController.instance();
            if (null == socketConnectionController) {
                SocketConnectionController.init(getApplication());
                socketConnectionController = SocketConnectionController.instance();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This drops only this service's reference; the shared controller is not closed here.
        socketConnectionController = null;
    }

    public void send(BasePacket reqPacket, SocketConnectionController.CallBack callBack) {
        if (null != socketConnectionController) {
            // This overload passes no timeout; the one below hands timeOfOut to the controller.
            socketConnectionController.send(reqPacket, callBack);
        } else {
            // The callback must not be null, because the error is reported through it at once, on
            // the caller's thread.
            callBack.onError(ProtoConstants.CODE_SOCKET_NOT_READY, "serverConnectionManager == null");
        }
    }

    public void send(BasePacket reqPacket, SocketConnectionController.CallBack callBack, int timeOfOut) {
        if (null != socketConnectionController) {
            socketConnectionController.send(reqPacket, callBack, timeOfOut);
        } else {
            callBack.onError(ProtoConstants.CODE_SOCKET_NOT_READY, "serverConnectionManager == null");
        }
    }

    public void registerCallHandler(int packetCode, SocketConnectionController.CallHandler callHandler) {
        if (null != socketConnectionController) {
            // The handler is registered with the controller under packetCode; when no controller
            // is held, registration is skipped silently.
            socketConnectionController.registerCallHandler(packetCode, callHandler);
        }
    }

    public void unregisterCallHandler(int packetCode) {
        if (null != socketConnectionController) {
            socketConnectionController.unregisterCallHandler(packetCode);
        }
    }

    public class SocketServiceBinder extends Binder {

        public SocketService getService() {
            return SocketService.this;
        }
    }

}
