/*
 * Runs the student side of a paid voice call with one teacher, plus a text and image chat panel
 * for that teacher during the call. When started with a room id it treats the call as already
 * joined; with none it first pages the teacher through PagingControllerImpl and then enters the
 * room it gets back. A teacher hang-up packet, an incoming phone call and the user's confirmed
 * hang-up all go through hangup, while the teacher going offline and a lasting network loss end
 * the call through dialogs. Once a connected call ends, the screen waits for a pay-info packet
 * whose room id matches, then opens the evaluation screen or times out. The isOffline and
 * isConnected flags steer which teardown path runs, and onDestroy removes the socket handlers,
 * EventBus subscription and headset receiver registered at start.
 */
package com.tordezo.coolchat.activity;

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
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.controller.PagingController;
import com.tordezo.coolchat.controller.PagingControllerImpl;
import com.tordezo.coolchat.http.entity.FindTeacherResult;
import com.tordezo.coolchat.http.entity.PayInfoResult;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.im.entity.OppositeOfflineInAgoraRoom;
import com.tordezo.coolchat.im.entity.TruePhoneCallingObject;
import com.tordezo.coolchat.im.manager.AliveManager;
import com.tordezo.coolchat.im.manager.CallingManager;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.GetPayInfoRespPacket;
import com.tordezo.coolchat.im.network.proto.GotHangUpRespPacket;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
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
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * 和老师聊天
 */
public class ChatWithTeacherActivity extends BaseActivity {
	/**
	 * Intent extra keys shared by launch and init; an empty or missing room id selects the
	 * outgoing-call path in init.
	 */
	private static final String PARAMS_ROOMID = "roomId";
	private static final String PARAMS_TEACHERINFOSTR = "teacherInfoStr";
	private TeacherInfo teacherInfo;

	private static final String TAG_CALL = "calling:student";
	private Button btn_handup;
	private CheckBox cb_sound;
	private TextView tv_calling;
	private TextView tv_name;
	private TextView tv_sound;
	private TextView tv_country;
	private ImageView iv_avatar;
	private Chronometer chronometer;
	private String orderId = "";
	private Handler handler;
	private ProgressDialog dialog;
	private Context context;
	/**
	 * Current speaker-mode state as last applied by switchSound; a click on the sound button
	 * toggles from this value, not from the checkbox's own checked state.
	 */
	boolean isSoundLoud = false;
	/**
	 * Set when the call starts ending through an incoming phone call, the teacher going offline,
	 * network loss or a matching pay-info result; the first three check it before acting, so once
	 * any of the four has run, a later one of those three is ignored.
	 */
	private boolean isOffline = false;
	/**
	 * Room of the current call; empty or null until it comes from the launch extra or a successful
	 * page, and compared with each pay-info result so that results for other rooms are ignored.
	 */
	private String roomId = "";

	/**
	 * Pass an empty room id to have this screen page the teacher itself, or a room id to treat the
	 * call as already connected; TeacherInfo travels as a Serializable extra and must carry the
	 * user id, IM id, name, avatar and nationality used later.
	 */
	public static void launch(Context context, String roomId, TeacherInfo mInfo) {
		Intent intent = new Intent();
		intent.setClass(context, ChatWithTeacherActivity.class);
		intent.putExtra(PARAMS_ROOMID, roomId);
		intent.putExtra(PARAMS_TEACHERINFOSTR, mInfo);
		context.startActivity(intent);
	}



	/**
	 * Socket callback for the low-balance notice; the work is posted to the UI thread because it
	 * vibrates and shows a dialog, and the call itself keeps running.
	 */
	private SocketConnectionController.CallHandler insufficientBalanceHandler = new SocketConnectionController.CallHandler() {
		@Override
		public void onHandle(IMHeader messageHeader, DataBuffer buffer) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showInsufficientBalance();
				}
			});
		}
	};
	/**
	 * Socket callback for the teacher's hang-up; decoding and hangup both run on the UI thread,
	 * and the hang-up type read from the packet selects the message hangup shows.
	 */
	private SocketConnectionController.CallHandler otherSideHangupHandler = new SocketConnectionController.CallHandler() {
		@Override
		public void onHandle(IMHeader messageHeader, DataBuffer buffer) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GotHangUpRespPacket respPacket = IMBasePacket.decode(GotHangUpRespPacket.class, messageHeader, buffer);
					LogUtil.i(TagUtil.CALL_PASSIVE, "otherSideHangup" + respPacket.getHangUpType());
					hangup(respPacket.getHangUpType());
				}
			});
		}
	};

	/**
	 * Builds a PayInfoResult on the socket thread before handing it to the UI thread. With status
	 * CODE_OK the body is decoded into order, duration, amount, ids and room id; otherwise the
	 * whole body (getBodyLen bytes) is read as error text in the platform default charset, and the
	 * room id stays unset.
	 */
	private SocketConnectionController.CallHandler payInfoHandler = new SocketConnectionController.CallHandler() {
		@Override
		public void onHandle(IMHeader messageHeader, DataBuffer buffer) {
			GetPayInfoRespPacket respPacket;
			PayInfoResult result = new PayInfoResult();
			// 200成功
			if (messageHeader.getStatusCode() == ProtoConstants.CODE_OK) {
				respPacket = IMBasePacket.decode(GetPayInfoRespPacket.class, messageHeader, buffer);
				result.setDuration(respPacket.getDuration());
				result.setOrderId(respPacket.getOrderId());
				result.setStudentId(respPacket.getSid());
				result.setType(respPacket.getType());
				result.setTeacherId(respPacket.getTid());
				result.setTotalAmount(String.valueOf(respPacket.getTotal_amount()));
				result.setRoom_id(respPacket.getRoom_id());
			} else {
				String errMsg = new String(buffer.readBytes(messageHeader.getBodyLen()));
				result.setErrorMsg(errMsg);
			}
			// The status code is set on both branches, so onPayInfoResult can tell success from
			// failure.
			result.setCode(messageHeader.getStatusCode());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPayInfoResult(result);
				}
			});
		}
	};

	private InputMethodManager imm;

	private ChatingTypeView chatingTypeView;

	/**
	 * True from onConnected until hangup hands over to waiting for pay info; it decides whether
	 * hangup waits or finishes at once, whether endTheCall plays the hang-up sound and whether
	 * onDestroy still reports the hang-up.
	 */
	private boolean isConnected;

	private MessageChatingView messageChatingView;

	/**
	 * Timeout runnables created in initRunable and posted on handler: one ends the wait for pay
	 * info, the other ends the call after a lasting network loss; onDestroy removes both.
	 */
	Runnable runable_waitforpayinfo;
	Runnable runale_networkinterupt;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_chat_with_teacher;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		EventBus.getDefault().register(this);
		setStatusBarColor(Color.parseColor("#181818"));

		// Handlers are registered before init starts paging or marks the call connected; onDestroy
		// unregisters the same three type codes.
		SocketConnectionController.instance().registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_INSUFFICIENT_BALANCE), insufficientBalanceHandler);
		SocketConnectionController.instance().registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_ORDER, ProtoConstants.CID_ORDER_PAYINFO), payInfoHandler);
		SocketConnectionController.instance().registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_HANGUP_NOTIFICATION), otherSideHangupHandler);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// init must run first: it reads teacherInfo and binds the views that addActionListener and
		// setupHeadphone use.
		init();
		addActionListener();
		initBackground();
		setupHeadphone();
		LogUtil.i(TAG_CALL, "student:trying to joining room");
		// Marks the teacher's IM session as the active chat; onDestroy clears it with
		// setChatWithNull.
		Client.getInstance().setChatWith(teacherInfo.getImId(), SessionTypeEnum.P2P);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		final View messageView = $(R.id.message_chating);
		final View typeView = $(R.id.message_layout_chat);
		// Both chat panels start hidden; the message list appears only once it has messages, and
		// the typing panel only after the typing button is tapped.
		messageView.setVisibility(View.GONE);
		typeView.setVisibility(View.GONE);
		final View rootView = $(R.id.rootView);
		final View viewButtons = $(R.id.layout_buttons);

		// Without an IM id none of the chat panel is wired up, so messageChatingView and
		// chatingTypeView stay null and only the call controls are set up.
		if (teacherInfo.getImId()!=null) {
			messageChatingView = MessageChatingView.init(ChatWithTeacherActivity.this, messageView, teacherInfo.getAvatar(), teacherInfo.getRealName(), teacherInfo.getImId());
			messageChatingView.setDataCountChangeListener(new MessageChatingView.DataCountChangeListener() {
				@Override
				public void onChanged(int count) {
					// Reveals the list and hides the empty placeholder the first time a positive
					// count arrives while the list is hidden; later count changes do nothing
					// because the list is then visible.
					boolean result = count > 0 & (messageChatingView.getVisibility()==View.GONE) ;
					if (result) {
						messageChatingView.setVisibility(View.VISIBLE);
						$(R.id.layout_no_message).setVisibility(View.GONE);
					}
				}
			});
			chatingTypeView = ChatingTypeView.init(typeView);
			chatingTypeView.setOnClickListener(new ChatingTypeView.OnClickListener() {
				@Override
				public void onSendTextClicked() {
					// Empty input sends nothing; after sending, the field is cleared.
					if (chatingTypeView.getEditText().getText().length() > 0) {
						sendText(SessionTypeEnum.P2P, teacherInfo.getImId(), chatingTypeView.getEditText().getText().toString());
						chatingTypeView.getEditText().setText("");
					}
				}

				@Override
				public void onSendImageClicked() {
					sendImage();
				}
			});
			rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// A growing bottom edge means the root got taller, for example when the soft
					// keyboard closes; the typing panel is then swapped back for the call buttons,
					// and the relayout is posted so it runs after the visibility change is
					// applied.
					if (oldBottom < bottom) {
						chatingTypeView.setVisibility(View.GONE);
						viewButtons.setVisibility(View.VISIBLE);
						viewButtons.post(new Runnable() {
							@Override
							public void run() {
								rootView.requestLayout();
							}
						});
					}
				}
			});
			$(R.id.chatwithteacher_cb_typing).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps the call buttons for the typing panel and asks for the keyboard; the
					// layout listener above reverses this when the keyboard goes away.
					chatingTypeView.setVisibility(View.VISIBLE);
					chatingTypeView.getEditText().requestFocus();
					viewButtons.setVisibility(View.GONE);
					imm.showSoftInput(chatingTypeView.getEditText(), InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
	}

	/**
	 * Opens a chooser for any openable image; request code 4 is the one onActivityResult matches
	 * to send the picked image.
	 */
	private void sendImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(Intent.createChooser(intent, "Complete action using"), 4);
	}

	/**
	 * Only successful results with request code 4 are handled; the chosen content Uri is turned
	 * into a file path by Action.getPath and sent to the teacher as an image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {

			switch (requestCode) {
				case 4:
					Uri mImageCaptureUri;
					mImageCaptureUri = data.getData();
					final String path = Action.getPath(ChatWithTeacherActivity.this, mImageCaptureUri);
					sendImage(SessionTypeEnum.P2P, teacherInfo.getImId(), path);

					break;
			}
		}
	}

	/**
	 * Adds the message to the on-screen list before handing it to Client, so it shows at once.
	 */
	private void sendImage(SessionTypeEnum sessionTypeEnum, String sessionId, String url) {
		IMMessage message = MessageBuilder.createImageMessage(sessionId, sessionTypeEnum, new File(url));
		messageChatingView.add(message);
		Client.getInstance().sendMessage(message);
	}

	/**
	 * Same as the image path, except that the message is sent first and then shown.
	 */
	private void sendText(SessionTypeEnum sessionTypeEnum, String sessionId, String text) {
		IMMessage message = MessageBuilder.createTextMessage(sessionId, sessionTypeEnum, text);
		Client.getInstance().sendMessage(message);
		messageChatingView.add(message);
	}

	/**
	 * If decoding the background runs out of memory, the error is caught and the screen goes on
	 * without the image.
	 */
	private void initBackground() {
		try {
			((ImageView) $(R.id.background)).setImageResource(R.mipmap.bg_call);
		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * If no hangup has cleared isConnected, the hang-up is reported here. Pending timeouts are
	 * removed so they cannot fire after destruction, every registration from onCreate is undone,
	 * and endTheCall leaves the room and stops the keep-alive work.
	 */
	@Override
	protected void onDestroy() {
		if(isConnected){
			reportToServer(2);
		}
		Client.getInstance().setChatWithNull();
		handler.removeCallbacks(runale_networkinterupt);
		handler.removeCallbacks(runable_waitforpayinfo);
		dialog.dismiss();
		EventBus.getDefault().unregister(this);
		SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_INSUFFICIENT_BALANCE));
		SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_ORDER, ProtoConstants.CID_ORDER_PAYINFO));
		SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_HANGUP_NOTIFICATION));
		unregisterReceiver(handsetPlugReceiver);
		if(messageChatingView!=null){
			messageChatingView.release();
		}
		LogUtil.i(TAG_CALL, "student: finish the chatwithteacheractivity and stop alivepacket");
		endTheCall();
		super.onDestroy();
	}

	/**
	 * Applies the current wired-headset state once, then listens for plug changes.
	 */
	private void setupHeadphone() {
		AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// setSpeaker only updates the sound button; the audio route is not changed here.
		setSpeaker(audiomanager.isWiredHeadsetOn());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(handsetPlugReceiver, intentFilter);
	}

	/**
	 * State 1 means a headset was plugged in: speaker mode is forced off and the sound button is
	 * disabled. Any other state restores the user's last chosen speaker mode and re-enables the
	 * button. Broadcasts without a state extra are ignored.
	 */
	private BroadcastReceiver handsetPlugReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				if (intent.hasExtra("state")) {
					if (intent.getIntExtra("state", 0) == 1) {
						switchSound(false);
						setSpeaker(true);
					} else {
						switchSound(userSperkerSetOn);
						setSpeaker(false);
					}
				}
			}
		}
	};

	/**
	 * Speaker mode last chosen by the user through the sound button, kept so that unplugging a
	 * headset restores it.
	 */
	private boolean userSperkerSetOn=false;

	/**
	 * Changes only the sound button and its label: insert true shows the headphone icon and blocks
	 * toggling, false restores the normal selector.
	 */
	private void setSpeaker(boolean insert) {
		if (insert) {
			cb_sound.setEnabled(false);
			cb_sound.setBackgroundResource(R.mipmap.icon_headphone);
			tv_sound.setText(R.string.headphone_plugin);
		} else {
			cb_sound.setEnabled(true);
			cb_sound.setBackgroundResource(R.drawable.selector_cb_sound);
			tv_sound.setText(R.string.handsfree);
		}
	}

	/**
	 * Being kicked out reports the hang-up and ends the call without waiting for pay info.
	 */
	@Override
	protected void onKickedOut() {
		super.onKickedOut();
		LogUtil.i(TAG_CALL, "onKickedOut");
		reportToServer(2);
		endTheCall();
	}

	/**
	 * Makes the hang-up sound play at most once, because endTheCall can run from several paths and
	 * again in onDestroy.
	 */
	private boolean isHangupPlayed = false;

	/**
	 * Plays the hang-up sound only if the call had connected, then stops the conversation keep
	 * service, the alive packets and the room. It does not finish the activity; its callers decide
	 * that.
	 */
	private void endTheCall() {
		if(isConnected){
			playHangupSound();
		}
		ServiceUtil.stopConversationKeepService(this);
		stopAlivePacket();
		leaveAgoraRoom();
	}

	private void playHangupSound() {
		if (!isHangupPlayed) {
			PlaySoundUtil.playSound(context, 2);
			isHangupPlayed = true;
		}
	}

	private void stopAlivePacket() {
		LogUtil.d(TagUtil.CALL_ACTIVE, "student : stop send aliva packet");
		AliveManager.instance().stopSendAlivePackage();
	}

	/**
	 * Every caller in this class passes 2; the report goes through CallingManager.
	 */
	private void reportToServer(int type) {
		CallingManager.instance().studentReportHangUp(type);
	}

	/**
	 * An incoming phone call hangs up with type -1, which matches no message case in hangup.
	 */
	public void onEventMainThread(TruePhoneCallingObject packet) {
		LogUtil.i(TagUtil.CALL_ERROR, "a telephone call come in");
		if (!isOffline) {
			isOffline = true;
			hangup(-1);
		}
	}

	/**
	 * The teacher leaving the room first shows a dialog; the hang-up happens only when the user
	 * acknowledges it.
	 */
	public void onEventMainThread(OppositeOfflineInAgoraRoom packet) {
		LogUtil.i(TagUtil.CALL_ACTIVE, "OppositeOfflineInAgoraRoom  teacher offline event");
		if (!isOffline) {
			isOffline = true;
			onOppositeOffline();
		}
	}

	/**
	 * Ignores results without a room id or for another room, so a result for room "r2" leaves a
	 * call in "r1" running. A matching result stops the pay-info timeout and ends the call. With
	 * CODE_OK it opens evaluation with the order, duration, amount and type plus the teacher's id,
	 * avatar and name; any other code shows the server's error text. Both branches finish this
	 * screen.
	 */
	public void onPayInfoResult(PayInfoResult payInfo) {
		LogUtil.d(TagUtil.ORDER, "onPayInfoResult" + payInfo);
		if (payInfo != null && !TextUtils.isEmpty(payInfo.getRoom_id()) && payInfo.getRoom_id().equals(roomId)) {
			isOffline = true;
			handler.removeCallbacks(runable_waitforpayinfo);
			dialog.dismiss();
			endTheCall();
			if (payInfo.getCode() == ProtoConstants.CODE_OK) {
				Intent intent = EvaluationActivity.intent(this, payInfo.getOrderId(), teacherInfo.getUserId(), teacherInfo.getAvatar(), teacherInfo.getRealName(), String.valueOf(payInfo.getDuration()),
						payInfo.getTotalAmount(), payInfo.getType());
				intent.putExtra("lucher_from", "chat_with_teacher");
				startActivity(intent);
			} else {
				showMessage(payInfo.getErrorMsg());
			}
			finish();
		}
	}

	/**
	 * Losing the network starts a delayed check whose delay in milliseconds comes from the
	 * time_networkinterupt string resource; regaining the network before then cancels the check,
	 * so a drop shorter than that delay leaves the call alone.
	 */
	public void onEventMainThread(ConnectivityChangeEvent event) {
		boolean isConnceted = NetworkUtil.hasActiveNetwork(context);
		LogUtil.i(TagUtil.CALL_ERROR, "ConnectivityChangeEvent changed :: isConnceted=" + isConnceted);
		if (isConnceted) {
			handler.removeCallbacks(runale_networkinterupt);
		} else {
			handler.postDelayed(runale_networkinterupt, NumberUtil.toLong(getString(R.string.time_networkinterupt)));
		}
	}

	/**
	 * Hang-up asks for confirmation; the sound button flips speaker mode based on isSoundLoud.
	 */
	private View.OnClickListener listener_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btn_handup) {
				onHandup();
			} else if (v == cb_sound) {
				userSetSpeaker(!isSoundLoud);
			}
		}
	};

	/**
	 * Records the choice for headset unplug, applies it and shows the new mode to the user.
	 */
	private void userSetSpeaker(boolean b) {
		userSperkerSetOn=b;
		switchSound(b);
		String message = "";
		if (b) {
			message = getString(R.string.chat_ui_speaker_mode_on);

		} else {
			message = getString(R.string.chat_ui_speaker_mode_off);
		}
		showMessage(message);
	}

	// 免提
	private void switchSound(boolean b) {
		// Keeps the local flag in step with the speaker setting pushed to PagingControllerImpl.
		isSoundLoud = b;
		PagingControllerImpl.instance(CoolChatApplication.getApplication()).setSpeaker(b);
	}

	// 连接成功
	private void onConnected() {
			// Runs from init when a room id was passed, or from the enterRoom success callback;
			// the UI part is posted with runOnUiThread, which runs at once when already on the UI
			// thread. The keep service started here is stopped in endTheCall.
			isConnected=true;
			ServiceUtil.startConversationKeepService(this);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.d(TAG_CALL, "runnable_onConnected");
					// 计费时间调整
					tv_calling.setVisibility(View.GONE);
					chronometer.setVisibility(View.VISIBLE);
					// The chronometer counts from the moment of connection on the elapsed-realtime
					// clock it uses.
					chronometer.setBase(SystemClock.elapsedRealtime());
					chronometer.start();
					showViewConnected();
				}
			});
	}

	/**
	 * Fades the two in-call buttons in from fully transparent over 200 ms.
	 */
	private void showViewConnected() {
		View view1 = $(R.id.button_1);
		View view2 = $(R.id.button_2);
		view1.setVisibility(View.VISIBLE);
		view2.setVisibility(View.VISIBLE);
		view1.setAlpha(0);
		view2.setAlpha(0);
		view1.animate().alpha(1).setDuration(200).start();
		view2.animate().alpha(1).setDuration(200).start();
	}

	/**
	 * Reports and ends the call, then shows a message by type: 3 and 4 share the call-ended text,
	 * 7 the other-side network text and 8 the low-balance text, while anything else, such as -1,
	 * shows nothing. A connected call then waits for pay info and clears isConnected; an
	 * unconnected one finishes at once.
	 */
	private void hangup(int type) {
		LogUtil.i(TAG_CALL, "hangup : " + type);
		reportToServer(2);
		endTheCall();
		switch (type) {
			case 3:
				showMessage(R.string.got_hangup_call_end);
				break;
			case 4:
				showMessage(R.string.got_hangup_call_end);
				break;
			case 7:
				showMessage(R.string.got_hangup_msg_other_side_no_network);
				break;
			case 8:
				showMessage(R.string.insuffcient_balance);
				break;
		}
		if (isConnected){
			waitForPayinfo();
			isConnected=false;
		}else
			finish();
	}

	/**
	 * Freezes the call display while the bill arrives: the hang-up button is disabled and a
	 * progress dialog is shown. If onPayInfoResult has not handled a matching result within the
	 * delay from the time_waitforpayinfo_student string resource, in milliseconds,
	 * runable_waitforpayinfo closes the screen.
	 */
	private void waitForPayinfo() {
		chronometer.stop();
		dialog.show();
		btn_handup.setEnabled(false);
		tv_calling.setText(getString(R.string.callovering));
		tv_calling.setVisibility(View.VISIBLE);
		chronometer.setVisibility(View.GONE);
		handler.postDelayed(runable_waitforpayinfo, NumberUtil.toInt(getString(R.string.time_waitforpayinfo_student)));
	}

	// 挂断
	private void onHandup() {
		// Cancelling leaves the call untouched; confirming calls hangup(-1), which adds no type
		// message.
		new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn).setMessage(R.string.dialog_message_handup)
				.setPositiveButton(R.string.public_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hangup(-1);

					}
				}).setNegativeButton(R.string.public_cancel, null).show();
	}

	private void addActionListener() {
		cb_sound.setOnClickListener(listener_click);
		btn_handup.setOnClickListener(listener_click);
	}

	/**
	 * Order matters: context, dialog, handler and both runnables exist before anything can post or
	 * show them, and the extras are read before initView fills in the teacher's name, country and
	 * avatar. An empty room id means this screen must page the teacher itself; otherwise the call
	 * counts as connected straight away.
	 */
	private void init() {
		context = this;
		dialog = new ProgressDialog(context);
		handler = new Handler();
		initRunable();
		teacherInfo = (TeacherInfo) getIntent().getSerializableExtra(PARAMS_TEACHERINFOSTR);
		roomId = getIntent().getStringExtra(PARAMS_ROOMID);
		initView();
		if (TextUtils.isEmpty(roomId)) {
			runAsSingleCall();
		} else {
			onConnected();
		}
	}

	/**
	 * Pages the teacher by user id. On CODE_OK the returned room id is stored, which later lets
	 * pay-info results match, and the room is entered; any other code goes to showFail on the UI
	 * thread, and a transport error closes the screen with the network message. Countdown ticks
	 * are ignored.
	 */
	private void runAsSingleCall() {
		PagingControllerImpl.instance(CoolChatApplication.getApplication()).sendCall(teacherInfo.getUserId(), new PagingController.MatchCallback() {
			@Override
			public void onGet(final FindTeacherResult findTeacherResult) {
				if (findTeacherResult.getCode() == ProtoConstants.CODE_OK) {
					roomId = findTeacherResult.getRoomId();
					enterRoom(roomId);
				} else
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showFail(findTeacherResult);
						}
					});
			}

			@Override
			public void onTime(int secondsLeft) {

			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				errorFinish(R.string.dialog_message_networkinterrupt);
			}
		});
	}

	/**
	 * Most codes show a short message and finish, while not logged in, unpaid order and low
	 * balance open dialogs that decide the navigation themselves; unknown codes fall back to the
	 * network message.
	 */
	private void showFail(FindTeacherResult teacherResult) {
		switch (teacherResult.getCode()) {
			case ProtoConstants.CODE_NETWORK_ERROR:
				errorFinish(R.string.dialog_message_networkinterrupt);
				break;
			case ProtoConstants.CODE_NO_TEACHER_ONLINE:
			case ProtoConstants.CODE_TEACHER_OFFLINE:// 老师离线
				errorFinish(R.string.dialog_message_teaacher_is_offline);
				break;
			case ProtoConstants.CODE_NOT_LOGIN://未登录
				showNoLogin();
				break;
			case ProtoConstants.CODE_ORDER_NOT_PAY://订单未支付
				showOrderNotPay(teacherResult.orderId);
				break;
			case ProtoConstants.CODE_TEACHER_BUSY:
				errorFinish(R.string.dialog_message_teaacher_is_busy);
				break;
			case ProtoConstants.CODE_INSUFFICIENT_BALANCE:// 余额不足
				showBalance();
				break;
			default:
				errorFinish(R.string.dialog_message_networkinterrupt);
		}
	}

	/**
	 * Not cancelable, so the user must choose: the positive button opens the unpaid order with the
	 * current user id as a string and leaves this screen open, and the negative one closes it.
	 */
	private void showOrderNotPay(final String orderId) {
		LogUtil.i(TagUtil.CALL_ACTIVE, "showOrderNotPay");
		new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setCancelable(false).setTitle(R.string.dialog_title_warn).setMessage(R.string.dialog_message_ordernotpay)
				.setPositiveButton(R.string.order_go_pay, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						OrderdetailsActivity.launch(ChatWithTeacherActivity.this, orderId, CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() + "");

					}
				}).setNegativeButton(R.string.closeonline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}

	/**
	 * Sends the user to the login screen through LoginManager, started as a new task, and closes
	 * this one.
	 */
	private void showNoLogin() {
		new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setCancelable(false).setTitle(R.string.dialog_title_warn).setMessage(R.string.dialog_message_offline).setPositiveButton(R.string.public_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ChatWithTeacherActivity.this, RegLoginCenterActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LoginManager.instance().skipToLogin(CoolChatApplication.getApplication(), intent);
				finish();
			}
		}).show();
	}

	/**
	 * Skipped when the activity is already finishing; otherwise the message and finish are posted
	 * to the UI thread, so callers on any thread can use it.
	 */
	private void errorFinish(final @StringRes int s) {
		if (!isFinishing())
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
	}

	/**
	 * Joins the room with the current user id; success marks the call connected.
	 */
	private void enterRoom(String roomId) {
		PagingControllerImpl.instance(CoolChatApplication.getApplication()).enterRoom(roomId, CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(), new PagingController.EnterRoomCallback() {
			@Override
			public void onSuccsed() {
				onConnected();
			}

			@Override
			public void onError(int code) {
				// Each listed code closes the screen with its matched message, -1 with the
				// teacher-ignored text; a code not listed here leaves the screen as it is, with no
				// message.
				switch (code) {
					case 9:
					case 104:
					case 105:
					case 106:
					case 107:
					case ProtoConstants.CODE_CALLING_NOT_EXISTS:
					case 1001:
					case 1002:
					case 1008:
						errorFinish(R.string.failed_to_enterroom);
						break;
					case 1018:
						errorFinish(R.string.failed_to_enterroom_please_check_rocord_per);
						break;
					case -1:
						errorFinish(R.string.dialog_message_teacher_ignored);
						break;
					case ProtoConstants.CODE_JOIN_ROOM_FAID_TEACHER_GONE:
						errorFinish(R.string.got_hangup_msg_other_side_no_network);
						break;
				}
			}
		});
	}

	/**
	 * Creates both timeout runnables; they must exist before onDestroy or the connectivity handler
	 * passes them to the handler.
	 */
	private void initRunable() {
		runale_networkinterupt = new Runnable() {

			@Override
			public void run() {
				LogUtil.i(TagUtil.CALL_ERROR, "Runable-->runale_networkinterupt");
				// If another path already ended the call, only a log line is written; otherwise
				// the call ends and a blocking dialog closes the screen once acknowledged.
				if (isOffline) {
					LogUtil.i(TagUtil.CALL_ERROR, "Runable-->runale_networkinterupt");
				} else {
					isOffline = true;
					endTheCall();
					showNetworkInterupt();
				}
			}
		};
		// Runs only if no matching pay info arrived in time: it closes the progress dialog, tells
		// the user the bill could not be fetched and finishes.
		runable_waitforpayinfo = new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
				showMessage(R.string.get_payinfo_failed);
				finish();
			}
		};
	}

	private void leaveAgoraRoom() {
		LogUtil.d(TAG_CALL, "student : leave agora room");
		PagingControllerImpl.instance(CoolChatApplication.getApplication()).leave();
	}

	/**
	 * Not cancelable, so the screen closes only through its button.
	 */
	private void showNetworkInterupt() {
		new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setCancelable(false).setTitle(R.string.dialog_title_warn).setMessage(R.string.dialog_message_net_break)
				.setPositiveButton(R.string.dialog_btn_positive_i_know, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	private void initView() {
		btn_handup = (Button) $(R.id.chatwithteacher_btn_handup);
		cb_sound = (CheckBox) $(R.id.chatwithteacher_cb_sound);
		tv_sound = (TextView) $(R.id.chatwithstudent_tv_sound);
		iv_avatar = (ImageView) $(R.id.chatwithteacher_iv_avatar);
		tv_calling = (TextView) $(R.id.chatwithteacher_tv_calling);
		tv_country = (TextView) $(R.id.chatwithteacher_tv_country);
		tv_name = (TextView) $(R.id.chatwithteacher_tv_name);
		tv_name.setText(teacherInfo.getRealName());
		chronometer = (Chronometer) $(R.id.chatwithteacher_chronometer);
		tv_country.setText(InternationalUtil.getInstance(context).getNationality(teacherInfo.getNationality()));
		ImageLader.displayAvatar(this, teacherInfo.getAvatar(), iv_avatar);
	}

	/**
	 * Back does not leave directly; it opens the same hang-up confirmation as the button.
	 */
	@Override
	public void onBackPressed() {
		onHandup();
	}

	private void onOppositeOffline() {
		LogUtil.i(TagUtil.CALL_ERROR, "onOppositeOffline");
		showOppositeOffLineDialog();
	}

	private void showBalance() {
		LogUtil.i(TagUtil.CALL_ACTIVE, "showBalance");
		new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setCancelable(false).setTitle(R.string.dialog_title_warn).setMessage(R.string.dialog_message_balance)
				.setPositiveButton(R.string.public_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(RechargeActivity.intent(ChatWithTeacherActivity.this));
						finish();
					}
				}).show();
	}

	/**
	 * Warns without ending the call. The vibrate pattern alternates off and on times in
	 * milliseconds (80 off, 120 on, 80 off, 120 on), and -1 plays it once; the message includes
	 * the current time from TimeDateUtil.
	 */
	private void showInsufficientBalance() {
		Vibrator service = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 80, 120, 80, 120 };
		service.vibrate(pattern, -1);
		new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn).setMessage("截止:" + TimeDateUtil.nowTime() + "，您的余额不足通话三分钟\n请充值后继续通话").setPositiveButton(R.string.public_confirm, null).show();
	}

	/**
	 * Acknowledging this dialog hangs up with type -1, so hangup adds no type message.
	 */
	private void showOppositeOffLineDialog() {
		new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_title_warn).setMessage(R.string.dialog_message_oppositeoffline_new)
				.setPositiveButton(R.string.dialog_btn_positive_i_know, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						hangup(-1);
					}
				}).show();
	}
}
