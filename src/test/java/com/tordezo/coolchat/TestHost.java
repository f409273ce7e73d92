/*
 * Starts one Backend when the class is first used, and gives tests helpers that drive the main
 * looper, step through activities and dialogs, log a user in, and wipe the app's static state.
 * waitFor underlies every helper that waits on other threads: it idles the main looper so posted
 * answers run, then checks its condition. resetApp, which AppTest runs after each test, works in a
 * set order: let running HTTP requests finish, stop threads and engines, then null the singleton
 * fields.
 */
package com.tordezo.coolchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tordezo.coolchat.standin.Backend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in backend on the app's ports, waiting on the main looper, and
 * dropping the app's process-wide singletons between tests (Robolectric keeps static state).
 */
public final class TestHost {

    /**
     * Started during class initialization, so a port that cannot be bound fails the first test
     * touching TestHost, and every later one, through a class initialization error.
     */
    public static final Backend BACKEND = start();

    private TestHost() {
    }

    private static Backend start() {
        Backend backend = new Backend();
        try {
            backend.start(Backend.HTTP_PORT, Backend.SOCKET_PORT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return backend;
    }

    public static void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, e.g. past a screen's timer. */
    public static void idleFor(long millis) {
        // The clock moves by millis and each task due in that window runs, so 2100 lets a two
        // second postDelayed fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for answers from the backend's threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that becomes true on the last pass
        // still passes; fail throws and ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                // Sleeps 10 ms between passes so the Backend and request threads get time to post
                // their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        // setup() takes the activity through create, start, resume and visible, so it is ready for
        // clicks.
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        return controller.get();
    }

    /** The activity started last from the given one, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("Expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Opens the screen that the form started for a result, lets it work, and hands its answer back. */
    public static <T extends Activity> void edit(Activity form, Class<T> editor, java.util.function.Consumer<T> work) {
        // Taking the started-for-result entry consumes it, so a second call sees the next one.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        if (started == null || !editor.getName().equals(started.intent.getComponent().getClassName())) {
            fail("Expected " + editor.getSimpleName() + " to start for a result");
        }
        T screen = Robolectric.buildActivity(editor, started.intent).setup().get();
        work.accept(screen);
        // The editor must call finish, or this waits 15 seconds and fails.
        waitFor(editor.getSimpleName() + " to finish", screen::isFinishing);
        // The original intent is handed back so Robolectric can match it to the request code used
        // at start and call the form's onActivityResult.
        shadowOf(form).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // null when no dialog was shown yet or the last one has been dismissed.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // MaterialDialog keeps its message in its own content view, so it is read from there;
        // other dialogs are searched for the standard android.R.id.message view.
        if (dialog instanceof com.afollestad.materialdialogs.MaterialDialog) {
            return ((com.afollestad.materialdialogs.MaterialDialog) dialog).getContentView().getText().toString();
        }
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static String text(int stringRes) {
        return CoolChatApplication.getApplication().getString(stringRes);
    }

    /**
     * Logs the app in over the socket and the IM client, as LoginActivity does, for tests whose
     * job starts logged in.
     */
    public static com.tordezo.coolchat.standin.State.User logIn(String mobile) {
        // An existing user keeps its stored password; a new one is created with secret123, and
        // either way login uses u.passwd.
        com.tordezo.coolchat.standin.State.User u = BACKEND.state.userByMobile("86", mobile);
        if (u == null) {
            u = BACKEND.state.createUser("86", mobile, "secret123");
        }
        // An array lets the anonymous callbacks set flags that the waiting lambdas read; index 0
        // is the socket login and 1 the IM client login.
        final boolean[] done = new boolean[2];
        com.tordezo.coolchat.im.manager.LoginManager.instance().login(new com.tordezo.coolchat.im.entity.LoginParam(
                mobile, "YOUR_APP_KEY", u.passwd, 0, "86"), new com.tordezo.coolchat.im.manager.LoginManager.LoginCallback() {
            @Override
            public void onLoginFailed(com.tordezo.coolchat.im.entity.LoginEvents.LoginFailedEvent e) {
                fail("login failed " + e.statusCode);
            }

            @Override
            public void onLoginOk(com.tordezo.coolchat.im.entity.LoginEvents.LoginOkEvent e) {
                done[0] = true;
            }
        });
        waitFor("the login", () -> done[0]);
        com.tordezo.coolchat.message.Client.getInstance().login(u.nimId(), u.nimToken, new com.tordezo.coolchat.message.ClientInterface.LoginCallback() {
            @Override
            public void onSuccess(String account, String token) {
                done[1] = true;
            }

            // With these two empty, an IM login failure shows up only as the 15 second timeout in
            // waitFor.
            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
        waitFor("the IM login", () -> done[1]);
        return u;
    }

    /** Drops the singletons that the app's next start would otherwise inherit. */
    public static void resetApp() {
        try {
            // Requests still running finish now, so their answers land on this test's main looper,
            // which Robolectric empties, and not in the next test.
            for (String owner : new String[]{"com.tordezo.coolchat.http.ApiClient", "com.tordezo.coolchat.http.AsyncHttpClientUtil"}) {
                // Both classes hold an AsyncHttpClient in a static field named client; a class
                // whose field is still null is skipped.
                com.loopj.android.http.AsyncHttpClient client = (com.loopj.android.http.AsyncHttpClient) get(owner, "client");
                if (client != null) {
                    java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) client.getThreadPool();
                    long end = System.currentTimeMillis() + 15000;
                    // Each pool gets up to 15 seconds to have no active threads; after that the
                    // reset goes on regardless.
                    while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                        Thread.sleep(10);
                    }
                }
            }
            // The controller is read here, before the singleton loop below nulls inst, because its
            // threads must be stopped through it.
            Object controller = get("com.tordezo.coolchat.im.manager.SocketConnectionController", "inst");
            if (controller != null) {
                Object socketThread = field(controller.getClass(), "socketThread").get(controller);
                if (socketThread != null) {
                    socketThread.getClass().getMethod("release").invoke(socketThread);
                }
                Object looperThread = field(controller.getClass(), "looperThread").get(controller);
                // The looper thread's Handler gives its Looper; quitting it ends that thread's
                // loop.
                Object handler = field(looperThread.getClass(), "mHandler").get(looperThread);
                if (handler != null) {
                    ((android.os.Handler) handler).getLooper().quit();
                }
            }
            // RtcEngine is called by name, and destroy is static, hence the null target.
            Class.forName("io.agora.rtc.RtcEngine").getMethod("destroy").invoke(null);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
            clearNim();
            String[][] singletons = {
                    {"com.tordezo.coolchat.im.manager.SocketConnectionController", "inst"},
                    {"com.tordezo.coolchat.im.manager.CurrentUserManager", "inst"},
                    {"com.tordezo.coolchat.im.manager.LoginManager", "inst"},
                    {"com.tordezo.coolchat.im.manager.ReConnectManager", "inst"},
                    {"com.tordezo.coolchat.im.manager.LinkKeeper", "inst"},
                    {"com.tordezo.coolchat.im.manager.AliveManager", "instance"},
                    {"com.tordezo.coolchat.system.ConnectivityChangeManager", "inst"},
                    {"com.tordezo.coolchat.utils.ConfigUtil", "instance"},
                    {"com.tordezo.coolchat.utils.KickoffHandler", "instance"},
                    {"com.tordezo.coolchat.utils.TeacherGotStudentHandler", "instance"},
                    {"com.tordezo.coolchat.utils.InternationalUtil", "instance"},
                    {"com.tordezo.coolchat.controller.PagingControllerImpl", "pagingController"},
                    {"com.tordezo.coolchat.im.audio.AgoraChatRoomEngineImpl", "instance"},
                    {"com.tordezo.coolchat.http.AsyncHttpClientUtil", "client"},
                    {"com.tordezo.coolchat.message.Client", "ourInstance.proxy"},
                    {"de.greenrobot.event.EventBus", "defaultInstance"},
                    {"com.bumptech.glide.Glide", "glide"},
            };
            for (String[] s : singletons) {
                // A dotted path such as ourInstance.proxy reads the static ourInstance and nulls
                // the proxy field on that object, keeping the outer instance; a plain name nulls
                // the static field itself, with owner null.
                String[] path = s[1].split("\\.");
                Object owner = null;
                Field f = field(Class.forName(s[0]), path[0]);
                if (path.length == 2) {
                    owner = f.get(null);
                    f = field(owner.getClass(), path[1]);
                }
                f.set(owner, null);
            }
            // The activity stack is emptied in place, so the AppManager instance itself stays.
            Collection<?> activities = (Collection<?>) field(AppManager.class, "activityStack").get(AppManager.getInstance());
            activities.clear();
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Any reflective miss, such as a renamed field, fails the test's @After with this
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /** Empties the IM SDK stand-in's one store, which lives as long as the process. */
    private static void clearNim() throws ReflectiveOperationException {
        Class<?> core = Class.forName("com.netease.nimlib.sdk.NimCore");
        Object nim = core.getMethod("get").invoke(null);
        // Only instance fields of the singleton are touched; collections and maps are emptied in
        // place so any holder of the same object sees them empty.
        for (Field f : core.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            Object value = f.get(nim);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            }
        }
        // The three scalar fields are reset one by one, since the loop only empties containers;
        // status goes back to UNLOGIN, looked up by name through the raw Enum.valueOf.
        field(core, "account").set(nim, null);
        field(core, "status").set(nim, Enum.valueOf((Class) Class.forName("com.netease.nimlib.sdk.StatusCode"), "UNLOGIN"));
        field(core, "chattingAccount").set(nim, "");
    }

    private static Object get(String className, String name) throws ReflectiveOperationException {
        return field(Class.forName(className), name).get(null);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones, so
        // owner.getClass() must be the declaring class; setAccessible opens private fields.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
