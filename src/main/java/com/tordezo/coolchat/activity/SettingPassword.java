/*
 * Sets a new password for the account whose mobile number and international code arrive in the
 * intent, then logs in with it. The submit button checks that the first field is not empty, holds
 * 8–32 ASCII letters or digits, and equals the second field. It then calls API.resetPassWord; on
 * success the stored ids are reset and LoginManager.login starts while a progress dialog shows.
 * The login outcome comes back as an EventBus event on the main thread: success opens
 * MainActivity, and failure shows a message and returns to LoginActivity. Each password field has
 * a clear button that is visible only while that field has focus and text.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.im.entity.LoginEvents;
import com.tordezo.coolchat.im.entity.LoginParam;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.utils.DialogUtil;
import com.tordezo.coolchat.utils.UserIDManager;
import com.afollestad.materialdialogs.MaterialDialog;

import de.greenrobot.event.EventBus;

public class SettingPassword extends BaseActivity {

    /**
     * Built in onCreate but shown only after the reset succeeds; both login event handlers cancel
     * it.
     */
    MaterialDialog dialog = null;
    EditText editTextpsw1, editTextpsw2;
    Button register_sent;
    LinearLayout pswDeleteView1, pswDeleteView2;
    /**
     * Taken from the intent extras and passed unchanged to the reset call, the id store and the
     * login parameters; getStringExtra yields null if an extra is absent.
     */
    String mobile, international_code;
    UserIDManager idManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must come before the login call so the login events reach this activity; it
        // is undone in onDestroy.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        international_code = intent.getStringExtra("international_code");
        dialog = DialogUtil.makeProgressDialog(this, getString(R.string.progress_logining), true);
        idManager = new UserIDManager(getApplicationContext());
        pswDeleteView1 = (LinearLayout) findViewById(R.id.deleteall1);
        pswDeleteView2 = (LinearLayout) findViewById(R.id.deleteall2);

        editTextpsw1 = (EditText) findViewById(R.id.register_activity_et_psw1);
        editTextpsw2 = (EditText) findViewById(R.id.register_activity_et_psw2);
        editTextpsw1.addTextChangedListener(textWatcher1);
        // Both clear buttons start hidden because the fields start empty.
        clearButton1(false);

        editTextpsw2.addTextChangedListener(textWatcher2);
        clearButton2(false);

        register_sent = (Button) findViewById(R.id.register_activity_bt_sent);
        register_sent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptiness is checked on its own first so a blank field gets the "blank" message.
                // ispasswordNO would also reject it, but with the format message.
                if ("".equals(editTextpsw1.getText().toString())) {
                    DialogUtil.makeSingleDialog(SettingPassword.this, getString(R.string.password_blank));
                } else if (!ispasswordNO(editTextpsw1.getText().toString())) {
                    DialogUtil.makeSingleDialog(SettingPassword.this, getString(R.string.password_error));
                } else if (!editTextpsw1.getText().toString().equals(editTextpsw2.getText().toString())) {
                    DialogUtil.makeSingleDialog(SettingPassword.this, getString(R.string.password_diff));
                } else {
                    API.resetPassWord(international_code, mobile, editTextpsw1.getText().toString(), new AsyncHttpClientUtil.RestResponseHandler() {
                        @Override
                        public void onFailed(BaseEntity baseEntity) {
                            super.onFailed(baseEntity);
                            showMessage(baseEntity.getErrorMsg());
                            // A reset failure also leaves this screen: the error is shown as a
                            // toast, which outlasts it, then LoginActivity is started, clearing
                            // any activities above an existing instance of it.
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onSuccess(BaseEntity baseEntity) {
                            idManager.clear();
                            idManager.setUserNameANDPassword(mobile, international_code);
                            // The progress dialog stays up until one of the two login event
                            // handlers cancels it.
                            dialog.show();
                            // The password is read from the field again when the reply arrives, so
                            // any edit made while the reset request was in flight is the text used
                            // to log in.
                            LoginManager.instance().login(new LoginParam(mobile, "YWLd+qmHqhm51w5krbDbJl==", editTextpsw1.getText().toString(), 0, international_code), null);
                        }
                    });
                }
            }
        });

        editTextpsw1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState1();
            }
        });

        pswDeleteView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pswDeleteView1 == v) {
                    // Clearing the text also triggers afterTextChanged, but the explicit call
                    // hides the button even without that callback.
                    editTextpsw1.getText().clear();
                    clearButton1(false);
                }
            }
        });

        editTextpsw2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState2();
            }
        });
        pswDeleteView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pswDeleteView2 == v) {
                    editTextpsw2.getText().clear();
                    clearButton2(false);
                }
            }
        });
    }


    /**
     * Delivered on the main thread by EventBus. NEW_TASK with CLEAR_TOP brings an existing
     * MainActivity forward and drops the activities above it.
     */
    public void onEventMainThread(LoginEvents.LoginOkEvent event) {
        dialog.cancel();
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();

    }

    //登录失败
    public void onEventMainThread(LoginEvents.LoginFailedEvent event) {
        dialog.cancel();
        // Codes other than these four show no dialog. In every case, LoginActivity is started
        // afterwards and this screen finishes.
        switch (event.statusCode) {
            case ProtoConstants.CODE_NETWORK_ERROR:
                DialogUtil.makeSingleDialog(this, getString(R.string.dialog_message_networkinterrupt));
                break;
            case ProtoConstants.CODE_PWD_WRONG:
                DialogUtil.makeSingleDialog(this, getString(R.string.passworderror));//密码错误
                break;
            case ProtoConstants.CODE_ACCOUNT_NOT_EXISTS:
                DialogUtil.makeSingleDialog(this, getString(R.string.accountserror)); //账号错误
                break;
            case ProtoConstants.CODE_NOT_ENOUGH_PARAMS:
                DialogUtil.makeSingleDialog(this, getString(R.string.missing_params)); //缺少必要参数
                break;
        }
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register_psw;
    }

    /**
     * Uses INVISIBLE rather than GONE so the button keeps its space and the field does not shift.
     * Visibility is set only when it actually changes.
     */
    private void clearButton1(boolean show) {
        if (show) {
            if (pswDeleteView1.getVisibility() != View.VISIBLE) {
                pswDeleteView1.setVisibility(View.VISIBLE);
            }
        } else {
            if (pswDeleteView1.getVisibility() != View.INVISIBLE) {
                pswDeleteView1.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * The clear button shows only when the field is focused and non-empty; losing focus or
     * emptying the field hides it.
     */
    private void refreshClearButtonState1() {
        String text = editTextpsw1.getText().toString();
        boolean hasFocus = editTextpsw1.isFocused();
        if (!TextUtils.isEmpty(text) && hasFocus) {
            clearButton1(true);
        } else {
            clearButton1(false);
        }
    }

    /**
     * Re-evaluates the first clear button after every edit, including the clear-button tap that
     * empties the field.
     */
    private TextWatcher textWatcher1 = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshClearButtonState1();
        }
    };


    /**
     * Same visibility rule as clearButton1, for the second field's clear button.
     */
    private void clearButton2(boolean show) {
        if (show) {
            if (pswDeleteView2.getVisibility() != View.VISIBLE) {
                pswDeleteView2.setVisibility(View.VISIBLE);
            }
        } else {
            if (pswDeleteView2.getVisibility() != View.INVISIBLE) {
                pswDeleteView2.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Same rule as refreshClearButtonState1, applied to the second field.
     */
    private void refreshClearButtonState2() {
        String text = editTextpsw2.getText().toString();
        boolean hasFocus = editTextpsw2.isFocused();
        if (!TextUtils.isEmpty(text) && hasFocus) {
            clearButton2(true);
        } else {
            clearButton2(false);
        }
    }

    /**
     * Keeps the second clear button in step with edits to the second field.
     */
    private TextWatcher textWatcher2 = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshClearButtonState2();
        }
    };

    /**
     * 判断密码格式是否正确
     *
     * @param mobiles 　要检测字符串
     * @return boolean　是否匹配
     */
    public static boolean ispasswordNO(String mobiles) {
        // Anchored, so the whole string must be 8 to 32 ASCII letters or digits: "abc12345"
        // passes, while "abc1234" (7 chars) and "abc_12345" (underscore) fail. Null or empty
        // returns false before matches is reached, which would otherwise throw on null.
        String telRegex = "^[0-9a-zA-Z]{8,32}$";
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        } else {
            return mobiles.matches(telRegex);
        }
    }


}
