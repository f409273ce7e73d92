package com.tordezo.coolchat.http;

import com.loopj.android.http.RequestParams;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

/**
 * Adds what every request of the older HTTP layer carries.
 */
public class HttpParamsTuner {

    /**
     * With idHeaderNeeded the request carries the logged-in user's token, as ApiClient's requests
     * do. No signature is computed here: encryptType names one, but its key is not in this copy.
     */
    public static void tune(boolean idHeaderNeeded, RequestParams params, String encryptType) {
        if (idHeaderNeeded) {
            params.put("token", CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken());
        }
    }
}
