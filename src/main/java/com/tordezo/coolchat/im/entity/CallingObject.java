/*
 * Empty class with no fields or methods; it carries no data.
 */
package com.tordezo.coolchat.im.entity;

public class CallingObject {
}
