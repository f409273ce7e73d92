/*
 * Edits the current user's introduction. The existing text arrives in the "intro" extra and is
 * placed in the edit box; tapping save validates it and sends an update holding only the user id
 * and the new text. The screen closes when the server accepts the update and otherwise stays open,
 * showing the error as a toast.
 */
package com.tordezo.coolchat.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

/**
 * 简介
 */

public class ProfileIntroduceActivity extends BaseActivity  implements View.OnClickListener {

    EditText edit_intro;
    String intro;
    Button intro_save;

    UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the caller sets no extra, in which case setText leaves the box empty.
        intro = getIntent().getStringExtra("intro");

        findViews();
        setListeners();



    }

    private void setListeners() {


        intro_save.setOnClickListener(this);


    }

    private void findViews() {

        edit_intro = (EditText) $(R.id.edit_intro);
        intro_save = (Button)$(R.id.intro_save);

        edit_intro.setText(intro);


    }

    @Override
    protected int getLayoutResId() {
        return R.layout.profile_introduce;
    }

    @Override
    public void onClick(View v) {
        if (checkInputValidity()) {

            // A fresh UserInfo is built, so only the id and the introduction are set on the object
            // sent.
            userInfo = new UserInfo();
            userInfo.setId(CurrentUserManager.instance().getId());

            userInfo.setIntroduce(edit_intro.getText().toString());

            API.updateUserInfo(userInfo, new AsyncHttpClientUtil.RestResponseHandler() {
                @Override
                public void onSuccess(BaseEntity baseEntity) {

                    finish();

                }

                @Override
                public void onFailed(BaseEntity baseEntity) {
                    super.onFailed(baseEntity);

                    Toast.makeText(getApplicationContext(),baseEntity.getErrorMsg(),Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Returns true only for text that has a non-whitespace character and is at most 1000
     * characters long. For example, "   " fails the trim check and a 1001-character text is
     * rejected as too long.
     */
    private boolean checkInputValidity() {
        String inputContent = edit_intro.getText().toString();
        if (TextUtils.isEmpty(inputContent)||TextUtils.isEmpty(inputContent.trim())) {
            Toast.makeText( this , R.string.toast_can_not_empty , Toast.LENGTH_SHORT).show();
        } else if (inputContent.length() > 1000) {
            showMessage(getString(R.string.toast_is_too_long));
        } else {
            return true;
        }
        return false;

    }
}
