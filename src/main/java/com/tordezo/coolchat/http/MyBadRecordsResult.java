/*
 * Response entity whose JSON "data" field is parsed into a MyBadRecordsResultInfo.
 */
package com.tordezo.coolchat.http;

import com.tordezo.coolchat.http.entity.BaseEntity;
import com.google.gson.annotations.SerializedName;

public class MyBadRecordsResult extends BaseEntity {
    @SerializedName("data")
    public MyBadRecordsResultInfo data;
}
