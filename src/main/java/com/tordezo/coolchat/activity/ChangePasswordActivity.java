/*
 * Lets the user set a new password: one input with a clear button, a local length check, and a
 * request through ApiClient whose result code decides what the user sees. The clear button's
 * visibility is recomputed from both the text watcher and the focus listener, so it shows only
 * while the field has focus and holds text. Submitting validates first and sends the request only
 * when the check passes. On success the screen closes.
 */
package com.tordezo.coolchat.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Result;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
	private EditText mInputNewPassword;
	private Button mSubmitButton;
	private View mCleanAllNew;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViews must run first, because initViews and setListeners both use the fields it
		// fills.
		findViews();
		initViews();
		setListeners();
	}

	private void initViews(){
		mCleanAllNew.setVisibility(View.GONE);
	}

	private void findViews(){
		mInputNewPassword = $(R.id.input_password);
		mSubmitButton = $(R.id.submit);
		mCleanAllNew = $(R.id.clean_all_new);
	}

	private void setListeners() {
		mSubmitButton.setOnClickListener(this);
		mCleanAllNew.setOnClickListener(this);
		mInputNewPassword.setOnFocusChangeListener(this);
		mInputNewPassword.addTextChangedListener(new PwdTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				checkCleanViewNeedShow(mInputNewPassword, mCleanAllNew);
			}
		});
	}

	/**
	 * Hidden when the field is empty or unfocused, shown otherwise. For example, typing into the
	 * focused field shows it, and moving focus away hides it even if text remains.
	 */
	private void checkCleanViewNeedShow(EditText inputView, View cleanBtn){
		if (TextUtils.isEmpty(inputView.getText()) || !inputView.hasFocus()){
			cleanBtn.setVisibility(View.GONE);
		}else {
			cleanBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_change_password;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.submit:
				submitChangePassword();
				break;
			case R.id.clean_all_new:
				// Clearing the text fires afterTextChanged, which then hides the clear button
				// itself.
				mInputNewPassword.getEditableText().clear();
				break;

		}
	}

	/**
	 * Accepts lengths from 8 to 32 inclusive: 7 characters gives the too-short error and 33 the
	 * too-long one. Each failure puts the error on the field, focuses it and returns false.
	 */
	private boolean isValiablePassword(EditText editText) {
		boolean state = false;
		if (TextUtils.isEmpty(editText.getText())){
			editText.setError(getString(R.string.change_pwd_can_not_empty));
			editText.requestFocus();
		}else {
			String inputStr = editText.getText().toString();
			if (inputStr.length() < 8){
				editText.setError(getString(R.string.change_pwd_too_short));
				editText.requestFocus();
			}else if (inputStr.length() > 32){
				editText.setError(getString(R.string.change_pwd_too_long));
				editText.requestFocus();
			}else {
				state = true;
			}
		}
		return state;
	}

	private void submitChangePassword() {
		if (isValiablePassword(mInputNewPassword)){
			String newPassword = mInputNewPassword.getText().toString();
			ApiClient.getInstance().changePassword("YWSt+meJxma75m3jnkEyOy==", newPassword, new Callback<Object>() {

				@Override
				public void onSuccess(Result result) {
					// A null result is handled like an unknown code and shows the network error
					// toast.
					if (result != null){
						switch (result.getCode()) {
							// Code 0 is success and closes the screen. The field-level codes 1111
							// and 1116 put the error on the input rather than in a toast, so the
							// user can retype in place.
							case 0:
								Toast.makeText(ChangePasswordActivity.this, R.string.account_change_password_succuss, Toast.LENGTH_SHORT).show();
								finish();
								break;
							case 1104:
							case 1105:
								Toast.makeText(ChangePasswordActivity.this, R.string.error_msg_user_not_exist, Toast.LENGTH_SHORT).show();
								break;
							case 1111:
								mInputNewPassword.setError(getString(R.string.error_msg_new_pwd_invalid));
								mInputNewPassword.requestFocus();
								break;
							case 1116:
								mInputNewPassword.setError(getString(R.string.same_as_old_password));
								mInputNewPassword.requestFocus();
								break;
							default:
								Toast.makeText(ChangePasswordActivity.this, R.string.error_msg_network_error, Toast.LENGTH_SHORT).show();
								break;
						}
					}else {
						Toast.makeText(ChangePasswordActivity.this, R.string.error_msg_network_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()){
			case R.id.input_password:
				checkCleanViewNeedShow(mInputNewPassword, mCleanAllNew);
				break;
		}
	}

	/**
	 * Empty stubs let the anonymous listener override only afterTextChanged.
	 */
	private abstract class PwdTextWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}
}
