/*
 * Empty marker event type that carries no data.
 */
package com.tordezo.coolchat.im.entity;

public class CallingOverEvent {
}
