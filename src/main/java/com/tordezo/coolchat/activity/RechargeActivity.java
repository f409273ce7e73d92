/*
 * Lets the user top up through a prepaid payment flow. loadList fetches the offered amounts and
 * fills five preset slots; a sixth slot is a free-entry field kept prefixed with "￥" by a text
 * watcher. Checking a slot calls refreshUIWhenCheck, which shows that item's description and moves
 * focus and the keyboard to or away from the free field. The pay button calls toPay, which asks
 * the server for a charge, keeps its order_no, and starts the payment activity. On a "success"
 * result, notifyServer reports orderNo and closes the screen. The fetched list, orderNo and the
 * progress dialog are shared by these steps.
 */
package com.tordezo.coolchat.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.RechargeItem;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.widget.CheckableGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity {
    private static final String EXCHANGE_URL = "http://www.example-app.example/v4/articles/recharge";
    /**
     * Builds the explicit intent other screens use to open this activity.
     */
    public static Intent intent(Context context) {
        Intent intent = new Intent(context,RechargeActivity.class);
        return intent;
    }

    /**
     * Matched in onActivityResult to recognise the payment activity's reply.
     */
    private final static int REQUEST_CODE_PAYMENT = 1;

    private CheckableGroup checkableGroup;
    private TextView textViewDescription;
    private View payBtn;
    private TextView textView0,textView1,textView2,textView3,textView4;
    private TextView tip0,tip1,tip2,tip3,tip4;
    private EditText editText5;
    private ProgressDialog dialog;
    private String orderNo;
    private InputMethodManager imm;
    /**
     * Set by loadList; positions 0 to 4 of its inner list back the preset slots.
     */
    private DataList<RechargeItem> list;

    /**
     * No checked slot gives a toast. Positions 0 to 4 pay the preset item's amount and
     * receive_amount as strings. Any higher position reads the free field instead.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = checkableGroup.getCheckedPosition();
            if (position < 0) {
                Toast.makeText(RechargeActivity.this,"请选择金额",Toast.LENGTH_SHORT).show();
            } else if (position < 5) {
                toPay(list.getList().get(position).getAmount() +"",("" + list.getList().get(position).getReceive_amount()));
            } else {
                String editStr = editText5.getText().toString();
                // The first character is dropped because the watcher keeps "￥" in front. For
                // example, "￥50" gives 50, which is sent as "5000" with no receive amount,
                // matching the 100 scale that showRechargeItem divides by.
                long value = NumberUtil.toLong(editStr.substring(1,editStr.length()));
                // A bare "￥" or a value of zero or below is rejected with a toast.
                if (editStr.length() > 1 && value > 0) {
                    toPay((value * 100) + "",null);
                } else {
                    Toast.makeText(RechargeActivity.this,"请输入金额",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    CheckableGroup.OnItemCheckListener onItemCheckListener = new CheckableGroup.OnItemCheckListener() {
        @Override
        public void onCheck(int position, View v) {
            refreshUIWhenCheck(position);
        }
    };
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Refills an emptied field with "￥" and puts the cursor after it. The setText call
            // fires the watcher again, but the length is then 1, so it does not loop.
            if (editText5.length() < 1) {
                editText5.setText("￥");
                editText5.setSelection(editText5.getText().length());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recharge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        checkableGroup = $(R.id.checkable_group);
        textViewDescription = $(R.id.tv_description);
        payBtn = $(R.id.pay_btn_pay_text);
        textView0 = $(R.id.tv1);
        textView1 = $(R.id.tv2);
        textView2 = $(R.id.tv3);
        textView3 = $(R.id.tv4);
        textView4 = $(R.id.tv5);
        editText5 = $(R.id.tv6);
        tip0 = $(R.id.tip1);
        tip1 = $(R.id.tip2);
        tip2 = $(R.id.tip3);
        tip3 = $(R.id.tip4);
        tip4 = $(R.id.tip5);

        editText5.addTextChangedListener(textWatcher);

        checkableGroup.setOnItemCheckListener(onItemCheckListener);
        payBtn.setOnClickListener(onClickListener);

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);

        loadList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_options_menu, menu);
        // Reuses the save menu layout, with its first item retitled to the exchange info label.
        menu.getItem(0).setTitle(R.string.exchange_info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // Opens the recharge info page in the in-app web view.
            WebViewActivity.launch(this,new WebViewActivity.WebLaunchConfig(EXCHANGE_URL,getString(R.string.exchange_info)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The channel is fixed to alipay. The non-cancelable dialog covers the request and is
     * dismissed on both success and failure.
     */
    private void toPay(String amount_p,String receive_p) {
        String channel = "alipay";
        dialog.show();
        ApiClient.getInstance().getPrepaid(amount_p, receive_p, channel, new com.tordezo.coolchat.http.Callback<String>() {
            @Override
            public void onSuccess(Result<String> result) {
                dialog.dismiss();
                String charge = result.getData();
                // An empty charge only dismisses the dialog, and no payment starts.
                if (!TextUtils.isEmpty(charge)) {
                    try {
                        JSONObject jsonObject = new JSONObject(charge);
                        // If the charge is not JSON or lacks order_no, orderNo keeps its earlier
                        // value while payment still starts. notifyServer then just finishes when
                        // that value is empty.
                        orderNo = jsonObject.getString("order_no");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    goPay(charge);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                // Toasts a network error and keeps the screen open so the user can press pay
                // again.
                Toast.makeText(RechargeActivity.this,R.string.error_msg_network_error,Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Launches the payment activity by class name within this app's package, passing the raw
     * charge JSON as the CHARGE extra. Its reply arrives in onActivityResult under
     * REQUEST_CODE_PAYMENT.
     */
    private void goPay(String charge) {
        Intent intent = new Intent();
        String packageName = getPackageName();
        ComponentName componentName = new ComponentName(packageName, "com.pingplusplus.android.PaymentActivity");
        intent.setComponent(componentName);
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //支付页面返回处理
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PAYMENT:
                    String result = data.getExtras().getString("pay_result");
                    /* 处理返回值
                     * "success" - 支付成功
                     * "fail"    - 支付失败
                     * "cancel"  - 取消支付
                     * "invalid" - 支付无效
                     */
                    if ("success".equals(result)) {
                        notifyServer();
                    } else if ("fail".equals(result)) {
                        showMessage(R.string.pay_fail);
                    } else if ("cancel".equals(result)) {

                    } else if ("invalid".equals(result)) {
                        showMessage(R.string.pay_fail);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 调用充值服务器接口，失败时重试一次，然后关闭该界面
     */
    public void notifyServer() {
        dialog.show();

        LogUtil.d("notifyServer",orderNo + "");

        // Copied into a final local so the nested callbacks report the same order even if a later
        // charge overwrites orderNo.
        final String orderNo1 = orderNo;
        // With no order number the server is not contacted; every branch here ends by finishing
        // the activity.
        if (TextUtils.isEmpty(orderNo1)) {
            finish();
        } else {
            ApiClient.getInstance().postRecharge(orderNo1, new com.tordezo.coolchat.http.Callback<String>() {
                @Override
                public void onSuccess(Result<String> result) {
                    finish();
                }

                @Override
                public void onFailure(int statusCode, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, responseString, throwable);
                    // The retry uses the same order number, and its outcome, success or failure,
                    // closes the screen.
                    ApiClient.getInstance().postRecharge(orderNo1, new com.tordezo.coolchat.http.Callback<String>() {
                        @Override
                        public void onSuccess(Result<String> result) {
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, responseString, throwable);
                            finish();
                        }
                    });
                }
            });
        }

    }

    /**
     * Keeps the description line and the free-entry field in step with the checked slot.
     */
    private void refreshUIWhenCheck(int position) {
        String desc = null;
        // Any failure to read the description, such as a missing list or a position past its end,
        // leaves desc null, which hides the line.
        try {
            desc = list.getList().get(position).description;
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(desc)) {
            textViewDescription.setText(desc);
            textViewDescription.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the layout keeps the line's space.
            textViewDescription.setVisibility(View.INVISIBLE);
        }
        // Position 5 is the free-entry field. Its placeholder text is swapped for "￥", then it
        // takes focus, the cursor goes to the end, and the keyboard is toggled on.
        if (position == 5) {
            if (editText5.getText().toString().equals(getString(R.string.other_pay_value))) {
                editText5.setText("￥");
            }
            editText5.requestFocus();
            editText5.setSelection(editText5.getText().length());
            imm.toggleSoftInput(0,InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            // Leaving the free field puts the placeholder back only when nothing was typed after
            // "￥", then drops focus and hides the keyboard.
            if (editText5.hasFocus()) {
                if (editText5.getText().toString().equals("￥")) {
                    editText5.setText(getString(R.string.other_pay_value));
                }
                editText5.clearFocus();
                imm.hideSoftInputFromWindow(editText5.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Fetches the amount list once, at creation. A failure toasts and closes the screen.
     */
    private void loadList() {
        ApiClient.getInstance().getRechargeAmountList(new com.tordezo.coolchat.http.Callback<DataList<RechargeItem>>() {
            @Override
            public void onSuccess(Result<DataList<RechargeItem>> result) {
                list = result.getData();
                // Sets the placeholder on the free field; the watcher leaves it alone because it
                // is not empty.
                editText5.setText(R.string.other_pay_value);
                if (list != null && list.getList() != null && !list.getList().isEmpty()) {
                    // Fills the five fixed slots from items 0 to 4, in list order.
                    showRechargeItem(list.getList().get(0),textView0,tip0);
                    showRechargeItem(list.getList().get(1),textView1,tip1);
                    showRechargeItem(list.getList().get(2),textView2,tip2);
                    showRechargeItem(list.getList().get(3),textView3,tip3);
                    showRechargeItem(list.getList().get(4),textView4,tip4);

                    // Checks the first slot so a preset amount is selected by default.
                    if (checkableGroup.getChildCount() > 0) {
                        ((Checkable) checkableGroup.getChildAt(0)).setChecked(true);
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                Toast.makeText(RechargeActivity.this,R.string.error_msg_network_error,Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Shows the amount divided by 100 after the currency label. For example, 5000 shows as 50 when
     * the amount is an integer type.
     */
    private void showRechargeItem(RechargeItem rechargeItem, TextView amountTextView, TextView textView) {
        amountTextView.setText(getString(R.string.salary_rmb) + rechargeItem.getAmount() / 100);
        // The bonus tip is made visible only for a non-zero receive amount; otherwise it keeps its
        // layout visibility.
        if (rechargeItem.getReceive_amount() != 0){
            textView.setText(getString(R.string.excharge_promotion) + rechargeItem.getReceive_amount() / 100);
            textView.setVisibility(View.VISIBLE);
        }
    }
}
