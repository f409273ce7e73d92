/*
 * Shows the title and message passed in the launching Intent as an alert dialog, and finishes
 * itself once that dialog is answered or cancelled. Callers build the Intent with intent(), which
 * stores both strings under the private extra keys that onCreate reads back.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.tordezo.coolchat.R;

public class DialogActivity extends BaseActivity {

    private static final String KEY_TITLE ="DialogActivity:KEY_TITLE";
    private static final String KEY_CONTENT="DialogActivity:KEY_CONTENT";

    /**
     * Both strings travel as Intent extras and are read back unchanged in onCreate to fill the
     * dialog.
     */
    public static Intent intent(Context context, String title, String content){
        Intent intent = new Intent(context,DialogActivity.class);
        intent.putExtra(KEY_TITLE,title);
        intent.putExtra(KEY_CONTENT,content);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(KEY_TITLE);
        String content = intent.getStringExtra(KEY_CONTENT);
        // The dialog is the screen's only visible content. The confirm button and cancelling the
        // dialog, such as with the back key, both call finish(), so answering the dialog also
        // closes this activity.
        new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(R.string.public_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
