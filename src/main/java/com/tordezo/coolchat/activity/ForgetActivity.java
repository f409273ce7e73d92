/*
 * Runs the password reset screen: the user picks a region code, enters a phone number, asks the
 * server for a verification code, then sends that code with a new password. Each button press in
 * onClick checks the fields in a fixed order and calls ApiClient only after every check passes.
 * Server answers arrive in Callback objects that either show a warning dialog or move on. A
 * TimeCount countdown locks the code button for one minute after a code request succeeds. Two
 * clear buttons follow the phone and password fields through text watchers and focus listeners,
 * and a successful reset stores the phone and region in UserIDManager and returns to login.
 */
package com.tordezo.coolchat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.utils.UserIDManager;

public class ForgetActivity extends BaseActivity implements View.OnClickListener {
    private EditText editTextPhone, editTextCode;
    /**
     * quhao holds the region code text: isMobileNO reads it, both server requests send it, and
     * onActivityResult writes it.
     */
    private TextView quhao, buttonSent, buttonGetCode2;
    private EditText editPassword;

    private ProgressDialog dialog;
    private UserIDManager idManager;

    /**
     * Clear buttons for the phone and password fields, visible only while their field is focused
     * and not empty.
     */
    private View pwdleteView, nameDeleteView;
    /**
     * Started only when a code request succeeds, and cancelled in onDestroy.
     */
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = new ProgressDialog(this);
        dialog.setMessage(this.getString(R.string.progress_logining));
        idManager = new UserIDManager(getApplicationContext());
        // 60000 ms in total with a tick every 1000 ms, so the code button counts down once per
        // second for one minute.
        time = new TimeCount(60000, 1000);

        findViews();
        editTextPhone.addTextChangedListener(phoneNoTextWatcher);
        // Both clear buttons start hidden; after that, the watcher and focus listener of each
        // field keep its button in step with it.
        clearButton(false,nameDeleteView);
        editTextPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState(editTextPhone, nameDeleteView);
            }
        });
        editPassword.addTextChangedListener(passwordTextWatcher);
        clearButton(false,pwdleteView);
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState(editPassword, pwdleteView);
            }
        });

        // Must run after findViews, because it registers the listeners on the views found there.
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so that onTick and onFinish no longer touch the button of a
        // destroyed screen.
        time.cancel();
        super.onDestroy();
    }

    private void toLogin(){
        // Closes every activity that AppManager tracks, then opens LoginActivity with the
        // CLEAR_TOP and NEW_TASK flags.
        AppManager.getInstance().finishAllActivity();
        Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    private void setListeners() {
        nameDeleteView.setOnClickListener(this);
        pwdleteView.setOnClickListener(this);
        // The region row and the region label both open the region picker, so both use this
        // listener.
        $(R.id.country_code_region).setOnClickListener(this);
        quhao.setOnClickListener(this);
        buttonGetCode2.setOnClickListener(this);
        buttonSent.setOnClickListener(this);
    }

    private void findViews() {
        quhao = (TextView) findViewById(R.id.quhao);
        editPassword = $(R.id.et_password);
        editTextPhone = $(R.id.forget_activity_et_phone);
        editTextCode = $(R.id.forget_activity_et_code);
        buttonGetCode2 = $(R.id.forget_activity_bt_getcode2);
        buttonSent = $(R.id.forget_activity_bt_sent);
        nameDeleteView = $(R.id.deleteall);
        pwdleteView = $(R.id.deleteall_pwd);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_forget;
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the button keeps its space and the field layout
     * does not shift. Visibility is set only when it would change.
     */
    private void clearButton(boolean show, View clkView) {
        if (show) {
            if (clkView.getVisibility() != View.VISIBLE)
                clkView.setVisibility(View.VISIBLE);
        } else {
            if (clkView.getVisibility() != View.INVISIBLE)
                clkView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the button only when the field has both text and focus. A focused empty field hides
     * it, and so does an unfocused field with text.
     */
    private void refreshClearButtonState(EditText editText, View clkView) {
        String text = editText.getText().toString();
        boolean hasFoucs = editText.isFocused();
        clearButton(!TextUtils.isEmpty(text) && hasFoucs, clkView);
    }

    /**
     * Only afterTextChanged does anything here: it refreshes the password clear button after each
     * edit.
     */
    private TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshClearButtonState(editPassword, pwdleteView);
        }
    };

    /**
     * Only afterTextChanged acts, refreshing the phone clear button after each edit.
     */
    private TextWatcher phoneNoTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshClearButtonState(editTextPhone, nameDeleteView);
        }
    };

    /**
     * The format is checked only for region code 86. There the number must be exactly 11 digits,
     * starting with 1 and then 3 to 9, so 13812345678 passes while 12812345678 or a 10-digit
     * number fails. Any other region accepts any non-empty text, and empty input is always false.
     */
    public boolean isMobileNO(String mobiles) {
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        }
        boolean isMatch = false;
        if ("86".equals(quhao.getText().toString())) {
            String telRegex = "[1][3-9]\\d{9}";// "[1]"代表第1位为数字1，"[3-9]"代表第二位可以为3到9的任意一个数字，"\\d{9}"代表后面是可以是0～9的数字，有9位。
            isMatch = mobiles.matches(telRegex);
        } else {
            isMatch = true;
        }
        return isMatch;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both region views start ProfileNationalityActivity with request code 9 and extra
            // a=3; onActivityResult acts only on code 9.
            case R.id.country_code_region: {
                Intent mIntent = new Intent(getApplicationContext(), ProfileNationalityActivity.class);
                mIntent.putExtra("a", "3");
                startActivityForResult(mIntent, 9);
            }
            break;
            case R.id.quhao: {
                Intent mIntent = new Intent(getApplicationContext(), ProfileNationalityActivity.class);
                mIntent.putExtra("a", "3");
                startActivityForResult(mIntent, 9);
            }
            break;
            // Clears the phone text and hides its clear button straight away.
            case R.id.deleteall: {
                editTextPhone.getText().clear();
                clearButton(false,nameDeleteView);
            }
            break;
            // Checks first for an empty phone, then for its format; only a phone that passes both
            // is sent, together with the region code.
            case R.id.forget_activity_bt_getcode2:
                if ("".equals(editTextPhone.getText().toString())) {
                    new AlertDialog.Builder(ForgetActivity.this, R.style.AppCompatAlertDialogStyle).setPositiveButton(R.string.public_confirm, null).setTitle(R.string.dialog_title_warn)
                            .setMessage(R.string.phone_blank).show();
                } else if (!isMobileNO(editTextPhone.getText().toString())) {
                    new AlertDialog.Builder(ForgetActivity.this, R.style.AppCompatAlertDialogStyle).setPositiveButton(R.string.public_confirm, null).setTitle(R.string.dialog_title_warn)
                            .setMessage(R.string.phone_error).show();
                } else {
                    ApiClient.getInstance().getForgetPwdVerifyCode(quhao.getText().toString(), editTextPhone.getText().toString(), new Callback<Object>() {
                        @Override
                        public void onSuccess(Result<Object> result) {
                            if (result != null) {
                                // Code 0 starts the countdown. 404 shows the network message, and
                                // each other listed code shows its matching Error_code string. Any
                                // unlisted code or a null result shows nothing.
                                switch (result.getCode()) {
                                    case 0:
                                        time.start();
                                        break;
                                    case 404:
                                        makeSingleDialog(ForgetActivity.this, R.string.dialog_message_networkinterrupt);
                                        break;
                                    case 1101:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_1101);
                                        break;
                                    case 1102:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_1102);
                                        break;
                                    case 1103:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_1103);
                                        break;
                                    case 1105:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_1105);
                                        break;
                                    case 1106:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_1106);
                                        break;
                                    case 2101:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_2101);
                                        break;
                                    case 2102:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_2102);
                                        break;
                                    case 2103:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_2103);
                                        break;
                                    case 2104:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_2104);
                                        break;
                                    case 2105:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_2105);
                                        break;
                                    case 2106:
                                        makeSingleDialog(ForgetActivity.this, R.string.Error_code_2106);
                                        break;
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.deleteall_pwd: {
                editPassword.getText().clear();
                clearButton(false,pwdleteView);
            }
            break;
            // Checks in this order: phone present, phone format, code of exactly 6 characters,
            // password present, password format. The first failure shows its warning and nothing
            // is sent.
            case R.id.forget_activity_bt_sent:
                if ("".equals(editTextPhone.getText().toString())) {
                    new AlertDialog.Builder(ForgetActivity.this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn)
                            .setMessage(R.string.phone_blank).setPositiveButton(R.string.public_confirm, null).show();
                } else if (!isMobileNO(editTextPhone.getText().toString())) {
                    new AlertDialog.Builder(ForgetActivity.this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn)
                            .setMessage(R.string.phone_error).setPositiveButton(R.string.public_confirm, null).show();
                } else if (editTextCode.getText().toString().length() != 6) {
                    new AlertDialog.Builder(ForgetActivity.this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn)
                            .setMessage(R.string.yzm_error).setPositiveButton(R.string.public_confirm, null).show();
                } else if (TextUtils.isEmpty(editPassword.getText().toString())) {
                    new AlertDialog.Builder(ForgetActivity.this, R.style.AppCompatAlertDialogStyle).setPositiveButton(R.string.public_confirm, null).setTitle(R.string.dialog_title_warn)
                            .setMessage(R.string.password_blank).show();
                } else if (!ispasswordNO(editPassword.getText().toString())) {
                    new AlertDialog.Builder(ForgetActivity.this, R.style.AppCompatAlertDialogStyle).setPositiveButton(R.string.public_confirm, null).setTitle(R.string.dialog_title_warn)
                            .setMessage(R.string.password_error).show();
                } else {
                    ApiClient.getInstance().forgotPassword("YWSt+meJxma75m3jnkEyOy==", quhao.getText().toString(), editTextPhone.getText().toString()
                            , editTextCode.getText().toString(), editPassword.getText().toString(), new Callback() {
                                @Override
                                public void onSuccess(Result result) {
                                    // On code 0 the stored values are cleared and replaced by the
                                    // phone and region code only, a success message shows, and the
                                    // app returns to login. Any other non-null result shows the
                                    // server's error message; a null result does nothing.
                                    if (result != null && result.getCode() == 0) {
                                        idManager.clear();
                                        idManager.setUserNameANDPassword(editTextPhone.getText().toString(),quhao.getText().toString());
                                        showMessage(R.string.account_change_password_succuss);
                                        toLogin();
                                    }else if(result != null){
                                        new AlertDialog.Builder(ForgetActivity.this,R.style.AppCompatAlertDialogStyle).setPositiveButton(R.string.public_confirm,null).setTitle(R.string.dialog_title_warn)
                                                .setMessage(result.getErrorMsg()).show();
                                    }
                                }
                            });
                }
                break;

        }
    }

    /**
     * Shows a warning dialog whose single confirm button only dismisses it.
     */
    private void makeSingleDialog(Context context, @StringRes int res){
        new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(res)
                .setPositiveButton(R.string.public_confirm,null)
                .show();
    }

    /**
     * Accepts 8 to 32 ASCII letters or digits and nothing else. For example, abc12345 passes,
     * while abc1234 (7 characters) and abc_12345 fail; empty input is false.
     */
    private boolean ispasswordNO(String mobiles) {
        String telRegex = "^[0-9a-zA-Z]{8,32}$";
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 9 when data comes back; a result without data leaves the
        // region unchanged.
        if (data != null && requestCode == 9) {
            String b = data.getStringExtra("quhao");
            // A returned value of 2 is shown as 1; every other value is shown as it came back.
            if (b.equals("2")) {
                b = "1";
                quhao.setText(b);
            } else {
                quhao.setText(b);
            }
        }
    }

    /**
     * Drives the one-minute lock on the code button. It is an inner class so it can reach
     * buttonGetCode2.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔

        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Re-enables the button with the resend text once the time has run out.
            buttonGetCode2.setText(ForgetActivity.this.getString(R.string.repost_vedify_code));
            buttonGetCode2.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Disables the button again on every tick, so it stays locked for the whole countdown.
            buttonGetCode2.setEnabled(false);
            // Integer division shows whole seconds left, so 42750 ms shows 42 followed by the
            // seconds suffix string.
            buttonGetCode2.setText(millisUntilFinished / 1000 + ForgetActivity.this.getString(R.string.public_second));
        }
    }

}
