/*
 * Runs a chat for the session named by the IMMessage in the launch intent. It hosts a
 * ContactFragment that displays messages, feeds it incoming messages from a Client observer, and
 * sends typed text or picked images through Client after adding them to the fragment. The peer's
 * name and avatar come first from UserInfoCache, then from a server request that also refreshes
 * the cache. Client is told which session is open on resume and cleared on pause and destroy.
 * Images come from a bottom sheet offering the camera (request 1) or a content picker (request 4),
 * both answered in onActivityResult.
 */
package com.tordezo.coolchat.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.cache.UserInfoCache;
import com.tordezo.coolchat.fragment.ContactFragment;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.message.ClientInterface;
import com.tordezo.coolchat.utils.IDUtil;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.choosepicture.Action;
import com.tordezo.coolchat.widget.BottomView;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

public class ContactActivity extends BaseActivity implements
		View.OnClickListener, ContactFragment.ViewingListener, ContactFragment.Listener {
	/**
	 * Extra keys carry the class name as a prefix so they don't clash with other extras.
	 */
	private static final String KEY_MESSAGE = "ContactActivity:KEY_MESSAGE";
	private static final String KEY_USERID = "ContactActivity:KEY_USERID";

	public static Intent intent(Context context, IMMessage message,
			String userId) {
		Intent intent = intent(context);
		intent.putExtra(KEY_MESSAGE, message);
		intent.putExtra(KEY_USERID, userId);
		return intent;
	}

	public static Intent intent(Context context) {
		return new Intent(context, ContactActivity.class);
	}

	/**
	 * Both are taken from the launch message and identify the chat for sending, observing and
	 * setChatWith.
	 */
	String sessionId;
	SessionTypeEnum sessionType;

	private EditText editText;
	private FrameLayout frameLayout;
	private Uri mImageCaptureUri;
	private File sdcardTempFile;
	private BottomView bottomView;
	private ContactFragment fragment;
	private UserInfo userInfo;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_contact;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back.
		outState.putString("sdcardTempFile", sdcardTempFile.getAbsolutePath());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() == null) {
			finish();
			return;
		}

		frameLayout = $(R.id.frameLayout);
		ImageView imageViewButton = $(R.id.imageViewButton);
		ImageView imageViewButtonImage = $(R.id.imageViewButtonImage);
		editText = $(R.id.edittext);
		ImageView bg = $(R.id.bg);
		ImageLader.displayBackground(this, R.drawable.bg_message, bg);
		imageViewButtonImage.setOnClickListener(this);
		imageViewButton.setOnClickListener(this);
		// The timestamp in the file name gives each instance its own capture file in the external
		// cache directory. A screen recreated while the camera is open keeps the one it gave it.
		sdcardTempFile = new File(getExternalCacheDir(), "tmp_pic_"
				+ System.currentTimeMillis() + ".jpg");
		if (savedInstanceState != null && savedInstanceState.getString("sdcardTempFile") != null) {
			sdcardTempFile = new File(savedInstanceState.getString("sdcardTempFile"));
		}
		bottomView = new BottomView(this, R.style.BottomViewThemeDefalut,
				R.layout.send_pic_choose_dialog);
		bottomView.setAnimation(R.style.BottomToTopAnim);
		bottomView.getView().findViewById(R.id.view1).setOnClickListener(this);
		bottomView.getView().findViewById(R.id.view2).setOnClickListener(this);
		bottomView.getView().findViewById(R.id.view3).setOnClickListener(this);

		// userInfo is null when the peer isn't cached; the title then stays empty until
		// tryGetUserInfo answers.
		String userId = getIntent().getStringExtra(KEY_USERID);
		userInfo = UserInfoCache.get(this, userId);
		UserInfo selfUserInfo = UserInfoCache.get(this, ""
				+ CurrentUserManager.instance(this).getId());

		IMMessage message = (IMMessage) getIntent().getSerializableExtra(
				KEY_MESSAGE);
		// Without the message there is no session to show, so the screen closes.
		if (message == null) {
			finish();
			return;
		}
		sessionType = message.getSessionType();
		sessionId = message.getSessionId();

		fragment = ContactFragment.newFragment(message);
		if (selfUserInfo != null) {
			// Your own avatar goes on the right side; the peer's goes on the left through
			// setFragment.
			fragment.setrSideAvatar(selfUserInfo.getAvatar());
		}

		if (userInfo == null) {
			setTitle("");
		} else {
			setFragment(userInfo);
		}

		tryGetUserInfo(userId);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(
						R.id.frameLayout,
						fragment)
				.commit();

		// Incoming messages for this session are appended to the fragment as they arrive.
		Client.getInstance().observeReceiveMessage(sessionId, sessionType,
				new ClientInterface.ReceiveMessageObserver() {
					@Override
					public void onReceive(IMMessage message) {
						fragment.add(message);
					}
				});
	}

	private void setFragment(UserInfo userInfo) {
		if (fragment != null) {
			fragment.setlSideAvatar(userInfo.getAvatar());
			setTitle(userInfo.getName());
		}
	}

	/**
	 * A userId that isn't an integer, null included, skips the request. For example, "42" fetches
	 * user 42.
	 */
	private void tryGetUserInfo(String userId) {
		int id;
		try {
			id = Integer.parseInt(userId);
		} catch (Exception e) {
			return;
		}
		ApiClient.getInstance().getUserInfo(id, new Callback<UserInfo>() {
			@Override
			public void onSuccess(Result<UserInfo> result) {
				// The fetched info replaces the in-memory copy and is cached under the id derived
				// from its IM id.
				userInfo = result.getData();
				if (userInfo != null) {
					setFragment(userInfo);
					UserInfoCache.put(ContactActivity.this, IDUtil
							.imIdToId(userInfo.getNimId()), userInfo);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		Client.getInstance().setChatWithNull();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marking the session on resume and clearing it on pause and destroy keeps Client's
		// current chat in step with what is on screen.
		Client.getInstance().setChatWith(sessionId, sessionType);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Client.getInstance().setChatWithNull();
	}

	@Override
	public void onClick(View v) {
		// Camera option: the capture is written to the temp file, whose path is resolved through
		// Action.getPath before being passed as EXTRA_OUTPUT. A missing camera app is only logged.
		if (v.getId() == R.id.view1) {
			bottomView.dismissBottomView();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mImageCaptureUri = Uri.fromFile(sdcardTempFile);
			if (sdcardTempFile.exists()) {

			}
			sdcardTempFile = new File(Action.getPath(this, mImageCaptureUri));
			mImageCaptureUri = Uri.fromFile(sdcardTempFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			try {
				startActivityForResult(intent, 1);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.view2) {
			bottomView.dismissBottomView();
			// Gallery option: any openable image, returned to onActivityResult as a URI under
			// request code 4.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(
					Intent.createChooser(intent, "Complete action using"), 4);
		} else if (v.getId() == R.id.view3) {
			bottomView.dismissBottomView();
		} else if (v.getId() == R.id.imageViewButton) {
			if (editText.getText().length() > 0) {
				sendText();
			}
		} else if (v.getId() == R.id.imageViewButtonImage) {
			sendImage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed picks are ignored.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case 1:
			// The photo is read from the file the camera was told to write, and is sent only if
			// that file exists.
			if (sdcardTempFile.exists()) {
				sendImage(sdcardTempFile.getAbsolutePath());
			}
			break;

		case 4:
			// The picked URI is turned into a file path before the image message is built.
			mImageCaptureUri = data.getData();
			String filePath = Action.getPath(this, mImageCaptureUri);
			sendImage(filePath);

			break;

		default:
			break;

		}
	}

	private void sendImage(String fileUrl) {
		IMMessage message = MessageBuilder.createImageMessage(sessionId,
				sessionType, new File(fileUrl));
		// The message is added to the fragment before sending, so it shows at once.
		fragment.add(message);
		Client.getInstance().sendMessage(message);
	}

	private void sendImage() {
		bottomView.showBottomView(true);
	}

	private void sendText() {
		if (editText.getText().length() > 0) {
			IMMessage message = MessageBuilder.createTextMessage(sessionId,
					sessionType, editText.getText().toString());
			fragment.add(message);
			// The input is cleared only after its text has been copied into the message.
			editText.setText("");
			editText.clearComposingText();
			Client.getInstance().sendMessage(message);
		}
	}

	@Override
	public void onViewing() {
		// Hides the keyboard when the fragment reports viewing, but only if some view holds focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onGotoUserProfile() {
		if (needGoto()) {
			if (userInfo != null) {
				// Type "1" opens the teacher profile and any other type opens the general profile.
				// Both use the numeric id derived from the peer's IM id, and nothing opens until
				// the user info is known.
				if ("1".equals(userInfo.getType())) {
					Intent intent = ProfileForTeacherActivity
							.intent(
									this,
									Integer.parseInt(IDUtil.imIdToId(userInfo.getNimId())),
									null, null, null, null, 0);
					startActivity(intent);
				} else {
					Intent intent = ProfileActivity
							.intent(
									this,
									Integer.parseInt(IDUtil.imIdToId(userInfo.getNimId())));
					startActivity(intent);
				}
			}
		} else {
			finish();
		}
	}

	private boolean needGoto() {
		return true;
	}
}
