/*
 * Tests the User and Group models on their own. It covers Parcelable round trips through a real
 * Intent, age derived from a birthday, the Gson adapters against the server's JSON, the calls that
 * load and create users on the server, and lookup and removal in the static group list of
 * PeppersApplication.
 */
package com.teltetec.peppers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class ModelTest extends ServerTest {

    /** As GroupSettingsActivity.editMembers hands it to MembersActivity, through a real parcel. */
    private static <T extends Parcelable> T viaIntent(T value) {
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("group", value).writeToParcel(parcel, 0);
        // Rewinding to position 0 makes the read start where writing began. Without it, reading
        // would begin at the end of the data.
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back.getParcelableExtra("group");
    }

    @Test
    public void parcelRoundTripsKeepEveryField() {
        // Most fields get distinct values, so a field swapped or dropped by the parcel code
        // changes the serialized form.
        User ann = new User("7", "Ann", "Lee", "2000-01-02", "f", "a.png", "99", "here", "hi", true, false, null, true, 20, 30);
        ann.setPicture(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        ann.setPictures_url(new ArrayList<>(Arrays.asList("p1", "p2")));
        User user = viaIntent(ann);
        // The serialized JSON compares the plain fields at once. The picture URL list and the
        // bitmap get their own checks.
        assertEquals(User.serialize(ann), User.serialize(user));
        assertEquals(ann.getPictures_url(), user.getPictures_url());
        assertEquals(4, user.getPicture().getWidth());

        // Ann is a member, so her full data must also survive inside the group's parcel.
        Group group = new Group("11", "Girls night", "g.png", new ArrayList<>(Arrays.asList(ann, new User("3"))), "about", null);
        group.setPicture(Bitmap.createBitmap(5, 2, Bitmap.Config.ARGB_8888));
        Group back = viaIntent(group);
        assertEquals(Group.serialize(group), Group.serialize(back));
        assertEquals(User.serialize(ann), User.serialize(back.getAllMembers().get(0)));
        assertEquals(5, back.getPicture().getWidth());
    }

    @Test
    public void ageFromBirthday() throws Exception {
        LocalDate today = new LocalDate();
        // A birthday 24 years ago today gives "24". One day later gives "23", because that
        // birthday has not yet come this year.
        assertEquals("24", new User("", today.minusYears(24).toString(), "", "", "").getAge());
        assertEquals("23", new User("", today.minusYears(24).plusDays(1).toString(), "", "", "").getAge());
        // A user with no birthday reports "empty".
        assertEquals("empty", new User().getAge());
    }

    @Test
    public void adaptersSpeakServerJsonAndRefusePictureUrl() throws Exception {
        // The raw answer for user 1's groups is read directly, so Group's parser sees exactly the
        // server's JSON.
        String answer = new String(new URL(server.url() + "user_groups/1/").openStream().readAllBytes(), "UTF-8");
        ArrayList<Group> groups = Group.deserializeArrayList(answer);
        // Comparing parsed JSON trees ignores key order and spacing, so the round trip must give
        // back groups 11 and 13 field for field.
        assertEquals(JsonParser.parseString("[" + server.group("11") + "," + server.group("13") + "]"),
                JsonParser.parseString(Group.serializeArrayList(groups)));
        User carol = groups.get(0).getAllMembers().get(0);
        assertEquals(server.user("1"), JsonParser.parseString(User.serialize(carol)));

        JsonObject oldUser = server.user("1");
        // A picture_url field must make both the User and Group parsers throw rather than skip it.
        oldUser.addProperty("picture_url", "x");
        assertThrows(JsonParseException.class, () -> User.deserialize(oldUser.toString()));
        JsonObject oldGroup = JsonParser.parseString(answer).getAsJsonArray().get(0).getAsJsonObject();
        oldGroup.addProperty("picture_url", "x");
        assertThrows(JsonParseException.class, () -> Group.deserialize(oldGroup.toString()));
    }

    @Test
    public void userFromServer() throws Exception {
        User carol = User.getUserFromServer("1");
        // getUserFromServer returns before the answer arrives and fills the user in later, hence
        // the wait on the first name.
        waitFor(() -> "Carol".equals(carol.getFirstName()));
        assertEquals("1003", carol.getFacebookId());
    }

    @Test
    public void createUserOnServerTakesNewId() throws Exception {
        User zed = new User();
        zed.createUserOnServer(new JSONObject().put("first_name", "Zed"));
        // The id is empty until the server's answer to the create call is applied.
        waitFor(() -> !zed.getId().isEmpty());
        assertEquals("Zed", server.user(zed.getId()).get("first_name").getAsString());
    }

    @Test
    public void getGroupByIdAndRemoveEveryGroupWithId() {
        Group first = new Group("11"), other = new Group("12");
        // Two groups share id "11". Lookup returns the first one added, and removeGroup takes out
        // both.
        PeppersApplication.groups.addAll(Arrays.asList(first, other, new Group("11")));
        assertSame(first, PeppersApplication.getGroupById("11"));
        PeppersApplication.removeGroup("11");
        assertEquals(Arrays.asList(other), PeppersApplication.groups);
        assertNull(PeppersApplication.getGroupById("11"));
    }
}
