/*
 * Hosts one of two child list fragments in the R.id.chatlogfragment container and lets two buttons
 * switch between them. onViewCreated builds both children and removes any children the child
 * fragment manager restored. It then adds only the child picked by the current user's role: 0 adds
 * the OrderListFragment and 1 adds the ChatTeachersFragment. contentFragment tracks the child on
 * screen. switchContent hides the old child and either adds or shows the new one, so a child
 * already added keeps its state while hidden. Activity results go to whichever child
 * contentFragment holds.
 */
package com.tordezo.coolchat.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

public class ChatHistoryFragment extends BaseFragment implements View.OnClickListener{
    private String TAG = ChatHistoryFragment.class.getSimpleName();

    /**
     * One instance is created when the class loads, and getInstance always returns that same
     * object.
     */
    private static ChatHistoryFragment self = new ChatHistoryFragment();
    public static ChatHistoryFragment getInstance(){
        return self;
    }

    FragmentManager fragmentManager;
    /**
     * Each transaction is reused for only one commit, so a new one is begun before every change.
     */
    FragmentTransaction fragmentTransaction;
    ChatTeachersFragment chatTeacherFragment ;
    OrderListFragment chatstudentFragment;
    Button stuButton,tea;
    /**
     * The child now on screen. switchContent compares against it so that a tap on the active
     * button does nothing.
     */
    Fragment contentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the child manager, so the two lists are nested in this fragment's own container and
        // restored along with it.
        fragmentManager = getChildFragmentManager();

        chatstudentFragment = new OrderListFragment();
        chatTeacherFragment = new ChatTeachersFragment();
        stuButton = (Button)view.findViewById(R.id.button_stu);
        stuButton.setOnClickListener(this);
        tea = (Button)view.findViewById(R.id.button_tea);
        tea.setOnClickListener(this);

        fragmentTransaction = fragmentManager.beginTransaction();
        // Children restored with a recreated activity give way to the new ones added below.
        for (Fragment restored : fragmentManager.getFragments()) {
            fragmentTransaction.remove(restored);
        }

        // Role 0 starts with OrderListFragment and the stu button in #FC7C62. Role 1 starts with
        // ChatTeachersFragment and the tea button in #FC7C62. The other button gets #999999 in
        // each case.
        int role = CurrentUserManager.instance(CoolChatApplication.getApplication()).getRole();
        if (role == 0) {
            fragmentTransaction.add(R.id.chatlogfragment,chatstudentFragment);
            fragmentTransaction.commit();
            contentFragment = chatstudentFragment;
            stuButton.setTextColor(Color.parseColor("#FC7C62"));
            tea.setTextColor(Color.parseColor("#999999"));
        }else if(role == 1){
            fragmentTransaction.add(R.id.chatlogfragment,chatTeacherFragment);
            fragmentTransaction.commit();
            contentFragment = chatTeacherFragment;
            stuButton.setTextColor(Color.parseColor("#999999"));
            tea.setTextColor(Color.parseColor("#FC7C62"));
        }

    }


    @Override
    public String getFragmentName() {
        return "ChatHistoryFragment";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_stu:
                stuButton.setTextColor(Color.parseColor("#FC7C62"));
                tea.setTextColor(Color.parseColor("#999999"));
                // The from argument is always the other child, and the colours are set before the
                // switch happens.
                switchContent(chatTeacherFragment,chatstudentFragment);
                break;
            case R.id.button_tea:
                stuButton.setTextColor(Color.parseColor("#999999"));
                tea.setTextColor(Color.parseColor("#FC7C62"));
                switchContent(chatstudentFragment,chatTeacherFragment);
                break;
        }
    }
    /**
     * Returns at once when to is already current. Otherwise it hides from and adds to on its first
     * showing, or just shows it after that, then records to as current. For example, with role 0,
     * a first tap on tea adds ChatTeachersFragment; after tapping stu and then tea again, that
     * child is only shown.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (contentFragment != to) {
            fragmentTransaction = fragmentManager.beginTransaction();
            if (!to.isAdded()) { // 先判断是否被add过
                fragmentTransaction.hide(from).add(R.id.chatlogfragment, to).commit(); // 隐藏当前的fragment，add下一个到容器中
                contentFragment = to;
            } else {
                fragmentTransaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
                contentFragment = to;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the visible child receives the result; the hidden child does not.
        contentFragment.onActivityResult(requestCode, resultCode, data);
    }
}
