/*
 * Every form field lives in the activity's own fields. onCreate fills name, avatar, gender,
 * nationality and introduction from getUserInfo, editors and the recorder return new values
 * through onActivityResult, and show repaints the whole form after each change. Nothing is sent
 * until submit, which builds one TeacherInfo from all fields and calls applyAsTeacher or
 * applyUpdateTeacherInfo depending on the type the caller passed. The Skype id and voice
 * introduction start empty and only ever hold what was entered on this screen.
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
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.choosepicture.AppConstant;
import com.tordezo.coolchat.utils.choosepicture.PhotoChooser;

import java.io.File;

/**
 * The teacher form. Type "3" applies to become a teacher with name, avatar, gender, nationality,
 * introduction, Skype id and voice introduction; any other type updates a teacher's avatar,
 * introduction, Skype id and voice introduction. Each field comes back from its editor unsaved.
 */
public class EditTeacherProfileActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_USER_ID = "extra_user_id";
    private static final String EXTRA_TYPE = "extra_type";
    /**
     * Compared with the type extra through equals, so a missing extra (null) counts as an update,
     * not an application.
     */
    private static final String TYPE_APPLY = "3";
    /**
     * Added to every intent that goes through startEditor; the recording screen is started
     * directly and does not get it.
     */
    private static final String EXTRA_FROM_EDIT_TEACHER_INFO = "extra_from_edit_teacher_info";
    /**
     * onActivityResult switches on these together with AppConstant's camera and gallery codes, so
     * a value equal to one of those would be a duplicate case label.
     */
    private static final int REQUEST_NAME = 11;
    private static final int REQUEST_GENDER = 12;
    private static final int REQUEST_NATIONALITY = 13;
    private static final int REQUEST_INTRODUCE = 14;
    private static final int REQUEST_SKYPE = 15;
    private static final int REQUEST_RECORD = 16;

    private int userId;
    private boolean applying;
    private String name;
    private String avatar;
    private String gender;
    private String nationality;
    private String introduce;
    private String skypeId;
    /**
     * A newly picked photo. When set, show displays it instead of the avatar URL, and submit sends
     * it alongside the loaded URL.
     */
    private File avatarFile;
    private File audioFile;
    /**
     * Duration returned by RecordingActivity; show prints it divided by 1000 with integer
     * division, so 4500 becomes 4''.
     */
    private long audioLength;
    private PhotoChooser photoChooser;

    public static Intent intent(Context context, int userId, String type) {
        Intent intent = new Intent(context, EditTeacherProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_teacher_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        // Decides both which rows are shown and which request submit makes.
        applying = TYPE_APPLY.equals(getIntent().getStringExtra(EXTRA_TYPE));
        int[] rows = {R.id.user_avatar, R.id.row_name, R.id.row_gender, R.id.row_nationality, R.id.row_introduce,
                R.id.row_skype, R.id.row_audio, R.id.submit};
        for (int row : rows) {
            $(row).setOnClickListener(this);
        }
        // Name, gender and nationality are editable only when applying. For an update their rows
        // are hidden, but their loaded values are still sent by submit.
        if (!applying) {
            $(R.id.row_name).setVisibility(View.GONE);
            $(R.id.row_gender).setVisibility(View.GONE);
            $(R.id.row_nationality).setVisibility(View.GONE);
        }
        photoChooser = new PhotoChooser(this, "teacher_avatar_");
        // Only name, avatar, gender, nationality and introduction are taken from the server, and
        // only onSuccess is overridden. If the response arrives after an editor has returned, it
        // overwrites those five fields with the server's values.
        ApiClient.getInstance().getUserInfo(userId, new Callback<UserInfo>() {
            @Override
            public void onSuccess(Result<UserInfo> result) {
                if (result != null && result.getData() != null) {
                    UserInfo info = result.getData();
                    name = info.getName();
                    avatar = info.getAvatar();
                    gender = info.getGender();
                    nationality = info.getNationality();
                    introduce = info.getIntroduce();
                    show();
                }
            }
        });
        show();
    }

    /**
     * Repaints every row from the fields. Gender "0" shows male, "1" female and anything else
     * blank, and the audio row shows seconds only once a recording exists.
     */
    private void show() {
        ImageView avatarView = $(R.id.user_avatar);
        // A photo picked here takes precedence over the stored URL; with neither, the view keeps
        // whatever the layout gave it.
        if (avatarFile != null) {
            ImageLader.displayAvatar(this, avatarFile, avatarView);
        } else if (!TextUtils.isEmpty(avatar)) {
            ImageLader.displayAvatar(this, avatar, avatarView);
        }
        ((TextView) $(R.id.user_name)).setText(name);
        ((TextView) $(R.id.user_gender)).setText("0".equals(gender) ? getString(R.string.male)
                : "1".equals(gender) ? getString(R.string.female) : "");
        ((TextView) $(R.id.user_nationality)).setText(nationality);
        ((TextView) $(R.id.user_introduce)).setText(introduce);
        ((TextView) $(R.id.user_skype)).setText(skypeId);
        ((TextView) $(R.id.user_audio)).setText(audioFile == null ? "" : audioLength / 1000 + "''");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avatar:
                photoChooser.show();
                break;
            case R.id.row_name:
                startEditor(EditNicknameActivity.intent(this, userId, name), REQUEST_NAME);
                break;
            case R.id.row_gender:
                startEditor(EditGenderActivity.intent(this, userId), REQUEST_GENDER);
                break;
            case R.id.row_nationality:
                startEditor(new Intent(this, ProfileNationalityActivity.class).putExtra("a", "5"), REQUEST_NATIONALITY);
                break;
            case R.id.row_introduce:
                startEditor(EditBioActivity.intent(this, userId, introduce), REQUEST_INTRODUCE);
                break;
            case R.id.row_skype:
                startEditor(EditSkypeIdActivity.intent(this, userId, skypeId), REQUEST_SKYPE);
                break;
            case R.id.row_audio:
                Intent record = new Intent(this, RecordingActivity.class);
                // A recording made earlier on this screen is passed back to RecordingActivity with
                // its duration; the first time, no extras are added.
                if (audioFile != null) {
                    record.putExtra(RecordingActivity.EXTRA_LOCAL_AUDIO_INTRODUCE_FILE, audioFile);
                    record.putExtra(RecordingActivity.EXTRA_LOCAL_AUDIO_INTRODUCE_DURATION, audioLength);
                }
                startActivityForResult(record, REQUEST_RECORD);
                break;
            case R.id.submit:
                submit();
                break;
            default:
                break;
        }
    }

    private void startEditor(Intent intent, int requestCode) {
        intent.putExtra(EXTRA_FROM_EDIT_TEACHER_INFO, true);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||, so this returns on cancel, and on missing data for every
        // request except the camera. A camera result can come back without data and is still
        // passed to photoChooser.
        if (resultCode == RESULT_CANCELED || data == null && requestCode != AppConstant.PICK_FROM_CAMERA) {
            return;
        }
        switch (requestCode) {
            case REQUEST_NAME:
                // Each editor returns its value under its own key ("NAME", "GEDNER", "nation",
                // "INTRODUCE", "SKYPE_ID"); a result without that key sets the field to null.
                name = data.getStringExtra("NAME");
                break;
            case REQUEST_GENDER:
                gender = data.getStringExtra("GEDNER");
                break;
            case REQUEST_NATIONALITY:
                nationality = data.getStringExtra("nation");
                break;
            case REQUEST_INTRODUCE:
                introduce = data.getStringExtra("INTRODUCE");
                break;
            case REQUEST_SKYPE:
                skypeId = data.getStringExtra("SKYPE_ID");
                break;
            case REQUEST_RECORD:
                File file = (File) data.getSerializableExtra(RecordingActivity.RESULT_DATA_FILE_PATH);
                if (file != null) {
                    audioFile = file;
                    audioLength = data.getLongExtra(RecordingActivity.RESULT_DATA_ADUIO_LENGTH, 0);
                }
                break;
            case AppConstant.PICK_FROM_CAMERA:
            case AppConstant.PICK_FROM_FILE:
                File photo = photoChooser.picked(requestCode, data);
                if (photo != null) {
                    avatarFile = photo;
                }
                break;
            default:
                break;
        }
        show();
    }

    private void submit() {
        // The constructor gets the loaded avatar URL, while any new photo goes in through
        // setAvatarFile; the last constructor argument is null.
        TeacherInfo teacherInfo = new TeacherInfo(userId, name, avatar, nationality, null);
        teacherInfo.setGender(gender);
        teacherInfo.setIntroduce(introduce);
        teacherInfo.setSkypeId(skypeId);
        teacherInfo.setAvatarFile(avatarFile);
        teacherInfo.setAudioIntroduce(audioFile);
        teacherInfo.setAudioTimeLength(audioLength);
        // Disabled while the request runs so it cannot be sent twice; both callbacks and the
        // empty-name check enable it again.
        $(R.id.submit).setEnabled(false);
        Callback callback = new Callback() {
            @Override
            public void onSuccess(Result result) {
                $(R.id.submit).setEnabled(true);
                if (result != null && result.getCode() == 0) {
                    showMessage(applying ? R.string.apply_teacher_sent : R.string.teacher_profile_saved);
                    finish();
                } else {
                    showMessage(result == null ? getString(R.string.error_msg_network_error) : result.getErrorMsg());
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                $(R.id.submit).setEnabled(true);
                showMessage(R.string.error_msg_network_error);
            }
        };
        if (applying) {
            // Only an application requires a name. This check runs after the callback is built but
            // before any request is made.
            if (TextUtils.isEmpty(name)) {
                showMessage(R.string.toast_can_not_empty);
                $(R.id.submit).setEnabled(true);
                return;
            }
            ApiClient.getInstance().applyAsTeacher(teacherInfo, callback);
        } else {
            ApiClient.getInstance().applyUpdateTeacherInfo(teacherInfo, callback);
        }
    }
}
