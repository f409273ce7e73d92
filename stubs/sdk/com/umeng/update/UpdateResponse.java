/*
 * Stand-in for the UMeng update SDK's check result (com.umeng.update), which no registry serves.
 */
package com.umeng.update;

public class UpdateResponse {
    public String version;
    public String updateLog;
}
