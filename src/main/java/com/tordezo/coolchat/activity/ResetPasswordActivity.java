/*
 * Lets a user set a new password for the mobile number and international code passed in through
 * the starting Intent, then sends them back to the login screen. onCreate wires up the submit
 * button, the password field and a clear button that is visible only while the field has focus and
 * text. On submit, the text is checked first for emptiness and then against the letter-and-digit
 * rule in ispasswordNO. Only then is it sent with ApiClient.resetPassWord. A result code of 0
 * starts LoginActivity, and any other non-null result shows the server's error text in a warning
 * dialog.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.entity.Result;

/**
 * 忘记密码
 */
public class ResetPasswordActivity extends BaseActivity {


    LinearLayout pswDeleteView;

    EditText editTextpsw;

    View forget_sent;

    String mobile;

    String international_code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getStringExtra gives null for a missing extra, and both values are passed to
        // resetPassWord as they are, without any check.
        mobile = intent.getStringExtra("mobile");
        international_code = intent.getStringExtra("international_code");

        forget_sent = findViewById(R.id.forget_activity_bt_sent);

        // The listener reads editTextpsw, which is assigned further down in onCreate. This works
        // only because clicks can't be handled until onCreate has returned.
        forget_sent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty text is caught first so the user sees the blank-password message rather
                // than the format error, which ispasswordNO would also give for "".
                if ("".equals(editTextpsw.getText().toString())) {
                    makeSingleDialog(ResetPasswordActivity.this, R.string.password_blank);
                } else if (!ispasswordNO(editTextpsw.getText().toString())) {
                    makeSingleDialog(ResetPasswordActivity.this, R.string.password_error);
                } else {
                    // The password is sent exactly as typed, untrimmed; the validation above
                    // already rules out spaces.
                    ApiClient.getInstance().resetPassWord("YWSt+meJxma75m3jnkEyOy==", international_code, mobile, editTextpsw.getText().toString(), new com.tordezo.coolchat.http.Callback() {
                        @Override
                        public void onSuccess(Result result) {
                            if (result != null && result.getCode() == 0) {
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                // NEW_TASK is needed because the start goes through the
                                // application context. CLEAR_TOP removes any activities above an
                                // existing LoginActivity in its task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else if (result != null) {
                                makeSingleDialog(ResetPasswordActivity.this, result.getErrorMsg());
                            }
                        }
                    });
                }
            }
        });

        pswDeleteView = (LinearLayout) findViewById(R.id.deleteall1);

        editTextpsw = (EditText) findViewById(R.id.forget_activity_et_psw1);
        editTextpsw.addTextChangedListener(textWatcher1);
        clearButton1(false);
        editTextpsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState1();
            }
        });

        pswDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pswDeleteView == v) {
                    editTextpsw.getText().clear();
                    clearButton1(false);
                }
            }
        });

    }

    private void makeSingleDialog(Context context, String msg) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setPositiveButton(R.string.public_confirm, null).setTitle(R.string.dialog_title_warn)
                .setMessage(msg)
                .show();
    }

    private void makeSingleDialog(Context context, @StringRes int msg) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setPositiveButton(R.string.public_confirm, null).setTitle(R.string.dialog_title_warn)
                .setMessage(msg)
                .show();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setpsw;
    }

    /**
     * Accepts 8 to 32 ASCII letters or digits and nothing else. For example, "abc12345" (8 chars)
     * passes, "abc1234" (7) fails and "abc_12345" fails on the underscore. Null or "" returns
     * false without calling matches.
     */
    public static boolean ispasswordNO(String mobiles) {
        String telRegex = "^[0-9a-zA-Z]{8,32}$";
        return TextUtils.isEmpty(mobiles) ? false : mobiles.matches(telRegex);
    }


    /**
     * Show or hide the button.
     * if is true ,show button
     *
     * @param visible
     */
    private void clearButton1(boolean visible) {

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the field doesn't
        // shift when it appears; the visibility checks only skip redundant calls.
        if (visible) {
            if (pswDeleteView.getVisibility() != View.VISIBLE) {
                pswDeleteView.setVisibility(View.VISIBLE);
            }

        } else {
            if (pswDeleteView.getVisibility() != View.INVISIBLE) {
                pswDeleteView.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Runs after every text change and every focus change, so losing focus hides the button even
     * while text remains.
     */
    private void refreshClearButtonState1() {
        String nameText = editTextpsw.getText().toString();
        boolean isFocused = editTextpsw.isFocused();
        if (TextUtils.isEmpty(nameText) || !isFocused) {
            clearButton1(false);
        } else {
            clearButton1(true);
        }
    }

    /**
     * Only afterTextChanged does anything; the other two callbacks exist only to satisfy the
     * interface.
     */
    private TextWatcher textWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshClearButtonState1();
        }
    };


}
