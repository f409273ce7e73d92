package com.tordezo.coolchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.standin.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the main screen and the screens it opens, against the stand-in backend.
 */
public class MainJobsTest extends AppTest {

    private final State state = TestHost.BACKEND.state;

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Unlike a peek, getNextStartedActivity removes the intent, so two calls in a row report two
     * different starts, and null once the queue is empty.
     */
    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private State.User teacher(String mobile, String name) {
        // Created with a null password, since these teacher accounts never log in here; the
        // account is approved and given the shown name.
        State.User t = state.createUser("86", mobile, null);
        t.name = name;
        state.approveTeacher(t);
        return t;
    }

    @Test
    public void theDrawerShowsTheUserAndTheBalanceAndTheExamineInfoArrives() {
        State.User u = TestHost.logIn("13800000040");
        u.name = "Ann";
        // 1250 hundredths of a yuan must show as ￥12.50, both in the drawer and in the wallet.
        u.balance = 1250;
        u.skype = "ann.skype";
        MainActivity main = TestHost.launch(MainActivity.class);
        TestHost.waitFor("the drawer", () -> "￥12.50".equals(text(main, R.id.balance_value)) && "Ann".equals(text(main, R.id.user_name)));
        TestHost.idleFor(2100);
        TestHost.waitFor("the examine info", () -> "ann.skype".equals(CurrentUserManager.getUserExamineSkypeId()));
        main.findViewById(R.id.drawer_item_balance).performClick();
        // The drawer's balance item starts BalanceActivity; building it from that intent must show
        // the same figure.
        Intent balance = shadowOf(main).getNextStartedActivity();
        BalanceActivity wallet = Robolectric.buildActivity(BalanceActivity.class, balance).setup().get();
        assertEquals("￥12.50", text(wallet, R.id.balance_value));
    }

    @Test
    public void theServersNoticeOpensInADialog() {
        State.User u = TestHost.logIn("13800000041");
        JsonObject notice = new JsonObject();
        notice.addProperty("message", "Calls are half price today");
        u.messages.add(notice);
        MainActivity main = TestHost.launch(MainActivity.class);
        TestHost.waitFor("the notice", () -> shadowOf(main).peekNextStartedActivity() != null);
        DialogActivity dialog = TestHost.next(main, DialogActivity.class);
        assertEquals("Calls are half price today", TestHost.dialogMessage());
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void backTwiceExitsAndATeacherOnlineIsAsked() {
        MainActivity main = TestHost.launch(MainActivity.class);
        // The first back press only warns by toast; the second, right after, finishes the screen.
        main.onBackPressed();
        assertEquals(TestHost.text(R.string.app_common_press_back_again_for_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // With role 1 set locally, a back press asks through the exit_warn dialog instead, and the
        // screen stays.
        CurrentUserManager.instance(CoolChatApplication.getApplication()).setRole(1);
        MainActivity teacherMain = TestHost.launch(MainActivity.class);
        teacherMain.onBackPressed();
        assertEquals(TestHost.text(R.string.exit_warn), TestHost.dialogMessage());
        assertFalse(teacherMain.isFinishing());
    }

    @Test
    public void theTeacherListShowsTheStandInsTeachersAndOpensThem() {
        TestHost.logIn("13800000042");
        teacher("13900000042", "Bob");
        teacher("13900000043", "Cleo");
        MainActivity main = TestHost.launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // Waits both for the adapter's two rows and for two laid-out child views, so the
        // getChildAt calls below find them.
        TestHost.waitFor("the teachers", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        // Bob, created first, is expected in the first row.
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(1).performClick();
        // A row click opens that teacher's profile; the fab then opens matching.
        assertEquals(ProfileForTeacherActivity.class.getName(), started(main));
        main.findViewById(R.id.fab).performClick();
        assertEquals(FindTeacherActivity.class.getName(), started(main));
    }

    /** The next page is asked for by a scroll made after the last request has finished. */
    private static void scrollUntil(String what, RecyclerView list, int rows) {
        TestHost.waitFor(what, () -> {
            if (list.getAdapter().getItemCount() == rows) {
                return true;
            }
            // Scrolls up a little first, so the scroll to the bottom moves the list even when it
            // is already there, and each poll produces a new scroll.
            list.scrollBy(0, -100);
            list.scrollBy(0, 100000);
            return false;
        });
    }

    @Test
    public void theTeacherListLoadsItsPagesAndStopsAfterTheLast() throws InterruptedException {
        TestHost.logIn("13800000048");
        for (int i = 0; i < 25; i++) {
            // Builds 25 distinct mobiles, from 13900001100 for i = 0 up to 13900001124.
            teacher("1390000" + (1100 + i), "T" + i);
        }
        MainActivity main = TestHost.launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // A page holds 20 rows, so 25 teachers make a full first page and a second page of 5.
        TestHost.waitFor("the first page", () -> list.getAdapter().getItemCount() == 20);
        scrollUntil("the last page", list, 25);
        // Adds 20 more teachers after the short page has arrived.
        for (int i = 25; i < 45; i++) {
            teacher("1390000" + (1100 + i), "T" + i);
        }
        // Five more scrolls to the bottom, each followed by 100 ms of real time and an idle; the
        // count must stay 25, so no page is requested after the short one.
        for (int i = 0; i < 5; i++) {
            list.scrollBy(0, -100);
            list.scrollBy(0, 100000);
            Thread.sleep(100);
            TestHost.idle();
        }
        assertEquals(25, list.getAdapter().getItemCount());

        // A refresh made while the second page is on its way loads each of the 45 teachers once.
        com.tordezo.coolchat.fragment.TeacherListFragment teachers = null;
        // Finds the list fragment among the activity's fragments, to call its refresh directly.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.tordezo.coolchat.fragment.TeacherListFragment) {
                teachers = (com.tordezo.coolchat.fragment.TeacherListFragment) f;
            }
        }
        teachers.onRefresh();
        // A refresh starts again from a first page of 20 rows.
        TestHost.waitFor("the first page again", () -> list.getAdapter().getItemCount() == 20);
        Thread.sleep(200);
        TestHost.idle();
        // Scrolls to the bottom to ask for the second page, then refreshes again while that
        // request is out.
        list.scrollBy(0, 100000);
        teachers.onRefresh();
        // All 45 teachers must arrive through further scrolls.
        scrollUntil("all the pages", list, 45);
    }

    /**
     * Kept so a test can recreate the profile screen it built.
     */
    private org.robolectric.android.controller.ActivityController<ProfileForTeacherActivity> profileScreen;

    private ProfileForTeacherActivity profile(State.User t) {
        profileScreen = Robolectric.buildActivity(ProfileForTeacherActivity.class,
                ProfileForTeacherActivity.intent(CoolChatApplication.getApplication(), t.id, t.name, null, "0", null, 1)).setup();
        ProfileForTeacherActivity p = profileScreen.get();
        // Waits for the male gender text and a non-empty price, the signs that the teacher's
        // details arrived.
        TestHost.waitFor("the teacher's profile", () -> TestHost.text(R.string.male).equals(text(p, R.id.textView_gender))
                && text(p, R.id.textView_price).length() > 0);
        return p;
    }

    @Test
    public void followThenUnfollowChangesTheCollection() {
        State.User student = TestHost.logIn("13800000044");
        State.User t = teacher("13900000044", "Dora");
        ProfileForTeacherActivity p = profile(t);
        CollectionActivity collection = TestHost.launch(CollectionActivity.class);
        // The collection starts empty for this student.
        TestHost.waitFor("the empty collection", () -> collection.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        p.findViewById(R.id.follow).performClick();
        TestHost.waitFor("the follow", () -> student.follows.contains(t.id) && R.mipmap.ic_profile_followed
                == shadowOf(((android.widget.ImageView) p.findViewById(R.id.follow)).getDrawable()).getCreatedFromResId());

        // The collection screen is refreshed by hand to pick up the new follow.
        collection.onRefresh();
        RecyclerView grid = collection.findViewById(R.id.recyclerview);
        TestHost.waitFor("the followed teacher", () -> grid.getChildCount() == 1);
        assertEquals(View.GONE, collection.findViewById(R.id.view_empty).getVisibility());
        assertEquals("Dora", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        // Runs pending work before the second click, which unfollows and must leave the follows
        // set empty.
        TestHost.idle();
        p.findViewById(R.id.follow).performClick();
        TestHost.waitFor("the unfollow", () -> student.follows.isEmpty());
    }

    @Test
    public void theTeacherProfileShowsInfoAndEvaluationsAndLeadsToChatAndAvatar() {
        State.User student = TestHost.logIn("13800000045");
        State.User t = teacher("13900000045", "Eve");
        t.introduce = "Twenty years of teaching";
        t.introduceAudio = "http://127.0.0.1:18080/files/intro.aac";
        t.audioTimeLength = "12500";
        JsonObject comment = new JsonObject();
        comment.addProperty("teacher_id", t.id);
        comment.addProperty("user_id", student.id);
        comment.addProperty("level", 4);
        comment.addProperty("content", "Very patient");
        // The evaluation's creation time is given in seconds.
        comment.addProperty("create_time", System.currentTimeMillis() / 1000);
        state.comments.add(comment);

        ProfileForTeacherActivity p = profile(t);
        assertEquals("2.0" + TestHost.text(R.string.cn_yuan), text(p, R.id.textView_price));
        assertEquals("Twenty years of teaching", text(p, R.id.textView_introduce));
        assertEquals(View.VISIBLE, p.findViewById(R.id.view_play_record).getVisibility());
        // The stored audio length 12500 must show as 12''.
        assertEquals("12''", text(p, R.id.duration));
        android.support.v4.view.ViewPager pager = p.findViewById(R.id.viewPager);
        // The evaluations are on the pager's second page; the wait looks inside the pager's second
        // child for a list with one row.
        pager.setCurrentItem(1);
        TestHost.waitFor("the evaluation", () -> {
            RecyclerView evaluations = (RecyclerView) pager.getChildAt(1).findViewById(R.id.recyclerview);
            return evaluations != null && evaluations.getChildCount() == 1;
        });
        p.findViewById(R.id.chat).performClick();
        // Chat opens ContactActivity and the avatar opens ShowBigAvatarActivity.
        assertEquals(ContactActivity.class.getName(), started(p));
        p.findViewById(R.id.image_avatar).performClick();
        assertEquals(ShowBigAvatarActivity.class.getName(), started(p));

        // Recreated, e.g. on rotation, the profile fills the tabs that the pager shows.
        profileScreen.recreate();
        // recreate goes through the controller kept in profileScreen; the new instance must show
        // the price again.
        ProfileForTeacherActivity again = profileScreen.get();
        TestHost.waitFor("the recreated profile", () -> ("2.0" + TestHost.text(R.string.cn_yuan)).equals(text(again, R.id.textView_price)));
    }

    @Test
    public void aLoggedOutUserIsSentToTheLoginCentre() {
        // No login here, so follow and the fab both lead to the login centre.
        State.User t = teacher("13900000046", "Finn");
        ProfileForTeacherActivity p = profile(t);
        p.findViewById(R.id.follow).performClick();
        assertEquals(RegLoginCenterActivity.class.getName(), started(p));
        p.findViewById(R.id.fab).performClick();
        assertEquals(RegLoginCenterActivity.class.getName(), started(p));
    }

    @Test
    public void theWalletShowsTheFundFlowAndOpensRecharge() {
        State.User u = TestHost.logIn("13800000047");
        // One flow entry of 5500 hundredths titled Recharge; the wallet's list must show exactly
        // one row.
        state.flow(u.id, 5500, "Recharge");
        BalanceActivity wallet = Robolectric.buildActivity(BalanceActivity.class,
                BalanceActivity.intent(CoolChatApplication.getApplication(), "￥55.00")).setup().get();
        ListView flow = wallet.findViewById(R.id.list_view);
        TestHost.waitFor("the fund flow", () -> flow.getAdapter().getCount() == 1);
        wallet.findViewById(R.id.recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), started(wallet));
    }

    @Test
    public void settingsOpenThePagesAboutAndTheUpdateCheck() {
        SettingsActivity settings = TestHost.launch(SettingsActivity.class);
        settings.findViewById(R.id.setting_item_privacy_policy).performClick();
        WebViewActivity page = TestHost.next(settings, WebViewActivity.class);
        // The privacy item opens a WebViewActivity titled with the privacy-policy text, and its
        // WebView must have loaded the article page.
        assertEquals(TestHost.text(R.string.settings_privacy_policy), page.getTitle().toString());
        assertEquals("http://www.talkapp.example/v4/articles/privacy", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        settings.findViewById(R.id.setting_item_about_us).performClick();
        AboutActivity about = TestHost.next(settings, AboutActivity.class);
        // The about screen shows the app's version name.
        assertEquals("2.6.0", text(about, R.id.version_value));

        settings.findViewById(R.id.setting_item_version_check).performClick();
        TestHost.idle();
        // The update check reports that there is no update by toast once the work it posted has
        // run.
        assertEquals(TestHost.text(R.string.update_app_has_no_update), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.setting_item_clean_cache).performClick();
        // Cleaning the cache confirms by toast straight away, without an idle.
        assertEquals(TestHost.text(R.string.settings_cache_cleaned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackSendsTheTextAndTheLogs() {
        TestHost.logIn("13800000048");
        MainActivity main = TestHost.launch(MainActivity.class);
        main.findViewById(R.id.drawer_item_feedback).performClick();
        ReuseFeedbackActivity feedback = TestHost.next(main, ReuseFeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.edit_text_area)).setText("The call sound was choppy");
        feedback.findViewById(R.id.submit).performClick();
        TestHost.waitFor("the feedback and its logs", feedback::isFinishing);
        assertEquals("The call sound was choppy", state.feedbacks.get(0).get("content").getAsString());
        assertTrue(state.logs.containsKey(state.feedbacks.get(0).get("id").getAsInt()));
    }
}
