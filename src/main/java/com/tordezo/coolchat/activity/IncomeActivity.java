/*
 * Shows the call duration and earnings for one order. lanched passes the order id as the orderId
 * extra. onCreate finds the views, asks ApiClient for that order's details for the current user,
 * and fills two text views when the answer has code 0. The back button spins its icon before
 * closing, while the system back key closes at once.
 */
package com.tordezo.coolchat.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.OrderInfo;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.MathExtend;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;

public class IncomeActivity extends BaseActivity {
    /**
     * Log tag used when the order detail arrives.
     */
    private String TAG = IncomeActivity.class.getName();
    private Button btn_back;
    private ImageView iv_back;

    private TextView tv_chattime;
    private TextView tv_price;

    /**
     * Puts the id in the orderId extra, which getOrderInfo reads back; if no id is given, the
     * request gets null.
     */
    public static void lanched(Context context, String orderId){
        Intent mIntent = new Intent();
        mIntent.setClass(context, IncomeActivity.class);
        mIntent.putExtra("orderId",orderId);
        context.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        addActionListener();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_income;
    }

    private void addActionListener() {
        btn_back.setOnClickListener(listener_click);
    }

    /**
     * The views must be found before the request starts, so the callback has text views to fill.
     */
    private void init() {
        initView();
        getOrderInfo();
    }

    private void initView() {
        btn_back = $(R.id.income_btn_back);
        iv_back = $(R.id.income_iv_back);
        tv_chattime = $(R.id.income_tv_chattime);
        tv_price = $(R.id.income_tv_price);
    }

    private void getOrderInfo(){
        ApiClient.getInstance().getOrderDetail(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(), 0,
                getIntent().getStringExtra("orderId"), new Callback<OrderInfo>(){

            @Override
            public void onSuccess(Result<OrderInfo> result) {
                // Only code 0 with non-null data updates the screen; any other result leaves the
                // text views as the layout set them.
                if(result !=null && result.getCode() == 0){
                    OrderInfo orderInfo = result.getData();
                    LogUtil.d(TAG,"getOrderDetail:"+orderInfo);
                    if(orderInfo != null){
                        // called_time is turned into an int by NumberUtil and then formatted by
                        // TimeDateUtil.secondToMmss.
                        tv_chattime.setText(TimeDateUtil.secondToMmss(NumberUtil.toInt(orderInfo.getCalled_time())));
                        // total_amount is divided by 100.0 with 2 decimal places asked for. For
                        // example, 1250 gives 12.5, shown after the salary_rmb prefix.
                        tv_price.setText(getString(R.string.salary_rmb) + MathExtend.divide(NumberUtil.toInt(orderInfo.getTotal_amount()), 100.0, 2));
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key closes at once, without the spin that the back button plays.
        finish();
    }
    
    View.OnClickListener listener_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btn_back){
                // Spins the icon 1440 degrees, four full turns, over 300 ms and slowing down
                // toward the end. The screen closes only when the animation ends.
                ObjectAnimator anim=ObjectAnimator.ofFloat(iv_back, "rotation", 0.0F, 1440.0F);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration(300);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }
                });
                anim.start();
            }
        }
    };
}
