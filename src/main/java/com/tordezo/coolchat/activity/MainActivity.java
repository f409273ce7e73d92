/*
 * Hosts the app's main screen: a three-page ViewPager with icon tabs, a side drawer of account
 * shortcuts, and a toolbar whose menu icon opens that drawer. onCreate builds the views and pages,
 * then starts the socket reconnect loop and the IM login. It also queues delayed socket packets
 * for the client-ready notice and for the user's review data. Each onResume reloads the balance,
 * the user profile and any pending server notice, but only when a user id and token are present.
 * One second after each balance load, a short microphone probe checks that recording works and
 * points the user to the app's settings if it does not. Login-failure events from EventBus and IM
 * kick-out status changes both lead to the kick-off dialog or back to the login screen.
 */
package com.tordezo.coolchat.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.FragmentViewPager;
import com.tordezo.coolchat.cache.UserInfoCache;
import com.tordezo.coolchat.fragment.MessageChatListFragment;
import com.tordezo.coolchat.fragment.OrderListFragment;
import com.tordezo.coolchat.fragment.TeacherListFragment;
import com.tordezo.coolchat.fragment.TeacherTableFragment;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.ApplyStatus;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Balance;
import com.tordezo.coolchat.http.entity.Message;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.entity.LoginEvents;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.manager.ReConnectManager;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.ExamineGetPacket;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.NotifyClientRedyPacket;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.message.ClientInterface;
import com.tordezo.coolchat.update.UpdateManager;
import com.tordezo.coolchat.utils.HandlerTimerUtil;
import com.tordezo.coolchat.utils.IDUtil;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.MathExtend;
import com.netease.nimlib.sdk.StatusCode;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, TeacherTableFragment.OnDetailButtonClick {

    /**
     * Intent extra holding the IM account id; loginNimIfHanded logs in only when this and
     * EXTRA_NIM_TOKEN are both present.
     */
    public static final String EXTRA_NIM_ACCID = "EXTRA_NIM_ACCID";

    public static final String EXTRA_NIM_TOKEN = "EXTRA_NIM_TOKEN";

    private static final String TAG = MainActivity.class.getSimpleName();

    private static final String TAG_CALLING = "calling";
    private static final String TAG_ROLE = "Role";

    private View mBalanceItemView;

    private View mTeacherManualItemView;

    private View mCollection;

    private View mSettingsItemView;

    private TabLayout mTabLayout;

    private View mFeedbackItemView;

    private ViewGroup mDrawerItemsLayout;

    private DrawerLayout mDrawerLayout;

    private ApplyStatus applyStatusinfo;

    private ImageView mUserAvatarView;

    private TextView mUserNameView;

    private TextView balanceTextView;

    private ViewPager mViewPage;

    private boolean isMatching = false;

    private Toolbar toolbar;

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always only shows the toast.
     */
    private long mLastPressBackTime;

    private HandlerTimerUtil changeRoleTimer = new HandlerTimerUtil();

    private FragmentViewPager mPagerAdapter;

    private TeacherTableFragment teacherTableFragment;

    private FragmentManager mFragmentManager;

    /**
     * Pages in tab order; the list is filled once in onCreate and handed to mPagerAdapter.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();

    private @StringRes
    int fragmentTitleRes;
    /**
     * Stays true until one probe recording stops without error, so the probe repeats on later
     * resumes until it succeeds once in this activity instance.
     */
    private boolean needCheckRecorder = true;
    private MediaRecorder mediaRecorder;

    /**
     * Set once start() has been reached and cleared by stopRecorder or the error listener;
     * stopRecorder does nothing while it is false.
     */
    private boolean isRecording;

    /**
     * Holds the cached or downloaded profile that refreshDrawerLayout shows; loadUserInfo replaces
     * it and never leaves it null after a network success.
     */
    private UserInfo mCurrentUser = new UserInfo();
    private RelativeLayout drawer_item_profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before anything else so onEventMainThread can receive login failures;
        // onDestroy unregisters, and the two must stay paired or EventBus keeps a reference to a
        // destroyed activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        checkNewVersion();

        // findViews must run before setListeners and initByType, which dereference the fields it
        // fills; swapping them would throw a NullPointerException.
        findViews();
        setListeners();

        initByType();

        setAppToolBar();

        mFragmentManager = getSupportFragmentManager();

        // Both kick-out codes from the IM client lead to the same dialog as a CODE_KICKED login
        // failure from the socket.
        Client.getInstance().observeLogStatusChanged(new ClientInterface.LogStatusObserver() {
            @Override
            public void onChanged(StatusCode logStatus) {
                LogUtil.i("Nim LogStatusChanged", logStatus.name());
                if (logStatus == StatusCode.KICKOUT || logStatus == StatusCode.KICK_BY_OTHER_CLIENT)
                    showKickOffDialog();
            }
        });
        // Empty title list: the tabs are identified by the icons initTabs sets, not by text.
        List<String> strings = new ArrayList<>();
        // Page order is fixed: 0 teacher list, 1 chat list, 2 orders. initTabs icons and
        // onDetailButtonClick rely on these indexes.
        // A teacher-type user gets the teacher dashboard as page 0.
        mFragmentList.add(CurrentUserManager.instance(this).isTeacherType() ? getTeacherTableFragment() : new TeacherListFragment());//初始化老师页
        mFragmentList.add(new MessageChatListFragment());
        mFragmentList.add(new OrderListFragment());//初始化订单页
        mPagerAdapter = new FragmentViewPager(getSupportFragmentManager(), this, mFragmentList, strings);
        // With three pages, a limit of 3 keeps every fragment alive from any position, so
        // switching tabs never recreates a page.
        mViewPage.setOffscreenPageLimit(3);
        mViewPage.setAdapter(mPagerAdapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.v21paddingtop).setVisibility(View.VISIBLE);
        }
        initTabs();
        // The reconnect loop is enabled before start() so it is running for the delayed packets
        // queued below.
        ReConnectManager.instance().setEnabled(true);
        ReConnectManager.instance().start();
        // These run after the pager is set up; the two socket sends are delayed by two seconds
        // each to give the connection time to come up.
        gotoEditUserInfoIfNeed();

        loginNimIfHanded();

        sendNotifyClientRedyPacket();

        updateExamine();

    }

    private void initTabs() {
        // The tab count guard stops a second call from rebuilding tabs, and post() defers setup
        // until the tab layout has been attached and laid out.
        if (mTabLayout != null && mTabLayout.getTabCount() <= 0)
            mTabLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Creates one tab per adapter page, so the icon loop below sees exactly as
                    // many tabs as mFragmentList holds.
                    mTabLayout.setupWithViewPager(mViewPage);
                    mTabLayout.setFillViewport(true);
                    mTabLayout.setTabMode(TabLayout.MODE_FIXED);
                    try {
                        // Icons are matched to the page indexes fixed in onCreate; adding or
                        // reordering pages requires changing this loop as well.
                        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                            TabLayout.Tab tab = mTabLayout.getTabAt(i);
                            if (tab != null) {
                                if (i == 0) {
                                    tab.setIcon(R.drawable.ic_tab_main_teacher_list);
                                }
                                if (i == 1) {
                                    tab.setIcon(R.drawable.ic_tab_main_chat_list);
                                }
                                if (i == 2) {
                                    tab.setIcon(R.drawable.ic_tab_main_chat_history);
                                }
                            }

                        }
                    } catch (Exception e) {
                        //maybe nullpoint
                    }
                    // This listener still switches pages through its superclass calls and also
                    // recolours the icon: the selected colour on the new tab and the unselected
                    // colour on the old one.
                    mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPage) {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            super.onTabSelected(tab);
                            Drawable originalBitmapDrawable = tab.getIcon();
                            Drawable wrappedDrawable = DrawableCompat.wrap(originalBitmapDrawable);
                            if (wrappedDrawable != null)
                                try {
                                    DrawableCompat.setTintList(wrappedDrawable, ColorStateList.valueOf(getResources().getColor(R.color.colorMainTabSelected)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            super.onTabUnselected(tab);
                            Drawable originalBitmapDrawable = tab.getIcon();
                            Drawable wrappedDrawable = DrawableCompat.wrap(originalBitmapDrawable);
                            if (wrappedDrawable != null)
                                DrawableCompat.setTintList(wrappedDrawable, ColorStateList.valueOf(getResources().getColor(R.color.colorMainTabUnSelected)));
                        }
                    });
                }
            });
    }

    /**
     * Register hands the IM account and token on as extras; logs the IM client in with them, as
     * the login screen does.
     */
    private void loginNimIfHanded() {
        String accId = getIntent().getStringExtra(EXTRA_NIM_ACCID);
        String nimToken = getIntent().getStringExtra(EXTRA_NIM_TOKEN);
        // Without both extras, no IM login is attempted from here.
        if (accId == null || nimToken == null)
            return;
        Client.getInstance().login(accId, nimToken, new ClientInterface.LoginCallback() {
            @Override
            public void onSuccess(String user, String token) {
                // Only a successful login stores the account and token on the client; failures are
                // just logged.
                Client.getInstance().setLoginInfo(user, token);
            }

            @Override
            public void onFailed(int statusCode) {
                LogUtil.w("loginNim", "onFailed:" + statusCode);
            }

            @Override
            public void onException(Throwable throwable) {
                LogUtil.w("loginNim", "onException:" + throwable);
            }
        });
    }

    private void sendNotifyClientRedyPacket() {
        // Posting on the decor view delays the send by 2000 ms on the UI thread. The null callback
        // means any reply is not handled here.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                SocketConnectionController.instance().send(new NotifyClientRedyPacket(), null);
            }
        }, 2000L);
    }

    private void gotoEditUserInfoIfNeed() {
        Intent intent = getIntent();
        if (intent != null) {
            // Calling equals on the constant keeps a missing extra from throwing; only the exact
            // value "EditUserInfo" opens the profile editor.
            String needUpdateUser = intent.getStringExtra("StartEditUserInfo");
            if ("EditUserInfo".equals(needUpdateUser)) {
                gotoEditUserInfo();
            }
        }
    }

    private void gotoEditUserInfo() {
        // Opens the profile of the current user id, the same screen the drawer's profile item
        // opens.
        Intent intentPro = ProfileActivity.intent(this,
                CurrentUserManager.instance(CoolChatApplication.getApplication()).getId());
        startActivity(intentPro);
    }

    protected void startRecording() {
        try {
            // The probe always writes to the same file in external storage, so any leftover from
            // an earlier probe is deleted first.
            File file = new File(Environment.getExternalStorageDirectory(), "mediarecorder.amr");
            if (file.exists()) {
                file.delete();
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 录音的来源是MIC（麦克风）
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);// 录音文件输出格式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 录音文件编码
            mediaRecorder.setOutputFile(file.getAbsolutePath()); // 设置录音文件存放的路径
            // If the recorder reports an error mid-recording, it is stopped, released and cleared,
            // so the later stopRecorder call finds isRecording false and does nothing.
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    LogUtil.d("recorder", "mr " + mr + " what = " + what + " extra  " + extra);
                    try {//when error ,stop and finally to null
                        if (mediaRecorder != null) {
                            mediaRecorder.stop();
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    } finally {//reset status
                        if (mediaRecorder != null) {
                            mediaRecorder.release();
                        }
                        mediaRecorder = null;
                        isRecording = false;
                    }
                }
            });
            if (mediaRecorder != null) {
                mediaRecorder.prepare();
                mediaRecorder.start();// 开始录音
            }
            // Only reached when prepare() and start() did not throw; any failure goes to the
            // catch, which releases the recorder and asks the user to check the recording
            // permission.
            isRecording = true;
        } catch (Throwable e) {
            e.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            showCheckRecordMessage();
        }
    }

    protected void stopRecorder() {
        // Called one second after startRecording by tryRecorder; when the start failed,
        // isRecording is still false and nothing happens.
        if (isRecording) {
            try { // catch System.RuntimeException:stop failed
                if (mediaRecorder != null) {
                    mediaRecorder.stop(); // stop recording
                    // Set only after a clean stop, which ends the probing for the rest of this
                    // activity's life.
                    needCheckRecorder = false;//record done don't need record
                }

            } catch (Throwable e) {
                e.printStackTrace();
                showCheckRecordMessage();
            } finally {
                // Released even when stop() threw, e.g. because nothing was recorded.
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaRecorder = null;
                isRecording = false;
            }
            // A stop that succeeded but wrote an empty file is also treated as missing permission.
            // The file is removed in either case, so the probe leaves nothing behind.
            File file = new File(Environment.getExternalStorageDirectory(), "mediarecorder.amr");
            if (file.exists()) {
                if (file.length() <= 0) {//nothing was recorded
                    showCheckRecordMessage();
                }
                file.delete();
            }
        }
    }

    private void showCheckRecordMessage() {
        Toast.makeText(MainActivity.this, getString(R.string.please_check_rocord_per), Toast.LENGTH_SHORT).show();
        // The toast and the dialog carry the same text. The dialog's button opens this app's
        // system details page, built from a "package:" URI of the package name, where the
        // permission can be granted.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.please_check_rocord_per)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                        MainActivity.this.startActivity(intent);
                    }
                }).show();
    }

    private void tryRecorder() {
        // Probes only while no successful recording has happened yet and external storage exists,
        // since the test file is written there.
        if (needCheckRecorder && Environment.getExternalStorageDirectory() != null
                && Environment.getExternalStorageDirectory().exists()) {
            startRecording();
            // Chain on each resume: loadBalance waits 1000 ms, calls this, and the recording then
            // runs for another 1000 ms before stopRecorder checks the result.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRecorder();
                }
            }, 1000);
        }

    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // Resetting isMatching re-enables the drawer button in case the activity is still being
        // referenced during teardown.
        isMatching = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean needStatusBarColor() {
        return false;
    }


    /**
     * With EventBus, the onEventMainThread name makes this handler run on the main thread, so it
     * can show dialogs directly.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(LoginEvents.LoginFailedEvent event) {
        if (null == event)
            return;

        // A kicked status code only shows the dialog when LoginManager also reports a kick-off. An
        // expired token instead closes every activity and opens the login screen.
        if (event.statusCode == ProtoConstants.CODE_KICKED && LoginManager.hasBeenKickOff(CoolChatApplication.getApplication())) {
            showKickOffDialog();

        } else if (event.statusCode == ProtoConstants.CODE_TOKEN_EXPIRED) {
            showMessage(R.string.token_expired);
            AppManager.getInstance().finishAllActivity();
            gotoLogin();
        }
    }

    private void initByType() {
        // Applied to every user type: the balance item is always shown and the teacher manual item
        // always hidden. The collection item gets its click handler here rather than in
        // setListeners.
        mBalanceItemView.setVisibility(View.VISIBLE);
        mTeacherManualItemView.setVisibility(View.GONE);
        mCollection.setOnClickListener(this);
    }

    private void updateExamine() {
        // Without a logged-in user there is no review data to fetch, so nothing is queued.
        if (isUserNotLogin()) {
            return;
        }
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                SocketConnectionController.instance().send(new ExamineGetPacket(), new SocketConnectionController.CallBack() {
                    @Override
                    public void onResponse(IMHeader header, DataBuffer dataBuffer) {
                        // The reply is decoded into the same packet class and each review field is
                        // stored on CurrentUserManager. A call to onError leaves the stored values
                        // as they were.
                        ExamineGetPacket packet = IMBasePacket.decode(ExamineGetPacket.class, header, dataBuffer);
                        CurrentUserManager.setUserExamineAvatar(packet.examineAvatar);
                        CurrentUserManager.setUserExamineSkypeId(packet.examineSkype);
                        CurrentUserManager.setUserExamineIntroduceText(packet.examineIntroduce);
                        CurrentUserManager.setUserExamineIntroduceAudio(packet.examineIntroduceAudio);
                        CurrentUserManager.setUserExamineIntroduceAudioLength(packet.examineAudioLength);
                    }

                    @Override
                    public void onError(int errorCode, String what) {

                    }
                });
            }
        }, 2000L);
    }


    private void checkNewVersion() {
        UpdateManager.getInstance().checkUpdate(this, false);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // All three loads check isUserNotLogin themselves, so on a logged-out resume none of them
        // makes a request, and loadBalance also skips queuing the microphone probe.
        loadBalance();

        loadUserInfo();
        loadBalanceMessages();
    }

    private void gotoLogin() {
        Intent intent = new Intent(MainActivity.this, RegLoginCenterActivity.class);
        startActivity(intent);
    }

    private boolean isUserNotLogin() {
        // A user counts as logged in only with both a positive id and a non-empty token; for
        // example, id 0 or an empty token both return true here.
        return CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() <= 0 || TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken());
    }

    private void loadBalanceMessages() {
        if (isUserNotLogin()) {
            return;
        }

        // Any non-null message in the reply is shown in a DialogActivity. Because this runs on
        // every resume, it appears again on each return to this screen for as long as the server
        // keeps returning it.
        ApiClient.getInstance().getMessage(new Callback<Message>() {
            @Override
            public void onSuccess(Result<Message> result) {
                LogUtil.d("getMessage", "getMessage = " + result);
                if (null != result) {
                    Message msg = result.getData();
                    if (msg != null) {
                        startActivity(DialogActivity.intent(MainActivity.this, getString(R.string.dialog_title_warn), msg.getMessage()));
                    }
                }
            }
        });
    }

    private void loadUserInfo() {
        if (isUserNotLogin()) {
            return;
        }
        try {
            // The cached profile is shown at once so the drawer is filled before the network reply
            // arrives; a cache failure is ignored and the request still goes out.
            mCurrentUser = UserInfoCache.get(this, "" + CurrentUserManager.instance(this).getId());
            if (mCurrentUser != null)
                refreshDrawerLayout();
        } catch (Exception ignored) {
        }
        ApiClient.getInstance().getUserInfo(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(),
                new Callback<UserInfo>() {
            @Override
            public void onSuccess(Result<UserInfo> result) {
                // Skipped once the activity is finishing so that views of a closing screen are not
                // updated; otherwise a null result keeps the cached profile, and a null profile
                // becomes an empty UserInfo.
                if (!isFinishing()) {
                    if (result != null) {
                        mCurrentUser = result.getData();
                    }
                    if (mCurrentUser == null) {
                        mCurrentUser = new UserInfo();
                    }
                    // The fresh profile is cached under the id derived from its IM id, and refresh
                    // errors are swallowed so a failed image or text update cannot break the
                    // callback.
                    UserInfoCache.put(MainActivity.this, IDUtil.imIdToId(mCurrentUser.getNimId()), mCurrentUser);
                    try {
                        refreshDrawerLayout();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    private void loadBalance() {
        if (isUserNotLogin()) {
            return;
        }
        ApiClient.getInstance().getBalance(new Callback<Balance>() {
            @Override
            public void onSuccess(Result<Balance> result) {
                Balance balance = result.getData();
                if (null != balance && balanceTextView != null) {
                    // The stored balance is divided by 100.0 with a scale of 2 and shown after the
                    // currency-sign escape; the same text is later passed to BalanceActivity from
                    // the drawer.
                    balanceTextView.setText("\uffe5" + MathExtend.divide(balance.balance, 100.0, 2));
                }

            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
            }
        });
        // Queued whether or not the balance request succeeds, which makes every logged-in resume a
        // chance to run the microphone probe while needCheckRecorder is still true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tryRecorder();
            }
        }, 1000);
    }


    private void refreshDrawerLayout() {

        // An empty or missing avatar URL falls back to the bundled default image instead of going
        // to the image loader.
        if (TextUtils.isEmpty(mCurrentUser.getAvatar())) {
            mUserAvatarView.setImageResource(R.mipmap.ic_default_avatar);
        } else {
            ImageLader.displayAvatar(this, mCurrentUser.getAvatar(), mUserAvatarView);
        }
        mUserNameView.setText(mCurrentUser.getName());
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fragmentTitleRes", fragmentTitleRes);
    }

    private void setAppToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_menu);
        // The navigation icon is wrapped, tinted with the selected-tab colour, and set back on the
        // toolbar so the tinted copy is what is shown.
        Drawable wrappedDrawable = DrawableCompat.wrap(toolbar.getNavigationIcon());
        DrawableCompat.setTintList(wrappedDrawable, ColorStateList.valueOf(getResources().getColor(R.color.colorMainTabSelected)));
        toolbar.setNavigationIcon(wrappedDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer only opens while isMatching is false.
                if (!isMatching) {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        toolbar.setLogo(R.mipmap.ic_app_logo);
        Drawable wrappedLogoDrawable = DrawableCompat.wrap(toolbar.getLogo());
        DrawableCompat.setTintList(wrappedLogoDrawable, ColorStateList.valueOf(getResources().getColor(R.color.colorLogo)));
        // An empty title leaves only the logo and menu icon in the toolbar.
        toolbar.setTitle("");
    }

    private void findViews() {
        mTabLayout = $(R.id.tabs_layout);
        mViewPage = $(R.id.viewPager);
        balanceTextView = $(R.id.balance_value);
        mDrawerItemsLayout = $(R.id.drawer_items_layout);
        // The root drawer layout has the id main_activity; the drawer's item views are looked up
        // from the same inflated layout.
        mDrawerLayout = $(R.id.main_activity);

        drawer_item_profile = $(R.id.drawer_item_profile);
        mBalanceItemView = $(R.id.drawer_item_balance);
        mTeacherManualItemView = $(R.id.drawer_item_teacher_manual);
        mCollection = $(R.id.drawer_item_collection);
        mSettingsItemView = $(R.id.drawer_item_settings);
        mFeedbackItemView = $(R.id.drawer_item_feedback);
        mUserAvatarView = $(R.id.user_avatar);
        mUserNameView = $(R.id.user_name);

    }

    private void setListeners() {
        // Swiping pages moves the tab indicator, while the tab listener set in initTabs moves
        // pages when a tab is tapped, so the two stay in sync both ways.
        mViewPage.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        drawer_item_profile.setOnClickListener(this);
        mBalanceItemView.setOnClickListener(this);
        mSettingsItemView.setOnClickListener(this);
        mFeedbackItemView.setOnClickListener(this);
        mTeacherManualItemView.setOnClickListener(this);
        $(R.id.drawer_item_apply_teacher).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The drawer is closed first, whichever item was tapped, including ids this switch does
        // not handle.
        mDrawerLayout.closeDrawer(Gravity.START);
        switch (v.getId()) {
            case R.id.drawer_item_profile:
                if (isUserNotLogin()) {
                    gotoLogin();
                } else {
                    gotoEditUserInfo();
                }
                break;
            // Profile, apply-as-teacher, balance and collection need a logged-in user and send
            // others to the login screen instead; settings, feedback and the manual open without a
            // login.
            case R.id.drawer_item_apply_teacher://申请成为老师按钮
                if (isUserNotLogin()) {
                    gotoLogin();
                } else {
                    startActivity(EditTeacherProfileActivity.intent(this,
                            CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(), "3"));
                }
                break;
            case R.id.drawer_item_teacher_manual://老司机宝典按钮
                WebViewActivity.launch(this, "http://www.chat-guide.example/v4/articles/guide");
                break;
            case R.id.drawer_item_balance:
                if (isUserNotLogin()) {
                    gotoLogin();
                } else {
                    // The balance screen receives the text already shown in the drawer rather than
                    // fetching it again before it opens.
                    TextView textView = $(R.id.balance_value);
                    startActivity(BalanceActivity.intent(MainActivity.this, textView.getText().toString()));
                }
                break;
            case R.id.drawer_item_collection:
                if (isUserNotLogin()) {
                    gotoLogin();
                } else {
                    startActivity(new Intent(this, CollectionActivity.class));
                }
                break;
            case R.id.drawer_item_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.drawer_item_feedback:
                ReuseFeedbackActivity.launch(MainActivity.this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it and goes no further.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }

        // Role 1 always gets the stay-or-exit dialog. Other roles must press twice within 2000 ms:
        // a press at 10000 ms shows the toast, a press at 11500 ms (1500 apart) exits, and one at
        // 12500 ms (2500 apart) shows the toast again.
        if (CurrentUserManager.instance(CoolChatApplication.getApplication()).getRole() == 1) {
            showLogoutDialog();
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - mLastPressBackTime > 2000) {
                Toast.makeText(this, R.string.app_common_press_back_again_for_exit, Toast.LENGTH_SHORT).show();
                mLastPressBackTime = currentTime;
            } else {
                exit();
            }
        }
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.exit_warn)
                .setPositiveButton(R.string.switchtobackstage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Moving the task to the back keeps this activity and its connections
                        // alive instead of finishing it.
                        MainActivity.this.moveTaskToBack(false);
                    }
                })
                .setNegativeButton(R.string.exit_absolutely, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                })
                .show();
    }

    private TeacherTableFragment getTeacherTableFragment() {
        // Created once and reused, so every later call returns the same dashboard instance.
        if (teacherTableFragment == null) {
            teacherTableFragment = new TeacherTableFragment();
        }
        return teacherTableFragment;
    }

    private void exit() {
        // The default back behaviour finishes this activity. The login manager is then stopped,
        // and the home screen is launched in a new task so the app leaves the foreground.
        super.onBackPressed();
        LoginManager.instance().stop();
        Intent MyIntent = new Intent(Intent.ACTION_MAIN);
        MyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        MyIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(MyIntent);
    }

    @Override
    public void onDetailButtonClick() {
        // Jumps to the orders page at index 2; the count check makes sure that page exists before
        // selecting it.
        if (mViewPage != null && mPagerAdapter != null && mPagerAdapter.getCount() > 2) {
            mViewPage.setCurrentItem(2);
        }
    }

}
