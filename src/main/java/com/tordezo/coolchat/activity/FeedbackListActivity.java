/*
 * Collects a complaint about an order and sends it to the server. launch packs the role, order id,
 * creation time and status into the intent, and onCreate reads them back. The radio group maps the
 * chosen option to a numeric complaint type that depends on the role. The click handler checks the
 * text before complain posts it with the current user's id. A zero result code shows a toast and
 * closes the screen; most other results show a network error.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

public class FeedbackListActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static final String EXTRA_ROLE = "extra_role";
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    public static final String EXTRA_CREATE_TIME = "extra_create_time";
    public static final String EXTRA_ORDER_STATUS = "extra_order_status";

    private RadioGroup radioGroup;
    private EditText editText;
    /**
     * Role 0 selects complaint types 1 and 2; any other role selects 3 and 4. Missing extras leave
     * it at 0.
     */
    private int getRole = 0;
    private int getOrderStatus;
    private String getOrderId;
    private long getOrderCreateTime;
    /**
     * -1 means no type has been chosen, and onClick refuses to send while it holds that value.
     */
    private int complainType = -1;

    static void launch(Context context, int role, String orderId, int orderStatus, long time) {
        Intent intent = new Intent(context, FeedbackListActivity.class);
        intent.putExtra(EXTRA_ROLE, role);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.putExtra(EXTRA_CREATE_TIME, time);
        intent.putExtra(EXTRA_ORDER_STATUS, orderStatus);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feedback_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        radioGroup = $(R.id.radioGroup);
        // The first option is checked before the listener is attached at the end of onCreate, so
        // no callback fires for it; the default type is set by hand below.
        radioGroup.check(R.id.radio_1);
        editText = $(R.id.editText);
        findViewById(R.id.view).setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            getRole = intent.getIntExtra(EXTRA_ROLE, 0);
            getOrderId = intent.getStringExtra(EXTRA_ORDER_ID);
            getOrderCreateTime = intent.getLongExtra(EXTRA_CREATE_TIME, 0);
            getOrderStatus = intent.getIntExtra(EXTRA_ORDER_STATUS, 0);
        }
        // default type for the preselected radio_1, depends on the role read above
        complainType = getRole == 0 ? 1 : 3;
        radioGroup.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Worked example: role 0 with radio_2 gives type 2, and role 1 with radio_2 gives type 4.
        // radio_3 gives 5 for every role. Unknown ids keep the previous type.
        switch (checkedId) {
            case R.id.radio_1:
                complainType = getRole == 0 ? 1 : 3;
                break;
            case R.id.radio_2:
                complainType = getRole == 0 ? 2 : 4;
                break;

            case R.id.radio_3:
                complainType = 5;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Length counts raw characters, including spaces, with no trimming. "too slow" (8
        // characters) is accepted, and a 7-character text is rejected with a toast.
        String desc = editText.getText().toString();


        if (complainType == -1) {
            Toast.makeText(FeedbackListActivity.this, R.string.pls_set_complain_type, Toast.LENGTH_SHORT).show();
        } else if (desc.length() < 8) {
            Toast.makeText(FeedbackListActivity.this, R.string.toast_is_too_short, Toast.LENGTH_SHORT).show();
        } else {
            complain(complainType, getOrderId, desc);
        }
    }

    private void complain(int type, String orderId, String desc) {

        // Sends the current user's id, the order id from the intent (null if the extra was
        // absent), the text and the type.
        ApiClient.getInstance().complainSomething(CurrentUserManager.instance
                        (CoolChatApplication.getApplication())
                        .getId(), orderId, desc, type, new Callback() {
                    @Override
                    public void onSuccess(Result result) {
                        // A null result is treated the same as an unknown code, as a network
                        // error.
                        if (result != null) {
                            switch (result.getCode()) {
                                case 0:
                                    Toast.makeText(FeedbackListActivity.this, R.string.toast_commplain_succuss, Toast.LENGTH_SHORT).show();
                                    // The screen closes only on code 0; every other outcome leaves
                                    // the text in place so it can be sent again.
                                    finish();
                                    break;
                                // these codes are ignored without a message
                                case 1105:
                                case 1108:
                                case 1110:
                                case 1111:
                                    break;
                                default:
                                    FeedbackListActivity.this.showMessage(R.string.error_msg_network_error);
                                    break;
                            }
                        } else {
                            FeedbackListActivity.this.showMessage(R.string.error_msg_network_error);
                        }
                    }
                }

        );
    }

}
