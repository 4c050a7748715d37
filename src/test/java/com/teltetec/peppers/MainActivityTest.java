/*
 * Checks which screen MainActivity opens at launch: the login button on a fresh install, and the
 * choose screen once a serialized user is stored under main_user.
 */
package com.teltetec.peppers;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class MainActivityTest extends ServerTest {

    private MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void freshInstallShowsLoginAndSavedUserShowsChoose() throws Exception {
        MainActivity login = launch();
        assertNotNull(login.findViewById(R.id.login_button));
        assertNull(login.findViewById(R.id.choose_recycler_view));

        // commit writes synchronously, so the user is stored before the application's onCreate
        // runs again and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(PeppersApplication.USER_FILE, Context.MODE_PRIVATE)
                .edit().putString("main_user", User.serialize(new User("1"))).commit();
        ((PeppersApplication) RuntimeEnvironment.getApplication()).onCreate();
        // SERVER_URL is assigned again after onCreate so later requests still reach the stub
        // server.
        PeppersApplication.SERVER_URL = server.url();

        MainActivity choose = launch();
        assertNotNull(choose.findViewById(R.id.choose_recycler_view));
        assertNull(choose.findViewById(R.id.login_button));
    }
}
