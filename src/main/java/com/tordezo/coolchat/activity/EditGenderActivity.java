/*
 * Lets the user pick a gender by tapping one of two views and returns the choice as the string "0"
 * or "1" in a RESULT_OK result. The id comes from the Intent and must not be -1. When the
 * teacher-edit extra is true, the choice is returned at once. Otherwise it is first sent through
 * ApiClient.updateUserInfo and returned only after the server replies with code 0.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.UserInfo;

public class EditGenderActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG_ID = "asdfasdifjoid";

    private int id;
    private boolean isFromTeacherEdit;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_gender;
    }

    public static Intent intent(Context context, int id) {
        Intent intent = new Intent(context, EditGenderActivity.class);
        intent.putExtra(TAG_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            throw new RuntimeException("Intent can't be null");
        }
        id = getIntent().getIntExtra(TAG_ID, -1);
        if (id == -1) {
            throw new RuntimeException("Id can't be null");
        }

        // intent() does not write this boolean, so callers that only want the choice returned must
        // add the extra themselves.
        isFromTeacherEdit = getIntent().getBooleanExtra("extra_from_edit_teacher_info", false);

        findViewById(R.id.view1).setOnClickListener(this);
        findViewById(R.id.view2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Starts as "0"; view1 maps to "0" and view2 to "1", and any other view keeps the default.
        String string = "0";
        if (v.getId() == R.id.view1) {
            string = "0";
        } else if (v.getId() == R.id.view2) {
            string = "1";
        }
        if (isFromTeacherEdit) {
            finishThis(string);
        } else {
            upload(id, string);
        }
    }

    private void upload(int id, final String s) {
        UserInfo userInfo = new UserInfo();
        userInfo.setId(id);
        userInfo.setGender(s);
        ApiClient.getInstance()
                .updateUserInfo(userInfo, new com.tordezo.coolchat.http.Callback() {
                    @Override
                    public void onSuccess(Result result) {
                        // A null result or a non-zero code leaves the screen open with an error
                        // toast, so the user can tap a choice again.
                        if (result == null || result.getCode() != 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_msg_network_error), Toast.LENGTH_SHORT).show();
                        } else {
                            finishThis(s);
                        }
                    }
                });
    }

    /**
     * Callers read the chosen code from this result extra after RESULT_OK.
     */
    private void finishThis(String s) {
        Intent intent = new Intent();
        intent.putExtra("GEDNER", s);
        setResult(RESULT_OK, intent);
        finish();
    }
}
