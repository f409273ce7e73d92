/*
 * Lets the user edit a free-text introduction and returns it to the caller as a RESULT_OK result
 * under the "INTRODUCE" extra. onCreate reads the user id, the previous text and a teacher-edit
 * flag from the Intent. Saving from the options menu takes one of two paths. Normally the text is
 * sent through ApiClient.updateUserInfo and returned after a success code. When the flag is set,
 * the text is returned at once with no request. Empty input is refused with a toast.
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

public class EditBioActivity extends BaseActivity {

    private static final String TAG_ID = "extra_user_id";
    private static final String TAG_OLD_INTRODUCE = "extra_old_introduce";

    private EditText editText;

    private int id;
    private String oldInfo;
    private boolean isFromTeacherEdit;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_bio;
    }

    public static Intent intent(Context context, int id, String oldInfo) {
        Intent intent = new Intent(context, EditBioActivity.class);
        intent.putExtra(TAG_ID, id);
        intent.putExtra(TAG_OLD_INTRODUCE, oldInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            throw new RuntimeException("Intent can't be null");
        }
        // -1 is the sentinel for a missing id, so a caller that passes -1 as a real id also
        // triggers this exception.
        id = getIntent().getIntExtra(TAG_ID, -1);
        if (id == -1) {
            throw new RuntimeException("Id can't be null");
        }
        oldInfo = getIntent().getStringExtra(TAG_OLD_INTRODUCE);
        // intent() does not set this flag. A caller that wants the text returned without a server
        // update must add this boolean extra itself.
        isFromTeacherEdit = getIntent().getBooleanExtra("extra_from_edit_teacher_info", false);
        editText = (EditText) $(R.id.edittext);
        if (!TextUtils.isEmpty(oldInfo)) {
            editText.setText(oldInfo);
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
            // Only zero length is refused, so text made only of spaces passes this check.
            if (editText.getText().length() <= 0) {
                Toast.makeText(this, R.string.toast_can_not_empty, Toast.LENGTH_SHORT).show();
            } else {
                if (isFromTeacherEdit) {
                    finishThis(editText.getText().toString());
                } else {
                    upload(id, editText.getText().toString());
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void upload(int id, final String s) {
        UserInfo userInfo = new UserInfo();
        userInfo.setId(id);
        userInfo.setIntroduce(s);
        ApiClient.getInstance()
                .updateUserInfo(userInfo, new com.tordezo.coolchat.http.Callback() {
                    @Override
                    public void onSuccess(Result result) {
                        // A null result or a non-zero code counts as failure: an error toast
                        // appears and the activity stays open so the user can save again. The text
                        // in s was captured before the call, so the value returned is the one
                        // submitted.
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
        intent.putExtra("INTRODUCE", s);
        setResult(RESULT_OK, intent);
        finish();
    }
}
