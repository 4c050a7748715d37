/*
 * Drives the group flow through Robolectric against the stub server: the member grid, the group
 * settings screen, and the album and picture pickers, checking what the server stores after each
 * save. No activity stack exists here. Each step reads the intent that the previous activity
 * started, builds the next activity from it, and hands results back by hand with receiveResult, so
 * the helpers must be called in the order the app would take. All tests share the static
 * PeppersApplication state, which ServerTest resets before each one.
 */
package com.teltetec.peppers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupSettingsTest extends ServerTest {

    /** Runs the activity that from started last, checking its class. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Idling first lets a pending click handler run, so its startActivity call is recorded
        // before the next started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing class names catches a flow that opened a different screen than the one the
        // test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the returned activity already shows its views
        // and has begun its loads.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for Alice's three friends who are Peppers users, then taps the friends with these user ids. */
    private void tap(MembersActivity members, String... ids) throws Exception {
        GridView grid = members.findViewById(R.id.members_list);
        // The grid fills asynchronously, and a tap made before all three friends are loaded would
        // miss them.
        waitFor(() -> grid.getChildCount() == 3);
        for (String id : ids) {
            for (int i = 0; i < 3; i++) {
                // Every position is checked against each id. An id given twice, such as "3" in the
                // first test, is clicked twice, and an id that matches no user is ignored.
                if (((User) grid.getItemAtPosition(i)).getId().equals(id)) grid.performItemClick(null, i, i);
            }
        }
    }

    /** Picks the photo named by suffix from album at albumPosition in the AlbumActivity that from started. */
    private Intent pick(Activity from, int albumPosition, String photo) throws Exception {
        AlbumActivity albums = next(from, AlbumActivity.class);
        // The album list is taken as the first child of the content frame, not looked up by an id.
        ListView list = (ListView) ((ViewGroup) albums.findViewById(android.R.id.content)).getChildAt(0);
        // The stub server answers with two albums, and a click made before they load would find no
        // item.
        waitFor(() -> list.getCount() == 2);
        list.performItemClick(null, albumPosition, albumPosition);
        // The picture screen is built from the intent that the album click started, so it receives
        // the chosen album's extras.
        Intent pictureIntent = shadowOf(albums).getNextStartedActivity();
        PictureActivity pictures = Robolectric.buildActivity(PictureActivity.class, pictureIntent).setup().get();
        GridView grid = pictures.findViewById(R.id.picture_grid_view);
        // A one-element array lets the lambda below record the matching position, because a lambda
        // cannot assign a local variable.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Matching is by substring of the big picture URL, so "3001" finds the photo whose
                // URL contains it. If several match, the last position wins.
                if (((PictureActivity.Picture) grid.getItemAtPosition(i)).bigPictureUrl.contains(photo)) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The cell view itself is clicked, so the pick goes through the cell's own click handling.
        grid.getChildAt(at[0]).performClick();
        // The pick must finish the picture screen at once. Its result then travels one level at a
        // time: picture screen to album screen, which must finish in turn and pass its own result
        // to the caller.
        assertTrue(pictures.isFinishing());
        shadowOf(albums).receiveResult(pictureIntent, shadowOf(pictures).getResultCode(), shadowOf(pictures).getResultIntent());
        assertTrue(albums.isFinishing());
        Intent result = shadowOf(albums).getResultIntent();
        shadowOf(from).receiveResult(albums.getIntent(), shadowOf(albums).getResultCode(), result);
        // The album screen's result intent is returned so callers can read its pictureUrl and
        // picture extras.
        return result;
    }

    /**
     * Reads the bitmap now set on the settings picture. The cast fails if that drawable is not a
     * BitmapDrawable.
     */
    private static Bitmap shown(Activity settings) {
        ImageView picture = settings.findViewById(R.id.group_settings_picture);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void groupMadeWithMembersIsCreatedUpdatedAndDeleted() throws Exception {
        // A Facebook token for account "1001" and a User for Alice are set directly, so the login
        // screen is skipped.
        AccessToken.setCurrentAccessToken(new AccessToken("1001", "1001"));
        User alice = new User("Alice", "Anderson", "1001", server.url() + "picture/fb_alice.png");
        PeppersApplication.user = alice;
        alice.createUserOnServer();
        // Alice's id stays empty until the server answers the create call, so this waits for the
        // id the server assigns.
        waitFor(() -> !alice.getId().isEmpty());

        // Holding picture requests keeps every member picture pending while the grid is built and
        // tapped.
        server.hold("picture");
        MembersActivity members = Robolectric.buildActivity(MembersActivity.class).setup().get();
        // Selects user 2 and taps user 3 twice, which toggles 3 off again. The first saved member
        // list is therefore Alice and user 2, as checked below.
        tap(members, "2", "3", "3");
        GridView grid = members.findViewById(R.id.members_list);
        // While the pictures are on their way the grid also asks for each cell with a spare view.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) grid.getAdapter().getView(i, null, grid);
        // Releasing only after the calls above means every cell view was made while its picture
        // was still pending. Each cell must then end up with a non-null bitmap.
        server.release();
        waitFor(() -> {
            for (int i = 0; i < 3; i++) if (((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap() == null) return false;
            return true;
        });
        members.findViewById(R.id.members_next).performClick();
        GroupSettingsActivity settings = next(members, GroupSettingsActivity.class);
        // The settings screen works on a group held under the empty id until the server assigns a
        // real one. This reference is the object whose id the wait below watches.
        Group group = PeppersApplication.getGroupById("");
        type(settings, R.id.group_settings_name_input, "Brunch");
        type(settings, R.id.group_settings_about_us_input, "Sundays");
        settings.findViewById(R.id.group_settings_picture).performClick();
        // Picks the photo in album 0 whose URL contains "3001". The URL returned is the one later
        // expected as the group's media.
        String url = pick(settings, 0, "3001").getStringExtra("pictureUrl");
        settings.findViewById(R.id.group_settings_fab).performClick();
        // The save is asynchronous, and the group's id stops being empty only when the server's
        // create answer arrives.
        waitFor(() -> !group.getId().isEmpty());
        String id = group.getId();
        JsonObject saved = server.group(id);
        assertEquals("Brunch", saved.get("title").getAsString());
        assertEquals("Sundays", saved.get("description").getAsString());
        assertEquals(url, saved.get("media").getAsString());
        // Members are stored as an ordered array of ids, with Alice, who made the group, first.
        assertEquals("[\"" + alice.getId() + "\",\"2\"]", saved.get("members").toString());

        settings.findViewById(R.id.group_settings_edit_members).performClick();
        MembersActivity edit = next(settings, MembersActivity.class);
        tap(edit, "3");
        edit.findViewById(R.id.members_next).performClick();
        GroupSettingsActivity again = next(edit, GroupSettingsActivity.class);
        // Going through member editing again must leave exactly one group, not register a second
        // copy.
        assertEquals(1, PeppersApplication.groups.size());
        type(again, R.id.group_settings_name_input, "Late brunch");
        again.findViewById(R.id.group_settings_fab).performClick();
        // The update is detected by polling the title. Members then include user 3, and the
        // picture chosen at creation is kept even though it was not picked again.
        waitFor(() -> server.group(id).get("title").getAsString().equals("Late brunch"));
        assertEquals("[\"" + alice.getId() + "\",\"2\",\"3\"]", server.group(id).get("members").toString());
        assertEquals(url, server.group(id).get("media").getAsString());

        again.findViewById(R.id.group_settings_delete).performClick();
        // The delete is confirmed only by the server no longer having the group.
        waitFor(() -> server.group(id) == null);
    }

    @Test
    public void savingWithoutPictureAsksForOneAndPickedPictureIsShownAndReplaced() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("1001", "1001"));
        Group group = new Group();
        PeppersApplication.groups.add(group);
        // A new Group is registered and the screen is opened for it with group_id "", the same id
        // an unsaved group has in the first test.
        GroupSettingsActivity settings = Robolectric.buildActivity(GroupSettingsActivity.class,
                new Intent().putExtra("group_id", "")).setup().get();
        type(settings, R.id.group_settings_name_input, "Brunch");
        settings.findViewById(R.id.group_settings_fab).performClick();
        // Saving with a name but no picture shows a dialog. Its positive button opens the album
        // picker, which pick then reads as the next started activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent first = pick(settings, 0, "3001");
        // The very Bitmap from the result extras is shown at once, before anything is downloaded.
        assertSame(first.getParcelableExtra("picture"), shown(settings));
        assertEquals(server.url() + "picture/photo_3001_720x540.png", group.getMedia());
        // The shown bitmap ends up 540 pixels high, matching the 720x540 in the URL. This means
        // the image loaded from the URL replaces the one handed back in the result.
        waitFor(() -> shown(settings).getHeight() == 540 && group.hasPicture());

        // Deleting the picture opens the picker again. The second photo is portrait, so a height
        // of 720 shows that the replacement reached both the screen and the group.
        settings.findViewById(R.id.group_settings_picture_delete).performClick();
        pick(settings, 0, "3002");
        assertEquals(server.url() + "picture/photo_3002_540x720.png", group.getMedia());
        waitFor(() -> shown(settings).getHeight() == 720);
        assertEquals(720, group.getPicture().getHeight());
        // Neither the refused save nor the picks may post a group to the server.
        assertFalse(server.requests().contains("POST /group/"));
    }

    @Test
    public void albumPhotosAreListedOnceAfterAReturnAndAnUnreadableAlbumListsNone() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("1001", "1001"));
        // The picture screen is opened directly for album "2002", for which the server returns two
        // photos.
        ActivityController<PictureActivity> photos = Robolectric.buildActivity(PictureActivity.class,
                new Intent().putExtra("album_id", "2002")).setup();
        GridView grid = photos.get().findViewById(R.id.picture_grid_view);
        waitFor(() -> grid.getCount() == 2);
        // A full stop and restart must not load the photos a second time, so the grid must still
        // hold two after the wait, not four.
        photos.pause().stop().restart().start().resume();
        // The wait is a fixed second because the check is that nothing more arrives, which no
        // condition can signal.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(2, grid.getCount());

        // Album "2999" yields no photos. The screen must still hide its progress bar and show an
        // empty grid.
        PictureActivity gone = Robolectric.buildActivity(PictureActivity.class, new Intent().putExtra("album_id", "2999")).setup().get();
        waitFor(() -> gone.findViewById(R.id.picture_progress_bar).getVisibility() == View.GONE);
        assertEquals(0, ((GridView) gone.findViewById(R.id.picture_grid_view)).getCount());
    }
}
