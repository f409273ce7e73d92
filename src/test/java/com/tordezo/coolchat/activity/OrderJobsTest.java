/*
 * Covers orders and money against the test backend. call() plays out a call between two Device
 * socket clients so that the backend records an order. The tests then follow that order through
 * the order list, its detail with the recording and a complaint, the teacher's income screen, and
 * paying it when unpaid. Recharges send results from the payment screen back through Robolectric's
 * activity-result shadow, and only a "success" result raised the balance. Coupon exchanges go
 * through ApiClient. Screens load over the network, so most checks poll with TestHost.waitFor.
 */
package com.tordezo.coolchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.Device;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.fragment.CouponsFragment;
import com.tordezo.coolchat.fragment.OrderListFragment;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Coupon;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.standin.State;
import com.tordezo.coolchat.utils.TimeDateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Orders and money, on orders that the stand-in computed from a call between two devices and on
 * its recharges and coupons.
 */
public class OrderJobsTest extends AppTest {

    private final State state = TestHost.BACKEND.state;

    /** A call of about a second, from the student's device to the teacher's, ended by the student. */
    private State.Order call(String studentMobile, String teacherMobile) throws Exception {
        State.User t = state.createUser("86", teacherMobile, "teach123");
        t.name = "Kim";
        state.approveTeacher(t);
        state.createUser("86", studentMobile, "secret123").balance = 5000;
        // try-with-resources closes both device connections once the call has ended, even if an
        // await fails.
        try (Device teacher = new Device(); Device student = new Device()) {
            teacher.login(teacherMobile, "teach123", "teacher-device");
            JsonObject role = new JsonObject();
            role.addProperty("role", 1);
            teacher.request(2, 1, role);
            student.login(studentMobile, "secret123", "student-device");
            student.request(10, 1, new JsonObject());
            student.request(10, 3, null);
            teacher.await(10, 4, 0);
            teacher.request(10, 5, null);
            student.await(10, 2, 0);
            JsonObject hangUp = new JsonObject();
            hangUp.addProperty("type", 2);
            student.send(10, 8, hangUp);
            // Waits for the message that follows the hang-up, so the order exists before the
            // devices close.
            student.await(11, 2, 0);
        }
        return state.orders.values().iterator().next();
    }

    /**
     * Rows of data only: an adapter count of 3 with one header and one footer gives 1.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first attached fragment of the given type, and throws an AssertionError when
     * there is none.
     */
    private static <T extends Fragment> T fragment(android.support.v7.app.AppCompatActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void afterACallTheOrderShowsInTheListAndItsDetailWithItsRecordingAndTakesAComplaint() throws Exception {
        State.Order order = call("13800000080", "13900000080");
        TestHost.logIn("13800000080");
        MainActivity main = TestHost.launch(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        TestHost.idle();
        ListView orders = fragment(main, OrderListFragment.class).getView().findViewById(R.id.listview);
        // Child 0 is the header, so the order's own row is child 1. The wait needs that child to
        // exist before it is read.
        TestHost.waitFor("the order", () -> rows(orders) == 1 && orders.getChildCount() > 1);
        assertEquals("Kim", ((TextView) orders.getChildAt(1).findViewById(R.id.nickname)).getText().toString());
        // Position 1 skips the header, and the detail is started for a result from the main
        // screen.
        shadowOf(orders).performItemClick(1);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        OrderdetailsActivity detail = Robolectric.buildActivity(OrderdetailsActivity.class, opened.intent).setup().get();
        TestHost.waitFor("the detail", () -> TimeDateUtil.secondToMmss(order.duration).equals(text(detail, R.id.times)));
        // The backend's price for this call shows as 2.00 after the salary_rmb label.
        assertEquals(TestHost.text(R.string.salary_rmb) + "2.00", text(detail, R.id.price));
        assertEquals(TestHost.text(R.string.order_status_3), text(detail, R.id.state));

        // Robolectric's media player needs media info for any source. Giving the order's length in
        // milliseconds lets playback start and move the seek bar.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(order.duration * 1000, 0));
        detail.findViewById(R.id.recording_download).performClick();
        TestHost.waitFor("the recording", () -> TestHost.text(R.string.download_succeed).equals(ShadowToast.getTextOfLatestToast()));
        android.widget.ImageView play = detail.findViewById(R.id.imageViewPlay);
        play.performClick();
        TestHost.idleFor(200);
        // The play button switching to the pause icon shows that playback started.
        assertEquals(R.mipmap.ic_pause_record, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertTrue(((android.widget.SeekBar) detail.findViewById(R.id.seekBar)).getProgress() > 0);

        shadowOf(detail).clickMenuItem(R.id.action);
        FeedbackListActivity complaint = TestHost.next(detail, FeedbackListActivity.class);
        ((EditText) complaint.findViewById(R.id.editText)).setText("The line kept dropping");
        complaint.findViewById(R.id.view).performClick();
        // The complaint reaches the backend with the order's id and type 1.
        TestHost.waitFor("the complaint", () -> state.complaints.size() == 1);
        JsonObject stored = state.complaints.get(0);
        assertEquals(order.id, stored.get("order_id").getAsString());
        assertEquals(1, stored.get("type").getAsInt());
        assertEquals("The line kept dropping", stored.get("content").getAsString());

        // The income screen is the teacher's view of the same order, so the teacher logs in first.
        TestHost.logIn("13900000080");
        IncomeActivity.lanched(detail, order.id);
        IncomeActivity income = TestHost.next(detail, IncomeActivity.class);
        TestHost.waitFor("the income", () -> TimeDateUtil.secondToMmss(order.duration).equals(text(income, R.id.income_tv_chattime)));
        assertEquals(TestHost.text(R.string.salary_rmb) + "2.00", text(income, R.id.income_tv_price));

        // Refreshed once the server's list is empty, the list drops the order it showed.
        TestHost.logIn("13800000080");
        state.orders.clear();
        fragment(main, OrderListFragment.class).onRefresh();
        TestHost.waitFor("the emptied list", () -> rows(orders) == 0);
    }

    @Test
    public void anUnpaidOrderOpenedByItsIdIsPaidFromItsDetailAndShowsItsTeacher() throws Exception {
        State.Order order = call("13800000083", "13900000083");
        // Status "2" makes the order unpaid, so the detail offers the pay button.
        order.status = "2";
        State.User student = TestHost.logIn("13800000083");
        MainActivity main = TestHost.launch(MainActivity.class);
        // Clears the starts made so far, so TestHost.next picks up the detail screen.
        shadowOf(main).clearNextStartedActivities();
        OrderdetailsActivity.launch(main, order.id, "" + student.id);
        OrderdetailsActivity detail = TestHost.next(main, OrderdetailsActivity.class);
        TestHost.waitFor("the detail", () -> TestHost.text(R.string.order_status_2).equals(text(detail, R.id.state)));

        detail.findViewById(R.id.order_image).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileForTeacherActivity.class.getName(), profile.getComponent().getClassName());
        // The teacher's profile gets the order's teacher id under this extra key.
        assertEquals(order.tid, profile.getIntExtra("ProfileForTeacherActivityTAG_ID", 0));
        detail.findViewById(R.id.button_pay).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** Chooses the first amount and pays; the payment screen answers with the given result. */
    private void pay(RechargeActivity recharge, Intent answer) {
        recharge.findViewById(R.id.pay_btn_pay_text).performClick();
        TestHost.waitFor("the payment screen", () -> shadowOf(recharge).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult payment = shadowOf(recharge).getNextStartedActivityForResult();
        // With no answer given, the real payment screen is built and its own result code and
        // intent are fed back, so the app sees the result that screen gives.
        if (answer == null) {
            Activity screen = Robolectric.buildActivity(com.pingplusplus.android.PaymentActivity.class, payment.intent).setup().get();
            shadowOf(recharge).receiveResult(payment.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } else {
            shadowOf(recharge).receiveResult(payment.intent, Activity.RESULT_OK, answer);
        }
    }

    @Test
    public void aRechargeRaisesTheBalanceOnlyWhenPaid() {
        State.User u = TestHost.logIn("13800000081");
        // The balance is set to 100 so that an unchanged balance shows a payment that did not
        // count. The success below gives 3100, so the first amount adds 3000.
        u.balance = 100;
        RechargeActivity recharge = TestHost.launch(RechargeActivity.class);
        TestHost.waitFor("the amounts", () -> text(recharge, R.id.tv1).length() > 0);

        pay(recharge, null);
        TestHost.idle();
        assertEquals(100, u.balance);

        pay(recharge, new Intent().putExtra("pay_result", "success"));
        TestHost.waitFor("the recharge", recharge::isFinishing);
        assertEquals(3100, u.balance);
    }

    @Test
    public void anExchangeCodeGivesACouponThatShowsAsOutOfDateOncePastItsEnd() {
        State.User u = TestHost.logIn("13800000082");
        // Each callback fills its own slot. The loop waits for each answer before sending the next
        // exchange, so index at always matches codes[at].
        final Result<?>[] answers = new Result<?>[2];
        String[] codes = {"WELCOME10", "NOSUCHCODE"};
        for (int i = 0; i < 2; i++) {
            final int at = i;
            ApiClient.getInstance().exchangeCoupons(u.id, codes[i], new Callback<Coupon>() {
                @Override
                public void onSuccess(Result<Coupon> result) {
                    answers[at] = result;
                }

                @Override
                public void onFailure(int statusCode, String responseString, Throwable throwable) {
                    // A failed request fails the test at once, so the wait does not just time out.
                    throw new AssertionError("the exchange failed: " + statusCode, throwable);
                }
            });
            TestHost.waitFor("the answer", () -> answers[at] != null);
        }
        // Code 0 with a coupon is the accepted code, and code 1 the refused one.
        assertEquals(0, answers[0].getCode());
        assertNotNull(answers[0].getData());
        assertEquals(1, answers[1].getCode());

        State.Coupon coupon = state.coupons.values().iterator().next();
        // Moves the exchanged coupon's end one second into the past, so it counts as out of date.
        coupon.endTime = System.currentTimeMillis() - 1000;
        BalanceActivity wallet = TestHost.launch(BalanceActivity.class);
        OutdatedCouponsActivity.launch(wallet);
        // The controller is kept so the screen can be recreated below.
        org.robolectric.android.controller.ActivityController<OutdatedCouponsActivity> coupons =
                Robolectric.buildActivity(OutdatedCouponsActivity.class, shadowOf(wallet).getNextStartedActivity()).setup();
        TestHost.idle();
        ListView outOfDate = fragment(coupons.get(), CouponsFragment.class).getView().findViewById(R.id.list_view);
        TestHost.waitFor("the coupon out of date", () -> rows(outOfDate) == 1);

        // Recreated, e.g. on rotation, the tab still lists the coupons out of date.
        coupons.recreate();
        // Looks through the recreated activity's fragments instead of reusing outOfDate, whose
        // list belongs to the view from before recreation.
        TestHost.waitFor("the coupon out of date again", () -> {
            for (Fragment f : coupons.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof CouponsFragment && f.getView() != null && rows((ListView) f.getView().findViewById(R.id.list_view)) == 1) {
                    return true;
                }
            }
            return false;
        });
    }
}
