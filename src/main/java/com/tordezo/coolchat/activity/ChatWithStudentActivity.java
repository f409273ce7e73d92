/*
 * Runs the teacher's side of an incoming voice call from a student. It shows the student, rings
 * and counts down until the teacher accepts, then joins the audio room and times the call. Socket
 * call handlers (pay-info reply, student hang-up), EventBus events, a headset broadcast receiver
 * and chat-room engine callbacks all act on the shared fields status, isOffline and
 * waitingForAccept. Student or teacher hang-ups, listed engine errors and an incoming phone call
 * all go through endTheCall(), plus leavePage() or hangup(). A connected call then waits for the
 * pay-info reply, which opens the summary screen. A side text and image chat with the student runs
 * through MessageChatingView and ChatingTypeView.
 */
package com.tordezo.coolchat.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.entity.PayInfoResult;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.audio.AgoraChatRoomEngineImpl;
import com.tordezo.coolchat.im.audio.IChatRoomEngine;
import com.tordezo.coolchat.im.entity.CallingOverEvent;
import com.tordezo.coolchat.im.entity.ChatAliveEvents;
import com.tordezo.coolchat.im.entity.TruePhoneCallingObject;
import com.tordezo.coolchat.im.manager.CallingManager;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.manager.UserRoleManager;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.GetPayInfoRespPacket;
import com.tordezo.coolchat.im.network.proto.GotHangUpRespPacket;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.system.entity.ConnectivityChangeEvent;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.InternationalUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.NetworkUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.PlaySoundUtil;
import com.tordezo.coolchat.utils.ServiceUtil;
import com.tordezo.coolchat.utils.TagUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;
import com.tordezo.coolchat.utils.choosepicture.Action;
import com.tordezo.coolchat.widget.ChatingTypeView;
import com.tordezo.coolchat.widget.MessageChatingView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import de.greenrobot.event.EventBus;

import java.io.File;

/*
 * 老师与学生对话
 */
public class ChatWithStudentActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG_THIS = "";
    private Button btn_accept;
    private CheckBox cb_sound;

    private ImageView iv_avatar;
    private TextView tv_country;
    private TextView tv_name;
    private TextView tv_sound;
    private Chronometer chronometer;

    /**
     * Intent extra keys written by launch() and read back in init(); STUDENTINFO carries a
     * UserInfo serialized as JSON.
     */
    public static final String ROOMID = "roomId";
    public static final String STUDENTINFO = "studentInfo";

    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTING_SUCCESS = 1;
    public static final int STATUS_CONNECTING_OVERTIME = 2;
    public static final int STATUS_FINISHED = 4;

    private String orderId = "";
    /**
     * Holds one of the STATUS_* values. Only STATUS_CONNECTING_SUCCESS is ever tested, by
     * leavePage() and onDestroy(), to decide whether the call was live and must report or wait for
     * pay info.
     */
    private int status = 0;
    /**
     * Whole seconds, set in leavePage(): a base of 100000 ms and a clock of 163500 ms give (63500
     * / 1000) = 63 by long division, stored as 63.0.
     */
    private double duration = 0;
    private UserInfo studentInfo;
    private String roomId = "";
    private ProgressDialog dialog;
    /**
     * Set once the call is ending. overtimeWarn(), the phone-call event, the engine error callback
     * and the network-interrupt runnable act only while it is still false, so only the first of
     * them runs.
     */
    private boolean isOffline = false;
    private Context context;
    private Handler handler;
    private Runnable runale_networkinterupt;
    private Runnable runnable_timeover;
    private TextView mAccptTimerTextView;//老师接受通话请求倒计时文本
    private ChatingTypeView chatingTypeView;
    private MessageChatingView messageChatingView;

    // 软键盘管理类
    private InputMethodManager imm;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. The student
     * must be passed as UserInfo JSON, because init() parses it with Gson.
     */
    public static void launch(Context context, String roomId, String studentInfo) {
        Intent intent = new Intent();
        intent.setClass(context, ChatWithStudentActivity.class);
        intent.putExtra(ROOMID, roomId);
        intent.putExtra(STUDENTINFO, studentInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stops and hides the call timer, tears the call down, then shows a dialog whose only button
     * runs leavePage().
     */
    private void onOppositeOffline() {
        chronometer.stop();
        chronometer.setVisibility(View.GONE);
        endTheCall();
        showOppositeOffLineDialog();
    }

    /**
     * Non-cancelable, so the teacher must tap the button. The button stops the sound and finishes
     * directly, without leavePage(), so there is no pay-info wait on this path.
     */
    private void showNetworkInterupt(){
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_message_net_break)
                .setPositiveButton(R.string.dialog_btn_positive_i_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlaySoundUtil.destroy(context);
                        finish();
                    }
                }).show();
    }

    private void showOppositeOffLineDialog(){
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_message_oppositeoffline_new)
                .setPositiveButton(R.string.dialog_btn_positive_i_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leavePage();
                    }
                })
                .show();
    }

    /**
     * Decodes the student's hang-up notice and passes its type on. onStudentHasHangup() moves its
     * UI work onto the UI thread itself, so this handler need not run there.
     */
    private SocketConnectionController.CallHandler otherSideHangupHandler = new SocketConnectionController.CallHandler() {
        @Override
        public void onHandle(IMHeader header, DataBuffer dataBuffer) {
            GotHangUpRespPacket packet =
                    IMBasePacket.decode(GotHangUpRespPacket.class, header, dataBuffer);
            onStudentHasHangup(packet.getHangUpType());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handlers are keyed by the service/command type code. onDestroy() unregisters them with
        // the same two codes.
        SocketConnectionController.instance().registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_ORDER, ProtoConstants.CID_ORDER_PAYINFO),
                payInfoHandler);

        SocketConnectionController.instance().registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_HANGUP_NOTIFICATION),
                otherSideHangupHandler);
        // Registration delivers the onEventMainThread overloads below (phone call, connectivity
        // change); onDestroy() unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        // Lets the ringing screen appear over the lock screen, wake the display and keep it on
        // during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setStatusBarColor (Color.parseColor("#181818"));
        // Starts a sound through PlaySoundUtil. The PlaySoundUtil.destroy() calls in onAccept(),
        // leavePage(), overtimeWarn() and the dialogs stop it.
        PlaySoundUtil.playSound(this, 1);

        // init() must run before setupHeadphone(), because setSpeaker() uses cb_sound and
        // tv_sound, which initView() binds.
        init();
        addActionListener();
        initBackground();

        // The engine is a shared instance. This activity installs its listener here and clears it,
        // and resets the speaker, in onDestroy().
        chatRoomEngine = AgoraChatRoomEngineImpl.getInstance(CoolChatApplication.getApplication());
        chatRoomEngine.init();
        chatRoomEngine.setOnChatEventListener(new ChatListener());
        setupHeadphone();

        LogUtil.i(TagUtil.CALL_PASSIVE,"teacher:enter ChatWithStudentActivity. student is:" + (studentInfo != null ? studentInfo.getNimId() : "null"));

        // studentInfo is never null after init(), but its nim id may be. In that case the chat
        // views below are never built, and messageChatingView and chatingTypeView stay null.
        Client.getInstance().setChatWith(studentInfo.getNimId(), SessionTypeEnum.P2P);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        View messageView = $(R.id.message_chating);
        View typeView = $(R.id.message_layout_chat);

        // Both chat areas start hidden. The list appears on the first message; the typing bar
        // appears from the typing button.
        messageView.setVisibility(View.GONE);
        typeView.setVisibility(View.GONE);

        final View rootView = $(R.id.rootView);
        final View viewButtons = $(R.id.layout_buttons);

        if(studentInfo.getNimId() != null){
            messageChatingView = MessageChatingView.init(this, messageView, studentInfo.getAvatar(), studentInfo.getName(), studentInfo.getNimId());
            messageChatingView.setDataCountChangeListener(new MessageChatingView.DataCountChangeListener() {
                @Override
                public void onChanged(int newCount) {
                    // When the count first goes above zero while the list is hidden, the list is
                    // shown and the empty placeholder is hidden. After that the list is visible,
                    // so this runs only once.
                    boolean b = newCount > 0 & (messageChatingView.getVisibility() == View.GONE);
                    if(b){
                        messageChatingView.setVisibility(View.VISIBLE);
                        $(R.id.layout_no_message).setVisibility(View.GONE);
                    }
                }
            });
            this.chatingTypeView = ChatingTypeView.init(typeView);
            this.chatingTypeView.setOnClickListener(new ChatingTypeView.OnClickListener() {
                @Override
                public void onSendTextClicked() {
                    if(chatingTypeView.getEditText().getText().length() > 0){
                        sendText(SessionTypeEnum.P2P, studentInfo.getNimId(), chatingTypeView.getEditText().getText().toString());
                        chatingTypeView.getEditText().setText("");
                    }
                }

                @Override
                public void onSendImageClicked() {
                    sendImage();
                }
            });

            // A taller layout (new bottom greater than old) is taken as the soft keyboard closing.
            // The typing bar is hidden and the call buttons return. The requestLayout is posted so
            // it runs after the current layout pass.
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    boolean b = oldBottom < bottom;
                    if(b){
                        chatingTypeView.setVisibility(View.GONE);
                        chatingTypeView.getEditText().clearFocus();
                        viewButtons.setVisibility(View.VISIBLE);
                        viewButtons.post(new Runnable() {
                            public void run() {
                                rootView.requestLayout();
                            }
                        });
                    }
                }
            });

            // This is the reverse of the layout listener: it shows and focuses the typing bar,
            // hides the call buttons and asks for the soft keyboard.
            $(R.id.chatwithteacher_cb_typing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatingTypeView.setVisibility(View.VISIBLE);
                    chatingTypeView.getEditText().requestFocus();
                    viewButtons.setVisibility(View.GONE);
                    imm.showSoftInput(chatingTypeView.getEditText(),InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Request code 4 is the one onActivityResult() matches to send the picked picture.
     */
    private void sendImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed picks are ignored. Action.getPath turns the returned content Uri
        // into a file path for the image message.
        if(resultCode == RESULT_OK){
            String filePath = null;
            switch (requestCode){
                case 4:
                    Uri mImageCaptureUri = intent.getData();
                    filePath = Action.getPath(this, mImageCaptureUri);
                    sendImage(SessionTypeEnum.P2P, studentInfo.getNimId(), filePath);
                    break;
            }
        }
    }

    /**
     * The message is added to the visible list and then handed to Client for sending.
     */
    private void sendImage(SessionTypeEnum sessionType, String sessionId, String fileUrl){
        IMMessage message = MessageBuilder.createImageMessage(sessionId, sessionType, new File(fileUrl));
        messageChatingView.add(message);
        Client.getInstance().sendMessage(message);
    }

    /**
     * Builds a P2P text message to the student's nim id, sends it, then shows it in the list.
     */
    private void sendText(SessionTypeEnum sessionType, String sessionId, String message){
        IMMessage sendMessage = MessageBuilder.createTextMessage(sessionId, sessionType, message);
        Client.getInstance().sendMessage(sendMessage);
        messageChatingView.add(sendMessage);
    }

    private void initBackground() {
        // If decoding the large background image runs out of memory, the screen goes on without it
        // instead of crashing.
        try {
            ((ImageView)$(R.id.background)).setImageResource(R.mipmap.bg_call);
        } catch (OutOfMemoryError e) {

        }
    }

    /**
     * The current wired-headset state sets the speaker control first. The receiver then tracks
     * plug changes until onDestroy() unregisters it.
     */
    private void setupHeadphone(){
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        setSpeaker(am.isWiredHeadsetOn());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(handsetPlugReceiver, intentFilter);
    }

    /**
     * With a headset plugged in, the speaker toggle is disabled and shows a headphone icon;
     * without one, the normal toggle comes back.
     */
    private void setSpeaker(boolean hasHeadset){
        if(hasHeadset){
            cb_sound.setEnabled(false);
            cb_sound.setBackgroundResource(R.mipmap.icon_headphone);
            tv_sound.setText(R.string.headphone_plugin);
        }else{
            cb_sound.setEnabled(true);
            cb_sound.setBackgroundResource(R.drawable.selector_cb_sound);
            tv_sound.setText(R.string.handsfree);
        }
    }

    private BroadcastReceiver handsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state extra of 1 means plugged in, and speaker mode is forced off. On unplug, the
            // user's last explicit choice is restored, not isSoundLoud, because the forced switch
            // overwrote isSoundLoud. Example: speaker on, plug in (isSoundLoud false,
            // userSperkerSetOn true), unplug, speaker back on.
            if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
                if(intent.hasExtra("state")){
                    if(intent.getIntExtra("state", 0) == 1){
                        switchSound(false);
                        setSpeaker(true);
                    }else{
                        switchSound(userSperkerSetOn);
                        setSpeaker(false);
                    }
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // STATUS_CONNECTING_SUCCESS here means the call is still live and neither leavePage() nor
        // hangup() ran, because both move it to STATUS_FINISHED. The server is told the teacher
        // hung up.
        if(status == STATUS_CONNECTING_SUCCESS){
            // Runs only when the call is live but was never ended through leavePage() or hangup().
            reportTeacherHangup();
            endTheCall();
        }
        // Cancelling is harmless if the countdown already finished or was cancelled in onAccept().
        countDownTimer.cancel();
        Client.getInstance().setChatWithNull();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(handsetPlugReceiver);

        SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_ORDER, ProtoConstants.CID_ORDER_PAYINFO));
        SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_HANGUP_NOTIFICATION));
        dialog.dismiss();
        stopAlivePacket();
        EventBus.getDefault().post(new CallingOverEvent());
        // Speaker mode is reset and the listener cleared on the shared engine, so no later
        // callbacks reach this finished activity.
        chatRoomEngine.setSpeaker(false);
        chatRoomEngine.setOnChatEventListener(null);
        PlaySoundUtil.destroy(this);
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chat_with_student;
    }

    /**
     * The last speaker choice made by tapping the toggle. It is kept apart from isSoundLoud so a
     * headset unplug can restore it.
     */
    private boolean userSperkerSetOn = false;
    private void userSetSpeaker(boolean speakOn){
        userSperkerSetOn = speakOn;
        switchSound(speakOn);
    }

    /**
     * Records the new state in isSoundLoud, applies it to the engine and shows a toast naming the
     * mode.
     */
    private void switchSound(boolean speakOn) {
        isSoundLoud = speakOn;
        chatRoomEngine.setSpeaker(speakOn);
        showMessage(isSoundLoud ? getString(R.string.chat_ui_speaker_mode_on) : getString(R.string.chat_ui_speaker_mode_off));
    }

    /**
     * Clearing waitingForAccept makes the pending timeout runnable do nothing and lets Back open
     * the hang-up prompt. The sound, timeout and countdown are stopped, and the chronometer base
     * is set to now, which leavePage() later uses to compute duration.
     */
    private void onAccept(){
        LogUtil.i(TagUtil.CALL_PASSIVE, "teacher:accept the calling");
        waitingForAccept = false;
        joinRoom(roomId);
        PlaySoundUtil.destroy(this);
        handler.removeCallbacks(runnable_timeover);

        showView(findViewById(R.id.line_btns_2));
        hideView(findViewById(R.id.line_btns_1));
        countDownTimer.cancel();
        mAccptTimerTextView.setVisibility(View.GONE);
        findViewById(R.id.hint_answer).setVisibility(View.INVISIBLE);
        showView(chronometer);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        // A keep-alive service runs during the conversation; endTheCall() stops it.
        ServiceUtil.startConversationKeepService(this);
    }

    /**
     * Leaves any current room first and joins only from the leave callback, so the join comes
     * after the leave. A join result of 0 marks the call live. Any other result reports a hang-up
     * with code 3 and leaves; status is not yet live then, so leavePage() just finishes.
     */
    private void joinRoom(final String roomId){
        LogUtil.i(TagUtil.CALL_PASSIVE, "joinRoom,roomId:" + roomId);
        chatRoomEngine.leaveRoom(new IChatRoomEngine.LeaveRoomCallBack() {
            @Override
            public void onCallLeaveRoom(int callResult) {
                int joinResult = chatRoomEngine.joinRoom(roomId, CurrentUserManager.instance(CoolChatApplication.getApplication()).getId());
                LogUtil.i(TagUtil.CALL_PASSIVE, "joinResult ,joinResult:" + joinResult);
                if(joinResult == 0){
                    status = STATUS_CONNECTING_SUCCESS;
                }else{
                    CallingManager.instance().studentReportHangUp(3);
                    leavePage();
                }
            }
        });
    }

    /**
     * Fades alpha to 1 over 450 ms. The view becomes visible and enabled as the fade starts.
     */
    private void showView(final View view){
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "alpha", new float[]{(float)1D}).setDuration(450L);
        anim2.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
                super.onAnimationStart(animation);
            }
        });
        anim2.start();
    }

    /**
     * Fades alpha to 0 over 450 ms. The view is set GONE and disabled only when the fade ends.
     */
    private void hideView(final View view){
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", new float[]{(float)0D}).setDuration(450L);
        anim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setEnabled(false);
                super.onAnimationEnd(animation);
            }
        });
        anim.start();
    }

    /**
     * Accept and speaker taps go to listener_click; the hang-up button is wired to this activity's
     * onClick() in initView().
     */
    private void addActionListener() {
        cb_sound.setOnClickListener(listener_click);
        btn_accept.setOnClickListener(listener_click);
    }

    /**
     * context must be set before the ProgressDialog is built. Gson returns null for a missing
     * extra, so a blank UserInfo stands in and later getters never see a null studentInfo.
     */
    private void init() {
        context = this;
        dialog = new ProgressDialog(context);
        roomId= getIntent().getStringExtra(ROOMID);

        studentInfo = new Gson().fromJson(getIntent().getStringExtra(STUDENTINFO), new TypeToken<UserInfo>(){}.getType());
        if (studentInfo == null) {
            studentInfo = new UserInfo();
        }

        // The runnables must exist before the timeout is posted. The delay comes from the
        // overtime_teacher string resource, in milliseconds, and is separate from the 45-second
        // on-screen countdown.
        initRunnable();
        handler = new Handler();
        handler.postDelayed(runnable_timeover, NumberUtil.toInt(getString(R.string.overtime_teacher)));

        initView();

        countDownTimer.start();
    }

    /**
     * Builds the three delayed actions posted on handler: network interruption, unanswered timeout
     * and missing pay info.
     */
    private void initRunnable() {
        runale_networkinterupt = new Runnable() {

            @Override
            public void run() {
                // Runs after the time_networkinterupt delay with no network. It posts
                // CallingOverEvent every time, but shows the dialog only the first time, guarded
                // by isOffline.
                LogUtil.i(TAG_THIS, "Runable-->runale_networkinterupt");
                EventBus.getDefault().post(new CallingOverEvent());
                if (isOffline) {
                    LogUtil.e(TAG_THIS, "runale_networkinterupt isOffline == true");
                } else {
                    isOffline = true;
                    showNetworkInterupt();
                }
            }
        };

        runnable_timeover = new Runnable() {

            @Override
            public void run() {
                // Does nothing once the teacher has accepted; onAccept() also removes this
                // runnable.
                if (waitingForAccept){
                    overtimeWarn();
                }
            }
        };

        runable_WaitForPayInfo = new Runnable() {

            @Override
            public void run() {
                // Fires if no pay-info reply arrives within time_waitforpayinfo_teacher.
                // onPayInfoResult() removes it when a matching reply comes.
                LogUtil.i(TAG_THIS, "runable_WaitForPayInfo.run()");
                dialog.hide();
                showMessage(R.string.get_payinfo_failed);
                finish();
            }
        };
    }

    private void initView(){
        btn_accept= (Button) $(R.id.chatwithstudent_btn_accept);
        mAccptTimerTextView = (TextView) $(R.id.accept_timer_text);
        mAccptTimerTextView.setVisibility(View.GONE);

        cb_sound = (CheckBox) $(R.id.chatwithstudent_cb_sound);
        tv_sound = (TextView) $(R.id.chatwithstudent_tv_sound);
        iv_avatar = (ImageView) $(R.id.chatwithstudent_iv_avatar);
        tv_country = (TextView) $(R.id.chatwithstudent_tv_country);
        tv_name = (TextView) $(R.id.chatwithstudent_tv_name);
        chronometer = (Chronometer) $(R.id.chatwithstudent_chronometer);
        // The student's nationality code is turned into display text by InternationalUtil; the
        // avatar loads only when one is set.
        tv_country.setText(InternationalUtil.getInstance(context).getNationality(studentInfo.getNationality()));
        tv_name.setText(studentInfo.getName());

        findViewById(R.id.btn_handup).setOnClickListener(this);

        if(studentInfo.getAvatar() != null){
            ImageLader.displayAvatar(this, studentInfo.getAvatar(), iv_avatar);
        }
    }

    /**
     * Runs once, guarded by isOffline. It reports the missed call with the teacher's own id and
     * switches the role to 0 straight away. The non-cancelable dialog then sets role 1 to take
     * orders again, or keeps role 0, before finishing.
     */
    private void overtimeWarn() {
        LogUtil.i(TagUtil.CALL_PASSIVE, "overtimeWarn,teacher not answer student ");
        if (!isOffline) {
            isOffline = true;
            status = STATUS_CONNECTING_OVERTIME;
            EventBus.getDefault().post(new CallingOverEvent());
            int userId = CurrentUserManager.instance(CoolChatApplication.getApplication()).getId();
            CallingManager.instance().teacherReportTeacherNotAnswer(userId);
            PlaySoundUtil.destroy(this);
            changeRole(false);
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_title_warn)
                    .setMessage(R.string.dialog_message_overtime)
                    .setPositiveButton(R.string.dialog_btn_positivetext_rereceiveorder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            changeRole(true);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.closeonline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            changeRole(false);
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Maps true to role 1 and false to role 0 for UserRoleManager.
     */
    private void changeRole(boolean isTeacherRole) {
        LogUtil.d("", "changeRole -> isTeacherRole:" + isTeacherRole);
        UserRoleManager.getInstance().changeUserRole(
                getApplication(), isTeacherRole ? 1 : 0, null);
    }

    // if calling not succeed or any reason causing the leave from here.
    private void leavePage(){
        LogUtil.i(TAG_THIS, "teacher:leavePage status:" + status);
        endTheCall();
        // For a live call, the timer is stopped, duration is computed, and the screen stays up
        // behind the progress dialog until pay info arrives. Setting STATUS_FINISHED keeps
        // onDestroy() from reporting a hang-up again. Otherwise the ring and timeout are stopped
        // and the screen closes.
        if (status == STATUS_CONNECTING_SUCCESS) {
            chronometer.stop();
            chronometer.setVisibility(View.GONE);
            duration = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
            waitForPayInfo();
            status = STATUS_FINISHED;
        } else {
            PlaySoundUtil.destroy(this);
            handler.removeCallbacks(runnable_timeover);
            finish();
        }

    }

    /**
     * May run several times per call (leavePage, onPayInfoResult, onDestroy, onKickedOut).
     * isHangupPlayed keeps the hang-up sound to one play. Leaving the room passes no callback.
     */
    private void endTheCall() {
        playHangupSound();
        stopAlivePacket();
        LogUtil.i(TagUtil.CALL_PASSIVE, "leaveAgoraRoom");
        chatRoomEngine.leaveRoom(null);
        ServiceUtil.stopConversationKeepService(this);
    }

    private boolean isHangupPlayed = false;
    private boolean waitingForAccept = true;
    private void playHangupSound() {
        if (!isHangupPlayed) {
            PlaySoundUtil.playSound(context, 2);
            isHangupPlayed = true;
        }
    }

    /**
     * Posting ChatEndedEvent tells whatever sends the call's alive packets to stop.
     */
    private void stopAlivePacket() {
        LogUtil.d(TagUtil.CALL_PASSIVE, "teacher : stop send alive packet");
        EventBus.getDefault().post(new ChatAliveEvents.ChatEndedEvent());
    }

    /**
     * Counts 45 s in 1 s ticks. The label shows whole seconds left: 30400 ms shows "30s".
     * onAccept() and onDestroy() cancel it.
     */
    CountDownTimer countDownTimer = new CountDownTimer(45 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            mAccptTimerTextView.setVisibility(View.VISIBLE);
            mAccptTimerTextView.setText((millisUntilFinished / 1000) + "s");
        }

        @Override
        public void onFinish() {
            mAccptTimerTextView.setVisibility(View.GONE);
        }
    };

    private Runnable runable_WaitForPayInfo;
    /**
     * Arms the pay-info timeout and shows the progress dialog. The reply comes back through
     * payInfoHandler, then onPayInfoResult().
     */
    private void waitForPayInfo(){
        handler.postDelayed(runable_WaitForPayInfo, NumberUtil.toInt(getString(R.string.time_waitforpayinfo_teacher)));
        dialog.show();
    }

    private IChatRoomEngine chatRoomEngine;

    /**
     * Only the first of the ending paths acts. It reports a forced hang-up, then leaves, so a live
     * call goes on to wait for pay info.
     */
    public void onEventMainThread (TruePhoneCallingObject packet){
        LogUtil.i(TagUtil.CALL_ERROR, "a telephone call come in");
        if(!isOffline){
            EventBus.getDefault().post(new CallingOverEvent());
            isOffline = true;
            showMessage(R.string.conversation_break);
            reportForceHangup();
            leavePage();
        }
    }

    /**
     * Called from the socket handler and from resendReport(). Types -1, 1, 2, 5, 6 and 7 pick a
     * toast; any other type shows none but still leaves the page. isOffline is set so the other
     * ending paths stay quiet.
     */
    public void onStudentHasHangup(final int gotHangupType) {
        LogUtil.i(TagUtil.CALL_PASSIVE, "teacher : got student hang off :gotHangupType = " + gotHangupType);
        EventBus.getDefault().post(new ChatAliveEvents.ChatEndedEvent());
        EventBus.getDefault().post(new CallingOverEvent());

        isOffline = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (gotHangupType) {
                    case -1:
                        showMessage(R.string.toast_student_leaveroom);
                        break;
                    case 1:
                        showMessage(R.string.got_hangup_other_side_cancel);
                        break;
                    case 2:
                        showMessage(R.string.got_hangup_call_end);
                        break;
                    case 5:
                        showMessage(R.string.got_hangup_msg_other_side_no_network);
                        break;
                    case 6:
                        showMessage(R.string.call_answer_lete_student_gone);
                        break;
                    case 7:
                        showMessage(R.string.got_hangup_msg_other_side_no_network);
                        break;
                }

                leavePage();
            }
        });
    }

    /**
     * After the base class handles the kick-out, the call is torn down here as well.
     */
    @Override
    protected void onKickedOut() {
        super.onKickedOut();
        endTheCall();
    }

    public void onEventMainThread(ConnectivityChangeEvent event){
        boolean isConnceted = NetworkUtil.hasActiveNetwork(context);
        LogUtil.i(TagUtil.CALL, "ConnectivityChangeEvent changed:: isConnceted=" + isConnceted);

        // A loss schedules the interrupt runnable. Each further loss posts another copy, and one
        // reconnect removes every pending copy, so a short drop shows no dialog.
        if(isConnceted){
            handler.removeCallbacks(runale_networkinterupt);
        }else{
            handler.postDelayed(runale_networkinterupt, NumberUtil.toLong(getString(R.string.time_networkinterupt)));
        }
    }

    public void onPayInfoResult(PayInfoResult result){
        LogUtil.i(TagUtil.ORDER, "onEventMainThread:PayInfoResult" + result);
        // Replies for other rooms are ignored. A matching reply marks the call over and cancels
        // the pay-info timeout.
        if(roomId.equals(result.getRoom_id())){
            EventBus.getDefault().post(new CallingOverEvent());
            isOffline = true;
            dialog.dismiss();
            handler.removeCallbacks(runable_WaitForPayInfo);

            // On success, the summary screen is opened and this one closes. On an error, the
            // server's message is shown and the screen closes.
            if(result.getCode() == ProtoConstants.CODE_OK){
                chronometer.stop();
                chronometer.setVisibility(View.GONE);
                endTheCall();
                showGetPayInfoSuccDialog(result);
                finish();
            }else{
                showMessage(result.getErrorMsg());
                finish();
            }
        }
    }

    private SocketConnectionController.CallHandler payInfoHandler =
            new SocketConnectionController.CallHandler() {
        @Override
        public void onHandle(IMHeader header, DataBuffer dataBuffer) {
            // Runs off the UI thread. With an OK status, the packet fields are copied into the
            // result. Otherwise the whole body is read as an error string in the platform default
            // charset. The status code is copied in both cases so onPayInfoResult() can branch.
            final PayInfoResult result = new PayInfoResult();
            if(header.getStatusCode() == ProtoConstants.CODE_OK){
                GetPayInfoRespPacket payInfoPacket =
                        IMBasePacket.decode(GetPayInfoRespPacket.class, header, dataBuffer);
                result.setDuration(payInfoPacket.getDuration());
                result.setOrderId(payInfoPacket.getOrderId());
                result.setStudentId(payInfoPacket.getSid());
                result.setTeacherId(payInfoPacket.getTid());
                result.setTotalAmount(String.valueOf(payInfoPacket.getTotal_amount()));
                result.setRoom_id(payInfoPacket.getRoom_id());
                result.setType(payInfoPacket.getType());
            }else{
                String errMsg = new String(dataBuffer.readBytes(header.getBodyLen()));
                result.setErrorMsg(errMsg);
            }
            result.setCode(header.getStatusCode());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPayInfoResult(result);
                }
            });
        }
    };

    /**
     * The duration in seconds is formatted as mm:ss and passed with the order type to
     * ClosePayActivity.
     */
    private void showGetPayInfoSuccDialog(PayInfoResult result) {
        Intent intent = ClosePayActivity.intent(this,
                TimeDateUtil.secondToMmss(result.getDuration()),
                result.getType());

        startActivity(intent);
    }

    /**
     * Back is ignored while ringing. After accept, it opens the hang-up confirmation.
     */
    @Override
    public void onBackPressed() {
        if(!waitingForAccept){
            hangupConfirm();
        }
    }

    private void hangupConfirm(){
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_message_handup)
                .setPositiveButton(R.string.public_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hangup();
                    }
                })
                .setNegativeButton(R.string.public_cancel, null)
                .show();
    }

    /**
     * Reports the hang-up before tearing down, then waits for pay info. STATUS_FINISHED stops
     * onDestroy() from reporting the hang-up a second time.
     */
    private void hangup() {
        reportTeacherHangup();
        endTheCall();
        waitForPayInfo();
        status = STATUS_FINISHED;
    }

    private void reportTeacherHangup() {
        CallingManager.instance().teacherReportHangUp();
    }

    private void reportForceHangup() {
        CallingManager.instance().teacherReportForceHangUp();
    }

    /**
     * Engine callbacks. onError() moves its work onto the UI thread, and the other callbacks only
     * log, except onJoinSuccess(), which reports the join.
     */
    public class ChatListener extends IChatRoomEngine.OnChatEventListener {

        @Override
        public void onError(final int rescode) {
            LogUtil.e(TAG_THIS,"aogra:onError:rescode:" + rescode);

            // Any error code sets isOffline, so later phone-call and network paths stay quiet,
            // even when the code below does not end the call.
            if (!isOffline) {
                isOffline = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 1018 also shows a toast about entering the room. The listed codes report
                        // a hang-up with code 3 and leave the page; others leave the call running.
                        if (rescode == 1018){
                            showMessage(R.string.failed_to_enterroom_please_check_rocord_per);
                        }
                        if (rescode == 1018
                                || rescode == 1001
                                || rescode == 107
                                || rescode == 106
                                || rescode == 104
                                || rescode == 105
                                || rescode == 104
                                || rescode == 9
                                || rescode == 1008
                                || rescode == 1002
                            ) {
                            CallingManager.instance().studentReportHangUp(3);
                            leavePage();
                        }
                    }
                });
            }
        }

        @Override
        protected void onLeaveChannel() {
            LogUtil.i(TAG_THIS, "onLeaveChannel");
        }

        @Override
        public void onJoinSuccess(final String rID,final int uid, int elapsed) {
            LogUtil.i(TagUtil.CALL_PASSIVE, "onJoinSuccess,roomId=" + roomId + ",rID=" + rID);
            // Tells the server the teacher is in the room; one retry follows on failure.
            sendReport();
        }

        @Override
        public void onRejoinSuccess(String rejoinRoomId, int uid, int elapsed) {
            LogUtil.i(TagUtil.CALL_PASSIVE, "onRejoinSuccess");
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            LogUtil.i(TagUtil.CALL_PASSIVE, "onUserJoined,uid:" + uid);
        }

        @Override
        public void onUserOffline(int uid) {
            LogUtil.i(TagUtil.CALL_PASSIVE, "onUserOffline");
        }

        @Override
        public void onConnectionLost() {
            LogUtil.i(TAG_THIS,"onConnectionLost");
        }
    }

    /**
     * The hang-up button always asks for confirmation before hangup() runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_handup:
                hangupConfirm();
                break;
        }
    }

    private View.OnClickListener listener_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap on the speaker toggle flips the current isSoundLoud value.
            if(v == btn_accept){
                onAccept();
            }else if(v == cb_sound){
                userSetSpeaker(!isSoundLoud);
            }
        }
    };

    /**
     * Current speaker state, changed only through switchSound().
     */
    boolean isSoundLoud = false;

    /**
     * First attempt to report the join; success needs no action, and failure tries once more
     * through resendReport().
     */
    private void sendReport(){
        CallingManager.instance().teacherReportHasJoinedRoom(new CallingManager.ReportHasJoinedRoomCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed(int errorCode) {
                resendReport();
            }
        });
    }

    /**
     * Second and last attempt. On failure, -1 shows the network dialog, and any other code is
     * handled like a student cancel (type 1), which leaves the page.
     */
    private void resendReport(){
        CallingManager.instance().teacherReportHasJoinedRoom(new CallingManager.ReportHasJoinedRoomCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TagUtil.CALL, "teacher: report joine room filed : error code = " + errorCode);
                        // -1: network error
                        if(errorCode == -1){
                            showNetworkInterupt();
                        }else{
                            onStudentHasHangup(1);
                        }
                    }
                });
            }
        });
    }

}
