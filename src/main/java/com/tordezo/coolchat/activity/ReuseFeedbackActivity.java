/*
 * One screen serves three kinds of free-text submission, picked by the edit-type extra that the
 * three launch methods set: general feedback, a complaint tied to an order, and a request to
 * change the commenting teacher for an order. onCreate reads the extras, binds the views, sets the
 * title and hint for the mode and prepares a non-cancelable progress dialog. submit validates the
 * text, shows the dialog and calls the matching ApiClient method. Success shows a toast and
 * finishes; failures go through fail, which hides the dialog and shows a network-error toast.
 * Feedback adds a second step: after the server accepts it, a log zip from LogController is
 * uploaded against the returned feedback id.
 */
package com.tordezo.coolchat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.controller.LogController;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.entity.Feedback;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

import java.io.File;
import java.io.FileNotFoundException;

public class ReuseFeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_EDIT_TYPE_FEEDBACK = "edit_type_feedback";
    private static final String EXTRA_EDIT_TYPE_COMPLAIN = "edit_type_complain";
    private static final String EXTRA_EDIT_TYPE_CHANGE_TEAHCER = "edit_type_change";
    private static final String EXTRA_EDIT_TYPE = "extra_edit_type";
    /**
     * Complaint type 3 is also the fallback in getExtraData and the first case in refreshViews.
     */
    private int mGetComplainType = 3;
    private static final String EXTRA_COMPLAIN_TYPE = "extra_complain_type";
    private static final String EXTRA_ORDER_ID = "extra_order_id";
    private String mGetOrderId;
    /**
     * getExtraData overwrites this with the Intent's value. refreshViews treats any value other
     * than the change and complain keys as feedback.
     */
    private String mGetEditType = EXTRA_EDIT_TYPE_FEEDBACK;
    private EditText mEditText;
    private TextView mSubmitButton;
    private Toolbar mToolBar;
    private ProgressDialog dialog;

    /**
     * Feedback mode sets no order id or complaint type, so they end up null and 3 once
     * getExtraData runs.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ReuseFeedbackActivity.class);
        intent.putExtra(EXTRA_EDIT_TYPE, EXTRA_EDIT_TYPE_FEEDBACK);
        context.startActivity(intent);
    }

    /**
     * Complaint mode. type selects one of four title/hint pairs in refreshViews (1, 2, 3 or 4) and
     * is sent with the complaint together with orderId.
     */
    public static void launch(Context context, int type, String orderId) {
        Intent intent = new Intent(context, ReuseFeedbackActivity.class);
        intent.putExtra(EXTRA_EDIT_TYPE, EXTRA_EDIT_TYPE_COMPLAIN);
        intent.putExtra(EXTRA_COMPLAIN_TYPE, type);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    /**
     * Change-teacher mode sets only the order id, which is later passed to
     * applyChangeCommentTeacher. The complaint type falls back to 3 and plays no part in this
     * mode.
     */
    public static void launchChangeTeacher(Context context, String orderId) {
        Intent intent = new Intent(context, ReuseFeedbackActivity.class);
        intent.putExtra(EXTRA_EDIT_TYPE, EXTRA_EDIT_TYPE_CHANGE_TEAHCER);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. Extras must be read before refreshViews picks its texts, and views
        // must be found before listeners and refresh touch them. The dialog is created before any
        // click can reach submit.
        getExtraData();
        findViews();
        setListeners();
        refreshViews();
        initDialog();
    }

    private void initDialog() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);
    }

    private void refreshViews() {
        if (EXTRA_EDIT_TYPE_CHANGE_TEAHCER.equals(mGetEditType)) {
            mToolBar.setTitle(R.string.set_fb_apply_change_how_about_someone_title);
            mEditText.setHint(getString(R.string.set_fb_apply_change_how_about_someone_hint));
        } else if (EXTRA_EDIT_TYPE_COMPLAIN.equals(mGetEditType)) {
            // A complaint type outside 1 to 4 matches no case and keeps whatever title and hint
            // the layout defines.
            switch (mGetComplainType) {
                case 3:
                    mToolBar.setTitle(R.string.feedback_list_report_student);
                    mEditText.setHint(getString(R.string.set_fb_report_student_hint));
                    break;
                case 1:
                    mToolBar.setTitle(R.string.feedback_list_report_teacher);
                    mEditText.setHint(getString(R.string.set_fb_report_teacher_hint));
                    break;
                case 4:
                    mToolBar.setTitle(R.string.feedback_list_has_issue_with_billing);
                    mEditText.setHint(getString(R.string.set_fb_has_issue_with_billing_hint));
                    break;
                case 2:
                    mToolBar.setTitle(R.string.feedback_list_has_issue_with_pay);
                    mEditText.setHint(getString(R.string.set_fb_has_issue_with_pay_hint));
                    break;
            }
        } else {
            mToolBar.setTitle(R.string.feedback_list_feedback);
            mEditText.setHint(getString(R.string.set_fb_feedback_hint));
        }
    }

    private void findViews() {
        mEditText = (EditText) $(R.id.edit_text_area);
        mSubmitButton = (TextView) $(R.id.submit);
        mToolBar = (Toolbar) $(R.id.toolbar);
    }

    private void setListeners() {
        // All three callbacks are empty, so typing changes nothing on screen besides the text
        // itself.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSubmitButton.setOnClickListener(this);
    }

    /**
     * 提取传递过来的数据
     */
    private void getExtraData() {
        Intent intent = getIntent();
        if (intent != null) {
            mGetEditType = intent.getStringExtra(EXTRA_EDIT_TYPE);
            mGetComplainType = intent.getIntExtra(EXTRA_COMPLAIN_TYPE, 3);
            mGetOrderId = intent.getStringExtra(EXTRA_ORDER_ID);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_reuse_feedback;
    }

    @Override
    public void onClick(View v) {
        // Only the submit view is registered with this listener.
        switch (v.getId()) {
            case R.id.submit:
                submit();
                break;
        }
    }

    /**
     * 检查输入是否合法
     */
    private boolean checkInputValidity() {
        String inputContent = mEditText.getText().toString();
        // The trim check rejects input made only of spaces. The length limits below count the
        // untrimmed text, so "  abc   " (2+3+3 = 8 chars) still passes the minimum.
        if (TextUtils.isEmpty(inputContent) || TextUtils.isEmpty(inputContent.trim())) {
            Toast.makeText(this, R.string.toast_can_not_empty, Toast.LENGTH_SHORT).show();
        } else if (inputContent.length() < 8) {
            Toast.makeText(this, R.string.toast_is_too_short, Toast.LENGTH_SHORT).show();
        } else if (inputContent.length() > 5000) {
            Toast.makeText(this, R.string.toast_is_too_long, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    private void submit() {
        if (checkInputValidity()) {
            // The dialog can't be cancelled by the user, so each outcome path below hides it
            // through dismiss or fail, or finishes the activity.
            dialog.show();
            if (EXTRA_EDIT_TYPE_COMPLAIN.equals(mGetEditType)) {
                complain();
            } else if (EXTRA_EDIT_TYPE_FEEDBACK.equals(mGetEditType)) {
                feedback();
            } else if (EXTRA_EDIT_TYPE_CHANGE_TEAHCER.equals(mGetEditType)) {
                applyChangeCommentTeacher();
            }
        }
    }

    /**
     * 申请更换老师点评
     */
    private void applyChangeCommentTeacher() {
        // The user id comes from CurrentUserManager. The order id comes from the launching Intent.
        ApiClient.getInstance().applyChangeCommentTeacher(CurrentUserManager.instance(CoolChatApplication.getApplication())
                .getId(), mGetOrderId, mEditText.getText().toString(), new com.tordezo.coolchat.http.Callback() {
            @Override
            public void onSuccess(Result result) {
                // A null result and any non-zero code are both reported as a network error through
                // fail.
                if (result != null && result.getCode() == 0) {
                    Toast.makeText(ReuseFeedbackActivity.this, R.string.toast_apply_change_comment_succuss, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    fail();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                // super.onFailure runs first so the base Callback's own handling happens before
                // this screen's error toast.
                super.onFailure(statusCode, responseString, throwable);
                fail();
            }
        });
    }

    private void feedback() {
        ApiClient.getInstance().feedback(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(), mEditText.getText().toString(), new com.tordezo.coolchat.http.Callback<Feedback>() {
            @Override
            public void onSuccess(Result<Feedback> result) {
                if (result != null && result.getCode() == 0) {
                    // The returned id ties the uploaded logs to this feedback entry. The progress
                    // dialog stays up until uploadLogs finishes the activity or calls fail.
                    Feedback feedback = result.getData();
                    uploadLogs(feedback.id, getApplicationContext());
                } else {
                    fail();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                fail();
            }
        });
    }

    /**
     * This is the failure path shared by all the requests. It hides the progress dialog and leaves
     * the screen open with the typed text kept, so the user can submit again.
     */
    private void fail() {
        dialog.dismiss();
        Toast.makeText(this, R.string.error_msg_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only after the feedback request returned code 0, so missing logs still count as
     * success: a null zip or a FileNotFoundException from getLogZip or sendLogs shows the success
     * toast and finishes. When a zip exists, any onSuccess result counts as success regardless of
     * its code. Only a transport failure goes to fail, which keeps the screen open.
     */
    private void uploadLogs(int id, Context context) {
        try {
            File file = LogController.getLogZip(context);
            if (file == null) {
                Toast.makeText(this, getString(R.string.toast_feedback_succuss), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                ApiClient.getInstance().sendLogs(CurrentUserManager.instance(CoolChatApplication.getApplication())
                                .getId(), id, file,
                        new com.tordezo.coolchat.http.Callback() {
                            @Override
                            public void onSuccess(Result result) {
                                Toast.makeText(ReuseFeedbackActivity.this, getString(R.string.toast_feedback_succuss), Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, responseString, throwable);
                                fail();
                            }
                        });
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this, getString(R.string.toast_feedback_succuss), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 投诉方法
     */
    private void complain() {
        ApiClient.getInstance().complainSomething(CurrentUserManager.instance(CoolChatApplication.getApplication())
                .getId(), mGetOrderId, mEditText.getText().toString(), mGetComplainType, new com.tordezo.coolchat.http.Callback() {
            @Override
            public void onSuccess(Result result) {
                // The dialog is hidden before the code is examined, so every branch below,
                // including the ignored codes, leaves it dismissed.
                dialog.dismiss();
                if (result != null) {
                    switch (result.getCode()) {
                        case 0:
                            Toast.makeText(ReuseFeedbackActivity.this, getString(R.string.toast_commplain_succuss), Toast.LENGTH_SHORT).show();
                            finish();
                            break;
                        // These four codes end with no toast or message and leave the screen open,
                        // the same as doing nothing after the dialog closes.
                        case 1105:
                        case 1110:
                        case 1111:
                        case 1108:
                            break;
                        default:
                            // Any other code, and a null result below, uses showMessage rather
                            // than fail, because the dialog has already been dismissed.
                            showMessage(R.string.error_msg_network_error);
                    }
                } else {
                    showMessage(R.string.error_msg_network_error);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                fail();
            }
        });
    }
}
