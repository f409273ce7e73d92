/*
 * Drives the profile screens through Robolectric against the backend state shared via
 * TestHost.BACKEND, checking both the on-screen text and the stored user. The editing test opens
 * each editor from a row of the logged-in user's own profile and acts inside it through
 * TestHost.edit. It then compares State.User fields with the profile's TextViews. The avatar test
 * writes a small file to the cache directory and feeds its Uri back as the pick result. The last
 * test opens another user's profile by id and checks that no tap starts anything.
 */
package com.tordezo.coolchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.standin.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * My profile and its editors, the avatar upload, and someone else's profile.
 */
public class ProfileJobsTest extends AppTest {

    /**
     * Backend records the tests read back, such as users and uploaded files, to check what the app
     * sent.
     */
    private final State state = TestHost.BACKEND.state;

    /**
     * Reads a TextView's current text as a String; a ClassCastException follows if the id names
     * another kind of view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the logged-in user's own profile from the main drawer and returns the ProfileActivity
     * it started.
     */
    private ProfileActivity myProfile() {
        MainActivity main = TestHost.launch(MainActivity.class);
        main.findViewById(R.id.drawer_item_profile).performClick();
        return TestHost.next(main, ProfileActivity.class);
    }

    @Test
    public void eachFieldEditsThroughItsEditorAndTheStandInKeepsIt() {
        State.User u = TestHost.logIn("13800000090");
        ProfileActivity profile = myProfile();
        // A freshly logged-in user's name is its mobile number, so this wait confirms the profile
        // has loaded.
        TestHost.waitFor("my profile", () -> "13800000090".equals(text(profile, R.id.user_name)));

        profile.findViewById(R.id.row_name).performClick();
        TestHost.edit(profile, EditNicknameActivity.class, editor -> {
            ((EditText) editor.findViewById(R.id.edittext)).setText("");
            // An empty nickname is refused with the can-not-empty toast and the editor stays open,
            // so the same editor then saves "Lee".
            shadowOf(editor).clickMenuItem(R.id.save);
            assertEquals(TestHost.text(R.string.toast_can_not_empty), ShadowToast.getTextOfLatestToast());
            ((EditText) editor.findViewById(R.id.edittext)).setText("Lee");
            shadowOf(editor).clickMenuItem(R.id.save);
        });
        profile.findViewById(R.id.row_gender).performClick();
        // view2 stores gender "1", which the profile later shows as the female string.
        TestHost.edit(profile, EditGenderActivity.class, editor -> editor.findViewById(R.id.view2).performClick());
        profile.findViewById(R.id.row_introduce).performClick();
        TestHost.edit(profile, EditBioActivity.class, editor -> {
            ((EditText) editor.findViewById(R.id.edittext)).setText("I like jazz");
            shadowOf(editor).clickMenuItem(R.id.save);
        });
        profile.findViewById(R.id.row_nationality).performClick();
        // One-element array lets the lambda hand the chosen country code out to the wait below.
        String[] code = new String[1];
        TestHost.edit(profile, ProfileNationalityActivity.class, editor -> {
            ListView nations = editor.findViewById(R.id.nation_listView);
            // Each adapter item is a Map; the code of the fourth row (index 3) is read before the
            // click so the stored value can be matched against it.
            code[0] = (String) ((Map<?, ?>) nations.getAdapter().getItem(3)).get("code");
            shadowOf(nations).performItemClick(3);
        });
        // The nationality reaches the backend later than the click, so the test waits for the
        // stored code instead of asserting at once.
        TestHost.waitFor("the nationality", () -> code[0].equals(u.nationality));

        assertEquals("Lee", u.name);
        assertEquals("1", u.gender);
        assertEquals("I like jazz", u.introduce);
        assertEquals("Lee", text(profile, R.id.user_name));
        assertEquals(TestHost.text(R.string.female), text(profile, R.id.user_gender));
        assertEquals("I like jazz", text(profile, R.id.user_introduce));
        assertTrue(text(profile, R.id.user_nationality).length() > 0);
    }

    @Test
    public void aPhotoFromTheGalleryBecomesTheAvatar() throws Exception {
        State.User u = TestHost.logIn("13800000091");
        ProfileActivity profile = myProfile();
        // Four bytes suffice because only the byte count that reaches the backend is checked.
        File photo = new File(profile.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        profile.findViewById(R.id.user_avatar).performClick();
        // The avatar click opens a chooser dialog whose view2 option starts the pick activity for
        // a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.view2).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The pick is answered directly with RESULT_OK and the file's Uri, as a gallery reply
        // would be.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestHost.waitFor("the avatar", () -> u.avatar != null);
        // Files are keyed by name: the key is the avatar URL's last path segment, so an avatar
        // ending in /a.png is looked up as a.png.
        byte[] stored = state.files.get(u.avatar.substring(u.avatar.lastIndexOf('/') + 1));
        assertEquals(4, stored.length);
    }

    @Test
    public void someoneElsesProfileIsReadOnly() {
        // Created with no password because this user never logs in; only its id and name are used.
        State.User other = state.createUser("86", "13800000093", null);
        other.name = "Max";
        TestHost.logIn("13800000092");
        // Built from ProfileActivity.intent with another user's id, since the drawer path opens
        // one's own profile.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.intent(org.robolectric.RuntimeEnvironment.getApplication(), other.id)).setup().get();
        TestHost.waitFor("their profile", () -> "Max".equals(text(profile, R.id.user_name)));
        for (int row : new int[]{R.id.user_avatar, R.id.row_name, R.id.row_gender, R.id.row_nationality, R.id.row_introduce}) {
            profile.findViewById(row).performClick();
        }
        // No started activity and no dialog after all five clicks means the avatar and every row
        // ignore taps on someone else's profile.
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
