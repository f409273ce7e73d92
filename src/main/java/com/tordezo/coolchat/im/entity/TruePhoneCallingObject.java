/*
 * Empty type whose instances carry no data, only their type.
 */
package com.tordezo.coolchat.im.entity;

public class TruePhoneCallingObject {
}
