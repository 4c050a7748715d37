/*
 * Starts the Firebase services and the error logger directly and checks their effects: the token
 * registered with the stub server, the topic subscription and message contents in the log, and an
 * error report carrying the current user's id. The last test checks that ImageFragment shows a
 * bitmap set before its view exists.
 */
package com.teltetec.peppers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

public class ServicesTest extends ServerTest {

    private String logged(String tag) {
        StringBuilder all = new StringBuilder();
        // Joins every message under the tag, one per line, so a check can search all of it and
        // print it whole when it fails.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) all.append(item.msg).append('\n');
        return all.toString();
    }

    @Test
    public void tokenRefreshRegistersWithServerAndSubscribes() throws Exception {
        // Starting the instance-id service with an empty intent runs its refresh handling.
        Robolectric.buildService(PeppersInstanceIDService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> !server.registrations().isEmpty());
        // The registered token must equal the one FirebaseInstanceId reports now.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                server.registrations().get(0).get("token").getAsString());
        assertTrue(logged("FirebaseMessaging").contains("subscribeToTopic peppers_topic"));
    }

    @Test
    public void messageIsLogged() {
        // The extras use the keys of an FCM push: message id, notification title and body, and one
        // data field, group.
        Intent push = new Intent().putExtra("google.message_id", "m42")
                .putExtra("gcm.notification.title", "Hi").putExtra("gcm.notification.body", "Match!")
                .putExtra("group", "11");
        Robolectric.buildService(PeppersMessagingService.class, push).create().startCommand(0, 1);
        String log = logged("Messaging Service");
        // The whole log is passed as the failure message, so a failure shows what was logged
        // instead.
        assertTrue(log, log.contains("FCM Message Id: m42"));
        assertTrue(log, log.contains("title=Hi, body=Match!"));
        assertTrue(log, log.contains("FCM Data Message: {group=11}"));
    }

    @Test
    public void logErrorReachesServer() throws Exception {
        // The report must name the signed-in user's id, "2".
        PeppersApplication.user = new User("2");
        PeppersApplication.logError("Tag", "boom");
        waitFor(() -> !server.logs().isEmpty());
        JsonObject log = server.logs().get(0);
        assertEquals("Tag", log.get("tag").getAsString());
        assertEquals("boom", log.get("message").getAsString());
        assertEquals("2", log.get("user").getAsString());
    }

    @Test
    public void imageFragmentShowsBitmapGivenBeforeItsView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ImageFragment fragment = new ImageFragment();
        // The bitmap is set before the fragment is added. commitNow creates the view
        // synchronously, so it can be read on the next line.
        fragment.setBitmapImage(bitmap);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ImageView view = (ImageView) fragment.getView().findViewById(R.id.image_view);
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
