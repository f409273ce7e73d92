/*
 * Collects an account id as text and hands it back to the caller as a RESULT_OK result under the
 * "SKYPE_ID" extra, with no server request. The old value from the Intent pre-fills the field. The
 * save menu item refuses empty input with a toast.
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

public class EditSkypeIdActivity extends BaseActivity {

    private static final String TAG_ID = "user_id";
    private static final String TAG_OLD_SKYPE_ID = "old_skype_id";

    private EditText editText;

    private int id;
    private String oldInfo;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_skpye_id;
    }

    public static Intent intent(Context context, int id, String oldInfo) {
        Intent intent = new Intent(context, EditSkypeIdActivity.class);
        intent.putExtra(TAG_ID, id);
        intent.putExtra(TAG_OLD_SKYPE_ID, oldInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            throw new RuntimeException("Intent can't be null");
        }
        // A missing extra reads as the -1 default and aborts creation with an exception, so
        // callers must always pass an id.
        id = getIntent().getIntExtra(TAG_ID, -1);
        if (id == -1) {
            throw new RuntimeException("Id can't be null");
        }
        oldInfo = getIntent().getStringExtra(TAG_OLD_SKYPE_ID);
        editText = (EditText) $(R.id.edittext);
        if (!TextUtils.isEmpty(oldInfo)) {
            editText.setText(oldInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item in this menu is handled in onOptionsItemSelected. Returning true lets the
        // menu be displayed.
        getMenuInflater().inflate(R.menu.save_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            if (editText.getText().length() <= 0) {
                Toast.makeText(this, R.string.toast_can_not_empty, Toast.LENGTH_SHORT).show();
            } else {
                // The text is returned exactly as typed, with no trimming or format check.
                finishThis(editText.getText().toString());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void finishThis(String s) {
        Intent intent = new Intent();
        intent.putExtra("SKYPE_ID", s);
        setResult(RESULT_OK, intent);
        finish();
    }
}
