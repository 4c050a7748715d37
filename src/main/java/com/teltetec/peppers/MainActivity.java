/*
 * Launcher activity that creates the Facebook CallbackManager and the FirebaseAuth instance in
 * public static fields that other classes can reach. It then puts the login or choose screen in
 * the content frame. fromLoginToMatchFragment later swaps in ChooseFragment.
 */
package com.teltetec.peppers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.CallbackManager;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The launcher. Shows LoginFragment until the user has an id, and ChooseFragment after that.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "Main Activity";

    /**
     * Reassigned on every onCreate, so a recreated activity replaces the previous instance.
     */
    public static CallbackManager callbackManager;
    public static FirebaseAuth mFirebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // After recreation the FragmentManager restores the fragment it had, so adding another
        // here would stack a second one.
        if (savedInstanceState == null) {
            Fragment fragment;
            // A null user, a null id and an empty id all lead to the login screen.
            if (PeppersApplication.user == null || PeppersApplication.user.getId() == null || PeppersApplication.user.getId().isEmpty()) {
                fragment = new LoginFragment();
            } else {
                fragment = new ChooseFragment();
            }
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public void fromLoginToMatchFragment() {
        // replace removes the fragment in android.R.id.content, and with no addToBackStack, Back
        // does not return to it.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ChooseFragment()).commit();
    }

    /**
     * Bound from fragment_choose's settings button (android:onClick).
     */
    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
