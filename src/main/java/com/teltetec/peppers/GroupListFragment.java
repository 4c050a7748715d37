/*
 * Shows the user's groups in a RecyclerView backed by the shared PeppersApplication.groups list.
 * Tapping a row opens GroupSettingsActivity for that group, and the more button hands the group id
 * to the host activity. Groups are fetched from the server at most once per successful download,
 * then added to the adapter and saved. The empty label hides as soon as there is at least one
 * group.
 */
package com.teltetec.peppers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class GroupListFragment extends Fragment {

    private static final String TAG = "Group List Fragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView;
        fragmentView = inflater.inflate(R.layout.fragment_groups, container, false);

        RecyclerView groupList = (RecyclerView) fragmentView.findViewById(R.id.groups_recycler_view);
        groupList.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        groupList.setLayoutManager(mLayoutManager);

        // The adapter uses the shared application list, so groups added or removed elsewhere
        // appear after notifyDataSetChanged.
        GroupListRecyclerAdapter mRecyclerAdapter = new GroupListRecyclerAdapter(getContext(), PeppersApplication.groups, new RecyclerViewClickListener() {
            @Override
            public void recyclerViewListClicked(View v, Group group) {

                Intent settingsActivity = new Intent(getActivity(), GroupSettingsActivity.class);
                settingsActivity.putExtra("group_id", group.getId());
                startActivity(settingsActivity);
            }
        }) {
            @Override
            public void moreClicked(String groupId) {
                ((SettingsActivity) getActivity()).displayMoreOptions(groupId);
            }
        };
        groupList.setAdapter(mRecyclerAdapter);

        final TextView empty = (TextView) fragmentView.findViewById(R.id.group_list_empty);
        // Cached groups hide the empty label at once, without waiting for the server.
        if(! PeppersApplication.groups.isEmpty() && empty != null){
            empty.setVisibility(View.GONE);
        }

        getGroupsFromServer(mRecyclerAdapter, empty);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A group deleted from its settings screen leaves the list when the user comes back.
        ((RecyclerView) getView().findViewById(R.id.groups_recycler_view)).getAdapter().notifyDataSetChanged();
    }

    public void getGroupsFromServer(final GroupListRecyclerAdapter mAdapter, final TextView empty) {
        // Skipped once a download has succeeded, and also when no user is signed in, because the
        // URL needs the user id.
        if(!PeppersApplication.groupsDownloaded && PeppersApplication.user != null) {
            String url = PeppersApplication.SERVER_URL + "user_groups/" + PeppersApplication.user.getId() + "/";

            JsonArrayRequest groupsRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // Set even for an empty reply, so a user with no groups does not trigger the
                    // request again.
                    PeppersApplication.groupsDownloaded = true;
                    if(response.length() > 0) {
                        // The new groups go into the adapter and then are saved by saveGroups;
                        // with an empty reply the empty label stays visible.
                        mAdapter.addItems(Group.deserializeArrayList(response.toString()));
                        empty.setVisibility(View.GONE);

                        PeppersApplication.saveGroups();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            PeppersApplication.requestQueue.add(groupsRequest);
        }
    }
}
