/*
 * Shows the duration string passed in through intent() and, for certain type codes, a notice
 * saying why the call ended. Its only button closes the screen.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.LogUtil;

public class ClosePayActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG_TYPE="TAG_TYPE";
	private static final String TAG_DURATION = "TAG_DURATION";
	private TextView textView;

	/**
	 * Builds the launch intent. The duration is displayed exactly as given, and the type selects
	 * the notice text read in onCreate.
	 */
	public static Intent intent(Context context, String duration, int type) {
		Intent intent = new Intent(context, ClosePayActivity.class);
		intent.putExtra(TAG_DURATION, duration);
		intent.putExtra(TAG_TYPE,type);
		return intent;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_close_pay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textView=$(R.id.pay_tv_chattime);
		textView.setText(getIntent().getStringExtra(TAG_DURATION));
		TextView textViewNotice=$(R.id.notice);
		// The notice view is optional; if the layout lacks it, the type is ignored.
		if (textViewNotice!=null){
			LogUtil.i("EvaluationActivity","type:"+ getIntent().getIntExtra(TAG_TYPE,0));
			// A missing type reads as 0 and, like any code other than 2 or 8, leaves the notice as
			// the layout has it.
			switch (getIntent().getIntExtra(TAG_TYPE,0)){
				case 2:
					textViewNotice.setVisibility(View.VISIBLE);
					textViewNotice.setText(R.string.got_hangup_msg_other_side_no_network);
					break;
				case 8:
					textViewNotice.setVisibility(View.VISIBLE);
					textViewNotice.setText(R.string.notice_call_ended_by_balance);
					break;
				default:
					break;
			}
		}
		$(R.id.pay_btn_pay_text).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.pay_btn_pay_text:
				finish();
				break;
		}
	}
}
