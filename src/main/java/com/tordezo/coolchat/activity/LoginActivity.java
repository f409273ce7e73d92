/*
 * Signs a user in through two chained steps: login() checks the typed phone number and password,
 * stores the username and country code, and sends the credentials through LoginManager. A
 * successful reply carries an id and token that loginNim() hands to Client for a second login, and
 * only when that succeeds does finishLogin() replace the whole activity stack with MainActivity.
 * Every failure path goes through LoginEventsFailed, which dismisses the progress dialog,
 * re-enables the login button and picks a warning message from the status code. The country code
 * field is filled from saved data in onCreate and later from the picker result in
 * onActivityResult.
 */
package com.tordezo.coolchat.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.im.entity.LoginEvents;
import com.tordezo.coolchat.im.entity.LoginParam;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.message.ClientInterface;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.UserIDManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		TextView.OnEditorActionListener {

	private static final String TAG = "LoginActivity";

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_login;
	}

	/**
	 * Shown for the whole login round trip and closed by either the success callback or
	 * LoginEventsFailed.
	 */
	private ProgressDialog dialog = null;

	private TextView btnLogin;
	private EditText username;
	private EditText password;
	private TextView countryCode;

	/**
	 * The saved username and country code are read in onCreate before clear() runs, so they are
	 * only prefilled once; login() saves them again.
	 */
	UserIDManager idManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		username = (EditText) findViewById(R.id.editUsername);
		password = (EditText) findViewById(R.id.editPassword);
		countryCode = (TextView) findViewById(R.id.quhao);
		btnLogin = (TextView) $(R.id.button_login);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.progress_logining));

		idManager = new UserIDManager(getApplicationContext());

		password.setOnEditorActionListener(this);
		username.setText(idManager.getUserName());
		// With no saved country code the field falls back to "86".
		if (TextUtils.isEmpty(idManager.getCountryCode())) {
			countryCode.setText("86");
		} else {
			countryCode.setText(idManager.getCountryCode());
		}

		idManager.clear();

		btnLogin.setOnClickListener(this);
		findViewById(R.id.button_forget).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								ForgetActivity.class);
						intent.putExtra("id", username.getText().toString());
						startActivity(intent);
					}
				});
		findViewById(R.id.button_register).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getApplicationContext(),
								RegisterActivity.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.linRoot).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

		findViewById(R.id.linearLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getApplicationContext(),
								ProfileNationalityActivity.class);
						intent.putExtra("a", "1");
						// Request code 7 must match the check in onActivityResult, or the picked
						// code is ignored.
						startActivityForResult(intent, 7);
					}
				});
	}

	/**
	 * A success event without a response packet cannot supply the second-stage id and token, so it
	 * is turned into a failure with a local code.
	 */
	private void loginOK(LoginEvents.LoginOkEvent event) {
		if (event.respPacket != null) {
			loginNim(event.respPacket.getNimId(),
					event.respPacket.getNimToken());
		} else {
			LogUtil.w("loginNim", "event.respPacket == null");
			LoginEventsFailed(-2362);
		}
	}

	private void finishLogin() {
		// Other activities are closed first, and NEW_TASK with CLEAR_TOP starts MainActivity on a
		// fresh stack, so Back does not return to the login screen.
		AppManager.getInstance().finishAllActivity();
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void loginNim(String accId, String nimToken) {
		Client.getInstance().login(accId, nimToken, new ClientInterface.LoginCallback() {

			@Override
			public void onSuccess(String user, String token) {
				LogUtil.d("loginNim", "onSuccess");
				dialog.dismiss();
				// The returned user and token are stored on Client before the stack is replaced,
				// so the next screen can read them.
				Client.getInstance().setLoginInfo(user, token);
				finishLogin();
			}

			@Override
			public void onFailed(int statusCode) {
				LogUtil.w("loginNim", "onFailed:" + statusCode);
				// Each kind of second-stage failure passes its own local code, so the log line in
				// LoginEventsFailed shows which path failed.
				LoginEventsFailed(-134134);
			}

			@Override
			public void onException(Throwable throwable) {
				LogUtil.w("loginNim", "onException:" + throwable);
				LoginEventsFailed(-1204);
			}
		});

	}

	private void makeSingleDialog(Activity context, @StringRes int res) {
		// The dialog is skipped while the activity is finishing, so it is never attached to a
		// window that is closing.
		if (!context.isFinishing()) {
			new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
					.setTitle(R.string.dialog_title_warn).setMessage(res)
					.setPositiveButton(R.string.public_confirm, null).show();
		}
	}

	/**
	 * Any code not listed falls to the internal-error message; timeout and the two socket codes
	 * all show the network-interrupted message.
	 */
	public void LoginEventsFailed(int statusCode) {
		dialog.cancel();
		btnLogin.setEnabled(true);
		LogUtil.w(TAG, "login failed. statusCode:" + statusCode);
		switch (statusCode) {
		case ProtoConstants.CODE_PWD_WRONG:
			makeSingleDialog(this, R.string.passworderror);
			break;
		case ProtoConstants.CODE_ACCOUNT_NOT_EXISTS:
			makeSingleDialog(this, R.string.accountserror);
			break;
		case ProtoConstants.CODE_NOT_ENOUGH_PARAMS:
			makeSingleDialog(this, R.string.missing_params);
			break;
		case 620:
			makeSingleDialog(this, R.string.account_blocked);
			break;
		case ProtoConstants.CODE_TIME_OUT:

			makeSingleDialog(this, R.string.dialog_message_networkinterrupt);
			break;

		case ProtoConstants.CODE_SOCKET_NOT_READY:
		case ProtoConstants.CODE_SOCKET_NO_ANSWER:
			makeSingleDialog(this, R.string.dialog_message_networkinterrupt);
			break;
		default:
			makeSingleDialog(this, R.string.internal_error);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// For example, a picker result of "2" shows "1", while any other value such as "44" is
		// shown as returned.
		if (data != null && requestCode == 7) {
			String selectedCode = data.getStringExtra("quhao");
			if (selectedCode.equals("2")) {
				countryCode.setText("1");
			} else {
				countryCode.setText(selectedCode);
			}
		}
	}

	@Override
	public void onClick(View v) {

		login();
	}

	/**
	 * The three checks run in order and stop at the first failure, so an empty phone field is
	 * reported before anything about the password.
	 */
	private void login() {
		if (TextUtils.isEmpty(username.getText().toString())) {
			makeSingleDialog(this, R.string.phone_blank);
			return;
		} else if (TextUtils.isEmpty(password.getText().toString())) {
			makeSingleDialog(this, R.string.password_blank);
			return;
		} else if (!ispasswordNO(password.getText().toString())) {
			makeSingleDialog(this, R.string.password_error);
			return;
		}
		// Stored data is cleared and rewritten with the username and country code before the
		// request, so they are saved even if the login then fails.
		idManager.clear();
		idManager.setUserNameANDPassword(username.getText().toString(),
				countryCode.getText().toString());
		dialog.show();
		// The button stays disabled until LoginEventsFailed re-enables it, which blocks duplicate
		// submissions while a request is pending.
		btnLogin.setEnabled(false);

		LoginParam loginParam = new LoginParam(username.getText().toString(),
				"YOUR_APP_KEY", password.getText().toString(), 0,
				countryCode.getText().toString());
		LoginManager.instance().login(loginParam, new LoginManager.LoginCallback() {

			@Override
			public void onLoginOk(final LoginEvents.LoginOkEvent event) {
				LogUtil.i("login", "onLoginOk");
				// Both callbacks post their work to the UI thread because it updates dialogs and
				// views.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loginOK(event);
					}
				});
			}

			@Override
			public void onLoginFailed(final LoginEvents.LoginFailedEvent event) {
				LogUtil.i("login", "onLoginFailed");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LoginEventsFailed(event.statusCode);
					}
				});
			}
		});

	}

	// Password must be 8 to 32 ASCII letters or digits.
	private boolean ispasswordNO(String mobiles) {
		// For example, "abc12345" (8 characters) matches, while "abc1234" (too short) and
		// "abc_12345" (underscore) do not.
		String telRegex = "^[0-9a-zA-Z]{8,32}$";
		return TextUtils.isEmpty(mobiles) ? false : mobiles.matches(telRegex);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		boolean handled = false;
		// Only the Done action triggers login; returning true stops the keyboard from also running
		// its default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			login();
			handled = true;
		}
		return handled;
	}
}
