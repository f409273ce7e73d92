/*
 * Shows a teacher's profile: a collapsing header with name, avatar, nationality, gender and an
 * online-status dot, and a two-tab pager holding an info fragment and an evaluation fragment. The
 * header is first filled from the extras written by intent, then from any cached UserInfo, and
 * finally from the getUserInfo response, which is cached again and passed to setup. The userInfo
 * field, set only by that response, gates the follow, chat and call buttons, and each of these
 * first checks for a logged-in user, otherwise opening the login screen. Follow and unfollow
 * update the icon and the cache when the server call succeeds.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.cache.UserInfoCache;
import com.tordezo.coolchat.fragment.TeacherEvaluateFragment;
import com.tordezo.coolchat.fragment.TeacherInfoFragment;
import com.tordezo.coolchat.fragment.TitleChangableFragment;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.IDUtil;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.InternationalUtil;
import com.tordezo.coolchat.utils.NetworkUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;
import com.tordezo.coolchat.widget.PointView;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileForTeacherActivity extends BaseActivity implements TeacherEvaluateFragment.UpdateAdapterLisener {

    private static final String TAG = ProfileForTeacherActivity.class.getSimpleName();

    /**
     * Extra keys are prefixed with the class's simple name; intent writes them and onCreate reads
     * them back.
     */
    private final static String TAG_ID = ProfileForTeacherActivity.class.getSimpleName() +"TAG_ID";
    private final static String TAG_NAME = ProfileForTeacherActivity.class.getSimpleName() +"TAG_NAME";
    private final static String TAG_NATIONAL = ProfileForTeacherActivity.class.getSimpleName() +"TAG_NATIONAL";
    private final static String TAG_GENDER = ProfileForTeacherActivity.class.getSimpleName() +"TAG_GENDER";
    private final static String TAG_AVATAR = ProfileForTeacherActivity.class.getSimpleName() +"TAG_AVATAR";
    private final static String TAG_STATUS = ProfileForTeacherActivity.class.getSimpleName() +"TAG_STATUS";

    private  CollapsingToolbarLayout collapsingToolbarLayout;
    private  ImageView backgroundView;
    private  TabLayout tabLayout;
    private  ViewPager viewPager;
    private  TextView textViewName;
    private   PointView pointView;
    private   TextView pointText;
    private   ImageView imageViewAvatar;
    private TextView textViewNationality;
    private TextView textViewGender;
    private TeacherInfoFragment teacherInfoFragment;
    private TeacherEvaluateFragment teacherEvaluateFragment;
    private ImageView imageViewFollow;
    private UserInfo userInfo;
    private View fab;
    private Adapter adapter;

    /**
     * Builds the launch intent; status is the raw integer that getStatus maps to a Status value.
     */
    public static Intent intent(Context context, int id, String name, String national, String gender
            , String avatar, int status) {
        Intent intent = new Intent(context, ProfileForTeacherActivity.class);
        intent.putExtra(TAG_ID, id);
        intent.putExtra(TAG_NAME, name);
        intent.putExtra(TAG_NATIONAL, national);
        intent.putExtra(TAG_GENDER, gender);
        intent.putExtra(TAG_AVATAR, avatar);
        intent.putExtra(TAG_STATUS, status);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_profile_teacher;
    }

    @Override
    protected boolean needStatusBarColor() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        collapsingToolbarLayout = ((CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar));
        // set a transparent title color
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        backgroundView = (ImageView) $(R.id.backdrop);
        tabLayout = (TabLayout) $(R.id.tabs);
        viewPager = (ViewPager) $(R.id.viewPager);
        textViewName = (TextView) $(R.id.textView_name);
        pointView = (PointView) $(R.id.point_view);
        pointText = (TextView) $(R.id.point_textview);
        imageViewAvatar = (ImageView) $(R.id.image_avatar);
        textViewNationality = (TextView) $(R.id.textView_nationality);
        textViewGender = (TextView) $(R.id.textView_gender);

        initBackground();
        // A missing id extra yields the default -1, which aborts creation with an exception; a
        // real id of -1 would abort the same way.
        final int id = getIntent().getIntExtra(TAG_ID, -1);
        if (id == -1) {
            throw new RuntimeException(" Id can't be null");
        }
        String name = getIntent().getStringExtra(TAG_NAME);
        String national = getIntent().getStringExtra(TAG_NATIONAL);
        String gender = getIntent().getStringExtra(TAG_GENDER);
        final String avatar = getIntent().getStringExtra(TAG_AVATAR);
        // A missing status gives -1, which getStatus maps to offline.
        int status = getIntent().getIntExtra(TAG_STATUS,-1);
        // These header values come straight from the extras so the header shows before any cache
        // or network data; setup later overwrites them.
        Status point = getStatus(status);
        setName(name);
        setPoint(point);
        textViewNationality.setText(InternationalUtil.getInstance(this).getNationality(national));
        // A gender of "0" shows male and any other non-null value shows female; null keeps the
        // layout's text.
        if(gender != null) {
            textViewGender.setText(gender.equals("0") ? R.string.male : R.string.female);
        }
        ImageLader.displayAvatar(this, avatar, imageViewAvatar);
        // The click uses the avatar from the extras captured in the final local, so a newer avatar
        // from setup does not change what the large view opens.
        imageViewAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowBigAvatarActivity.launch(ProfileForTeacherActivity.this, imageViewAvatar, avatar);
            }
        });
        teacherInfoFragment = new TeacherInfoFragment();
        teacherEvaluateFragment = new TeacherEvaluateFragment();
        // After a recreation the pager shows the fragments that the manager restored, so those
        // are the ones that get the id, titles and data.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof TeacherInfoFragment) {
                teacherInfoFragment = (TeacherInfoFragment) restored;
            } else if (restored instanceof TeacherEvaluateFragment) {
                teacherEvaluateFragment = (TeacherEvaluateFragment) restored;
            }
        }
        // Tab order matters: index 0 is the info fragment and index 1 the evaluation fragment,
        // which updateAdapter relies on.
        adapter = new Adapter(getSupportFragmentManager());
        teacherInfoFragment.setTitle(getString(R.string.teacher_info));
        adapter.addFragment(teacherInfoFragment);
        // Only the evaluation fragment gets the teacher id; the info fragment is filled later
        // through setup.
        teacherEvaluateFragment.setId(id);
        teacherEvaluateFragment.setTitle(getString(R.string.Evaluation));
        adapter.addFragment(teacherEvaluateFragment);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChat();
            }
        });
        imageViewFollow = (ImageView) $(R.id.follow);
        // Does nothing until load has set userInfo. A logged-in user means an id above 0 and a
        // non-empty token; the button then follows or unfollows depending on the current
        // isFollowed flag.
        imageViewFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userInfo != null) {
                    if(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() > 0 && !TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken())) {
                        if (!userInfo.isFollowed()) {
                            follow(id);
                        } else {
                            unfollow(id);
                        }
                    }else {
                        Intent intent = new Intent(ProfileForTeacherActivity.this, RegLoginCenterActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        fab = $(R.id.fab);
        // Starts a call: with no active network an alert is shown, on a non-Wi-Fi network the user
        // must confirm in a dialog first, and on Wi-Fi the call screen opens at once. The
        // TeacherInfo pairs the intent id with the loaded name, avatar, nationality and NIM id.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userInfo != null) {
                    if(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() > 0 && !TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken())) {
                        if (!NetworkUtil.hasActiveNetwork(ProfileForTeacherActivity.this)) {
                            showNoNetworkDialog(R.string.no_network);
                        } else {
                            if (!NetworkUtil.isOnWIFI(ProfileForTeacherActivity.this)) {
                                dialogStartMatch(id, userInfo.getName(), userInfo.getAvatar(), userInfo.getNationality());
                            } else {
                                ChatWithTeacherActivity.launch(ProfileForTeacherActivity.this, null, new TeacherInfo(id, userInfo.getName(), userInfo.getAvatar(), userInfo.getNationality(), userInfo.getNimId()));
                            }
                        }
                    }else{
                        Intent intent = new Intent(ProfileForTeacherActivity.this, RegLoginCenterActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        // The cache fills the screen at once and the network result then overwrites it. initCache
        // passes a local UserInfo to setup and does not set the field, so the buttons that check
        // userInfo stay inactive until load succeeds.
        initCache(id);
        load(id);

        // recycle the previous background bitmap before replacing it
        if (backgroundView.getDrawable() != null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundView.getDrawable();
            bitmapDrawable.getBitmap().recycle();
        }
        // If decoding fails or runs out of memory, the trace is printed and the backdrop keeps
        // whatever it showed.
        try {
            backgroundView.setImageBitmap(readBitmap(this,R.mipmap.bg_activity_profile_teacher));
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the id as a decimal string. On success it clears the flag, swaps the icon and rewrites
     * the cache so a reopened profile shows the new state. The isFinishing checks keep late
     * callbacks from touching a closing screen.
     */
    private void unfollow(final int id) {
        ApiClient.getInstance().collectionDel("" + id, new com.tordezo.coolchat.http.Callback<String>() {
            @Override
            public void onSuccess(Result<String> result) {
                if (!isFinishing()) {
                    userInfo.setFollowed(false);
                    imageViewFollow.setImageResource(R.mipmap.ic_profile_follow);
                    UserInfoCache.put(ProfileForTeacherActivity.this, IDUtil.imIdToId(userInfo.getNimId()), userInfo);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg, Throwable t) {
                super.onFailure(errorNo, strMsg, t);
                if (!isFinishing()) {
                    Toast.makeText(ProfileForTeacherActivity.this, R.string.dialog_message_networkinterrupt, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Mirror of unfollow: same id format, but it sets the flag and shows the followed icon.
     */
    private void follow(final int id) {
        ApiClient.getInstance().collectionSave("" + id, new com.tordezo.coolchat.http.Callback<String>() {
            @Override
            public void onSuccess(Result<String> result) {
                if (!isFinishing()) {
                    userInfo.setFollowed(true);
                    imageViewFollow.setImageResource(R.mipmap.ic_profile_followed);
                    UserInfoCache.put(ProfileForTeacherActivity.this, IDUtil.imIdToId(userInfo.getNimId()), userInfo);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg, Throwable t) {
                super.onFailure(errorNo, strMsg, t);
                if (!isFinishing()) {
                    Toast.makeText(ProfileForTeacherActivity.this, R.string.dialog_message_networkinterrupt, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Looks up the cache by the id as a string; a miss leaves the extras-based header as it is.
     */
    private void initCache(int id) {
        UserInfo userInfo = UserInfoCache.get(this, "" + id);
        if (userInfo != null) {
            setup(userInfo);
        }
    }

    /**
     * All steps run in order inside one try. An exception in any step silently skips the steps
     * after it; a null gender leaves the gender as it is. Price example: a billing of 150 shows as
     * "1.5" followed by the currency string.
     */
    private void setup(UserInfo userInfo) {
        if (userInfo != null && teacherInfoFragment != null) {
            try {
                ImageLader.displayAvatar(this, userInfo.getAvatar(), imageViewAvatar);
                teacherInfoFragment.setPrice(userInfo.getBilling() / 100f + getResources().getString(R.string.cn_yuan));
                teacherInfoFragment.setTime("" + TimeDateUtil.secondToMmss(userInfo.getCalled_time()));
                teacherInfoFragment.setIntroduce("" + userInfo.getIntroduce());
                if (userInfo.getGender() != null) {
                    textViewGender.setText(userInfo.getGender().equals("0") ? R.string.male : R.string.female);
                }
                imageViewFollow.setImageResource(userInfo.isFollowed() ? R.mipmap.ic_profile_followed : R.mipmap.ic_profile_follow);
                textViewNationality.setText(InternationalUtil.getInstance(this).getNationality(userInfo.getNationality()));
                setPoint(getStatus(userInfo.getStatus()));
                setName(userInfo.getName());
                teacherInfoFragment.setupAudio(userInfo.getIntroduceAudio(), NumberUtil.toInt(userInfo.getAudioTimeLength()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * For a logged-in user, builds an empty P2P message addressed to the teacher's NIM id, stamped
     * with the current time, and opens ContactActivity with it and the numeric id derived from
     * that NIM id. Otherwise it opens the login screen.
     */
    private void startChat() {
        if (userInfo != null) {
            if(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() > 0 && !TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken())) {
                IMMessage m = MessageBuilder.createEmptyMessage(userInfo.getNimId(), SessionTypeEnum.P2P, System.currentTimeMillis());
                startActivity(ContactActivity.intent(ProfileForTeacherActivity.this, m, "" + IDUtil.imIdToId(userInfo.getNimId())));
            }else {
                Intent intent = new Intent(ProfileForTeacherActivity.this, RegLoginCenterActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * An OutOfMemoryError while inflating the drawable is swallowed, so the layout keeps its
     * default background.
     */
    private void initBackground() {
        try {
            ((FrameLayout) $(R.id.background)).setBackgroundResource(R.drawable.bg_sigal_call_bottom);
        } catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    private void showNoNetworkDialog(@StringRes int res) {
        new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(res)
                .setPositiveButton(R.string.dialog_message_yes, null)
                .show();
    }

    /**
     * The confirm button starts the call; userInfo is read when the button is clicked, not when
     * the dialog opens.
     */
    private void dialogStartMatch(final int userId, final String realName, final String avatar, final String nationality) {
        new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_message_not_wifi)
                .setPositiveButton(R.string.dialog_message_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatWithTeacherActivity.launch(ProfileForTeacherActivity.this, null, new TeacherInfo(userId, realName, avatar, nationality, userInfo.getNimId()));
                    }
                })
                .show();
    }

    /**
     * RGB_565 uses 2 bytes per pixel instead of 4, so a 1080x1920 image takes about 4.1 MB instead
     * of 8.3 MB. An IOException from close reaches the caller's catch.
     */
    private Bitmap readBitmap(Context context, int resId) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
        is.close();
        return bitmap;
    }

    /**
     * 1 maps to Online, 2 to busy, and 3 or any other value, including the -1 default, to offline.
     */
    private Status getStatus(final int intStauts) {
        Status status;
        switch (intStauts) {
            case 1:
                status = Status.Online;
                break;
            case 2:
                status = Status.busy;
                break;
            case 3:
                status = Status.offline;
                break;
            default:
                status = Status.offline;
                break;
        }
        return status;
    }

    /**
     * A non-zero code shows "Can't find teacher" and closes the screen. Code 0 with data caches it
     * under the id derived from its NIM id and fills the screen. A null result, or code 0 with
     * null data, changes nothing. A network failure shows a toast and closes the screen.
     */
    private void load(int id) {
        ApiClient.getInstance().getUserInfo(id, new com.tordezo.coolchat.http.Callback<UserInfo>() {
            @Override
            public void onSuccess(Result<UserInfo> result) {
                if (result != null) {
                    if (result.getCode() != 0) {
                        showMessage("Can't find teacher");
                        finish();
                    } else {
                        userInfo = result.getData();
                        if(userInfo != null) {
                            UserInfoCache.put(ProfileForTeacherActivity.this, IDUtil.imIdToId(userInfo.getNimId()), userInfo);
                            setup(userInfo);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg, Throwable t) {
                super.onFailure(errorNo, strMsg, t);
                if (!isFinishing()) {
                    Toast.makeText(ProfileForTeacherActivity.this, R.string.dialog_message_networkinterrupt, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Also sets the collapsing toolbar title, which onCreate made transparent while expanded, so
     * the name appears in the toolbar once the header collapses.
     */
    private void setName(CharSequence s) {
        textViewName.setText(s);
        collapsingToolbarLayout.setTitle(s);
    }

    /**
     * Each constant carries the color that setPoint paints on the status dot.
     */
    public enum Status {
        Online(Color.parseColor("#70d19e")), offline(Color.parseColor("#a8a8a8")), busy(Color.parseColor("#eec276"));
        public int color;

        Status(int color) {
            this.color = color;
        }
    }

    /**
     * Sets both the dot color and the matching label, so the two always describe the same Status.
     */
    public void setPoint(Status point) {
        pointView.setColor(point.color);
        switch (point) {
            case Online:
                pointText.setText(R.string.online);
                break;
            case offline:
                pointText.setText(R.string.offline);
                break;
            case busy:
                pointText.setText(R.string.busy);
                break;
        }
    }

    /**
     * Holds the tab fragments in the order added. Page titles are read from the fragments on each
     * call, so a title change appears after the tabs are refreshed.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<TitleChangableFragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(TitleChangableFragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return  mFragments.get(position).getTitle();
        }
    }

    @Override
    public void updateAdapter(){
        if (adapter != null) {
            tabLayout.getTabAt(1).setText(adapter.getPageTitle(1));
            adapter.notifyDataSetChanged();
        }

    }
}
