/*
 * Stand-in for the Ping++ payment screen (com.pingplusplus.android.PaymentActivity), which no
 * registry serves and which billing needs. It takes the charge and answers that nothing was paid:
 * RESULT_OK with "pay_result" = "cancel".
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", "cancel");
        setResult(RESULT_OK, result);
        finish();
    }
}
