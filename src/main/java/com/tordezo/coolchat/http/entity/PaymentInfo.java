/*
 * Payee details read from the real_name and paypal_account keys and writable through setters.
 */
package com.tordezo.coolchat.http.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Where a teacher's income is paid.
 */
public class PaymentInfo {

    @SerializedName("real_name")
    private String realName;
    @SerializedName("paypal_account")
    private String paypalAccount;

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getPaypalAccount() {
        return paypalAccount;
    }

    public void setPaypalAccount(String paypalAccount) {
        this.paypalAccount = paypalAccount;
    }

    /**
     * True only when both fields are null or empty. One filled field is enough to count as set,
     * for example a name with no account.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(realName) && TextUtils.isEmpty(paypalAccount);
    }
}
