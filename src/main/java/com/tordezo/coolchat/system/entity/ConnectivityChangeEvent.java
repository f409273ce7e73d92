/*
 * An empty marker event posted on the EventBus whenever connectivity changes.
 */
package com.tordezo.coolchat.system.entity;

public class ConnectivityChangeEvent {

    public ConnectivityChangeEvent() {
    }
}
