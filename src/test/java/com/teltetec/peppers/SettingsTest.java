/*
 * Drives the settings screen opened from the choose screen, for Peppers user 1 as the stub server
 * returns her. It covers the list of the user's groups, opening and deleting them, the group
 * settings screen reached from it, the profile picture while the server is down and after it
 * returns on the same port, and profile edits, which must reach the server once when the screen
 * pauses. The SettingsActivity controller is kept in a field so tests can pause, restart or
 * destroy it while another screen is in front.
 */
package com.teltetec.peppers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ServerTest {
    /**
     * Set by open. Only the latest settings screen is kept.
     */
    private ActivityController<SettingsActivity> settings;

    /** Peppers user "1" as the server has her. */
    private User carol() throws Exception {
        // The \A delimiter makes Scanner return the whole response body as one token.
        return User.deserialize(new Scanner(new URL(server.url() + "user/1/").openStream()).useDelimiter("\\A").next());
    }

    /** Signs in as this user and taps the choose screen's settings button. */
    private SettingsActivity open(User user) throws Exception {
        PeppersApplication.user = user;
        // With a user set, MainActivity shows the choose screen, whose settings button starts
        // SettingsActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.choose_settings).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return settings.get();
    }

    private static Bitmap picture(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void groupListShowsOpensAndDeletesTheUsersGroups() throws Exception {
        SettingsActivity s = open(carol());
        RecyclerView list = s.findViewById(R.id.groups_recycler_view);
        // Waits for both rows and for the second row's picture, so titles and the empty-state view
        // are checked only after loading ends.
        waitFor(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.group_list_picture)).getDrawable() != null);
        assertEquals("Girls night", text(list.getChildAt(0), R.id.group_list_title));
        assertEquals("Hikers", text(list.getChildAt(1), R.id.group_list_title));
        assertEquals(View.GONE, s.findViewById(R.id.group_list_empty).getVisibility());

        // The more button opens a confirm dialog, and its positive button deletes group 13 on the
        // server.
        list.getChildAt(1).findViewById(R.id.group_list_more).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.group("13") == null);
        // The list is looked up again before checking that one row is left, while group 11 stays
        // on the server.
        RecyclerView after = s.findViewById(R.id.groups_recycler_view);
        waitFor(() -> after.getChildCount() == 1);
        assertEquals("Girls night", text(after.getChildAt(0), R.id.group_list_title));
        assertNotNull(server.group("11"));
    }

    @Test
    public void groupSettingsShowMemberPicturesAndADeleteThereLeavesTheList() throws Exception {
        SettingsActivity s = open(carol());
        RecyclerView list = s.findViewById(R.id.groups_recycler_view);
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        // The settings screen is paused and stopped as it would be once group settings covers it,
        // so the restart below is a real return.
        settings.pause().stop();
        Intent edit = shadowOf(s).getNextStartedActivity();
        assertEquals("13", edit.getStringExtra("group_id"));
        GroupSettingsActivity groupSettings = Robolectric.buildActivity(GroupSettingsActivity.class, edit).setup().get();
        assertEquals("Hikers", text(groupSettings.getWindow().getDecorView(), R.id.group_settings_name_input));
        GridView members = groupSettings.findViewById(R.id.group_settings_members);
        // Both member cells must end with a picture.
        waitFor(() -> members.getChildCount() == 2 && picture(members.getChildAt(0)) != null && picture(members.getChildAt(1)) != null);

        // Deleting from group settings must remove the group from the server, from the static list
        // and from the groups in preferences.
        groupSettings.findViewById(R.id.group_settings_delete).performClick();
        waitFor(() -> server.group("13") == null);
        assertNull(PeppersApplication.getGroupById("13"));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(PeppersApplication.USER_FILE, Context.MODE_PRIVATE)
                .getString("groups", "").contains("Hikers"));
        // Returning to settings must refresh the list down to Girls night.
        settings.restart().resume();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Girls night", text(list.getChildAt(0), R.id.group_list_title));
    }

    @Test
    public void addIconGivesAProfileWithoutPictureOneThatReachesTheServer() throws Exception {
        User carol = carol();
        // The screen opens with a blank picture URL for Carol, so the picture view is in the case
        // where no profile picture exists.
        carol.setPictureURL(" ");
        carol.resetChanges();
        SettingsActivity s = open(carol);
        ImageView picture = s.findViewById(R.id.profile_main_pic);
        // The fab turns editing on, and only then does tapping the picture open AlbumActivity for
        // a result.
        s.findViewById(R.id.settings_fab).performClick();
        picture.performClick();
        ShadowActivity.IntentForResult album = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(AlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because the support library may put a fragment index
        // above them.
        assertEquals(1, album.requestCode & 0xffff);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(s).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putExtra("pictureUrl", server.url() + "picture/new.png").putExtra("picture", bitmap));
        // The bitmap from the result is shown at once.
        assertSame(bitmap, picture(picture));

        settings.pause();
        // Pausing sends the profile, and the server's media must become the new URL.
        waitFor(() -> server.user("1").get("media").getAsString().equals(server.url() + "picture/new.png"));
    }

    @Test
    public void profilePictureThatFailedOfflineComesWhenTheProfileOpensAgainOnline() throws Exception {
        User carol = carol();
        // The port is kept so the server can be started again at the address the app already uses.
        int port = new URL(server.url()).getPort();
        server.stop();
        open(carol);
        // The sleep lets the failing picture request end, and the picture view must then still be
        // empty.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ImageView) settings.get().findViewById(R.id.profile_main_pic)).getDrawable());
        // Destroying this screen means the second open builds a fresh one that must load the
        // picture now that the server is back.
        settings.pause().stop().destroy();

        server = StubServer.start(port);
        ImageView picture = open(carol).findViewById(R.id.profile_main_pic);
        waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void profileEditsReachTheServerOnceOnPause() throws Exception {
        SettingsActivity s = open(carol());
        View root = s.getWindow().getDecorView();
        ImageView picture = s.findViewById(R.id.profile_main_pic);
        waitFor(() -> picture.getDrawable() != null);
        assertEquals("Carol", text(root, R.id.profile_first_name));
        // The expected age is computed from the birthday the server holds for Carol, so the check
        // holds on any run date.
        assertEquals("" + Period.between(LocalDate.of(1990, 11, 23), LocalDate.now()).getYears(),
                text(root, R.id.profile_age));
        assertEquals("Cat person, weekend hiker.", text(root, R.id.profile_about_me_input));
        RadioButton male = s.findViewById(R.id.radioMale);
        assertTrue(((RadioButton) s.findViewById(R.id.radioFemale)).isChecked());
        // Gender buttons stay disabled until editing starts.
        assertFalse(male.isEnabled());

        s.findViewById(R.id.settings_fab).performClick();
        male.performClick();
        ((EditText) s.findViewById(R.id.profile_about_me_input)).setText("Dogs now.");
        s.findViewById(R.id.group_settings_men_switch).performClick();
        // drag the lower thumb (25 of 18..99) to the bar's left end
        View bar = ((ViewGroup) s.findViewById(R.id.group_settings_age_card)).getChildAt(0);
        float y = bar.getHeight() / 2f;
        // The range 18..99 spans 81 steps, and 25 sits 7 steps in, so the down event lands on the
        // lower thumb at 7/81 of the bar's width. The up event at x 0 drops it at 18.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 7f / 81, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y, 0));
        View deletePicture = s.findViewById(R.id.profile_delete_pic_1);
        // The picture's delete button is visible only in edit mode. Tapping it starts the picker,
        // whose result is fed back with the new URL and bitmap.
        assertEquals(View.VISIBLE, deletePicture.getVisibility());
        deletePicture.performClick();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("pictureUrl", server.url() + "picture/new.png").putExtra("picture", bitmap));
        assertSame(bitmap, picture(picture));
        // The second fab click leaves edit mode, hiding the delete button and disabling the gender
        // buttons again.
        s.findViewById(R.id.settings_fab).performClick();
        assertEquals(View.INVISIBLE, deletePicture.getVisibility());
        assertFalse(male.isEnabled());

        settings.pause();
        // The description is polled. Then the other edits are checked: gender male, men switch now
        // off, minimum age 18, maximum age 40 unchanged, the new media, and the success toast.
        waitFor(() -> server.user("1").get("description").getAsString().equals("Dogs now."));
        JsonObject user = server.user("1");
        assertEquals("male", user.get("gender").getAsString());
        assertFalse(user.get("find_men").getAsBoolean());
        assertEquals(18, user.get("find_min_age").getAsInt());
        assertEquals(40, user.get("find_max_age").getAsInt());
        assertEquals(server.url() + "picture/new.png", user.get("media").getAsString());
        assertEquals("Profile Updated", ShadowToast.getTextOfLatestToast());

        // A second resume and pause with no edits must send nothing, leaving one toast and one
        // PUT.
        settings.resume().pause();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, server.requests().stream().filter(r -> r.equals("PUT /user/1/")).count());
    }
}
