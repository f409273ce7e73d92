package com.tordezo.coolchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.Device;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.manager.ReConnectManager;
import com.tordezo.coolchat.im.manager.UserRoleManager;
import com.tordezo.coolchat.standin.State;
import com.tordezo.coolchat.utils.UserIDManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs, driven through their screens against the stand-in backend.
 */
public class AccountJobsTest extends AppTest {

    private final State state = TestHost.BACKEND.state;
    private final CoolChatApplication app = CoolChatApplication.getApplication();

    /**
     * Sets the text straight into the field without key events, so nothing is submitted until a
     * click.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the main-looper work the click posted, so a started activity or dialog is already
        // visible to the next line; server replies still need TestHost.waitFor.
        TestHost.idle();
    }

    @Test
    public void theLoginCentreLeadsToRegisterToLoginAndToTheGuestMainScreen() {
        // Starts from a logged-in user, so the closing checks of id 0 and IM status UNLOGIN show
        // that skipping leaves no session behind.
        TestHost.logIn("13800000020");
        RegLoginCenterActivity centre = TestHost.launch(RegLoginCenterActivity.class);
        click(centre, R.id.register_view);
        // getNextStartedActivity removes the intent it returns, so each of the three checks sees
        // the start caused by the click just before it.
        assertEquals(RegisterActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        click(centre, R.id.login_view);
        assertEquals(LoginActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        click(centre, R.id.skip_login);
        assertEquals(MainActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        assertTrue(centre.isFinishing());
        assertEquals(0, CurrentUserManager.instance(app).getId());
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
    }

    private RegisterActivity registerForm(String mobile) {
        RegisterActivity register = TestHost.launch(RegisterActivity.class);
        type(register, R.id.register_activity_et_phone, mobile);
        click(register, R.id.get_reg_verify_code_btn);
        TestHost.waitFor("the code", () -> state.verifyCode("86", mobile, "register") != null);
        type(register, R.id.register_activity_et_psw1, "secret123");
        return register;
    }

    @Test
    public void registerLogsInAndAsksForTheProfile() {
        RegisterActivity register = registerForm("13800000021");
        type(register, R.id.register_activity_et_code, state.verifyCode("86", "13800000021", "register"));
        click(register, R.id.verify_and_register_btn);
        // peek leaves the intent queued, so the following getNextStartedActivity still returns it.
        TestHost.waitFor("the main screen", () -> shadowOf(register).peekNextStartedActivity() != null);
        Intent main = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The test expects this extra on the main-screen intent after registration.
        assertEquals("EditUserInfo", main.getStringExtra("StartEditUserInfo"));
        assertEquals(state.userByMobile("86", "13800000021").id, CurrentUserManager.instance(app).getId());
        assertEquals("13800000021", new UserIDManager(app).getUserName());
        // Registration alone sets the user id and the saved user name but leaves the IM client
        // logged out; only running MainActivity with that intent brings it to LOGINED.
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
        org.robolectric.Robolectric.buildActivity(MainActivity.class, main).setup();
        TestHost.waitFor("the IM login", () -> NIMClient.getStatus() == StatusCode.LOGINED);
    }

    @Test
    public void registerShowsTheRefusalOfAWrongCode() {
        RegisterActivity register = registerForm("13800000022");
        type(register, R.id.register_activity_et_code, "000000");
        click(register, R.id.verify_and_register_btn);
        TestHost.waitFor("the refusal", () -> TestHost.text(R.string.Error_code_2101).equals(TestHost.dialogMessage()));
        assertTrue(state.userByMobile("86", "13800000022") == null);
    }

    @Test
    public void theCountryPickerReturnsACallingCode() {
        LoginActivity login = TestHost.launch(LoginActivity.class);
        // Clicking this layout starts the country picker, whose intent carries the extra a with
        // value 1.
        click(login, R.id.linearLayout);
        Intent pick = shadowOf(login).getNextStartedActivity();
        assertEquals("1", pick.getStringExtra("a"));
        ProfileNationalityActivity picker = org.robolectric.Robolectric.buildActivity(ProfileNationalityActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.nation_listView);
        // Finds the row whose map has country Canada; if several match, the last one wins, and -1
        // remains when none does.
        int canada = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Canada".equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("country"))) {
                canada = i;
            }
        }
        shadowOf(list).performItemClick(canada);
        // The picker finishes with result code 7 once a row is clicked.
        assertEquals(7, shadowOf(picker).getResultCode());
        // Separately built Robolectric activities don't pass results to each other, so the
        // picker's result is handed to the login screen by hand.
        shadowOf(login).receiveResult(pick, 7, shadowOf(picker).getResultIntent());
        // Canada's calling code, 1, is what the quhao field shows afterwards.
        assertEquals("1", ((TextView) login.findViewById(R.id.quhao)).getText().toString());
    }

    /**
     * Fills mobile and password and presses login without waiting; each caller waits for the
     * outcome it expects.
     */
    private LoginActivity loginForm(String mobile, String password) {
        LoginActivity login = TestHost.launch(LoginActivity.class);
        type(login, R.id.editUsername, mobile);
        type(login, R.id.editPassword, password);
        click(login, R.id.button_login);
        return login;
    }

    @Test
    public void loginOpensTheMainScreenLoggedInToBothServers() {
        state.createUser("86", "13800000023", "secret123");
        LoginActivity login = loginForm("13800000023", "secret123");
        TestHost.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Unlike registration, a login leaves the IM client LOGINED before MainActivity is even
        // run.
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus());
        assertEquals("13800000023", new UserIDManager(app).getUserName());
        // No country was picked on this form, and the saved country code is 86.
        assertEquals("86", new UserIDManager(app).getCountryCode());
    }

    @Test
    public void loginShowsTheServersRefusals() {
        state.createUser("86", "13800000024", "secret123");
        // The account exists, so only the password is wrong and the passworderror text is
        // expected.
        loginForm("13800000024", "wrongpass1");
        TestHost.waitFor("the wrong password", () -> TestHost.text(R.string.passworderror).equals(TestHost.dialogMessage()));
        // Clears the recorded dialogs, so the next wait reads only the dialog of the second
        // attempt.
        ShadowDialog.reset();
        // This mobile was never created, giving the accountserror text instead.
        loginForm("13800000025", "secret123");
        TestHost.waitFor("the unknown account", () -> TestHost.text(R.string.accountserror).equals(TestHost.dialogMessage()));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheCodeThenLogin() {
        // The account starts with changed123, the password that must be refused at the end.
        state.createUser("86", "13800000026", "changed123");
        ForgetActivity forget = TestHost.launch(ForgetActivity.class);
        type(forget, R.id.forget_activity_et_phone, "13800000026");
        click(forget, R.id.forget_activity_bt_getcode2);
        TestHost.waitFor("the code", () -> state.verifyCode("86", "13800000026", "forget_password") != null);
        type(forget, R.id.et_password, "newpass123");
        // A code that was not issued; the refusal is compared with a literal text, not a string
        // resource.
        type(forget, R.id.forget_activity_et_code, "999999");
        click(forget, R.id.forget_activity_bt_sent);
        TestHost.waitFor("the refusal", () -> "The verification code is wrong.".equals(TestHost.dialogMessage()));
        // The same screen is reused with the issued code, so a refused code must not block a
        // second submission.
        type(forget, R.id.forget_activity_et_code, state.verifyCode("86", "13800000026", "forget_password"));
        click(forget, R.id.forget_activity_bt_sent);
        TestHost.waitFor("the login screen", () -> shadowOf(forget).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(forget).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TestHost.text(R.string.account_change_password_succuss), ShadowToast.getTextOfLatestToast());

        // The new password is accepted, which shows as the main screen being started.
        LoginActivity login = loginForm("13800000026", "newpass123");
        TestHost.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        ShadowDialog.reset();
        loginForm("13800000026", "changed123");
        TestHost.waitFor("the old password refused", () -> TestHost.text(R.string.passworderror).equals(TestHost.dialogMessage()));
    }

    @Test
    public void aLoggedInUserChangesThePasswordFromSettings() {
        State.User u = TestHost.logIn("13800000027");
        SettingsActivity settings = TestHost.launch(SettingsActivity.class);
        click(settings, R.id.setting_item_change_password);
        ChangePasswordActivity change = TestHost.next(settings, ChangePasswordActivity.class);
        type(change, R.id.input_password, "another123");
        click(change, R.id.submit);
        // ChangePasswordActivity finishing is taken as the sign that the server accepted the
        // change.
        TestHost.waitFor("the change", change::isFinishing);
        assertEquals("another123", u.passwd);
    }

    @Test
    public void logoutTakesATeacherOfflineAndClosesEveryScreen() {
        State.User teacher = TestHost.logIn("13800000028");
        state.approveTeacher(teacher);
        UserRoleManager.getInstance().changeUserRole(app, 1, null);
        TestHost.waitFor("the teacher online", () -> state.status(teacher) == 1 && CurrentUserManager.instance(app).getRole() == 1);
        SettingsActivity settings = TestHost.launch(SettingsActivity.class);
        // The submit item of the settings screen is the logout control here.
        click(settings, R.id.submit);
        assertEquals(RegLoginCenterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // AppManager has no current activity left, so every screen was closed, not just settings.
        assertEquals(null, AppManager.getInstance().currentActivity());
        assertEquals(0, CurrentUserManager.instance(app).getId());
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
        // Reconnection is off, so the logged-out IM client is not brought back.
        assertFalse(ReConnectManager.instance().isEnabled());
        TestHost.waitFor("the teacher offline", () -> state.status(teacher) == 3);
    }

    @Test
    public void aLoginElsewhereShowsTheKickOffDialogThatLeadsToTheLoginCentre() throws Exception {
        State.User u = TestHost.logIn("13800000029");
        SettingsActivity settings = TestHost.launch(SettingsActivity.class);
        // A second socket client logs into the same account under another device id, which must
        // bring up the kick-off dialog; try-with-resources closes it once the dialog is seen.
        try (Device other = new Device()) {
            other.login("13800000029", u.passwd, "another-device");
            TestHost.waitFor("the kick-off dialog", () -> TestHost.text(R.string.kick_off_message).equals(TestHost.dialogMessage()));
        }
        // The flag stays set until the dialog's positive button is pressed.
        assertTrue(LoginManager.hasBeenKickOff(app));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(LoginManager.hasBeenKickOff(app));
        // The login centre is started from the application context, so it is read from the
        // application's shadow rather than from settings.
        assertEquals(RegLoginCenterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
