/*
 * Exercises sign-in from the launcher screen, with the Facebook account chosen through the
 * peppers.facebook.account system property. It checks what ends up in shared preferences, on the
 * stub server and in the log. The last launched MainActivity's controller is kept in a field so a
 * test can pause, stop and destroy it while the server holds its answer. Analytics events and
 * Firebase sign-in results are read back from ShadowLog by tag.
 */
package com.teltetec.peppers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginFragmentTest extends ServerTest {

    /**
     * Set by signIn. Only the latest sign-in's controller is kept.
     */
    private ActivityController<MainActivity> main;

    private MainActivity signIn(String account) {
        // A null account leaves the property cleared by ServerTest, and the error test relies on
        // that to make the Facebook login report an error.
        if (account != null) System.setProperty("peppers.facebook.account", account);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER intent matches a normal app start, and the login button is clicked
        // right after setup.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main.get().findViewById(R.id.login_button).performClick();
        return main.get();
    }

    private String prefs(String key) {
        // Returns null when the key is absent, as it stays for a refused user.
        return RuntimeEnvironment.getApplication().getSharedPreferences(PeppersApplication.USER_FILE, Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private boolean logged(String event) {
        // Any message starting with "logEvent " plus the name matches, so a longer event name
        // sharing that prefix would also count.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent " + event));
    }

    private String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown. The title is read from the appcompat alert title
        // view.
        return d == null ? null : ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void existingUserIsSavedWithGroupsAndSeesChoose() throws Exception {
        // Account "1003" belongs to an existing server user with id "1", who has two groups,
        // "Girls night" and "Hikers".
        MainActivity a = signIn("1003");
        waitFor(() -> a.findViewById(R.id.choose_recycler_view) != null && PeppersApplication.groupsDownloaded);
        assertNull(a.findViewById(R.id.login_button));
        assertEquals("1", User.deserialize(prefs("main_user")).getId());
        assertEquals(2, PeppersApplication.groups.size());
        assertTrue(prefs("groups").contains("Girls night") && prefs("groups").contains("Hikers"));
        // The lookup by Facebook id shows the user was found on the server rather than created.
        assertTrue(server.requests().contains("GET /facebook/1003/"));
        assertTrue(ShadowLog.getLogsForTag("Login Fragment").stream().anyMatch(l -> l.msg.equals("signInWithCredential:onComplete:true")));
    }

    @Test
    public void errorCancelAndFailedFirebaseSignIn() throws Exception {
        MainActivity a = signIn(null);
        ImageView page = (ImageView) ((ViewPager) a.findViewById(R.id.on_boarding_pager)).getChildAt(0);
        // After the failed login the on-boarding pager still shows its first page.
        assertEquals(R.drawable.first, shadowOf(page.getDrawable()).getCreatedFromResId());
        assertTrue(logged("facebook_login_error"));
        // The callback is read from the LoginButton's private field by reflection, so its cancel
        // and success paths can be called directly.
        Field f = LoginButton.class.getDeclaredField("callback");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        FacebookCallback<LoginResult> callback = (FacebookCallback<LoginResult>) f.get(a.findViewById(R.id.login_button));
        callback.onCancel();
        assertTrue(logged("facebook_login_canceled"));

        // The success path gets a token made here. The Firebase sign-in that follows fails, as the
        // toast shows, yet the choose screen is still reached.
        callback.onSuccess(new LoginResult(new AccessToken("", "1003")));
        waitFor(() -> "Authentication failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(a.findViewById(R.id.choose_recycler_view));
    }

    @Test
    public void newUserOfAgeIsCreatedAndSavedWithServerId() throws Exception {
        // Account "1001" has no server user yet, so one is created from the Graph answer. The
        // saved copy must carry the id the server gave.
        MainActivity a = signIn("1001");
        waitFor(() -> a.findViewById(R.id.choose_recycler_view) != null && !PeppersApplication.user.getId().isEmpty());
        String id = PeppersApplication.user.getId();
        User saved = User.deserialize(prefs("main_user"));
        assertEquals(id, saved.getId());
        // The birthday comes through in ISO form in both the saved user and the server record.
        assertEquals("1994-03-14", saved.getBirthday());
        assertEquals("1001", server.user(id).get("facebook_id").getAsString());
        assertEquals("1994-03-14", server.user(id).get("birthday").getAsString());
    }

    @Test
    public void leavingBeforeTheServerAnswersKeepsTheAppUp() throws Exception {
        // Holding facebook requests keeps the lookup unanswered while the activity is destroyed.
        // Once they are released, the app must still save the user and download the groups.
        server.hold("facebook");
        signIn("1003");
        main.pause().stop().destroy();
        server.release();
        waitFor(() -> PeppersApplication.groupsDownloaded);
        assertEquals("1", User.deserialize(prefs("main_user")).getId());

        // Resetting the user makes the second sign-in start from no user at all.
        PeppersApplication.user = new User();
        server.hold("graph");
        signIn("1001");
        main.pause().stop().destroy();
        server.release();
        // For the new user, the Graph answer arrives only after the activity is gone. The fixed
        // second then shows that no user is ever posted.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(server.requests().contains("GET /graph/me"));
        assertFalse(server.requests().contains("POST /user/"));
    }

    @Test
    public void newUserUnderAgeIsRefused() throws Exception {
        // Account "1002" is a new user who is under age. The app shows a "Too young" dialog,
        // fetches Graph data, never posts a user, stays on the login screen and saves nothing.
        MainActivity a = signIn("1002");
        waitFor(() -> dialogTitle() != null);
        assertEquals("Too young", dialogTitle());
        assertTrue(server.requests().contains("GET /graph/me"));
        assertFalse(server.requests().contains("POST /user/"));
        assertNotNull(a.findViewById(R.id.login_button));
        assertNull(prefs("main_user"));
    }
}
