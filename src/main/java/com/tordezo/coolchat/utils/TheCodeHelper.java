package com.tordezo.coolchat.utils;

/**
 * getMessageString returns an empty string for any code.
 */
public class TheCodeHelper {

    public String getMessageString(int messageCode) {
        String strMessage = "";

        return strMessage;
    }
}
