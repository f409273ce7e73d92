/*
 * Runs the teacher-matching screen. A tap on the button sends a user who is not logged in to the
 * login screen; otherwise it toggles matching through the shared PagingController, asking for
 * confirmation first when not on Wi-Fi. Match callbacks tick a timer and wave animation. When a
 * match arrives, the room id and teacher are stored and the controller is asked to enter the room;
 * on success the chat screen opens. The matching and isInRoom flags are shared by the tap handler,
 * back button, callbacks, phone-call event and onDestroy. Connectivity events arm or cancel a
 * delayed Handler runnable that stops matching and warns.
 */
package com.tordezo.coolchat.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.controller.PagingController;
import com.tordezo.coolchat.controller.PagingControllerImpl;
import com.tordezo.coolchat.http.entity.FindTeacherResult;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.im.entity.CallingOverEvent;
import com.tordezo.coolchat.im.entity.TruePhoneCallingObject;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.system.entity.ConnectivityChangeEvent;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.NetworkUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.ServiceUtil;
import com.tordezo.coolchat.utils.TagUtil;
import com.tordezo.coolchat.widget.WaterWaveLayout;

import de.greenrobot.event.EventBus;

public class FindTeacherActivity extends BaseActivity {
    private WaterWaveLayout waterWaveLayout;
    private ImageView imageView;
    private PagingController pagingController;
    private TextView textViewTimer, textViewHint;
    private String roomID;
    private TeacherInfo teacherInfo;
    private Runnable runale_networkinterupt;
    private Handler handler = null;
    /**
     * Set in startMatch, and cleared by stopMatch, onError and a successful room entry. It decides
     * whether a tap or the back button starts or stops matching.
     */
    private boolean matching = false;
    /**
     * Turns true only when the chat screen is launched, and is reset at the start of each match.
     * While it is true, an incoming phone call leaves matching alone.
     */
    private boolean isInRoom = false;
    /**
     * Toggled by onPause and onResume. The wave animation and the network-interrupt dialog are
     * suppressed while it is true.
     */
    public boolean isPaused = false;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_find_teacher;
    }

    private void startChatActivity(String roomId, TeacherInfo info) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "enter chat room");
        // The flag is set before the launch, so a phone-call event that arrives during the chat
        // does not call stopMatch.
        isInRoom = true;
        ChatWithTeacherActivity.launch(this, roomId, info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        handler = new Handler();
        initRunable();
        pagingController = PagingControllerImpl.instance(CoolChatApplication.getApplication());
        waterWaveLayout = $(R.id.waterwave);
        imageView = $(R.id.FloatingActionButton);
        textViewTimer = $(R.id.tv_timer);
        textViewHint = $(R.id.hint);

        // Catching Throwable means a failed decode, including an out-of-memory error, just leaves
        // the background empty instead of crashing the screen.
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.bg_find_teacher, opts);
            ((ImageView) findViewById(R.id.background)).setImageBitmap(bitmap);
        } catch (Throwable throwable) {
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUserNotLogin()) {
                    Intent intent = new Intent(FindTeacherActivity.this, RegLoginCenterActivity.class);
                    startActivity(intent);
                } else {
                    match();
                }
            }
        });
    }

    private boolean isUserNotLogin() {
        // Treated as logged out if either the id is zero or negative or the token is null or
        // empty.
        return CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() <= 0 ||
                TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }


    private void showNoNetworkDialog(@StringRes int res) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setCancelable(false).setTitle(R.string.dialog_title_warn)
                .setMessage(res).setPositiveButton(R.string.public_confirm, null).show();
    }

    private void match() {
        // With no network, a warning dialog is shown. On mobile data the user must confirm first,
        // and on Wi-Fi matching starts at once. While matching, the same tap stops it.
        if (!matching) {
            if (NetworkUtil.hasActiveNetwork(this) == false) {
                showNoNetworkDialog(R.string.no_network);
            } else if (NetworkUtil.isOnWIFI(this) == false) {
                dialogStartMatch();
            } else {
                startMatch();
            }
        } else {
            stopMatch();
        }
    }

    private void dialogStartMatch() {
        // The dialog cannot be cancelled and has only the confirm button, which starts matching.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setCancelable(false).setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_message_not_wifi)
                .setPositiveButton(R.string.dialog_message_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startMatch();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        if (matching) {
            stopMatch();
        } else {
            super.onBackPressed();
        }
    }

    private void startMatch() {
        // The flags are set before the controller call, so callbacks arriving during the call
        // already see an active match.
        matching = true;
        isInRoom = false;
        pagingController.startMatch(matchCallback);
        startMatchUi();
    }

    private void stopMatch() {
        matching = false;
        pagingController.stopMatch();
        stopMatchUi();
    }

    private void startMatchUi() {
        // Updates are posted to the view's queue so these helpers can be called from controller
        // callbacks as well as from the UI thread.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(R.mipmap.icon_buttom_on_find_teacher_activity);
                textViewHint.setText(R.string.start_match);
            }
        });
    }

    private void stopMatchUi() {
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(R.mipmap.icon_buttom_off_find_teacher_activity);
                textViewTimer.setText("");
                textViewHint.setText(R.string.start_match_hint);
            }
        });
    }

    private PagingController.MatchCallback matchCallback = new PagingController.MatchCallback() {
        @Override
        public void onGet(FindTeacherResult result) {
            LogUtil.e("FindTeacherActivity", "onGet:" + result);
            roomID = result.getRoomId();
            teacherInfo = result.getTeacherInfo();
            enterRoom(result.getRoomId());
            textViewHint.post(new Runnable() {
                @Override
                public void run() {
                    textViewHint.setText(R.string.waiting_for_opposite);
                }
            });

        }

        @Override
        public void onTime(int time) {
            if (!isPaused) {
                waterWaveLayout.startNew(140);
            }
            // A tick of 12 shows as "12s".
            textViewTimer.setText(time + "s");
        }

        @Override
        public void onError(final int code, final String message) {
            LogUtil.e("FindTeacherActivity", "onError code " + code + "::" + message);
            // The flag and UI are reset at once. The codes handled below also call stopMatch to
            // stop the controller and show a dialog, while other codes end silently without
            // calling pagingController.stopMatch.
            matching = false;
            stopMatchUi();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case ProtoConstants.CODE_NETWORK_ERROR:
                            stopMatch();
                            showNetworkInterupt();
                            break;
                        case ProtoConstants.CODE_TIME_OUT:
                            stopMatch();
                            showTeacherAllBusy();
                            break;
                        case ProtoConstants.CODE_NOT_LOGIN:
                            stopMatch();
                            showNoLogin();
                            break;
                        case ProtoConstants.CODE_ORDER_NOT_PAY:
                            stopMatch();
                            showOrderNotPay(message);
                            break;
                        case ProtoConstants.CODE_INSUFFICIENT_BALANCE:
                            stopMatch();
                            showBalance();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here means no further phone-call or connectivity events reach this
        // instance.
        EventBus.getDefault().unregister(this);
        // A match still running here would report to this closed screen.
        handler.removeCallbacks(runale_networkinterupt);
        if (matching) {
            stopMatch();
        }
    }

    private void enterRoom(String roomId) {
        // Uses the current user's id. Success clears matching, resets the button, starts the
        // conversation keep service and opens the chat.
        pagingController.enterRoom(roomId, CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(), new PagingController.EnterRoomCallback() {
            @Override
            public void onSuccsed() {
                LogUtil.e("FindTeacherActivity", "onSuccsed");
                matching = false;
                stopMatchUi();
                ServiceUtil.startConversationKeepService(FindTeacherActivity.this);
                startChatActivity(roomID, teacherInfo);
            }

            @Override
            public void onError(int code) {
                LogUtil.e("FindTeacherActivity", "onError");
                // Only this code stops matching; it shows the same message in the hint and in a
                // dialog. Any other code only changes the hint and leaves matching set.
                if (code == 1018) {
                    stopMatch();
                    textViewHint.post(new Runnable() {
                        @Override
                        public void run() {
                            textViewHint.setText(R.string.failed_to_enterroom_please_check_rocord_per);
                            new AlertDialog.Builder(FindTeacherActivity.this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn)
                                    .setMessage(R.string.failed_to_enterroom_please_check_rocord_per)
                                    .setPositiveButton(R.string.public_confirm, null).show();
                        }
                    });
                } else {
                    textViewHint.post(new Runnable() {
                        @Override
                        public void run() {
                            textViewHint.setText(R.string.rematching);
                        }
                    });

                }
            }
        });
    }

    private void initRunable() {
        // A single instance is kept so that both the connectivity handler and onDestroy can cancel
        // exactly this posted callback.
        runale_networkinterupt = new Runnable() {
            @Override
            public void run() {
                stopMatch();
                showNetworkInterupt();
            }
        };
    }

    public void onEvent(TruePhoneCallingObject o) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "a telephone call come in");
        // A call during matching cancels it; once the chat has been entered, the event is ignored.
        if (!isInRoom) {
            stopMatch();
        }
    }

    public void onEvent(ConnectivityChangeEvent c) {
        LogUtil.i("FindTeacherActivity", "ConnectivityChangeEvent changed");
        // A CallingOverEvent is posted on every connectivity change, whatever the current state.
        EventBus.getDefault().post(new CallingOverEvent());
        boolean isConnceted = NetworkUtil.hasActiveNetwork(getApplication());
        if (isConnceted) {
            LogUtil.i("FindTeacherActivity", "isConnceted=true");
            // 如果有网络，解除网络中断的监听
            handler.removeCallbacks(runale_networkinterupt);
        } else {
            LogUtil.i("FindTeacherActivity", "isConnceted=false");
            // 监听网络中断
            handler.postDelayed(runale_networkinterupt, NumberUtil.toLong(getString(R.string.time_networkinterupt)));
        }
    }


    private void showNetworkInterupt() {
        LogUtil.i(TagUtil.CALL_ACTIVE, "showNetworkInterupt");
        // The check is skipped while paused or finishing, so a delayed runnable firing after the
        // screen is hidden shows no dialog.
        if (!isPaused && !isFinishing()) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn)
                    .setMessage(R.string.dialog_message_networkinterrupt).setPositiveButton(R.string.public_confirm, null).show();
        }
    }

    private void showTeacherAllBusy() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_message_teaacher_is_busy).setPositiveButton(R.string.public_confirm, null).show();
    }

    /**
     * The value passed in is the error message from onError, used as the order id when opening the
     * order details with the user id as text.
     */
    private void showOrderNotPay(final String orderId) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "showOrderNotPay");
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_message_ordernotpay).setPositiveButton(R.string.order_go_pay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                OrderdetailsActivity.launch(FindTeacherActivity.this, orderId, CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() + "");
            }
        }).show();
    }

    private void showBalance() {
        LogUtil.i(TagUtil.CALL_ACTIVE, "showBalance");
        // The confirm button opens the recharge screen, and this screen stays open behind it.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_message_balance).setPositiveButton(R.string.public_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(RechargeActivity.intent(FindTeacherActivity.this));
            }
        }).show();
    }

    private void showNoLogin() {
        // The dialog cannot be cancelled. Confirming hands a new-task login intent to LoginManager
        // and then closes this screen.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setCancelable(false).setTitle(R.string.dialog_title_warn).
                setMessage(R.string.dialog_message_offline)
                .setPositiveButton(R.string.public_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent regLogin = new Intent(FindTeacherActivity.this, RegLoginCenterActivity.class);
                        regLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LoginManager.instance().skipToLogin(CoolChatApplication.getApplication(), regLogin);
                        finish();
                    }
                }).show();
    }

}
