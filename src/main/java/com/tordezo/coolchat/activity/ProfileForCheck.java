/*
 * Displays another user's profile read-only. launch passes the user id as a string extra, onCreate
 * parses it, and api fetches the user's info behind a progress dialog. On success, showUserInfo
 * fills in the name, nationality, location and introduction, picks a gender icon and loads the
 * avatar. On failure, the server's error message is shown as a toast.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.http.entity.UserInfoResult;
import com.tordezo.coolchat.utils.DialogUtil;
import com.tordezo.coolchat.utils.ImageLoaderUtil;
import com.afollestad.materialdialogs.MaterialDialog;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 个人资料查看
 */
public class ProfileForCheck extends BaseActivity {

    ImageView profilemain_sex;
    TextView profilemain_name;
    TextView profilemain_nationality;
    TextView profilemain_intro;
    TextView profilemain_location;
    RoundedImageView profilemain_image;
    int userId;
    MaterialDialog dialog;
    UserInfo userInfo;


    /**
     * The id travels as a string and is parsed with Integer.valueOf in onCreate, so it must be a
     * decimal integer or onCreate throws NumberFormatException.
     */
    public static void launch(Context context,String foruserid) {
        Intent intent = new Intent(context , ProfileForCheck.class);
        intent.putExtra("user_id",foruserid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = Integer.valueOf(getIntent().getStringExtra("user_id"));
        findViews();
        setListeners();
        api();
    }

    private void api() {
        dialog = DialogUtil.makeProgressDialog(this,getString(R.string.progress_profile), true);
        dialog.show();
        Log.i("id",String.valueOf(userId));
        List<String> returnFields = null;
        API.getUserInfo(userId, returnFields, new AsyncHttpClientUtil.RestResponseHandler() {
            @Override
            public void onSuccess(BaseEntity baseEntity) {
                dialog.cancel();
                // The cast assumes the success entity is a UserInfoResult.
                userInfo = ((UserInfoResult) baseEntity).getData();
                showUserInfo();
            }

            @Override
            public void onFailed(BaseEntity baseEntity) {
                super.onFailed(baseEntity);
                dialog.cancel();
                // baseEntity is dereferenced here, so the toast relies on the failure entity being
                // non-null.
                Toast.makeText(getApplicationContext(),baseEntity.getErrorMsg(),Toast.LENGTH_SHORT).show();
            }
        });
    }




    private void showUserInfo() {
        profilemain_name.setText(userInfo.getName());
        profilemain_nationality.setText(userInfo.getNationality());
        profilemain_location.setText(userInfo.getLocation());
        profilemain_intro.setText(userInfo.getIntroduce());
        // Gender "0" selects the male icon and "1" the female one; any other value leaves the
        // layout's default image.
        if ("0".equals(userInfo.getGender())) {
            profilemain_sex.setImageResource(R.drawable.male);
        } else if ("1".equals(userInfo.getGender())) {
            profilemain_sex.setImageResource(R.drawable.pro_famale);
        }
        // A null or empty avatar URL falls back to the bundled default avatar without calling
        // ImageLoader.
        if (TextUtils.isEmpty(userInfo.getAvatar())) {
            profilemain_image.setImageResource(R.mipmap.ic_default_avatar);
        } else {
            // ImageLoader loads the image asynchronously, using the shared display options from
            // ImageLoaderUtil.
            ImageLoader.getInstance().displayImage(userInfo.getAvatar(), profilemain_image, ImageLoaderUtil.getCommonDisplayOption());

        }
    }

    /**
     * Registers no listeners.
     */
    private void setListeners() {


    }

    private void findViews() {
         profilemain_image = (RoundedImageView)$(R.id.profilemain_image);
        profilemain_name = (TextView)$(R.id.profilemain_name);
        profilemain_sex = (ImageView)$(R.id.profilemain_sex);
        profilemain_nationality = (TextView)$(R.id.profilemain_nationality);
        profilemain_location = (TextView)$(R.id.profilemain_location);
        profilemain_intro = (TextView)$(R.id.profilemain_intro);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.profilemain;
    }
}
