/*
 * Stand-in for the NetEase IM SDK's audio recorder types (com.netease.nimlib.sdk.media.record),
 * which no registry serves.
 */
package com.netease.nimlib.sdk.media.record;

public enum RecordType {
    AAC
}
