/*
 * Parses a whole older-layer response, with code and message from BaseEntity and the payload in
 * data.
 */
package com.tordezo.coolchat.http.entity;

public class PaymentInfoResult extends BaseEntity {

    private PaymentInfo data;

    public PaymentInfo getData() {
        return data;
    }
}
