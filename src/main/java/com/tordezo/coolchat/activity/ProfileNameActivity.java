/*
 * Changes the current user's nickname. Save sends a UserInfo holding only the user id and the
 * typed name; on success it returns the name to the caller under result code 5 with a "nickname"
 * extra, then finishes. A failed update shows the server error as a toast and keeps the screen
 * open, and a back control wired in onCreate simply finishes.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

/**
 * 昵称
 */


public class ProfileNameActivity extends BaseActivity  implements View.OnClickListener {

    Button name_save;
    EditText change_username;

    UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout butbanck = (LinearLayout) findViewById(R.id.button_back);
        butbanck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        findViews();
        setListeners();
    }

    private void setListeners() {
        name_save.setOnClickListener(this);
    }

    private void findViews() {
        name_save = (Button)$(R.id.name_save);
        change_username = (EditText) $(R.id.change_username);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.profile_name;
    }

    @Override
    public void onClick(View v) {
        // The typed name is not checked, so empty text is sent as it is.
        userInfo = new UserInfo();
        userInfo.setId(CurrentUserManager.instance().getId());
        userInfo.setName(change_username.getText().toString());
        API.updateUserInfo(userInfo, new AsyncHttpClientUtil.RestResponseHandler() {
            @Override
            public void onSuccess(BaseEntity baseEntity) {
                // The success toast shows the entity's error message field exactly as the server
                // returned it.
                Toast.makeText(getApplicationContext(),baseEntity.getErrorMsg(),Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // The name is read again from the edit box when the response arrives, so the
                // caller receives any edits made while the request ran.
                intent.putExtra("nickname" , change_username.getText().toString());
                // Callers must match result code 5 in onActivityResult to pick up the new
                // nickname.
                setResult(5 , intent);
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
