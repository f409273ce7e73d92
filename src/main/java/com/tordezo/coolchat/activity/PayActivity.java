/*
 * Shows the amount and call time of an order and lets the user pay it or, when the amount is zero
 * or less, go straight to rating it. launch packs a PayInfoResult and a TeacherInfo into the
 * intent, init reads them back, and initView fills in the price and time. Tapping pay disables the
 * button, asks the server for a charge, and hands the returned data to a payment activity, whose
 * result comes back through onActivityResult and opens EvaluationActivity on success. Whether the
 * pay button is enabled also tells finishActivity whether a charge request is still pending.
 */
package com.tordezo.coolchat.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.OrderInfo;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.http.entity.PayInfoResult;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.MathExtend;
import com.tordezo.coolchat.utils.DialogUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {

    private TextView tv_price;
    private RadioGroup radioGroup;
    private Button btn_pay;
    private Button btn_back;
    private Button btn_problem;
    private ImageView iv_back;
    private String TAG = PayActivity.class.getName();
    private Context context;
    private TextView tv_chattime;
    private PayInfoResult payInfo;
    /**
     * Progress dialog shown during the charge request. It is hidden rather than dismissed so it
     * can be shown again, and it is only dismissed in onDestroy.
     */
    MaterialDialog dialog;
    /**
     * May be null if the caller passed none; it is only handed on to OrderInfo.fromTeacherInfo.
     */
    private TeacherInfo teacherInfo;
    /**
     * Set only on the successful payment path in onActivityResult; the zero-amount path in the
     * click listener builds a local OrderInfo instead.
     */
    private OrderInfo orderInfo;
    /**
     * Passed to startActivityForResult in goPay and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    /**
     * Extra keys written by launch and read by init. Changing one side alone leaves the extras
     * null.
     */
    private static final String PARAMS_PAYINFO = "payInfo";
    private static final String PARAMS_TEACHERINFOSTR = "teacherInfoStr";


    public static void launch(Context context, PayInfoResult payInfo, TeacherInfo teacherInfo) {
        Intent intent = new Intent();
        intent.setClass(context, PayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAMS_PAYINFO, payInfo);
        bundle.putSerializable(PARAMS_TEACHERINFOSTR, teacherInfo);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run first because it looks up the buttons that addActionListener attaches to.
        init();
        addActionListener();

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_pay;
    }

    private void startProblemActivity() {
        FeedbackListActivity.launch(this , 0, payInfo.getOrderId(), 2, 0);
    }

    /**
     * Starts the payment activity by class name inside this app's own package, with the charge
     * JSON as a string extra; the outcome returns to onActivityResult under REQUEST_CODE_PAYMENT.
     */
    private void goPay(String charge) {
        LogUtil.d(TAG , "charge:"+charge);
        Intent intent = new Intent();
        String packageName = getPackageName();
        ComponentName componentName = new ComponentName(packageName,"com.pingplusplus.android.PaymentActivity");
        intent.setComponent(componentName);
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    private void addActionListener() {
        btn_back.setOnClickListener(listener_click);
        btn_pay.setOnClickListener(listener_click);
        btn_problem.setOnClickListener(listener_click);
    }

    private void init() {
        context = this;
        dialog = DialogUtil.makeProgressDialog(context);
        payInfo = (PayInfoResult) getIntent().getSerializableExtra(PARAMS_PAYINFO);
        // Substituting an empty result keeps the getter calls in initView and the click listener
        // from failing on a missing extra.
        if (payInfo == null) {
            payInfo = new PayInfoResult();
        }
        teacherInfo = (TeacherInfo) getIntent().getSerializableExtra(PARAMS_TEACHERINFOSTR);
        initView();
    }

    /**
     * Buttons are told apart by identity against the fields, so one listener instance serves all
     * three.
     */
    View.OnClickListener listener_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btn_back) {
                // Spins the back icon four full turns, from 0 to 1440 degrees, over 300 ms,
                // slowing toward the end.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv_back, "rotation", 0f, 360 * 4f);
                objectAnimator.setInterpolator(new DecelerateInterpolator());
                objectAnimator.setDuration(300);
                finishActivity();
                objectAnimator.start();
            } else if (v == btn_pay) {
                // A total of zero or less means there is nothing to pay, so the order goes
                // straight to evaluation; initView relabels the button on the same condition.
                if (NumberUtil.toInt(payInfo.getTotalAmount()) <= 0) {
                    OrderInfo orderInfo = OrderInfo.fromTeacherInfo(teacherInfo);
                    orderInfo.setOrder_id(payInfo.getOrderId());
                    orderInfo.setCalled_time(payInfo.getDuration() + "");
                    orderInfo.setTid(payInfo.getTeacherId());
                    orderInfo.setSid(payInfo.getStudentId());
                    orderInfo.setTotal_amount(payInfo.getTotalAmount());
                    EvaluationActivity.launch(PayActivity.this , orderInfo);
                    finish();
                } else {
                    // Disabling the button blocks a second charge request and signals to
                    // finishActivity that a request is in flight.
                    btn_pay.setEnabled(false);
                    dialog.show();
                    getPayCharge();
                }
            } else if (v ==btn_problem) {
                startProblemActivity();
            }

        }
    };

    private void getPayCharge() {
        // Default channel. The switch recognises only the one radio button, so any other selection
        // keeps this value.
        String channel = "alipay";
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.pay_rb_zfb:
                channel = "alipay";
                break;
        }

        // The current user's id is sent as a string alongside the order id.
        API.getPayCharge(payInfo.getOrderId(), CurrentUserManager.instance().getId() + "", channel, new AsyncHttpClientUtil.RestResponseHandler() {
            @Override
            public void onSuccess(String responseString) {
                // The dialog is hidden and the button re-enabled before parsing, so an error code
                // or a parse failure still leaves the screen usable.
                dialog.hide();
                btn_pay.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    int code = jsonObject.getInt("code");
                    // A non-zero code means the server refused: its message is shown and the
                    // method returns before super.onSuccess runs.
                    if (code != 0) {
                        showMessage(jsonObject.getString("message"));
                        return;
                    } else {
                        // The data object is turned back into a string because the payment
                        // activity takes the charge as a string extra.
                        String charge = jsonObject.getJSONObject("data").toString();
                        goPay(charge);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; the user sees no message.
                    LogUtil.e(TAG , e.getMessage());
                }
                super.onSuccess(responseString);

            }

            @Override
            public void onSuccess(BaseEntity baseEntity) {

            }

            @Override
            public void onFailed(BaseEntity baseEntity) {
                // With a null entity none of these steps runs, so the button stays disabled and
                // the dialog stays up.
                if (baseEntity != null) {
                    showMessage(baseEntity + "");
                    btn_pay.setEnabled(true);
                    dialog.hide();
                    super.onFailed(baseEntity);
                }
            }
        });

    }


    private void initView() {

        radioGroup = (RadioGroup) $(R.id.pay_rg);
        btn_back = (Button) $(R.id.pay_btn_back);
        iv_back = (ImageView) $(R.id.pay_iv_back);
        btn_pay = (Button) $(R.id.pay_btn_pay);
        tv_price = (TextView) $(R.id.pay_tv_price);
        tv_chattime = (TextView) $(R.id.pay_tv_chattime);
        btn_problem = (Button) $(R.id.pay_btn_problem);
        // Call duration from payInfo, formatted through TimeDateUtil.secondToMmss.
        tv_chattime.setText(TimeDateUtil.secondToMmss(payInfo.getDuration()));
        // The total is an integer string divided by 100 for display. For example, "1550" gives
        // 1550 / 100.0 = 15.5, passed through MathExtend.divide with 2 as its last argument.
        tv_price.setText(getString(R.string.salary_rmb) + MathExtend.divide(NumberUtil.toInt(payInfo.getTotalAmount()), 100.0, 2));
        if (NumberUtil.toInt(payInfo.getTotalAmount()) <= 0) {
            btn_pay.setText(R.string.order_goto_comment);
        }
    }

    /**
     * While the pay button is enabled no charge request is pending, so leaving first asks for
     * confirmation. While it is disabled the screen closes at once.
     */
    private void finishActivity() {
        if (btn_pay.isEnabled()) {
            DialogUtil.makeDialog(context, getString(R.string.pay_dialog_cancel_pay), getString(R.string.public_confirm), new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    finish();
                    super.onPositive(dialog);
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same confirmation as the on-screen back button.
        finishActivity();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the progress dialog here keeps it from outliving the activity window it
        // belongs to.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** 支付页面返回处理 */
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Relabels the pay button for another attempt; on success the screen finishes
                // anyway.
                btn_pay.setText(getString(R.string.repay));
                // data is read without a null check, so this relies on the payment activity
                // returning an intent with a pay_result extra whenever it reports RESULT_OK.
                String result = data.getExtras().getString("pay_result");
        /* 处理返回值
         * "success" - payment succeed
         * "fail"    - payment failed
         * "cancel"  - user canceld
         * "invalid"
         */
                if("success".equals(result)){
                    // 处理成功信息
                    orderInfo = OrderInfo.fromTeacherInfo(teacherInfo);
                    // The order id, called time, amount and teacher id are copied on this path;
                    // the student id is left as fromTeacherInfo set it.
                    orderInfo.setOrder_id(payInfo.getOrderId());
                    orderInfo.setCalled_time(payInfo.getDuration() + "");
                    orderInfo.setTotal_amount(payInfo.getTotalAmount());
                    orderInfo.setTid(payInfo.getTeacherId());
                    // Closing this screen after opening the evaluation means back does not return
                    // to an order that is already paid.
                    EvaluationActivity.launch(PayActivity.this, orderInfo);
                    finish();
                }else if("fail".equals(result)){
                      // 处理失败信息
                    showMessage(getString(R.string.pay_fail));
                }else if ("cancel".equals(result)) {
                    // 取消支付时不做处理

                } else if ("invalid".equals(result)) {
                    // An invalid result is reported with the same message as a failed payment.
                    showMessage(getString(R.string.pay_fail));
                }
                // Runs for every result string, including cancel and unrecognised values.
                btn_pay.setEnabled(true);
            }
        }
    }
}
