/*
 * Robolectric tests of the swipe screen that MainActivity shows once a user with an id is saved.
 * They run against the server that ServerTest provides. launch saves a user, and start re-runs
 * PeppersApplication.onCreate and builds a launcher MainActivity, so each test begins from what
 * the app would read off storage. The helpers read text, bitmaps and icon resource ids from views.
 * They also call the list's ItemTouchHelper callback directly instead of simulating touches. The
 * assertions cover card contents, drag labels, what reaches the server's swipe endpoint and the
 * analytics log, and the dialogs that lead to MembersActivity.
 */
package com.teltetec.peppers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseFragmentTest extends ServerTest {

    /** A saved user with this id, as the app finds it at start, then the launcher's MainActivity. */
    private MainActivity launch(String id) {
        // commit writes synchronously, so the value is stored before onCreate reads the
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences(PeppersApplication.USER_FILE, Context.MODE_PRIVATE)
                .edit().putString("main_user", User.serialize(new User(id))).commit();
        return start();
    }

    private ActivityController<MainActivity> main;

    /** The app starts again with what it has saved, then the launcher's MainActivity. */
    private MainActivity start() {
        ((PeppersApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Assigned after onCreate and before the activity is built, so every request the screen
        // makes goes to the test server.
        PeppersApplication.SERVER_URL = server.url();
        // setup runs the activity through create, start, resume and visible, so the fragment is
        // attached and laid out before the test looks.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return main.get();
    }

    /** The fragment's swipe callback, held by the ItemTouchHelper attached to the list. */
    private ItemTouchHelper.Callback swiper(RecyclerView list) throws Exception {
        // ItemTouchHelper is itself an ItemDecoration, so reading its private mCallback by
        // reflection reaches the fragment's callback. This assumes the helper is decoration 0.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
    }

    private void swipe(RecyclerView list, int direction) throws Exception {
        // Swipes the top card through the callback, then lets 500 ms of posted main-thread work
        // run before the caller asserts.
        swiper(list).onSwiped(list.findViewHolderForAdapterPosition(0), direction);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String get(String path) throws Exception {
        // The delimiter \A makes next() return the whole body as one token; an empty body would
        // throw NoSuchElementException.
        return new Scanner(new URL(server.url() + path).openStream()).useDelimiter("\\A").next();
    }

    private String post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        // setDoOutput makes HttpURLConnection send a POST, and the JSON is written as the request
        // body.
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // Returns null for no drawable or a non-bitmap drawable, which the tests treat as no
        // picture loaded.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static int icon(View activity, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons are
        // compared by their R.drawable id.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertDialogOpensMembers(MainActivity activity, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's work runs before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MembersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardsShowGroupsAndMembersAndUpSwipeKeepsTheCard() throws Exception {
        // The group response is held until the observer below is registered, so it sees every
        // insertion.
        server.hold("swipe_groups");
        MainActivity activity = launch("3");
        View screen = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.choose_recycler_view);
        List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Records only the start of each insertion; [0, 1] means two insert notifications,
                // at position 0 and then at 1.
                inserted.add(positionStart);
            }
        });
        server.release();
        // Waits until the top card is laid out and both its group picture and its second member's
        // picture have loaded.
        waitFor(() -> list.getChildCount() == 1 && bitmap(list.getChildAt(0).findViewById(R.id.choose_group_image)) != null
                && bitmap(((ViewGroup) list.getChildAt(0).findViewById(R.id.choose_group_members)).getChildAt(1)) != null);
        View card = list.getChildAt(0);
        // Only the top card is a child of the list, although the adapter holds both groups.
        assertEquals("[0, 1]", inserted.toString());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Board gamers", text(card, R.id.choose_group_name));
        assertEquals("Looking for a fourth player.", text(card, R.id.choose_group_description));
        ViewGroup members = card.findViewById(R.id.choose_group_members);
        assertEquals(2, members.getChildCount());
        assertTrue(bitmap(members.getChildAt(0)) != null);
        assertEquals(View.GONE, screen.findViewById(R.id.choose_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.choose_swipe_hand).getVisibility());
        assertEquals(R.drawable.ic_chat_bubble_white_24dp, icon(screen, R.id.choose_chat));
        assertEquals(R.drawable.ic_settings_white_24dp, icon(screen, R.id.choose_settings));

        ImageView picture = card.findViewById(R.id.choose_group_image);
        Bitmap groupPicture = bitmap(picture);
        // Tapping the first member shows that member's name, age, description and picture on the
        // card; tapping the picture switches back to the group.
        members.getChildAt(0).performClick();
        // Computed at run time, so the expected age follows the current day.
        int age = Period.between(LocalDate.parse("1992-05-09"), LocalDate.now()).getYears();
        assertEquals("Dave, " + age, text(card, R.id.choose_group_name));
        assertEquals("Board games and mountains.", text(card, R.id.choose_group_description));
        assertTrue(bitmap(picture) != null);
        assertNotSame(groupPicture, bitmap(picture));
        picture.performClick();
        assertEquals("Board gamers", text(card, R.id.choose_group_name));
        assertEquals("Looking for a fourth player.", text(card, R.id.choose_group_description));

        // Dragging shows the label of the direction that leads: left pass, right friendship, up meet, down date.
        ItemTouchHelper.Callback swiper = swiper(list);
        Canvas canvas = new Canvas();
        int[] labels = {R.id.choose_pass, R.id.choose_friendship, R.id.choose_meet, R.id.choose_date};
        float[][] drags = {{-30, 10}, {30, -10}, {10, -30}, {-10, 30}};
        // A zero offset is drawn first. Then each drag is drawn, and only the matching label may
        // be visible. The larger axis picks the label: {-30, 10} leans left, which is pass, and
        // {10, -30} leans up, which is meet.
        swiper.onChildDraw(canvas, list, list.getChildViewHolder(card), 0, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        for (int i = 0; i < labels.length; i++) {
            swiper.onChildDraw(canvas, list, list.getChildViewHolder(card), drags[i][0], drags[i][1], ItemTouchHelper.ACTION_STATE_SWIPE, true);
            for (int label : labels) {
                assertEquals(label == labels[i], screen.findViewById(label).getVisibility() == View.VISIBLE);
            }
        }

        // An up swipe keeps both cards and the same top card, hides the meet label, posts nothing
        // to the swipe endpoint and logs swipe_up.
        swipe(list, ItemTouchHelper.UP);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Board gamers", text(list.getChildAt(0), R.id.choose_group_name));
        assertEquals(View.GONE, screen.findViewById(R.id.choose_meet).getVisibility());
        assertTrue(server.swipes().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent swipe_up")));
    }

    @Test
    public void leavingBeforeTheGroupsArriveKeepsTheAppUp() throws Exception {
        server.hold("swipe_groups");
        RecyclerView list = launch("3").findViewById(R.id.choose_recycler_view);
        // The activity is destroyed while the response is held. Releasing it afterwards checks
        // that the late response still fills the adapter without bringing the app down.
        main.pause().stop().destroy();
        server.release();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void groupsWithoutMembersOrWithPicturesThatAreNoImagesGetCards() throws Exception {
        // Erin has swiped the seeded groups; then a group that nobody is in yet, and one whose
        // group and member pictures lead to pages that are no images.
        post("swipe/", "{\"user\":\"3\",\"group\":\"12\",\"action\":\"pass\"}");
        post("swipe/", "{\"user\":\"3\",\"group\":\"13\",\"action\":\"pass\"}");
        post("group/", "{\"title\":\"New\",\"media\":\"" + server.url() + "picture/new.png\",\"members\":[]}");
        // Gus's media, and the group's media below, point at user pages that return JSON rather
        // than image data.
        String gus = new JSONObject(post("user/", "{\"first_name\":\"Gus\",\"media\":\"" + server.url() + "user/2/\"}")).getString("id");
        post("group/", "{\"title\":\"Pages\",\"media\":\"" + server.url() + "user/1/\",\"members\":[\"" + gus + "\"]}");
        MainActivity activity = launch("3");
        RecyclerView list = activity.findViewById(R.id.choose_recycler_view);
        waitFor(() -> list.getChildCount() == 1 && bitmap(list.getChildAt(0).findViewById(R.id.choose_group_image)) != null);
        assertEquals("New", text(list.getChildAt(0), R.id.choose_group_name));
        // The group with an empty member list still gets a card, with no member views.
        assertEquals(0, ((ViewGroup) list.getChildAt(0).findViewById(R.id.choose_group_members)).getChildCount());

        swipe(list, ItemTouchHelper.LEFT);
        // Waits until both non-image pages have been fetched, then sleeps and idles so the failed
        // loads can post their results to the card.
        waitFor(() -> server.requests().contains("GET /user/1/") && server.requests().contains("GET /user/2/"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pages", text(list.getChildAt(0), R.id.choose_group_name));
        // The group picture stays null because the page cannot be decoded, while Gus still gets
        // one member view.
        assertNull(bitmap(list.getChildAt(0).findViewById(R.id.choose_group_image)));
        assertEquals(1, ((ViewGroup) list.getChildAt(0).findViewById(R.id.choose_group_members)).getChildCount());
    }

    @Test
    public void restartBringsBackTheSavedGroupsBeforeTheSwipeScreenUsesThem() throws Exception {
        // As a sign-in leaves them: Carol and her groups from the server, saved.
        PeppersApplication.user = User.deserialize(get("user/1/"));
        PeppersApplication.groups = Group.deserializeArrayList(get("user_groups/1/"));
        PeppersApplication.saveUser();
        PeppersApplication.saveGroups();
        // The in-memory list is emptied, so the two groups found after start can only come from
        // the saved copy.
        PeppersApplication.groups = new ArrayList<>();
        MainActivity activity = start();
        assertEquals(2, PeppersApplication.groups.size());
        RecyclerView list = activity.findViewById(R.id.choose_recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        swipe(list, ItemTouchHelper.LEFT);
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.choose_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Waits for the app's group download to finish and idles, so the settings list count is
        // checked after the download.
        waitFor(() -> PeppersApplication.groupsDownloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((RecyclerView) settings.findViewById(R.id.groups_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void leftAndRightSwipesReachTheServerUntilNoCardIsLeft() throws Exception {
        MainActivity activity = launch("3");
        View screen = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.choose_recycler_view);
        waitFor(() -> list.getChildCount() == 1);

        swipe(list, ItemTouchHelper.LEFT);
        // The left swipe removes the first card, and Hikers moves to the top.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hikers", text(list.getChildAt(0), R.id.choose_group_name));
        swipe(list, ItemTouchHelper.RIGHT);
        // No card remains after the right swipe. The server records the left swipe as pass and the
        // right swipe as chat.
        assertEquals(0, list.getChildCount());
        waitFor(() -> server.swipes().size() == 2);
        assertEquals("[{\"user\":\"3\",\"group\":\"12\",\"action\":\"pass\"}, {\"user\":\"3\",\"group\":\"13\",\"action\":\"chat\"}]",
                server.swipes().toString());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent swipe_left")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent swipe_right")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.choose_empty).getVisibility());
        assertEquals(R.drawable.ic_chat_bubble_black_24dp, icon(screen, R.id.choose_chat));
        assertEquals(R.drawable.ic_settings_black_24dp, icon(screen, R.id.choose_settings));
        // With no cards left, the dialog asks for a new group, and its positive button opens
        // MembersActivity.
        assertDialogOpensMembers(activity, R.string.create_group_message);

        // Next start: the server has no group left for this user.
        MainActivity again = launch("3");
        View next = again.getWindow().getDecorView();
        waitFor(() -> next.findViewById(R.id.choose_progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, next.findViewById(R.id.choose_empty).getVisibility());
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.choose_recycler_view)).getAdapter().getItemCount());

        // Without a user id the screen asks to form a group first.
        PeppersApplication.user = new User();
        // With a user who has no id, showing the choose screen brings the on-boarding dialog,
        // which also leads to MembersActivity.
        again.fromLoginToMatchFragment();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertDialogOpensMembers(again, R.string.on_boarding_message);
    }
}
