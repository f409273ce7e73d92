/*
 * Marker annotation kept only in source and dropped when compiled.
 */
package com.tordezo.coolchat.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)

public @interface MessageType {
}
