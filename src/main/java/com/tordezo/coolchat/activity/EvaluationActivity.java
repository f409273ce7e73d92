/*
 * Shows a finished call's teacher, duration and cost, and lets the user submit a star rating with
 * a written review for that order. Callers build the Intent with one of the intent() overloads, or
 * use launch() with an OrderInfo. onCreate reads the extras and may show a notice about why the
 * call ended. When a call-end type was given, it also opens a share dialog whose link is fetched
 * from the server. Tapping the submit view checks the input and posts it through
 * ApiClient.postEvaluation, finishing on success.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.OrderInfo;
import com.tordezo.coolchat.http.entity.Link;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.MathExtend;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;

public class EvaluationActivity extends BaseActivity implements View.OnClickListener {

    private static final String KEY_ORDER_ID = "EvaluationActivity:KEY_ORDER_ID";
    private static final String KEY_TEACHER_ID = "EvaluationActivity:KEY_TEACHER_ID";
    private static final String KEY_AVATAR = "EvaluationActivity:KEY_AVATAR";
    private static final String KEY_NAME = "EvaluationActivity:KEY_NAME";
    private static final String KEY_DURATION = "EvaluationActivity:KEY_DURATION";
    private static final String KEY_PAY = "EvaluationActivity:KEY_PAY";
    private static final String KEY_TYPE = "EvaluationActivity:KEY_TYPE";
    /**
     * Sentinel meaning no call-end type was given. Integer.MIN_VALUE keeps it apart from real
     * codes such as 2 and 8, and from the -1 read when the extra is missing.
     */
    private static final int TYPE_NULL = Integer.MIN_VALUE;

    private String orderId;
    private String duration;
    private String pay;
    private String teacherAvatar;
    private String teacherName;
    private int teacherId;
    private EditText editText;
    private RatingBar ratingBar;

    private ImageView imageView;
    private TextView textView;
    public static final String LUCHER_FROM = "lucher_from";
    public static final String LUCHER_FROM_CHAT_WITH_TEACHER = "chat_with_teacher";

    public static Intent intent(Context context
            , String orderId
            , int teacherId
            , String teacherAvatar
            , String teacherName
            , String duration
            , String pay) {
        // Passes TYPE_NULL, so neither the end-of-call notice nor the share dialog appears.
        return intent(context, orderId, teacherId, teacherAvatar, teacherName, duration, pay, TYPE_NULL);
    }

    public static Intent intent(Context context
            , String orderId
            , int teacherId
            , String teacherAvatar
            , String teacherName
            , String duration
            , String pay
            , int type) {
        Intent intent = new Intent(context, EvaluationActivity.class);
        intent.putExtra(KEY_ORDER_ID, orderId);
        intent.putExtra(KEY_TEACHER_ID, teacherId);
        intent.putExtra(KEY_AVATAR, teacherAvatar);
        intent.putExtra(KEY_NAME, teacherName);
        intent.putExtra(KEY_DURATION, duration);
        intent.putExtra(KEY_PAY, pay);
        intent.putExtra(KEY_TYPE, type);
        return intent;
    }

    /**
     * The tid string is converted with NumberUtil.toInt. called_time becomes the duration string,
     * which onCreate later parses as an integer.
     */
    public static void launch(Context context, OrderInfo orderInfo) {
        context.startActivity(intent(context, orderInfo.getOrder_id(), NumberUtil.toInt(orderInfo.getTid()),
                orderInfo.getAvatar(), orderInfo.getName(), orderInfo.getCalled_time(), orderInfo.getTotal_amount()));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_evaluation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        orderId = intent.getStringExtra(KEY_ORDER_ID);
        teacherId = intent.getIntExtra(KEY_TEACHER_ID, -1);
        teacherAvatar = intent.getStringExtra(KEY_AVATAR);
        teacherName = intent.getStringExtra(KEY_NAME);
        duration = intent.getStringExtra(KEY_DURATION);
        pay = intent.getStringExtra(KEY_PAY);
        // -1 here means the extra was absent. Since -1 differs from TYPE_NULL, such an Intent
        // still opens the share dialog below.
        int type = intent.getIntExtra(KEY_TYPE, -1);
        TextView textViewNotice = (TextView) $(R.id.notice);
        if (textViewNotice != null) {
            LogUtil.i("EvaluationActivity", "type:" + type);
            // Type 2 shows the no-network notice for the other side, and type 8 the notice that
            // the call ended because of balance. Other values leave the notice view as the layout
            // defines it.
            switch (type) {
                case 2:
                    textViewNotice.setVisibility(View.VISIBLE);
                    textViewNotice.setText(R.string.got_hangup_msg_other_side_no_network);
                    break;
                case 8:
                    textViewNotice.setVisibility(View.VISIBLE);
                    textViewNotice.setText(R.string.notice_call_ended_by_balance);
                    break;
            }
        }
        // This check runs after the notice is set up. A null order id, or a teacher id left at -1,
        // stops creation here.
        if (orderId == null || teacherId == -1) {
            throw new IllegalArgumentException("This activity must have orderId and teacherId");
        }
        imageView = (ImageView) $(R.id.imageView);
        textView = (TextView) $(R.id.textView);
        ratingBar = (RatingBar) $(R.id.rating_bar);
        editText = (EditText) $(R.id.editText);

        TextView textViewDuration = (TextView) $(R.id.textView_duration);
        // duration must be an integer string. Integer.parseInt throws on null or non-numeric text,
        // which ends onCreate with an exception.
        textViewDuration.setText(TimeDateUtil.secondToMmss(Integer.parseInt(duration)));

        TextView textViewPay = (TextView) $(R.id.textView_pay);
        // pay holds hundredths of the currency unit. For example, "1250" is divided by 100.0 with
        // two decimal places, giving 12.5 before MathExtend formats it after the yuan sign.
        textViewPay.setText("￥" + MathExtend.divide(NumberUtil.toInt(pay), 100.0, 2));

        ImageLader.displayAvatar(this, teacherAvatar, imageView);
        textView.setText(teacherName);

        findViewById(R.id.view).setOnClickListener(this);
        if (type != TYPE_NULL) {
            showShare();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view:
                String evaluation = editText.getText().toString();

                // The rating is truncated to an int, so a half-star rating of 0.5 becomes 0 and is
                // refused. The checks run in this order: stars, then empty text, then length over
                // 500 characters.
                int starnum = (int) ratingBar.getRating();
                if (starnum <= 0) {
                    Toast.makeText(this, R.string.toast_can_not_no_star, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(evaluation)) {
                    Toast.makeText(this, R.string.toast_can_not_empty, Toast.LENGTH_SHORT).show();
                } else if (evaluation.length() > 500) {
                    Toast.makeText(this, R.string.toast_is_too_long, Toast.LENGTH_SHORT).show();
                } else {
                    api(evaluation, starnum);
                }
                break;
        }
    }

    /**
     * Filled in when getShareLink replies: the server link plus this order's id. It stays null
     * until that reply arrives, or if the reply has no data.
     */
    String shareUrl = null;

    private void showShare() {
        // ShareSDK is initialised here, before OnekeyShare is used in the dialog's button handler.
        ShareSDK.initSDK(this);
        ApiClient.getInstance().getShareLink(
          new com.tordezo.coolchat.http.Callback<Link>() {
              @Override
              public void onSuccess(Result<Link> result) {
                  if (result != null && result.getData() != null) {
                      Link l = result.getData();
                      shareUrl = l.getLink() + "&order_id="+orderId;
                  }

              }
          }
        );
        // The dialog is shown without waiting for the link request. If shareUrl is still empty
        // when the share button is tapped, the handler skips sharing and the dialog just closes.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle("分享有奖")
                .setMessage("分享给好友，注册成功奖励15元。")
                .setPositiveButton("现在分享", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(shareUrl)) {
                            OnekeyShare oks = new OnekeyShare();
                            //关闭sso授权
                            oks.disableSSOWhenAuthorize();

                            oks.setSilent(true);
                            // title标题
                            oks.setTitle("口语聊，你的专属外教陪练");
                            // titleUrl跳转链接
                            oks.setTitleUrl(shareUrl);
                            // text是分享文本
                            oks.setText("我与" + teacherName + "练习了" + TimeDateUtil.secondToMmss(NumberUtil.toInt(duration)) + "，大大提高了口语水平，送你15元红包，马上注册领取吧！");
                            oks.setUrl(shareUrl);
                            // comment是对这条分享的评论
                            oks.setComment("马上注册领取吧！");
                            // site是分享此内容的网站名称
                            oks.setSite(getString(R.string.app_name));
                            // siteUrl是分享此内容的网站地址
                            oks.setSiteUrl("http://www.talkapp.example");
                            oks.setImageUrl(teacherAvatar);
                            oks.setViewToShare(getWindow().getDecorView());
                            oks.show(EvaluationActivity.this);
                        }
                    }
                })
                .setNegativeButton("暂不分享", null)
                .show();
    }

    private void api(String evaluation, int starnum) {
        // The reviewer id comes from CurrentUserManager for the application context. starnum is
        // the truncated rating checked in onClick.
        ApiClient.getInstance().postEvaluation(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId()
                , teacherId, orderId, evaluation, starnum, new com.tordezo.coolchat.http.Callback() {
                    @Override
                    public void onSuccess(Result result) {
                        // Code 0 closes the screen. A non-null error result shows its message and
                        // keeps the form open for correction. A null result leaves the screen
                        // unchanged with no feedback.
                        if (result != null && result.getCode() == 0) {
                            finish();
                        } else if (result != null) {
                            showMessage(result.getErrorMsg());
                        }
                    }
                });
    }
}
