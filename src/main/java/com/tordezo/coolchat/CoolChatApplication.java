/*
 * Runs once when the process starts. It reads the server address, socket host and port from
 * resources into ApiClient, AsyncHttpClientUtil and ProtoConstants. It then starts the socket,
 * login, reconnect, keep-alive and connectivity managers, the IM client, image loading, logging
 * and language. Last it binds SocketService: once the binding connects, the push handlers are
 * registered on that service, and if it drops, the kick-off and teacher handlers are stopped.
 * getApplication returns null until onCreate has run.
 */
package com.tordezo.coolchat;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tordezo.coolchat.activity.MessageSkipActivity;
import com.tordezo.coolchat.controller.LogController;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.im.manager.AliveManager;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.manager.ReConnectManager;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.message.NimClientProxy;
import com.tordezo.coolchat.service.SocketService;
import com.tordezo.coolchat.system.ConnectivityChangeManager;
import com.tordezo.coolchat.utils.KickoffHandler;
import com.tordezo.coolchat.utils.LanguageUtil;
import com.tordezo.coolchat.utils.NotifyHandler;
import com.tordezo.coolchat.utils.NotifyReviewHandler;
import com.tordezo.coolchat.utils.TeacherGotStudentHandler;

/**
 * The process's application: it points the HTTP and socket clients at the server set in
 * res/values/server.xml, starts the managers of the socket link and the IM client, and binds
 * SocketService to register the handlers of the server's pushes.
 */
public class CoolChatApplication extends Application {

    /**
     * Set first in onCreate so the managers started below, and any screen later, can reach the
     * application through getApplication.
     */
    private static CoolChatApplication application;

    public static CoolChatApplication getApplication() {
        return application;
    }

    private final ServiceConnection socketServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SocketService service = ((SocketService.SocketServiceBinder) binder).getService();
            KickoffHandler.init(CoolChatApplication.this, service);
            TeacherGotStudentHandler.init(CoolChatApplication.this, service);
            // Each handler is keyed by the code IMHeader.cTypeCode builds from the system-notify
            // service id and a command, so plain notifications and review notifications reach
            // different handlers.
            service.registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_SYS_NOTIFY, ProtoConstants.NOTIFY_MESSAGE),
                    new NotifyHandler(CoolChatApplication.this));
            service.registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_SYS_NOTIFY, ProtoConstants.NOTIFY_MESSAGE_REVIEW),
                    new NotifyReviewHandler(CoolChatApplication.this));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the connection to the service is lost. The two handlers stopped here are
            // set up again by onServiceConnected if the binding comes back.
            KickoffHandler.stop();
            TeacherGotStudentHandler.stop();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        CurrentUserManager.instance(this);

        String baseUrl = getString(R.string.server_base_url);
        ApiClient.getInstance().init(this, baseUrl);
        AsyncHttpClientUtil.init(this, baseUrl);
        // The socket host and port are kept in static fields of ProtoConstants rather than passed
        // to a client, and they are set before the socket managers below are initialised.
        ProtoConstants.serverIp = getString(R.string.server_host);
        ProtoConstants.serverPort = getResources().getInteger(R.integer.server_socket_port);

        SocketConnectionController.init(this);
        LoginManager.init(this);
        ReConnectManager.init(this);
        AliveManager.init();
        ConnectivityChangeManager.init(this);

        NimClientProxy.setNimAppKey(getString(R.string.nim_app_key));
        Client.getInstance().notificationConfig(MessageSkipActivity.class, R.mipmap.ic_small_icon);
        Client.getInstance().init(this);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Logging follows the manifest's debuggable flag, so a build where that flag is clear
        // passes false.
        LogController.init(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        LogController.clean(this);
        LanguageUtil.chooseLanguage(this, LanguageUtil.getConfigLocale());

        // BIND_AUTO_CREATE creates SocketService if it is not running. Nothing in this class
        // unbinds it, so the binding lasts as long as the process.
        bindService(new Intent(this, SocketService.class), socketServiceConnection, BIND_AUTO_CREATE);
    }
}
