/*
 * Lets the user pick a gender from two radio buttons and saves it to the server. Each change in
 * the radio group replaces userInfo with a fresh UserInfo that holds only the gender code: "0" for
 * the first button and "1" for the second. The save button's click handler adds the current user's
 * id and sends the object through API.updateUserInfo. On success the chosen code goes back to the
 * caller and the screen closes. On failure a toast shows the server's message and the screen stays
 * open.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

public class ProfileSexActivity extends BaseActivity implements View.OnClickListener {


    Button sex_save;
    RadioButton radioButton1;
    RadioButton radioButton2;

    RadioGroup sex;
    /**
     * Null until the first radio selection, which onClick treats as "nothing chosen". Because each
     * selection builds a new object, no earlier field values carry over into the update.
     */
    UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttonBack = (LinearLayout) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // findViews must run before setListeners, because setListeners uses sex_save, which only
        // findViews assigns.
        findViews();
        setListeners();
    }

    private void setListeners() {
        sex_save.setOnClickListener(this);
    }

    private void findViews() {
        sex_save = (Button) $(R.id.sex_save);
        radioButton1 = (RadioButton) $(R.id.radioButton1);
        radioButton2 = (RadioButton) $(R.id.radioButton2);
        sex = (RadioGroup) $(R.id.sex);
        sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                userInfo = new UserInfo();
                // If neither button's id matches checkedId, the new object has no gender set, yet
                // it still replaces the previous one.
                if (radioButton1.getId() == checkedId) {
                    userInfo.setGender("0");
                }
                if (radioButton2.getId() == checkedId) {
                    userInfo.setGender("1");
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.profile_sex;
    }

    @Override
    public void onClick(View v) {
        // Nothing has been selected yet, so there is nothing to save
        if (userInfo == null) {
            return;
        }
        userInfo.setId(CurrentUserManager.instance().getId());
        API.updateUserInfo(userInfo, new AsyncHttpClientUtil.RestResponseHandler() {

            @Override
            public void onFailed(BaseEntity baseEntity) {
                super.onFailed(baseEntity);
                Toast.makeText(getApplicationContext(), baseEntity.getErrorMsg(), Toast.LENGTH_SHORT).show();

            }



            @Override
            public void onSuccess(BaseEntity baseEntity) {
                // The success toast also reads getErrorMsg, so its text is whatever message the
                // server put in the reply.
                Toast.makeText(getApplicationContext(), baseEntity.getErrorMsg(), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("gender", userInfo.getGender());
                // The caller receives result code 6, with the chosen gender code in the "gender"
                // extra.
                setResult(6, intent);
                finish();
            }
        });
    }
}
