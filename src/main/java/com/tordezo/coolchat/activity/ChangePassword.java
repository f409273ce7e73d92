/*
 * Lets the user set a new password for the international code and mobile number passed in the
 * starting Intent, then sends both with the new password to the reset request. The send button
 * checks the first field in a fixed order: blank, then format via ispasswordNO, then equality with
 * the second field. It shows only the first failing check in a dialog. On success the login screen
 * is brought up, and on failure the server's message is shown. Each field has a clear button whose
 * visibility a text watcher and a focus listener recompute with one rule: show it only when the
 * field has text and has focus.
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
import com.tordezo.coolchat.utils.DialogUtil;

public class ChangePassword extends BaseActivity{
    /**
     * Submit button; its click runs the checks and, if they all pass, the reset request.
     */
    Button forget_sent;
    EditText editTextpsw1;
    EditText editTextpsw2;
    /**
     * Read from the Intent extras in onCreate; null if the starter did not put them, and passed as
     * is to the reset request.
     */
    String mobile;
    String international_code;
    /**
     * Containers that act as clear buttons for the first and second password fields.
     */
    LinearLayout pswDeleteView1;
    LinearLayout pswDeleteView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mobile=intent.getStringExtra("mobile");
        international_code=intent.getStringExtra("international_code");
        forget_sent = (Button)findViewById(R.id.forget_activity_bt_sent);

        // The listener reads editTextpsw1 and editTextpsw2, which are only assigned further down
        // in onCreate; this works because a click can only arrive after onCreate returns.
        forget_sent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: an empty first field shows password_blank even if the second field has
                // text; the second field is never checked on its own, only compared with the
                // first.
                if("".equals(editTextpsw1.getText().toString())){
                    DialogUtil.makeSingleDialog(com.tordezo.coolchat.activity.ChangePassword.this, getString(R.string.password_blank));
                }else{
                    if(!ispasswordNO(editTextpsw1.getText().toString())){
                        DialogUtil.makeSingleDialog(com.tordezo.coolchat.activity.ChangePassword.this, getString(R.string.password_error));
                    }else{
                        // The comparison is exact and case sensitive: "Abcd1234" and "abcd1234"
                        // count as different.
                        if(!editTextpsw1.getText().toString().equals(editTextpsw2.getText().toString())){
                            DialogUtil.makeSingleDialog(com.tordezo.coolchat.activity.ChangePassword.this, getString(R.string.password_diff));
                        }else{
                            // Only the first field's text is sent, since it is known to equal the
                            // second here.
                            API.resetPassWord(international_code, mobile, editTextpsw1.getText().toString(), new AsyncHttpClientUtil.RestResponseHandler() {
                                @Override
                                public void onSuccess(BaseEntity t) {
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    // With CLEAR_TOP, if a LoginActivity is already in the task,
                                    // the activities above it, this one included, are closed so
                                    // the login screen ends up on top.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                @Override
                                public void onFailed(BaseEntity errorEntity) {
                                    super.onFailed(errorEntity);
                                    // The fields keep their text, so the user can retry after
                                    // reading the message.
                                    DialogUtil.makeSingleDialog(com.tordezo.coolchat.activity.ChangePassword.this, errorEntity.getErrorMsg());
                                }
                            });

                        }
                    }
                }
            }
        });

                /*清除密码按钮*/
                pswDeleteView1 = (LinearLayout) findViewById(R.id.deleteall1);
                pswDeleteView2 = (LinearLayout) findViewById(R.id.deleteall2);
                // The click listener attached above reads these fields only later, on click, so
                // looking them up after it is attached is enough.
                editTextpsw1 = (EditText) findViewById(R.id.forget_activity_et_psw1);
                editTextpsw2 = (EditText) findViewById(R.id.forget_activity_et_psw2);

                // textWatcher1 is a field initialized when the activity object is built, so it is
                // non-null here.
                editTextpsw1.addTextChangedListener(textWatcher1);
                // Both clear buttons start hidden, since both fields start empty.
                clearButton1(false);
                editTextpsw2.addTextChangedListener(textWatcher2);
                clearButton2(false);

                // Focus is part of the visibility rule, so entering or leaving a field must
                // refresh the button too, not only typing.
                editTextpsw1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        refreshClearButtonState1();
                    }
                });

                // Clearing the text also fires textWatcher1, which hides the button by the same
                // rule as the direct clearButton1(false) call.
                pswDeleteView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(pswDeleteView1 == view){
                            editTextpsw1.getText().clear();
                            clearButton1(false);
                        }
                    }
                });

                // Same wiring for the confirmation field and its clear button.
                editTextpsw2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        refreshClearButtonState2();
                    }
                });

                pswDeleteView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(pswDeleteView2 == view){
                            editTextpsw2.getText().clear();
                            clearButton2(false);
                        }
                    }
                });
    }
    /**
     * Names the layout resource that holds the views looked up by id in onCreate.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setpsw;
    }



    // 验证概要密码，8-32位数字字母组成
    public static boolean ispasswordNO(String mobiles) {
        // Examples: "abc12345" (8 chars) passes, "abc1234" (7) fails, "abc_12345" fails on the
        // underscore, and accented letters fail since only a-z, A-Z and 0-9 match.
        String telRegex ="^[0-9a-zA-Z]{8,32}$";
        // Null input returns false here, before matches is reached.
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }

        /*设置清除密码按钮的显隐*/
    private void clearButton1(boolean show){
        // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the field does not
        // shift when it appears; visibility is set only when it differs from the current value.
        if(show){
            if(pswDeleteView1.getVisibility() != View.VISIBLE){
                pswDeleteView1.setVisibility(View.VISIBLE);
            }
        }else{
            if(pswDeleteView1.getVisibility() != View.INVISIBLE){
                pswDeleteView1.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only afterTextChanged does work; it runs after each edit, including clear().
     */
    private TextWatcher textWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

           refreshClearButtonState1();
        }
    };

    /**
     * Example: text "abc" with focus shows the button; the same text after focus moves to the
     * other field hides it; empty text hides it whatever the focus.
     */
    private void refreshClearButtonState1(){
        String str = editTextpsw1.getText().toString();
        boolean isFocused = editTextpsw1.isFocused();
        if(!TextUtils.isEmpty(str) && isFocused){
            clearButton1(true);
        }else{
            clearButton1(false);
        }
    }

    /**
     * Mirror of textWatcher1 for the confirmation field.
     */
    private TextWatcher textWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            refreshClearButtonState2();
        }
    };

    /**
     * Same as clearButton1, for the second clear button.
     */
    private void clearButton2(boolean show){
        if(show){
            if(pswDeleteView2.getVisibility() != View.VISIBLE){
                pswDeleteView2.setVisibility(View.VISIBLE);
            }
        }else{
            if(pswDeleteView2.getVisibility() != View.INVISIBLE){
                pswDeleteView2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same rule as refreshClearButtonState1, applied to editTextpsw2.
     */
    private void refreshClearButtonState2(){
        String str = editTextpsw2.getText().toString();
        boolean isFocused = editTextpsw2.isFocused();
        if(!TextUtils.isEmpty(str) && isFocused){
            clearButton2(true);
        }else{
            clearButton2(false);
        }
    }

}
