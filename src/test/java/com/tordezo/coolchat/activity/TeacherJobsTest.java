/*
 * Runs the teacher flows in MainActivity and the call screens against the shared backend state,
 * with a Device socket client acting as the student. dashboard creates and approves a teacher,
 * logs in and finds the TeacherTableFragment. goOnline presses the fab and waits for the backend
 * status. ring makes the student request a call and builds the ChatWithStudentActivity the app
 * starts. The fields student and callScreen hold only the latest call's objects and each ring
 * replaces them, so a test keeping an earlier call must hold its own references and close that
 * device itself.
 */
package com.tordezo.coolchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.Device;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.fragment.TeacherTableFragment;
import com.tordezo.coolchat.standin.State;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The teacher's jobs: applying, the dashboard, and taking or missing a student's call, with a
 * second socket client playing the student's device.
 */
public class TeacherJobsTest extends AppTest {

    private final State state = TestHost.BACKEND.state;
    private Device student;
    /**
     * Controller of the latest call screen, kept so a test can drive its lifecycle (pause, stop,
     * destroy) later.
     */
    private org.robolectric.android.controller.ActivityController<ChatWithStudentActivity> callScreen;

    @After
    public void closeDevice() throws Exception {
        // Null when the test never rang, as in the apply and dashboard tests.
        if (student != null) {
            student.close();
        }
    }

    /**
     * Clicks a button of the most recent dialog, which must be an AlertDialog, and calls
     * TestHost.idle before the caller asserts.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestHost.idle();
    }

    /** Robolectric's MediaRecorder writes nothing: the test puts the sound in the recorded file. */
    private static void speak(RecordingActivity recorder) {
        try {
            // The recorder's target file sits in a private field, so reflection reads it; renaming
            // fileRecord makes this throw IllegalStateException wrapping NoSuchFieldException.
            java.lang.reflect.Field recorded = RecordingActivity.class.getDeclaredField("fileRecord");
            recorded.setAccessible(true);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream((File) recorded.get(recorder))) {
                // Four bytes give the later upload a non-empty file.
                out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80});
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A teacher-type user logged in on MainActivity, whose first page is the dashboard. */
    private TeacherTableFragment dashboard(String mobile) {
        // The teacher gets a password and is approved before login, so the session starts with the
        // teacher type.
        State.User t = state.createUser("86", mobile, "secret123");
        t.name = "Tia";
        state.approveTeacher(t);
        TestHost.logIn(mobile);
        MainActivity main = TestHost.launch(MainActivity.class);
        // Lets the fragments attach before the fragment manager is searched.
        TestHost.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TeacherTableFragment) {
                return (TeacherTableFragment) f;
            }
        }
        // Reached when none of MainActivity's fragments is a TeacherTableFragment.
        throw new AssertionError("no dashboard");
    }

    private static String text(Fragment f, int id) {
        // Reads inside the fragment's root view; getView() is null before the view exists, which
        // would throw NullPointerException.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private void goOnline(TeacherTableFragment table, State.User teacher) {
        table.getView().findViewById(R.id.fab).performClick();
        // Requires both status 1 in the backend and the hint asking to go offline, so the UI and
        // the server agree before the caller continues.
        TestHost.waitFor("online", () -> TestHost.BACKEND.state.status(teacher) == 1
                && TestHost.text(R.string.click_to_offline).equals(text(table, R.id.fab_hint)));
    }

    /** The student's device calls; the app rings with the call screen. */
    private ChatWithStudentActivity ring(String studentMobile) throws Exception {
        // The student gets a password and a balance of 5000 before its Device logs in and calls.
        state.createUser("86", studentMobile, "learn123").balance = 5000;
        student = new Device();
        student.login(studentMobile, "learn123", "student-device");
        // Two requests, each of which must answer 200, make the student's device place the call:
        // the first with an empty JSON body, the second with none.
        assertEquals(200, student.request(10, 1, new JsonObject()).status);
        assertEquals(200, student.request(10, 3, null).status);
        CoolChatApplication app = CoolChatApplication.getApplication();
        // The ringing screen is started from the application context, so the test watches the
        // application's started activities rather than an activity's.
        TestHost.waitFor("the ringing", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatWithStudentActivity.class.getName(), call.getComponent().getClassName());
        // setup() runs create, start and resume; the controller is kept in callScreen for later
        // lifecycle calls.
        callScreen = Robolectric.buildActivity(ChatWithStudentActivity.class, call).setup();
        return callScreen.get();
    }

    @Test
    public void aStudentAppliesFromTheDrawerWithANameAndAVoiceIntroAndBecomesATeacher() {
        State.User u = TestHost.logIn("13800000070");
        MainActivity main = TestHost.launch(MainActivity.class);
        main.findViewById(R.id.drawer_item_apply_teacher).performClick();
        EditTeacherProfileActivity form = TestHost.next(main, EditTeacherProfileActivity.class);

        form.findViewById(R.id.row_name).performClick();
        TestHost.edit(form, EditNicknameActivity.class, editor -> {
            ((EditText) editor.findViewById(R.id.edittext)).setText("Jo March");
            shadowOf(editor).clickMenuItem(R.id.save);
        });
        assertEquals("Jo March", ((TextView) form.findViewById(R.id.user_name)).getText().toString());
        // Saving the nickname only changes the form; the stored user keeps its mobile number as
        // name until submission.
        assertEquals("13800000070", u.name);

        form.findViewById(R.id.row_audio).performClick();
        TestHost.edit(form, RecordingActivity.class, recorder -> {
            // view_record is clicked twice, then speak fills the recorded file.
            recorder.findViewById(R.id.view_record).performClick();
            recorder.findViewById(R.id.view_record).performClick();
            speak(recorder);
            android.support.v7.widget.Toolbar bar = recorder.findViewById(R.id.toolbar);
            // Clicking each ImageButton child of the toolbar ends the recorder step without
            // needing an id for that button.
            for (int i = 0; i < bar.getChildCount(); i++) {
                if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                    bar.getChildAt(i).performClick();
                }
            }
        });

        form.findViewById(R.id.submit).performClick();
        // Submission is complete once the form finishes; only then are the backend fields checked.
        TestHost.waitFor("the application", form::isFinishing);
        assertEquals(1, u.type);
        assertEquals("Jo March", u.name);
        assertEquals("2", u.applyStatus);
        assertNotNull(u.introduceAudio);
        assertEquals(TestHost.text(R.string.apply_teacher_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDashboardShowsTheFiguresAndItsFabTakesTheTeacherOnlineAndOffline() {
        TeacherTableFragment table = dashboard("13900000071");
        State.User t = state.userByMobile("86", "13900000071");
        // Missed calls are stored as epoch seconds, so one is added at the current second before
        // the refresh.
        t.missedCalls.add(System.currentTimeMillis() / 1000);
        table.onRefresh();
        // The expected label is the format string with its %1$s placeholder replaced by "1",
        // matching one missed call.
        TestHost.waitFor("the figures", () -> TestHost.text(R.string.teacher_table_missed_count).replace("%1$s", "1")
                .equals(text(table, R.id.tv_badinfo)));
        // Status 3 is the teacher's state before the fab is pressed; goOnline moves it to 1 and
        // the second fab click returns it to 3.
        assertEquals(3, state.status(t));
        goOnline(table, t);
        table.getView().findViewById(R.id.fab).performClick();
        TestHost.waitFor("offline", () -> state.status(t) == 3 && TestHost.text(R.string.click_to_online).equals(text(table, R.id.fab_hint)));
    }

    @Test
    public void anAcceptedCallEndsInTheSummaryWithTheStandInsDuration() throws Exception {
        TeacherTableFragment table = dashboard("13900000072");
        goOnline(table, state.userByMobile("86", "13900000072"));
        ChatWithStudentActivity call = ring("13800000072");
        call.findViewById(R.id.chatwithstudent_btn_accept).performClick();
        // The student's device must receive an answer with status 200 once the teacher accepts.
        assertEquals(200, student.await(10, 2, 0).status);
        TestHost.idle();

        call.findViewById(R.id.btn_handup).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Confirming the hang-up sends the student a message whose JSON type is 4.
        assertEquals(4, student.await(10, 10, 0).json().get("type").getAsInt());
        TestHost.waitFor("the summary", () -> shadowOf(call).peekNextStartedActivity() != null);
        ClosePayActivity summary = TestHost.next(call, ClosePayActivity.class);
        // The first order in the map is taken as this call's; the summary must show its duration
        // through TimeDateUtil.secondToMmss.
        State.Order order = state.orders.values().iterator().next();
        assertEquals(com.tordezo.coolchat.utils.TimeDateUtil.secondToMmss(order.duration),
                ((TextView) summary.findViewById(R.id.pay_tv_chattime)).getText().toString());
        assertTrue(call.isFinishing());

        // The hung-up screen, closing while the teacher takes the next call, reports no second
        // hang-up, which would end that call.
        org.robolectric.android.controller.ActivityController<ChatWithStudentActivity> first = callScreen;
        Device firstStudent = student;
        ChatWithStudentActivity next = ring("13800000074");
        next.findViewById(R.id.chatwithstudent_btn_accept).performClick();
        assertEquals(200, student.await(10, 2, 0).status);
        // Destroying the old screen only after the new call is accepted is the order in which a
        // stray hang-up could end the new call.
        first.pause().stop().destroy();
        // Half a second lets any message sent during destroy reach the backend before rooms is
        // counted; one room means the accepted call is still open.
        Thread.sleep(500);
        assertEquals(1, state.rooms.size());
        // Closed here because the @After hook closes only the current student.
        firstStudent.close();
    }

    @Test
    public void anUnansweredCallIsReportedAndShowsInMissedCalls() throws Exception {
        TeacherTableFragment table = dashboard("13900000073");
        State.User t = state.userByMobile("86", "13900000073");
        goOnline(table, t);
        ChatWithStudentActivity call = ring("13800000073");
        // Lets 45000 ms of scheduled work run so the unanswered ring can time out before the
        // backend is checked for exactly one missed call.
        TestHost.idleFor(45000);
        TestHost.waitFor("the missed call", () -> t.missedCalls.size() == 1);
        // The overtime dialog follows; its negative button takes the teacher offline (status 3)
        // and the call screen finishes.
        assertEquals(TestHost.text(R.string.dialog_message_overtime), TestHost.dialogMessage());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        TestHost.waitFor("offline", () -> state.status(t) == 3);
        assertTrue(call.isFinishing());

        // view_bad on the dashboard opens the missed-call list, which must show the one call.
        table.getView().findViewById(R.id.view_bad).performClick();
        MissedCallRecordsActivity missed = TestHost.next(table.getActivity(), MissedCallRecordsActivity.class);
        android.widget.ListView rows = missed.findViewById(R.id.my_badrecords_rv);
        TestHost.waitFor("the missed call's row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // Each refresh rebuilds the list and its empty view, which replaces the earlier one.
        android.view.ViewGroup frame = missed.findViewById(R.id.swipe_parent);
        // Child count before the refreshes; the same count afterwards means two refreshes left no
        // extra empty views.
        int views = frame.getChildCount();
        missed.onRefresh();
        missed.onRefresh();
        TestHost.waitFor("the refreshed rows", () -> rows.getAdapter().getCount() == 1);
        assertEquals(views, frame.getChildCount());
        // No room remains for the call that was never answered.
        assertFalse(state.rooms.values().iterator().hasNext());
    }
}
