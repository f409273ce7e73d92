/*
 * Sets a new password for the phone number passed in by the launching intent, then logs the user
 * in with it. The mobile and international_code extras are read once in onCreate and reused for
 * the reset request, the stored account data and the login. After local checks, resetPassWord is
 * called; result code 0 saves the account, shows the progress dialog and starts
 * LoginManager.login. The login outcome is handled by the two onEventMainThread handlers, which
 * open MainActivity or return to LoginActivity, so the activity stays registered with EventBus
 * from onCreate until onDestroy.
 */
package com.tordezo.coolchat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.entity.LoginEvents;
import com.tordezo.coolchat.im.entity.LoginParam;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.utils.UserIDManager;

import de.greenrobot.event.EventBus;

public class RegisterPassword extends BaseActivity {


    public static final String START_EDIT_USER_INFO = "StartEditUserInfo";
    public static final String EDIT_USER_INFO = "EditUserInfo";
    EditText editTextpsw;
    TextView register_sent;
    LinearLayout pswDeleteView1;
    ProgressDialog dialog = null;
    UserIDManager idManager;
    /**
     * Both are taken from the launching intent's extras and are null if the intent did not carry
     * them.
     */
    String mobile, international_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        international_code = intent.getStringExtra("international_code");
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.progress_logining));
        idManager = new UserIDManager(getApplicationContext());
        pswDeleteView1 = (LinearLayout) findViewById(R.id.deleteall1);
        editTextpsw = (EditText) findViewById(R.id.register_activity_et_psw1);
        editTextpsw.addTextChangedListener(textWatcher1);
        // The clear button starts hidden and only appears when the field is focused and non-empty.
        clearButton1(false);
        register_sent = (TextView) findViewById(R.id.verify_and_register_btn);
        register_sent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check comes first so that a blank field gets its own message rather
                // than the format error.
                if ("".equals(editTextpsw.getText().toString())) {
                    makeSingleDialog(RegisterPassword.this, R.string.password_blank);
                } else if (!ispasswordNO(editTextpsw.getText().toString())) {
                    makeSingleDialog(RegisterPassword.this, R.string.password_error);
                } else {
                    // The same fixed string literal is sent here and later in LoginParam, together
                    // with the country code and the phone number received from the intent.
                    ApiClient.getInstance().resetPassWord("YWSt+meJxma75m3jnkEyOy==", international_code, mobile, editTextpsw.getText().toString(), new Callback() {
                        @Override
                        public void onSuccess(Result result) {
                            if (result != null) {
                                if (result.getCode() == 0) {
                                    // Stored account data is reset, then the phone number and
                                    // country code are saved before the login starts.
                                    idManager.clear();
                                    idManager.setUserNameANDPassword(mobile, international_code);
                                    dialog.show();
                                    LoginManager.instance().login(new LoginParam(mobile, "YWSt+meJxma75m3jnkEyOy==", editTextpsw.getText().toString(), 0, international_code), null);
                                } else {
                                    // On a non-zero code, the server's own error text is shown
                                    // through the String overload of makeSingleDialog.
                                    makeSingleDialog(RegisterPassword.this, result.getErrorMsg());
                                }
                            }
                        }
                    });
                }
            }
        });
        editTextpsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState1();
            }
        });
        pswDeleteView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pswDeleteView1 == v) {
                    editTextpsw.getText().clear();
                    clearButton1(false);
                }
            }
        });
    }

    /**
     * Overload for text that comes from the server rather than from a string resource.
     */
    private void makeSingleDialog(Context context, String res) {
        new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setPositiveButton(R.string.public_confirm, null)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(res)
                .show();
    }

    private void makeSingleDialog(Context context, @StringRes int res) {
        new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setPositiveButton(R.string.public_confirm, null)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(res)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unlike the sign-up screen, this handler does not close all activities. It finishes only
     * itself after starting MainActivity, and it adds the NIM extras only when respPacket is
     * present.
     */
    public void onEventMainThread(LoginEvents.LoginOkEvent event) {
        dialog.cancel();
        Intent mainActivityClass = new Intent(getApplicationContext(), MainActivity.class);
        if (event.respPacket != null) {
            mainActivityClass.putExtra("EXTRA_NIM_ACCID", event.respPacket.getNimId());
            mainActivityClass.putExtra("EXTRA_NIM_TOKEN", event.respPacket.getNimToken());
        }

        mainActivityClass.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityClass.putExtra(START_EDIT_USER_INFO, EDIT_USER_INFO);
        startActivity(mainActivityClass);
        finish();
    }

    /**
     * Known status codes show a message. Every failure, including codes with no message, then
     * returns to LoginActivity and finishes this screen.
     */
    public void onEventMainThread(LoginEvents.LoginFailedEvent event) {
        dialog.cancel();
        switch (event.statusCode) {
            case ProtoConstants.CODE_NOT_ENOUGH_PARAMS:
                showMessage(R.string.missing_params);
                break;
            case ProtoConstants.CODE_ACCOUNT_NOT_EXISTS:
                showMessage(R.string.accountserror);
                break;
            case ProtoConstants.CODE_PWD_WRONG:
                showMessage(R.string.passworderror);
                break;
            case ProtoConstants.CODE_NETWORK_ERROR:
                showMessage(R.string.dialog_message_networkinterrupt);
                break;
            default:
                break;
        }
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register_psw;
    }

    /**
     * Uses INVISIBLE, so the hidden button keeps its space in the layout. Visibility is set only
     * when it differs from the wanted state.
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
     * The button is shown only while the field has focus and contains text.
     */
    private void refreshClearButtonState1() {
        String text = editTextpsw.getText().toString();
        boolean hasFocus = editTextpsw.isFocused();
        if (!TextUtils.isEmpty(text) && hasFocus) {
            //显示清除密码按钮
            clearButton1(true);
        } else {
            clearButton1(false);
        }
    }

    /**
     * Rechecks the clear button after every edit, so typing shows it and deleting all text hides
     * it.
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


    /**
     * Same rule as on the sign-up screen: 8 to 32 ASCII letters or digits. For example, "Pass1234"
     * passes and "pass 1234" fails on the space.
     */
    private boolean ispasswordNO(String password) {
        boolean bln = false;
        if (TextUtils.isEmpty(password)) {
            bln = false;
        } else {
            String telRegex = "^[0-9a-zA-Z]{8,32}$";
            bln = password.matches(telRegex);
        }
        return bln;
    }
}
