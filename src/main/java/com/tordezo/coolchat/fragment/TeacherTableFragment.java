/*
 * Drives the teacher dashboard: it loads the current user's call statistics from
 * ApiClient.getTeacherSelfInfo into two text views, reloading on swipe-to-refresh, and lets the
 * user toggle between role 0 and role 1 with the floating button. A switch goes through
 * UserRoleManager; on success a foreground service is started for role 1 or stopped otherwise, and
 * the button image and hint flip to match. Users of type 0 first pass an application-status check
 * that may upgrade their type or show a dialog instead. The host activity must implement
 * OnDetailButtonClick, and mActivity marks whether late answers may still touch the UI.
 */
package com.tordezo.coolchat.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.EditTeacherProfileActivity;
import com.tordezo.coolchat.activity.MissedCallRecordsActivity;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.ApplyStatus;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.TeacherSelfInfo;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.UserRoleManager;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.ServiceUtil;
import com.tordezo.coolchat.utils.TagUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;

public class TeacherTableFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public String getFragmentName() {
        return "";
    }

    private TextView textViewTotalTime;
    private TextView textViewBadInfo;
    private ImageView fab;
    private TextView textViewFab;
    /**
     * Host activity, set in onAttach and cleared in onDetach; callbacks test it before building
     * dialogs or calling the host.
     */
    private Activity mActivity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_table, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Answers that come later find no activity and show nothing.
        mActivity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (SwipeRefreshLayout) $(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        textViewTotalTime = (TextView)$(R.id.tv_total_time);
        textViewBadInfo = (TextView)$(R.id.tv_badinfo);
        fab = (ImageView)$(R.id.fab);
        textViewFab = (TextView)$(R.id.fab_hint);
        final View flexibleView = $(R.id.view_flexible);
        final View fixedView = $(R.id.view_fixed);
        final View scrollView = $(R.id.scrollView);
        $(R.id.table_total_info).setOnClickListener(this);
        // Stretch the flexible view to fill the scroll view's remaining height
        fixedView.post(new Runnable() {
            @Override
            public void run() {
                // post defers this until after layout, when both heights are measured; for a 1200
                // px scroll view and an 800 px fixed part the flexible view gets 400 px.
                flexibleView.getLayoutParams().height = scrollView.getHeight()-fixedView.getHeight();
            }
        });

        ImageView backgroundImageView = (ImageView) $(R.id.view_background);
        ImageLader.displayBackground(getActivity(),R.mipmap.ic_circle_teacher_table,backgroundImageView);
        ImageView bgImageView = (ImageView) $(R.id.view_bgiv);
        ImageLader.displayBackground(getActivity(),R.mipmap.bg_teacher_table,bgImageView);
        view.findViewById(R.id.view_bad).setOnClickListener(this);
        view.findViewById(R.id.view_detail).setOnClickListener(this);
        // Placeholder count shown until load answers.
        textViewBadInfo.setText(getString(R.string.teacher_table_missed_count, 0));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users of type 0 are checked against their application status on the server
                // before any switch; other types toggle at once.
                if (CurrentUserManager.instance(CoolChatApplication.getApplication()).getType()==0 ){
                    ApiClient.getInstance().getApplyMessage(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(), new Callback<ApplyStatus>() {
                        @Override
                        public void onSuccess(Result<ApplyStatus> result) {
                            if (result != null && result.getCode()==0) {
                                if (mActivity != null){
                                    ApplyStatus applyStatusinfo = result.getData();
                                    // Status "2" stores type 1 locally, so later taps skip this
                                    // check, and then toggles the role just as the else branch
                                    // does.
                                    if (applyStatusinfo != null && "2".equals(applyStatusinfo.status)) {
                                        CurrentUserManager.instance(CoolChatApplication.getApplication()).setType(1);
                                        if (CurrentUserManager.instance(CoolChatApplication.getApplication()).getRole() == 0) {
                                            changeRole(1);
                                        } else {
                                            changeRole(0);
                                        }
                                    } else if (applyStatusinfo != null && "1".equals(applyStatusinfo.status)) {
                                        new AlertDialog.Builder(mActivity, R.style.AppCompatAlertDialogStyle)
                                                .setTitle(R.string.dialog_title_warn)
                                                .setMessage(R.string.you_had_applid_wait)
                                                .setPositiveButton(R.string.dialog_ok_i_known, null)
                                                .show();
                                    } else {
                                        // Any other status, or no data, offers to open the profile
                                        // editor with the user id and the string "3".
                                        new AlertDialog.Builder(mActivity, R.style.AppCompatAlertDialogStyle)
                                                .setTitle(R.string.dialog_title_warn)
                                                .setMessage(R.string.pls_go_to_apply_teacher)
                                                .setPositiveButton(R.string.go_to_apply, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intentPro = EditTeacherProfileActivity.intent(mActivity, CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(), "3");
                                                        startActivity(intentPro);
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                        }
                    });
                }else{
                    if (CurrentUserManager.instance(CoolChatApplication.getApplication()).getRole()==0) {
                        changeRole(1);
                    } else {
                        changeRole(0);
                    }
                }
            }
        });
        // Statistics are fetched once the views exist; later reloads come from onRefresh.
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the service and button state from the stored role without animation, so the
        // screen matches a role changed elsewhere.
        changeForeService(CurrentUserManager.instance(CoolChatApplication.getApplication()).getRole());
        changeRoleUI(CurrentUserManager.instance(CoolChatApplication.getApplication()).getRole(),false);
    }

    @Override
    public void onAttach(Activity activity) {
        // Checked before super.onAttach, so a host lacking the interface fails at attach time
        // rather than on the first detail click.
        if (!(activity instanceof OnDetailButtonClick)) {
            throw new RuntimeException("Activity must be implement OnDetailButtonClick");
        }
        mActivity=activity;
        super.onAttach(activity);
    }



    /**
     * role is the requested target; each caller passes the opposite of the current role.
     */
    private void changeRole(final int role) {
        LogUtil.d(TagUtil.ROLE, "changeRoleWithUi -> isTeacherRole:" + role);
        UserRoleManager.getInstance().changeUserRole(getActivity(), role, new UserRoleManager.RoleChangedListener() {
            @Override
            public void onSuccess(final int newRole) {
                // The service switch runs directly in the callback while the view update is posted
                // to the UI thread; without an attached activity the service still changes but the
                // button waits for the next onResume.
                changeForeService(newRole);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeRoleUI(newRole, true);
                        }
                    });
                }
            }

            @Override
            public void onFailed(int errorCode) {
                if (getActivity() != null) {
                    // A timeout gets a network message; every other error code shows one shared
                    // message.
                    if (errorCode == ProtoConstants.CODE_TIME_OUT) {
                        showMessage(CoolChatApplication.getApplication().getResources().getString(R.string.dialog_message_networkinterrupt));
                    } else {
                        showMessage(CoolChatApplication.getApplication().getResources().getString(R.string.online_change));
                    }
                }
            }
        });
    }

    private  void changeForeService(int role) {
        // Only role 1 keeps the foreground service running; any other value stops it.
        if (role == 1){
            ServiceUtil.startForeService(CoolChatApplication.getApplication().getApplicationContext());
        }else{
            ServiceUtil.stopForeService(CoolChatApplication.getApplication().getApplicationContext());
        }
    }

    private void changeRoleUI(int role,boolean withimage) {
        // withimage selects the flip animation for live switches; onResume passes false to set the
        // image instantly.
        if (withimage){
            if (role == 1) {
                flip(fab,R.mipmap.icon_teacher_table_offline);
                textViewFab.setText(R.string.click_to_offline);
            } else {
                flip(fab,R.mipmap.icon_teacher_table_online);
                textViewFab.setText(R.string.click_to_online);
            }
        }else{
            if (role == 1) {
                fab.setImageResource(R.mipmap.icon_teacher_table_offline);
                textViewFab.setText(R.string.click_to_offline);
            } else {
                fab.setImageResource(R.mipmap.icon_teacher_table_online);
                textViewFab.setText(R.string.click_to_online);
            }
        }
    }

    private void flip(final ImageView view ,final  @DrawableRes int drawableRes){
        ObjectAnimator animation1 = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.rotate_y_in);
        final ObjectAnimator animation2 = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(),R.animator.rotate_y_out);
        animation1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The image is swapped when the first rotation ends, so the new icon appears only
                // as the second rotation turns it back into view.
                view.setImageResource(drawableRes);
                animation2.start();
            }
        });
        animation1.setTarget(view);
        animation2.setTarget(view);

        animation1.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.table_total_info:
                showMessage(R.string.teacher_total_info);
                break;
            case R.id.view_bad:
                startActivity(new Intent(getActivity(), MissedCallRecordsActivity.class));
                break;
            case R.id.view_detail:
                // mActivity is null after detach, so a late click does nothing.
                if (mActivity != null){
                    ((OnDetailButtonClick) mActivity).onDetailButtonClick();
                }
                break;
            default:
                break;
        }
    }

    private void load(){
        int userId = CurrentUserManager.instance(CoolChatApplication.getApplication()).getId();
        ApiClient.getInstance().getTeacherSelfInfo(userId,new Callback<TeacherSelfInfo.Data>() {
            @Override
            public void onSuccess(Result<TeacherSelfInfo.Data> result) {
                // Both checks guard against answers that arrive after detach; in that case the
                // spinner is left as it is.
                if (getActivity()!=null&&mActivity!=null){
                    swipeRefreshLayout.setRefreshing(false);
                    // A non-zero code leaves both texts unchanged.
                    if (result!=null&&result.getCode()==0){
                        TeacherSelfInfo.Data data = result.getData();
                         if (data != null){
                             // total_call_times is parsed with NumberUtil.toInt and passed through
                             // TimeDateUtil.secondToHours with 2 as its second argument before
                             // display.
                             textViewTotalTime.setText(String.valueOf(TimeDateUtil.secondToHours(NumberUtil.toInt(data.total_call_times),2)));
                             textViewBadInfo.setText(getString(R.string.teacher_table_missed_count, data.missed_calls));
                         }else{
                             // Null data resets the missed count to 0 but leaves the previously
                             // shown total time.
                             textViewBadInfo.setText(getString(R.string.teacher_table_missed_count, 0));
                         }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                // Failure only stops the spinner; the texts keep their last values.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh repeats the initial request; load's callbacks stop the spinner.
        load();
    }

    /**
     * Implemented by the host activity, which onAttach enforces; the detail view forwards its
     * clicks here.
     */
    public interface OnDetailButtonClick{
        void onDetailButtonClick();
    }
}
