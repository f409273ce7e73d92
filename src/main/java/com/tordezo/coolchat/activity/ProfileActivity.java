/*
 * Fetches the user once in onCreate into userInfo and paints it with show. Click listeners are
 * attached only when userId equals the logged-in user's id, so another user's profile never
 * reaches onClick and its photoChooser stays null. Editor results only update the local userInfo
 * and repaint. A new avatar instead goes through two requests, an image upload and then a user
 * update, and the view changes only after the second succeeds.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.ImageInfo;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.InternationalUtil;
import com.tordezo.coolchat.utils.choosepicture.AppConstant;
import com.tordezo.coolchat.utils.choosepicture.PhotoChooser;

import java.io.File;

/**
 * A user's profile. The logged-in user's own profile is editable: each row opens its editor, which
 * saves the value, and the avatar is replaced by a photo from the camera or the gallery.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_USER_ID = "extra_user_id";
    private static final int REQUEST_NAME = 11;
    private static final int REQUEST_GENDER = 12;
    private static final int REQUEST_INTRODUCE = 13;
    private static final int REQUEST_NATIONALITY = 14;

    private int userId;
    /**
     * Starts as an empty object so editor results have something to write into; a successful load
     * replaces it entirely.
     */
    private UserInfo userInfo = new UserInfo();
    private ImageView avatarView;
    private TextView nameView;
    private TextView genderView;
    private TextView nationalityView;
    private TextView introduceView;
    private PhotoChooser photoChooser;

    public static Intent intent(Context context, int userId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is missing; it is compared with the current user's id
        // below.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        avatarView = $(R.id.user_avatar);
        nameView = $(R.id.user_name);
        genderView = $(R.id.user_gender);
        nationalityView = $(R.id.user_nationality);
        introduceView = $(R.id.user_introduce);
        if (userId == CurrentUserManager.instance(this).getId()) {
            int[] rows = {R.id.user_avatar, R.id.row_name, R.id.row_gender, R.id.row_nationality, R.id.row_introduce};
            for (int row : rows) {
                $(row).setOnClickListener(this);
            }
            photoChooser = new PhotoChooser(this, "avatar_");
        }
        ApiClient.getInstance().getUserInfo(userId, new Callback<UserInfo>() {
            @Override
            public void onSuccess(Result<UserInfo> result) {
                if (result != null && result.getData() != null) {
                    // Replaces the whole object, including any edits made before the load
                    // finished.
                    userInfo = result.getData();
                    show();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                showMessage(R.string.error_msg_network_error);
            }
        });
    }

    private void show() {
        // A null or empty avatar URL falls back to the default picture.
        if (TextUtils.isEmpty(userInfo.getAvatar())) {
            avatarView.setImageResource(R.mipmap.ic_default_avatar);
        } else {
            ImageLader.displayAvatar(this, userInfo.getAvatar(), avatarView);
        }
        nameView.setText(userInfo.getName());
        genderView.setText("0".equals(userInfo.getGender()) ? getString(R.string.male)
                : "1".equals(userInfo.getGender()) ? getString(R.string.female) : "");
        // Nationality is held as a code and turned into its display name by InternationalUtil; an
        // empty code shows blank.
        nationalityView.setText(TextUtils.isEmpty(userInfo.getNationality()) ? ""
                : InternationalUtil.getInstance(this).getNationality(userInfo.getNationality()));
        introduceView.setText(userInfo.getIntroduce());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avatar:
                // photoChooser exists only on the user's own profile, which is also the only case
                // where this listener is attached.
                photoChooser.show();
                break;
            case R.id.row_name:
                startActivityForResult(EditNicknameActivity.intent(this, userId, userInfo.getName()), REQUEST_NAME);
                break;
            case R.id.row_gender:
                startActivityForResult(EditGenderActivity.intent(this, userId), REQUEST_GENDER);
                break;
            case R.id.row_introduce:
                startActivityForResult(EditBioActivity.intent(this, userId, userInfo.getIntroduce()), REQUEST_INTRODUCE);
                break;
            case R.id.row_nationality:
                // The nationality screen gets "a" = "0" here, and its result is read from
                // "nationCode", while the teacher form passes "5" and reads "nation".
                startActivityForResult(new Intent(this, ProfileNationalityActivity.class).putExtra("a", "0"), REQUEST_NATIONALITY);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK continues; a camera result then reaches photoChooser even when data is
        // null.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_NAME:
                // Only the local copy changes here, with no request; show repaints it after the
                // switch.
                userInfo.setName(data.getStringExtra("NAME"));
                break;
            case REQUEST_GENDER:
                userInfo.setGender(data.getStringExtra("GEDNER"));
                break;
            case REQUEST_INTRODUCE:
                userInfo.setIntroduce(data.getStringExtra("INTRODUCE"));
                break;
            case REQUEST_NATIONALITY:
                userInfo.setNationality(data.getStringExtra("nationCode"));
                break;
            case AppConstant.PICK_FROM_CAMERA:
            case AppConstant.PICK_FROM_FILE:
                File photo = photoChooser.picked(requestCode, data);
                if (photo != null) {
                    // show below still runs at once with the old avatar; the new one appears only
                    // after both of uploadAvatar's requests succeed.
                    uploadAvatar(photo);
                }
                break;
            default:
                break;
        }
        show();
    }

    /**
     * Uploads the picture, then saves its URL as the avatar.
     */
    private void uploadAvatar(File file) {
        ApiClient.getInstance().uploadImage(userId, file, new Callback<ImageInfo>() {
            @Override
            public void onSuccess(Result<ImageInfo> result) {
                // A null result, a non-zero code or missing data all stop here, showing the
                // server's message when there is a result.
                if (result == null || result.getCode() != 0 || result.getData() == null) {
                    showMessage(result == null ? getString(R.string.error_msg_network_error) : result.getErrorMsg());
                    return;
                }
                final String url = result.getData().getUrl();
                // Built with only the id and the new URL set, not from the loaded userInfo.
                UserInfo avatar = new UserInfo();
                avatar.setId(userId);
                avatar.setAvatar(url);
                ApiClient.getInstance().updateUserInfo(avatar, new Callback() {
                    @Override
                    public void onSuccess(Result result) {
                        if (result != null && result.getCode() == 0) {
                            // The local avatar changes only after the server accepts the update.
                            userInfo.setAvatar(url);
                            show();
                        } else {
                            showMessage(R.string.error_msg_network_error);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                showMessage(R.string.error_msg_network_error);
            }
        });
    }
}
