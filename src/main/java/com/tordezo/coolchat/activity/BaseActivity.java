/*
 * Subclasses supply only a layout id. onCreate inflates it before their own code runs, so they can
 * look views up with $ right after super.onCreate. The receiver and the AppManager entry both live
 * from onCreate to onDestroy, so every screen still alive reacts to a kick-off, not only the
 * visible one.
 */
package com.tordezo.coolchat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.im.manager.LoginManager;

/**
 * Base of the app's screens: sets the layout, tints the status bar, tracks the activity in
 * AppManager and turns LoginManager's kick-off broadcast into onKickedOut.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Kept so a second broadcast while the dialog is up does not stack another dialog on this
     * screen.
     */
    private AlertDialog kickOffDialog;

    private final BroadcastReceiver kickOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onKickedOut();
        }
    };

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        if (needStatusBarColor()) {
            setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        AppManager.getInstance().addActivity(this);
        registerReceiver(kickOffReceiver, new IntentFilter(LoginManager.USER_HAS_BEEN_KICKOFF));
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered on this activity and must be unregistered before it is
        // destroyed; otherwise Android reports a leaked receiver.
        unregisterReceiver(kickOffReceiver);
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(@IdRes int id) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the result is assigned, and an id not in the layout yields null.
        return (T) findViewById(id);
    }

    protected boolean needStatusBarColor() {
        return true;
    }

    protected void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from Lollipop on; on older devices the call is
        // skipped and the bar keeps its theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showMessage(@StringRes int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when the account has been logged in elsewhere.
     */
    protected void onKickedOut() {
        showKickOffDialog();
    }

    /**
     * Not cancelable: its only way out clears the kick-off flag and leads to the login centre.
     */
    protected void showKickOffDialog() {
        // Skips when the activity is already finishing, or when this activity's dialog is already
        // showing.
        if (isFinishing() || (kickOffDialog != null && kickOffDialog.isShowing())) {
            return;
        }
        kickOffDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.kick_off_message)
                .setCancelable(false)
                .setPositiveButton(R.string.public_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CoolChatApplication app = CoolChatApplication.getApplication();
                        LoginManager.resetHasBeenKickOff(app);
                        Intent intent = new Intent(app, RegLoginCenterActivity.class);
                        // The intent is started from the application context, not an activity, and
                        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from such a
                        // context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LoginManager.instance().skipToLogin(app, intent);
                    }
                })
                .show();
    }
}
