/*
 * Turns a server kick-off command into an app event. The constructor registers a call handler with
 * SocketService for the login service's kick command. When that command arrives, the handler posts
 * a KickOffEvent(1) on the default EventBus. init builds an instance and stores it in the static
 * field, and stop unregisters the handler through that stored instance.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;

import com.tordezo.coolchat.im.entity.LoginEvents;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.service.SocketService;

import de.greenrobot.event.EventBus;

public class KickoffHandler {

    private Context context;

    private SocketService socketService;

    private static KickoffHandler instance;

    /**
     * Each call creates a new handler and replaces the stored instance; stop acts only on the
     * latest one.
     */
    public static void init(Context context, SocketService socketService) {
        instance = new KickoffHandler(context, socketService);
    }

    public static void stop() {
        if (instance != null) {
            instance.release();
        }
    }

    public KickoffHandler(Context context, SocketService socketService) {
        this.context = context;
        this.socketService = socketService;
        // With a null service nothing is registered, and release later does nothing.
        if(socketService != null){
            socketService.registerCallHandler(IMHeader.cTypeCode(
                    ProtoConstants.SID_LOGIN, ProtoConstants.CID_KICK), kickoffHandler);
        }
    }

    public void release() {
        if(socketService != null){
            // Removal goes by type code alone, so whatever handler is registered for this command
            // is removed.
            socketService.unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_LOGIN, ProtoConstants.CID_KICK));
        }
    }

    // posts a kick-off event when the server sends the kick-off command
    private SocketConnectionController.CallHandler kickoffHandler = new SocketConnectionController.CallHandler() {
        @Override
        public void onHandle(IMHeader header, DataBuffer dataBuffer) {
            // The header and payload are not read; every kick command posts the same event.
            EventBus.getDefault().post(new LoginEvents.KickOffEvent(1));
        }
    };

}
