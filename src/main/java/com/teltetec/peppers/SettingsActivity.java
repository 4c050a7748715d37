/*
 * Settings screen with two fragment slots, the profile above the groups, and a floating button
 * that toggles ProfileFragment's edit mode through its static methods. displayMoreOptions confirms
 * a group deletion. It asks the server to delete, removes the local copy, saves, and then swaps in
 * a new GroupListFragment.
 */
package com.teltetec.peppers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Hosts the profile and the user's group list. The floating button switches profile editing on
 * and off.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "Settings Activity";
    /**
     * Tracks whether the last button tap turned editing on; it starts false and is not saved, so
     * it resets with the activity.
     */
    private Boolean editing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Only on first creation; a recreated activity gets both fragments back from the
        // FragmentManager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_profile, new ProfileFragment())
                    .add(R.id.settings_groups, new GroupListFragment())
                    .commit();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.settings_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editing) {
                    ProfileFragment.fabDisableEditProfile();
                } else {
                    // Turning editing on passes the tapped button; turning it off needs no view.
                    ProfileFragment.fabEditProfile(view);
                }
                // Flipped after the call, so the next tap does the opposite.
                editing = !editing;
            }
        });
    }

    /**
     * Offers to delete the group. The list is rebuilt from PeppersApplication.groups afterwards.
     */
    public void displayMoreOptions(final String groupId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // There is only a positive button; dismissing the dialog changes nothing.
        builder.setTitle(R.string.delete_group_title)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Group.deleteGroupFromServer(groupId);
                        // Removes the group from memory before saving, so the stored groups match
                        // the in-memory list.
                        PeppersApplication.removeGroup(groupId);
                        PeppersApplication.saveGroups();
                        // A new fragment rebuilds the list from the updated
                        // PeppersApplication.groups.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings_groups, new GroupListFragment())
                                .commit();
                    }
                });
        builder.create().show();
    }
}
