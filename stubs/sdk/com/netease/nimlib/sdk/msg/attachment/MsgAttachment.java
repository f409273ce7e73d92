/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk), which no registry serves; see
 * NimCore for what it does.
 */
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
}
