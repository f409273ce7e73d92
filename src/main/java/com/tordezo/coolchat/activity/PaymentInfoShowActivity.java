/*
 * Lets a teacher enter or edit the PayPal account and real name used for payment, then sends them
 * to the server. launch puts an existing PaymentInfo's values into intent extras, and setData
 * reads them back to prefill the two fields. On submit, validatePayAccount must pass before a
 * PaymentInfo is built from the current text and sent through ApiClient under the current user's
 * id. The screen closes with a toast only when the server answers with result code 0. onCreate
 * must bind the views before setData and setListeners run, since both use the view fields.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.entity.PaymentInfo;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

public class PaymentInfoShowActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Extra keys written by launch and read by setData; when launched without a PaymentInfo they
     * are absent, getStringExtra gives null and the fields start empty.
     */
    public static final String EXTRA_TEACHER_PAYPAL_ACCOUNT = "teacher_paypal_account";
    public static final String EXTRA_TEACHER_REAL_NAME = "teacher_real_name";

    private EditText mPaypalEdit;
    private EditText mRealNameEdit;
    private TextInputLayout mPaypalWrapper;
    private TextInputLayout mRealnameWrapper;
    private Button mSubmit;


    /**
     * Opens the screen with empty fields, for a teacher who has no payment info yet.
     */
    static void launch(Context context) {
        launch(context, null);
    }

    static void launch(Context context, PaymentInfo paymentInfo) {
        Intent intent = new Intent(context, PaymentInfoShowActivity.class);
        if (paymentInfo != null) {
            intent.putExtra(EXTRA_TEACHER_PAYPAL_ACCOUNT, paymentInfo.getPaypalAccount());
            intent.putExtra(EXTRA_TEACHER_REAL_NAME, paymentInfo.getRealName());
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews has to run first, because setData and setListeners dereference the fields it
        // assigns.
        findViews();
        setData();
        setListeners();
    }

    private void setData() {
        // Hints go on the TextInputLayout wrappers, which float them above the text once the user
        // types.
        mPaypalWrapper.setHint(getString(R.string.set_pay_info_paypal_account));
        mRealnameWrapper.setHint(getString(R.string.set_pay_info_realname));
        Intent intent = getIntent();
        if (intent != null) {
            mPaypalEdit.setText(intent.getStringExtra(EXTRA_TEACHER_PAYPAL_ACCOUNT));
            mRealNameEdit.setText(intent.getStringExtra(EXTRA_TEACHER_REAL_NAME));
        }
    }

    private void setListeners() {
        mSubmit.setOnClickListener(this);
    }

    private void findViews() {
        mPaypalEdit = (EditText) $(R.id.teacher_paypal_account);
        mPaypalWrapper = (TextInputLayout) $(R.id.paypal_account_wrapper);
        mRealNameEdit = (EditText) $(R.id.teacher_real_name);
        mRealnameWrapper = (TextInputLayout) $(R.id.real_name_wrapper);
        mSubmit = (Button) $(R.id.submit);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_payment_int_show;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                updatePaymentInfo();
                break;
        }
    }

    private void updatePaymentInfo() {
        // Nothing is sent unless both fields are non-empty; the text is taken exactly as typed,
        // with no trimming.
        if(validatePayAccount()) {
            PaymentInfo paymentInfo = new PaymentInfo();
            paymentInfo.setPaypalAccount(mPaypalEdit.getText().toString());
            paymentInfo.setRealName(mRealNameEdit.getText().toString());
            ApiClient.getInstance().updateTeacherPaymentInfo(CurrentUserManager.instance(
                    CoolChatApplication.getApplication()).getId(), paymentInfo, new com.tordezo.coolchat.http.Callback() {

                @Override
                public void onSuccess(Result result) {
                    // A null result or any non-zero code leaves the screen open with no message,
                    // so the user can submit again.
                    if (result != null && result.getCode() == 0) {
                        Toast.makeText(PaymentInfoShowActivity.this, R.string.set_pay_info_update_payinfo_succuss, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });

        }
    }

    /**
     * Old errors are cleared first so a corrected field loses its message. Because of the else-if
     * only one error shows per submit: with both fields empty, only the PayPal field is flagged,
     * and the real-name error appears on the next submit.
     */
    private boolean validatePayAccount() {
        boolean pass = true;
        mPaypalWrapper.setErrorEnabled(false);
        mRealnameWrapper.setErrorEnabled(false);
        if (TextUtils.isEmpty(mPaypalEdit.getText().toString())) {
            mPaypalWrapper.setError(getString(R.string.set_pay_info_paypal_can_not_empty));
            pass = false;
        } else if (TextUtils.isEmpty(mRealNameEdit.getText().toString())) {
            mRealnameWrapper.setError(getString(R.string.set_pay_info_real_name_can_not_empty));
            pass = false;
        }
        return pass;
    }
}
