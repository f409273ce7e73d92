/*
 * Shows the current teacher's stored payout details, or an empty placeholder when there are none,
 * and opens PaymentInfoShowActivity from either view. Each onResume hides both views and fetches
 * the details from the server; refreshView then reveals exactly one of them. The paymentInfo field
 * keeps the last fetched value, so a failed fetch redraws from what was loaded before, and the
 * info view passes that value on to PaymentInfoShowActivity.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.http.entity.PaymentInfo;
import com.tordezo.coolchat.http.entity.PaymentInfoResult;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

public class PaymentInfoSetActivity extends BaseActivity implements View.OnClickListener {

    private TextView  userRealname;
    /**
     * Null until the first successful fetch; kept across resumes.
     */
    private PaymentInfo paymentInfo;
    private View paymentEmptyView;
    private View paymentInfoView;
    private TextView userPaypalView;

    static void launch(Context context) {
        context.startActivity(new Intent(context, PaymentInfoSetActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_payment_info_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViews();
        setListeners();
        // paymentInfo is still null here, so this first call shows the empty view. onResume then
        // hides both views until the fetch answers.
        refreshView(paymentInfo);
    }

    private void setListeners() {
        paymentEmptyView.setOnClickListener(this);
        paymentInfoView.setOnClickListener(this);
    }

    private void refreshView(PaymentInfo paymentInfo) {
        // A null value and an empty one are treated alike: both show the placeholder.
        if (paymentInfo ==null ||paymentInfo.isEmpty()){
            paymentEmptyView.setVisibility(View.VISIBLE);
            paymentInfoView.setVisibility(View.GONE);
        }else {
            paymentEmptyView.setVisibility(View.GONE);
            paymentInfoView.setVisibility(View.VISIBLE);
            userPaypalView.setText(paymentInfo.getPaypalAccount());
            userRealname.setText(paymentInfo.getRealName());
        }
    }

    @Override
    protected void onResume() {
        // Hiding both views keeps stale details off screen while the request is in flight.
        paymentEmptyView.setVisibility(View.GONE);
        paymentInfoView.setVisibility(View.GONE);
        API.getTeacherPaymentInfo(CurrentUserManager.instance().getId(), new AsyncHttpClientUtil.RestResponseHandler() {
            @Override
            public void onSuccess(BaseEntity entity) {
                // A null entity or one of another type leaves the previous paymentInfo in place.
                if (entity !=null&&entity instanceof PaymentInfoResult){
                    paymentInfo = ((PaymentInfoResult) entity).getData();
                }
                refreshView(paymentInfo);
            }

            @Override
            public void onFailed(BaseEntity t) {
                super.onFailed(t);
                refreshView(paymentInfo);
            }
        });
        super.onResume();
    }

    private void findViews() {
        paymentEmptyView = $(R.id.user_payment_empty);
        paymentInfoView = $(R.id.user_payment_info);
        userPaypalView = (TextView) $(R.id.user_paypal_account);
        userRealname = (TextView) $(R.id.user_real_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_payment_empty:
                PaymentInfoShowActivity.launch(this);
                break;
            case R.id.user_payment_info:
                // The empty view launches the next screen without details; the info view passes
                // the current ones.
                PaymentInfoShowActivity.launch(this,paymentInfo);
                break;
        }
    }
}
