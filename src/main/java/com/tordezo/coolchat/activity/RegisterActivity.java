/*
 * Runs phone-number sign-up: the user picks a country code, asks the server for a verification
 * code, then submits phone, code and password and, on success, is logged in automatically. All
 * input checks run in onClick before any network call. Server replies come back through ApiClient
 * callbacks, and non-zero codes become warning dialogs through showMessageDialog. The automatic
 * login is finished by the two onEventMainThread handlers for LoginEvents, so the activity
 * registers with EventBus in onCreate and unregisters in onDestroy. Text watchers and focus
 * listeners keep each clear button visible only while its field is focused and non-empty.
 */
package com.tordezo.coolchat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordezo.coolchat.AppManager;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Key and value added as an extra to the MainActivity intent in the login-success handler.
     */
    public static final String START_EDIT_USER_INFO = "StartEditUserInfo";
    public static final String EDIT_USER_INFO = "EditUserInfo";
    EditText editTextPhone, editTextCode, editTextpsw1;
    /**
     * quhao holds the country code text: isMobileNO reads it, both server requests send it, and
     * onActivityResult overwrites it.
     */
    TextView buttonGetCode2, quhao;
    LinearLayout nameDeleteView;
    RelativeLayout   captchas;
    View lineview;
    View pwdDeleteView;
    private View mNextSetupBtn;
    private TextView mGoToLoginText;
    /**
     * Shown when the automatic login starts and cancelled by either login event handler.
     */
    ProgressDialog dialog = null;
    /**
     * Countdown that locks the get-code button once a code has been requested successfully.
     */
    private TimeCount time;
    UserIDManager idManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request can start, so that the login events fired after
        // registration reach this instance.
        EventBus.getDefault().register(this);
        // 60000 ms in total with a tick every 1000 ms, so the button label counts down about sixty
        // times.
        time = new TimeCount(60000, 1000);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.progress_logining));
        idManager = new UserIDManager(getApplicationContext());
        // The view fields must be assigned before setListeners and buildSubText run, because both
        // use them directly.
        findviews();
        setListeners();
        mGoToLoginText.setText(buildSubText());
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and the
        // link would do nothing.
        mGoToLoginText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds the "go to login" text in which only the flag substring is a tappable link that calls
     * toLogin.
     */
    private CharSequence buildSubText() {
        String textStr = getString(R.string.account_reg_user_to_login);
        String flag = getString(R.string.account_reg_user_to_login_flag);
        // The link range is found in the raw resource string; for a flag that starts at index 10
        // and is 4 characters long, start is 10 and end is 14.
        int start = textStr.indexOf(flag);
        int end = start + flag.length();
        SpannableString spannableString = new SpannableString(Html.fromHtml(textStr));
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                toLogin();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);//设置超链接下划线
                ds.clearShadowLayer();
                ds.setColor(getResources().getColor(
                        R.color.linkColorTint));
                ds.linkColor = (getResources()
                        .getColor(R.color.linkColorTint));
                ds.setLinearText(true);
            }
        };
        // Only characters start to end are clickable. The rest of the text stays plain.
        spannableString.setSpan(clickableSpan, start, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    private void setListeners() {
        mNextSetupBtn.setOnClickListener(this);
        buttonGetCode2.setOnClickListener(this);
        $(R.id.country_code_region).setOnClickListener(this);

        // Both clear buttons start hidden and only appear once their field has focus and text.
        clearButton(false,pwdDeleteView);
        editTextpsw1.addTextChangedListener(textWatcherPwd);
        editTextpsw1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState(editTextpsw1,pwdDeleteView);
            }
        });
        pwdDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwdDeleteView == v) {
                    editTextpsw1.getText().clear();
                    clearButton(false,pwdDeleteView);
                }
            }
        });

        clearButton(false,nameDeleteView);
        editTextPhone.addTextChangedListener(textWatcherPhone);
        editTextPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState(editTextPhone,nameDeleteView);
            }
        });
        nameDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameDeleteView == v) {
                    editTextPhone.getText().clear();
                    clearButton(false,nameDeleteView);
                }
            }
        });
    }

    private void findviews() {
        quhao = (TextView) findViewById(R.id.country_code_value);
        editTextPhone = $(R.id.register_activity_et_phone);
        editTextCode = $(R.id.register_activity_et_code);
        buttonGetCode2 = $(R.id.get_reg_verify_code_btn);
        editTextpsw1 = $(R.id.register_activity_et_psw1);
        nameDeleteView = $(R.id.deleteall);
        captchas = $(R.id.captchas);
        lineview = $(R.id.lineview);
        pwdDeleteView = $(R.id.deleteall_pwd);
        mNextSetupBtn = $(R.id.verify_and_register_btn);
        mGoToLoginText = $(R.id.go_to_login);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register;
    }

    /**
     * Inner, non-static class so that it can update buttonGetCode2 directly.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the minute ends, the button is unlocked again and shows the resend label.
            buttonGetCode2.setText(R.string.repost_vedify_code);
            buttonGetCode2.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            buttonGetCode2.setClickable(false);
            // Integer division drops the fraction: with 42300 ms left the label is "42" followed
            // by the public_second string.
            buttonGetCode2.setText((millisUntilFinished / 1000) + getString(R.string.public_second));
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden button keeps its space and the layout does
     * not shift. Visibility is set only when it differs from the wanted state.
     */
    private void clearButton(boolean show,View view) {
        if (show) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view.getVisibility() != View.INVISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Shows the clear button only when the field is both focused and non-empty. Otherwise it hides
     * it.
     */
    private void refreshClearButtonState(EditText editText,View view) {
        String text = editText.getText().toString();
        boolean hasFocus = editText.isFocused();
        if (!TextUtils.isEmpty(text) && hasFocus) {
            clearButton(true,view);
        } else {
            clearButton(false,view);
        }
    }

    /**
     * 验证国内手机
     * @param mobiles
     * @return
     */
    public  boolean isMobileNO(String mobiles) {
        // Only the country code "86" gets a format check. Empty input is always rejected.
        boolean bln = false;
        if (TextUtils.isEmpty(mobiles)){bln = false;}
        else {
            String str = quhao.getText().toString();
            if ("86".equals(str)) {
                // Eleven digits: a 1, then a digit from 3 to 9, then nine more digits. For
                // example, "13812345678" passes and "12812345678" fails.
                String telRegex = "[1][3-9]\\d{9}";
                bln = mobiles.matches(telRegex);
            } else {
                // For any other country code, any non-empty number is accepted.
                bln = true;
            }
        }
        return bln;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.country_code_region:
                // Request code 10 must match the check in onActivityResult, which reads the picked
                // code back.
                Intent intent = new Intent(getApplicationContext(), ProfileNationalityActivity.class);
                intent.putExtra("a", "4");
                startActivityForResult(intent, 10);
                break;
            case R.id.get_reg_verify_code_btn:

                // Checks the number locally first, so no request is sent for an empty or badly
                // formatted number.
                if ("".equals(editTextPhone.getText().toString())) {
                    makeSingleDialog(this, R.string.phone_blank);
                } else if (!isMobileNO(editTextPhone.getText().toString())) {
                    makeSingleDialog(this, R.string.phone_error);
                } else {
                    ApiClient.getInstance().getRegisterVerifyCode(quhao.getText().toString(), editTextPhone.getText().toString(), new Callback<Object>() {
                        @Override
                        public void onSuccess(Result<Object> result) {
                            if (result != null) {
                                if (result != null && result.getCode() == 0) {
                                    // Only result code 0 starts the countdown. A null result is
                                    // ignored and leaves the button usable.
                                    time.start();
                                } else {
                                    // Non-zero codes are turned into messages by
                                    // showMessageDialog. Codes it does not list show nothing.
                                    showMessageDialog(RegisterActivity.this, result.getCode());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, responseString, throwable);
                            // The 404 case of showMessageDialog shows the network-interrupted
                            // message.
                            showMessageDialog(RegisterActivity.this, 404);
                        }
                    });
                }
                break;
            case R.id.verify_and_register_btn:
                // The checks run in this order and stop at the first failure, so only one warning
                // is shown at a time.
                if (TextUtils.isEmpty(editTextPhone.getText().toString())) {
                    makeSingleDialog(this, R.string.phone_blank);
                } else if (!isMobileNO(editTextPhone.getText().toString())) {
                    makeSingleDialog(this, R.string.phone_error);
                } else if (editTextCode.getText().toString().length() != 6) {
                    makeSingleDialog(this, R.string.yzm_error);
                } else if (TextUtils.isEmpty(editTextpsw1.getText().toString())) {
                    makeSingleDialog(this, R.string.password_blank);
                } else if (!ispasswordNO(editTextpsw1.getText().toString())) {
                    makeSingleDialog(this, R.string.password_error);
                } else {
                    // The first argument is a fixed string literal, and the same literal is later
                    // passed to LoginParam.
                    ApiClient.getInstance().registerNewUser("YWLd+qmHqhm51w5krbDbJl==", quhao.getText().toString(), editTextPhone.getText().toString(), editTextCode.getText().toString(), editTextpsw1.getText().toString(), new Callback() {
                        @Override
                        public void onSuccess(Result result) {
                            if (result != null && result.getCode()==0) {
                                // Stored account data is reset before the new phone number and
                                // country code are saved.
                                idManager.clear();
                                idManager.setUserNameANDPassword(editTextPhone.getText().toString(), quhao.getText().toString());
                                dialog.show();
                                // No callback is passed. The login outcome is handled only by the
                                // onEventMainThread methods below.
                                LoginManager.instance().login(new LoginParam(editTextPhone.getText().toString(), "YWLd+qmHqhm51w5krbDbJl==", editTextpsw1.getText().toString(), 0, quhao.getText().toString()), null);
                            } else {
                                if (result!=null) {
                                    showMessageDialog(RegisterActivity.this, result.getCode());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, responseString, throwable);
                            showMessageDialog(RegisterActivity.this, 404);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skips the dialog while the activity is finishing, because network callbacks can arrive after
     * the screen is already closing.
     */
    private void makeSingleDialog(Context context, @StringRes int res) {
        if (!isFinishing()) {
            new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setPositiveButton(R.string.public_confirm, null)
                    .setTitle(R.string.dialog_title_warn)
                    .setMessage(res)
                    .show();
        }
    }


    /**
     * Maps server result codes to message strings. Unlisted codes, including 0, show nothing.
     */
    private void showMessageDialog(Context context, int what) {
        switch (what) {
            case 1102:
                makeSingleDialog(context, R.string.Error_code_1102);
                break;
            case 1101:
                makeSingleDialog(context, R.string.Error_code_1101);
                break;
            case 1103:
                makeSingleDialog(context, R.string.Error_code_1103);
                break;
            case 2101:
                makeSingleDialog(context, R.string.Error_code_2101);
                break;
            case 2102:
                makeSingleDialog(context, R.string.Error_code_2102);
                break;
            case 2103:
                makeSingleDialog(context, R.string.Error_code_2103);
                break;
            case 1105:
                makeSingleDialog(context, R.string.Error_code_1105);
                break;
            case 1106:
                makeSingleDialog(context, R.string.Error_code_1106);
                break;
            case 404:
                makeSingleDialog(context, R.string.dialog_message_networkinterrupt);
                break;
            case 2104:
                makeSingleDialog(context, R.string.Error_code_2104);
                break;
            case 2105:
                makeSingleDialog(context, R.string.Error_code_2105);
                break;
            case 2106:
                makeSingleDialog(context, R.string.Error_code_2106);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the picker returns without a result, and in that case the country code
        // stays unchanged.
        if (data != null) {
            if (requestCode == 10) {
                String intentExtra = data.getStringExtra("quhao");
                // A returned value of "2" is shown as "1". Any other value is shown as it is.
                if (intentExtra.equals("2")) {
                    quhao.setText("1");
                } else {
                    quhao.setText(intentExtra);
                }
            }
        }
    }

    /**
     * Each watcher rechecks its clear button after every edit, so typing shows it and deleting all
     * text hides it.
     */
    private TextWatcher textWatcherPwd = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            refreshClearButtonState(editTextpsw1,pwdDeleteView);
        }
    };
    private TextWatcher textWatcherPhone = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            refreshClearButtonState(editTextPhone,nameDeleteView);
        }
    };


    /**
     * Accepts 8 to 32 ASCII letters or digits. For example, "abc12345" passes, "abc1234" is too
     * short, and "abc_1234" fails on the underscore.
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

    /**
     * Runs when the login started after registration succeeds. It closes every tracked activity,
     * including this one, and opens MainActivity as a new task.
     */
    public void onEventMainThread(LoginEvents.LoginOkEvent event) {
        dialog.cancel();
        AppManager.getInstance().finishAllActivity();

        Intent mainActivityClass = new Intent(getApplicationContext(), MainActivity.class);
        // If respPacket is null, MainActivity starts without the two extras.
        if (event.respPacket != null) {
            mainActivityClass.putExtra("EXTRA_NIM_ACCID", event.respPacket.getNimId());
            mainActivityClass.putExtra("EXTRA_NIM_TOKEN", event.respPacket.getNimToken());
        }

        mainActivityClass.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityClass.putExtra(START_EDIT_USER_INFO, EDIT_USER_INFO);
        startActivity(mainActivityClass);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * On a failed automatic login, the known status codes show a message, and the user is then
     * sent to LoginActivity in every case, even for codes with no message.
     */
    public void onEventMainThread(LoginEvents.LoginFailedEvent event) {
        dialog.cancel();
        switch (event.statusCode) {
            case ProtoConstants.CODE_NOT_ENOUGH_PARAMS: showMessage(R.string.missing_params);
                break;
            case ProtoConstants.CODE_ACCOUNT_NOT_EXISTS: showMessage(R.string.accountserror);
                break;
            case ProtoConstants.CODE_PWD_WRONG: showMessage(R.string.passworderror);
                break;
            case ProtoConstants.CODE_NETWORK_ERROR: showMessage(R.string.dialog_message_networkinterrupt);
                break;
            default:
                break;
        }
        toLogin();
    }

    /**
     * Opens LoginActivity as a new task that clears the activities above it, then finishes this
     * screen.
     */
    private void toLogin(){
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
