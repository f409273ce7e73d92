/*
 * Edits the user's display name. The old name from the Intent pre-fills the text field. The save
 * menu item either uploads the new name through ApiClient.updateUserInfo and returns it after a
 * code-0 reply, or returns it directly when the teacher-edit extra is true. The result goes back
 * as RESULT_OK with the name under the "NAME" extra, and the activity finishes on both paths.
 * Empty input only shows a toast.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.UserInfo;

public class EditNicknameActivity extends BaseActivity {

    private static final String TAG_ID = "edit_user_id";
    private static final String TAG_OLD_NICKNAME = "edit_old_nickname";

    private EditText editText;

    private int id;
    private String oldNickname;

    private boolean isFromTeacherEdit;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_nickname;
    }

    public static Intent intent(Context context, int id, String oldNickname) {
        Intent intent = new Intent(context, EditNicknameActivity.class);
        intent.putExtra(TAG_ID, id);
        intent.putExtra(TAG_OLD_NICKNAME, oldNickname);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            throw new RuntimeException("Intent can't be null");
        }
        // A missing extra yields the -1 default, and creation then aborts with an exception, so
        // callers must pass a real id.
        id = getIntent().getIntExtra(TAG_ID, -1);
        if (id == -1) {
            throw new RuntimeException("Id can't be null");
        }
        oldNickname = getIntent().getStringExtra(TAG_OLD_NICKNAME);
        // intent() does not write this extra. A caller editing teacher info puts this boolean in
        // itself, so that the name is returned instead of uploaded.
        isFromTeacherEdit = getIntent().getBooleanExtra("extra_from_edit_teacher_info", false);
        editText = (EditText) $(R.id.edittext);
        // A null or empty old name leaves the field blank.
        if (!TextUtils.isEmpty(oldNickname)) {
            editText.setText(oldNickname);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // Only zero length is refused; spaces count as content.
            if (editText.getText().length() <= 0) {
                Toast.makeText(this, R.string.toast_can_not_empty, Toast.LENGTH_SHORT).show();
            } else {
                if (!isFromTeacherEdit) {
                    upload(id, editText.getText().toString());
                } else {
                    finishThis(editText.getText().toString());
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void upload(int id, final String s) {
        UserInfo userInfo = new UserInfo();
        userInfo.setId(id);
        userInfo.setName(s);
        ApiClient.getInstance()
                .updateUserInfo(userInfo, new com.tordezo.coolchat.http.Callback() {
                    @Override
                    public void onSuccess(Result result) {
                        // The name was captured in s before the asynchronous request, so the value
                        // returned is the one submitted even if the field changes meanwhile. On
                        // failure the screen stays open with a toast.
                        if (result == null || result.getCode() != 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_msg_network_error), Toast.LENGTH_SHORT).show();
                        } else {
                            finishThis(s);
                        }
                    }
                });
    }

    private void finishThis(String s) {
        Intent intent = new Intent();
        intent.putExtra("NAME", s);
        setResult(RESULT_OK, intent);
        finish();
    }
}
