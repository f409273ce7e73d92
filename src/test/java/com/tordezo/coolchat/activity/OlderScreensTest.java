/*
 * Drives screens that the tests start directly, either through an intent built here or through the
 * screen's own launch method. They cover the password set, change, reset and register screens, the
 * older profile editors and viewer, the payment info set and show screens, salary and bad records,
 * and paying an order before rating it. start() builds an activity through Robolectric's create,
 * start and resume from the given extras. started() and TestHost.next follow the start each screen
 * makes next. Answers arrive on the looper, so most steps click a button and then wait until the
 * screen finishes or a text appears. The result is then read both from the screen and from the
 * backend's State records.
 */
package com.tordezo.coolchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.http.entity.PayInfoResult;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.standin.State;
import com.tordezo.coolchat.utils.TimeDateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens from the other versions that nothing in this one starts, each started through its
 * own factory or an explicit intent.
 */
public class OlderScreensTest extends AppTest {

    /**
     * The backend's records: tests create users and orders here directly and read back the fields
     * that the app's requests changed.
     */
    private final State state = TestHost.BACKEND.state;
    private final CoolChatApplication app = CoolChatApplication.getApplication();

    /**
     * setClass changes the passed intent itself, pointing it at the screen so its extras reach
     * that screen, and setup runs it through create, start and resume.
     */
    private <T extends Activity> T start(Class<T> screen, Intent extras) {
        return Robolectric.buildActivity(screen, extras.setClass(app, screen)).setup().get();
    }

    /**
     * The password screens read the account from these two extras, the mobile number and the
     * country calling code.
     */
    private static Intent account(String mobile) {
        return new Intent().putExtra("mobile", mobile).putExtra("international_code", "86");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next start recorded on the given activity and returns its class name, or null when
     * nothing was started.
     */
    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void thePasswordScreensSetThePasswordAndMoveOn() {
        // The account starts with a different password, so the assertion on passwd shows that the
        // screen really changed it.
        State.User u = state.createUser("86", "13800000100", "old12345");
        SettingPassword setting = start(SettingPassword.class, account("13800000100"));
        ((EditText) setting.findViewById(R.id.register_activity_et_psw1)).setText("abc12345");
        ((EditText) setting.findViewById(R.id.register_activity_et_psw2)).setText("abc12345");
        setting.findViewById(R.id.register_activity_bt_sent).performClick();
        TestHost.waitFor("the login", setting::isFinishing);
        assertEquals("abc12345", u.passwd);
        assertEquals(MainActivity.class.getName(), started(setting));
        // A mobile number with no account on the backend, so the same flow ends with a refusal
        // toast and a return to the login screen.
        SettingPassword refused = start(SettingPassword.class, account("13800000198"));
        ((EditText) refused.findViewById(R.id.register_activity_et_psw1)).setText("abc12345");
        ((EditText) refused.findViewById(R.id.register_activity_et_psw2)).setText("abc12345");
        refused.findViewById(R.id.register_activity_bt_sent).performClick();
        TestHost.waitFor("the refusal", refused::isFinishing);
        assertEquals("This account does not exist.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), started(refused));

        ChangePassword change = start(ChangePassword.class, account("13800000100"));
        ((EditText) change.findViewById(R.id.forget_activity_et_psw1)).setText("xyz12345");
        ((EditText) change.findViewById(R.id.forget_activity_et_psw2)).setText("xyz12346");
        change.findViewById(R.id.forget_activity_bt_sent).performClick();
        // Different passwords in the two fields make the screen show the password_diff message in
        // a dialog.
        assertEquals(TestHost.text(R.string.password_diff), TestHost.dialogMessage());
        ((EditText) change.findViewById(R.id.forget_activity_et_psw2)).setText("xyz12345");
        change.findViewById(R.id.forget_activity_bt_sent).performClick();
        // Waits for the login screen to be started, which happens only after the backend has
        // accepted the new password.
        TestHost.waitFor("the login screen", () -> shadowOf(change).peekNextStartedActivity() != null);
        assertEquals("xyz12345", u.passwd);
        assertEquals(LoginActivity.class.getName(), started(change));

        ResetPasswordActivity reset = start(ResetPasswordActivity.class, account("13800000199"));
        ((EditText) reset.findViewById(R.id.forget_activity_et_psw1)).setText("xyz12345");
        reset.findViewById(R.id.forget_activity_bt_sent).performClick();
        // The reset screen shows the refusal for an unknown account as a dialog message, not as a
        // toast.
        TestHost.waitFor("the refusal", () -> "This account does not exist.".equals(TestHost.dialogMessage()));

        // The account is created with a null password, and the register screen then gives it one.
        state.createUser("86", "13800000101", null);
        RegisterPassword register = start(RegisterPassword.class, account("13800000101"));
        ((EditText) register.findViewById(R.id.register_activity_et_psw1)).setText("abc12345");
        register.findViewById(R.id.verify_and_register_btn).performClick();
        TestHost.waitFor("the login", register::isFinishing);
        Intent main = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Registering leads to the main screen with a StartEditUserInfo extra, while the set
        // password screen above starts MainActivity with no extra checked.
        assertTrue(main.hasExtra("StartEditUserInfo"));
    }

    @Test
    public void theOlderProfileEditorsSaveAndTheOlderProfileShowsTheUser() {
        State.User u = TestHost.logIn("13800000102");
        // The profile editors act on the logged-in user, so they need no extras.
        ProfileNameActivity name = start(ProfileNameActivity.class, new Intent());
        ((EditText) name.findViewById(R.id.change_username)).setText("Ned");
        name.findViewById(R.id.name_save).performClick();
        TestHost.waitFor("the name", name::isFinishing);
        // The name editor finishes with result code 5.
        assertEquals(5, shadowOf(name).getResultCode());

        ProfileSexActivity sex = start(ProfileSexActivity.class, new Intent());
        // Choosing radioButton2 is saved as gender "1", as the assertion further down checks.
        sex.findViewById(R.id.radioButton2).performClick();
        sex.findViewById(R.id.sex_save).performClick();
        TestHost.waitFor("the gender", sex::isFinishing);

        // The intro extra is the text the editor starts with, and the test replaces it before
        // saving.
        ProfileIntroduceActivity intro = start(ProfileIntroduceActivity.class, new Intent().putExtra("intro", "Hi"));
        ((EditText) intro.findViewById(R.id.edit_intro)).setText("Hi, I am Ned");
        intro.findViewById(R.id.intro_save).performClick();
        TestHost.waitFor("the introduction", intro::isFinishing);
        assertEquals("Ned", u.name);
        assertEquals("1", u.gender);
        assertEquals("Hi, I am Ned", u.introduce);

        // The location is set on the backend directly, because the location editor below is only
        // checked for its back button.
        u.location = "Leeds";
        ProfileForCheck.launch(name, String.valueOf(u.id));
        ProfileForCheck check = TestHost.next(name, ProfileForCheck.class);
        // The profile loads asynchronously, so the test waits for the name before reading the
        // other fields.
        TestHost.waitFor("the profile", () -> "Ned".equals(text(check, R.id.profilemain_name)));
        assertEquals("Leeds", text(check, R.id.profilemain_location));
        assertEquals("Hi, I am Ned", text(check, R.id.profilemain_intro));

        ProfileLocationActivity location = start(ProfileLocationActivity.class, new Intent());
        location.findViewById(R.id.button_back).performClick();
        assertTrue(location.isFinishing());
        ShowBigAvatar big = start(ShowBigAvatar.class, new Intent().putExtra("uri", "drawable://" + R.mipmap.ic_default_avatar));
        // A single ACTION_DOWN at (1, 1) on the touch layout is enough to finish the screen.
        big.findViewById(R.id.touch_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(big.isFinishing());
        // Launching with the application as context only records the start, which is all this line
        // checks.
        ShowBigAvatarActivity.launch(app, R.mipmap.ic_default_avatar);
        assertEquals(ShowBigAvatarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePaymentInfoSavedByTheShowScreenAppearsOnTheSetScreen() {
        State.User t = TestHost.logIn("13900000103");
        // The balance screen is only the activity from which the payment info screen is started.
        BalanceActivity from = start(BalanceActivity.class, new Intent());
        PaymentInfoSetActivity.launch(from);
        PaymentInfoSetActivity set = TestHost.next(from, PaymentInfoSetActivity.class);
        // With no payment info saved yet, the set screen shows its empty view, and clicking it
        // opens the show screen.
        TestHost.waitFor("the empty payment info", () -> set.findViewById(R.id.user_payment_empty).isShown());
        set.findViewById(R.id.user_payment_empty).performClick();
        PaymentInfoShowActivity show = TestHost.next(set, PaymentInfoShowActivity.class);
        ((EditText) show.findViewById(R.id.teacher_paypal_account)).setText("tia@pay.example");
        show.findViewById(R.id.submit).performClick();
        // Submitting with the real name empty sets an error on the name's TextInputLayout instead
        // of saving.
        assertEquals(TestHost.text(R.string.set_pay_info_real_name_can_not_empty),
                ((android.support.design.widget.TextInputLayout) show.findViewById(R.id.real_name_wrapper)).getError().toString());
        ((EditText) show.findViewById(R.id.teacher_real_name)).setText("Tia Lane");
        show.findViewById(R.id.submit).performClick();
        TestHost.waitFor("the payment info saved", show::isFinishing);
        assertEquals("tia@pay.example", t.paypalAccount);

        // A new set screen loads the saved info from the backend and shows both the account and
        // the real name.
        PaymentInfoSetActivity again = start(PaymentInfoSetActivity.class, new Intent());
        TestHost.waitFor("the payment info", () -> "tia@pay.example".equals(text(again, R.id.user_paypal_account)));
        assertEquals("Tia Lane", text(again, R.id.user_real_name));

        // Changing the backend's token means the app's stored token no longer matches, and the
        // screen then shows its empty entry instead of the saved info.
        t.token = "ended elsewhere";
        PaymentInfoSetActivity refused = start(PaymentInfoSetActivity.class, new Intent());
        TestHost.waitFor("the editor's entry", () -> refused.findViewById(R.id.user_payment_empty).isShown());
    }

    @Test
    public void theSalaryRecordsListTheWeeksAndLeadToTheBadRecordsAndHelp() {
        State.User t = state.createUser("86", "13900000104", "secret123");
        state.approveTeacher(t);
        long now = System.currentTimeMillis();
        // An order of 1250 in status "3" made now, shown as ￥12.50 (1250 / 100), so the amount
        // counts hundredths of a yuan.
        State.Order o = new State.Order();
        o.id = "7001";
        o.tid = t.id;
        o.sid = t.id;
        o.amount = 1250;
        o.status = "3";
        o.createTime = now;
        state.orders.put(o.id, o);
        // A missed call eight days back, in seconds: now / 1000 - 8 * 24 * 3600, which is 691200
        // seconds earlier.
        t.missedCalls.add(now / 1000 - 8 * 24 * 3600);
        TestHost.logIn("13900000104");

        SalaryrecordsActivity salary = start(SalaryrecordsActivity.class, new Intent());
        ListView weeks = salary.findViewById(R.id.salary_lv);
        // The adapter count includes footer rows, so the footers are subtracted to get the 2 week
        // rows. The last week total must also read ￥12.50 before the wait ends.
        TestHost.waitFor("the weeks", () -> weeks.getAdapter() != null
                && weeks.getAdapter().getCount() - weeks.getFooterViewsCount() == 2 && "￥12.50".equals(text(salary, R.id.salary_last_week)));
        assertEquals("￥12.50", text(salary, R.id.salary_this_period));

        salary.findViewById(R.id.my_bad_records).performClick();
        MyBadRecords bad = TestHost.next(salary, MyBadRecords.class);
        ListView records = bad.findViewById(R.id.my_badrecords_rv);
        TestHost.waitFor("the bad records", () -> records.getAdapter() != null
                && records.getAdapter().getCount() - records.getFooterViewsCount() == 2);

        // The menu's action item opens the help list from the salary screen.
        shadowOf(salary).clickMenuItem(R.id.action);
        HelpListActivity help = TestHost.next(salary, HelpListActivity.class);
        assertTrue(((ListView) help.findViewById(R.id.list_view)).getAdapter().getCount() > 0);
    }

    @Test
    public void payingAnUnpaidOrderGoesToTheRatingOnlyWhenPaid() {
        State.User s = TestHost.logIn("13800000105");
        // The teacher gets only a name, which the pay and rating screens display.
        State.User t = state.createUser("86", "13900000105", null);
        t.name = "Uma";
        State.Order o = new State.Order();
        o.id = "7002";
        o.tid = t.id;
        o.sid = s.id;
        // Amount 400 shows as ￥4.00. Duration 95 is in seconds, and status "2" is what makes the
        // order unpaid.
        o.amount = 400;
        o.duration = 95;
        o.status = "2";
        state.orders.put(o.id, o);
        // The bill repeats the order's id, duration, amount and both user ids, and PayActivity
        // builds its screen from it.
        PayInfoResult bill = new PayInfoResult();
        bill.setOrderId(o.id);
        bill.setDuration(95);
        bill.setTotalAmount("400");
        bill.setTeacherId(String.valueOf(t.id));
        bill.setStudentId(String.valueOf(s.id));
        BalanceActivity from = start(BalanceActivity.class, new Intent());
        PayActivity.launch(from, bill, new TeacherInfo(t.id, "Uma", null, null, null));
        PayActivity pay = TestHost.next(from, PayActivity.class);
        // The screen formats 95 seconds through the same TimeDateUtil call that builds the
        // expected text.
        assertEquals(TimeDateUtil.secondToMmss(95), text(pay, R.id.pay_tv_chattime));
        assertEquals("￥4.00", text(pay, R.id.pay_tv_price));

        // The first pass runs the real payment screen and feeds its own result back, which leaves
        // the button reading repay. The second pass answers success.
        for (String answer : new String[]{null, "success"}) {
            pay.findViewById(R.id.pay_btn_pay).performClick();
            // A one-element array lets the lambda hand out what it took from the queue.
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            // The requestCode check skips entries with a negative request code, so the wait ends
            // on a start made for a result.
            TestHost.waitFor("the payment screen", () -> (started[0] = shadowOf(pay).getNextStartedActivityForResult()) != null
                    && started[0].requestCode >= 0);
            ShadowActivity.IntentForResult payment = started[0];
            if (answer == null) {
                Activity screen = Robolectric.buildActivity(com.pingplusplus.android.PaymentActivity.class, payment.intent).setup().get();
                shadowOf(pay).receiveResult(payment.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                assertEquals(TestHost.text(R.string.repay), text(pay, R.id.pay_btn_pay));
            } else {
                shadowOf(pay).receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", answer));

            }
        }
        Intent rated = null;
        // Drains every recorded start and keeps the last EvaluationActivity intent, so other
        // starts in between do not matter.
        for (Intent next = shadowOf(pay).getNextStartedActivity(); next != null; next = shadowOf(pay).getNextStartedActivity()) {
            rated = EvaluationActivity.class.getName().equals(next.getComponent().getClassName()) ? next : rated;
        }
        EvaluationActivity rating = Robolectric.buildActivity(EvaluationActivity.class, rated).setup().get();
        assertEquals(TimeDateUtil.secondToMmss(95), text(rating, R.id.textView_duration));
        assertEquals("Uma", text(rating, R.id.textView));
        // After the successful payment the pay screen finishes, as well as starting the rating.
        assertTrue(pay.isFinishing());
    }
}
