/*
 * Shows a grid of Facebook friends whom the server recognises, and lets a tap move each one into
 * or out of the group. Each friend from the Graph list triggers one server lookup. Each anonymous
 * User adds itself to friends when found, and that list backs FriendListAdapter. The next button
 * stores the group in PeppersApplication.groups in place of any entry with the same id, then opens
 * GroupSettingsActivity with that id and closes this screen.
 */
package com.teltetec.peppers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the members of a group among the user's Facebook friends who are Peppers users. Edits the
 * "group" extra, or a new group that holds the signed-in user.
 */
public class MembersActivity extends AppCompatActivity {
    private static final String TAG = "Members Activity";
    private Group group;
    /**
     * The list the grid shows; it grows only in lookup callbacks, in the order the responses
     * arrive rather than Graph order.
     */
    private ArrayList<User> friends = new ArrayList<>();
    private FriendListAdapter friendListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);

        group = getIntent().getParcelableExtra("group");
        if (group == null) {
            group = new Group();
            // The signed-in user is a member from the start, before any friend is picked.
            group.addMember(PeppersApplication.user);
        }

        GridView friendList = (GridView) findViewById(R.id.members_list);
        friendListAdapter = new FriendListAdapter();
        friendList.setAdapter(friendListAdapter);
        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User friend = friends.get(position);
                // Membership is judged by id. The index found here is used to remove from
                // getAllMembers, so this relies on getAllMembersId listing members in that same
                // order.
                int index = Arrays.asList(group.getAllMembersId()).indexOf(friend.getId());
                if (index < 0) {
                    group.addMember(friend);
                } else {
                    group.getAllMembers().remove(index);
                }
                // Redraws so the tapped picture's fade follows its new membership.
                friendListAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.members_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing by id first keeps an edited group from appearing twice; a new group is
                // simply added.
                PeppersApplication.removeGroup(group.getId());
                PeppersApplication.groups.add(group);
                Intent intent = new Intent(MembersActivity.this, GroupSettingsActivity.class);
                intent.putExtra("group_id", group.getId());
                startActivity(intent);
                // Finishing here means Back from GroupSettingsActivity does not return to this
                // picker.
                finish();
            }
        });

        getFriends();
    }

    /**
     * Each Facebook friend is looked up on the server and listed once found there.
     */
    private void getFriends() {
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends",
                new Bundle(), HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // With no JSON body no lookup starts, and the grid stays empty.
                if (response.getJSONObject() == null) return;
                try {
                    JSONArray data = response.getJSONObject().getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        // One anonymous User per friend. responseCallback adds it once the server
                        // has found it, and downloadEnded redraws so its fetched picture appears.
                        new User() {
                            @Override
                            public void responseCallback(JSONObject json) {
                                friends.add(this);
                                friendListAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void downloadEnded() {
                                // Posted to the UI thread because the adapter must only be
                                // notified there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        friendListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }.getUserByFacebookIdFromServer(data.getJSONObject(i).getString("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Shows each friend's picture; friends outside the group are faded.
     */
    class FriendListAdapter extends ArrayAdapter<User> {

        public FriendListAdapter() {
            // Passing friends ties the adapter's count to that list, so notifyDataSetChanged picks
            // up every addition.
            super(MembersActivity.this, R.layout.item_members, friends);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Reuses convertView when the grid offers one and inflates only new cells.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.item_members, parent, false);
            }

            User friend = friends.get(position);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.item_member_picture);
            imageView.setImageBitmap(friend.getPicture());
            imageView.setContentDescription(friend.getFullName());
            // Builds the id list for every cell, so each call costs time in proportion to the
            // group size.
            boolean member = Arrays.asList(group.getAllMembersId()).contains(friend.getId());
            // Members are shown at full opacity; everyone else is shown at 0.4.
            imageView.setAlpha(member ? 1f : 0.4f);

            return itemView;
        }
    }
}
