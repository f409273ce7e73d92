/*
 * Stand-in for the UMeng update SDK's listener (com.umeng.update), which no registry serves.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
