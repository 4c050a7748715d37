/*
 * Shows the user a stack of groups as cards that are swiped one at a time, and reports each
 * decision to the server. onCreateView builds the views and the adapter over the swipeGroups list,
 * and attaches the swipe handling. onStart and the emptying of the stack both call
 * getGroupsFromServer, whose flag lets only one download run and none after a success. While a
 * card is dragged, onChildDraw shows one of four direction labels. onSwiped then sends "pass" or
 * "chat", or puts the card back, and hides the labels.
 */
package com.teltetec.peppers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseFragment extends Fragment {
    private final String TAG = "Choose Fragment";

    private ChooseRecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private ArrayList<Group> swipeGroups;

    private View fragmentView;

    private TextView meet;
    private TextView date;
    private TextView pass;
    private TextView friendship;

    /**
     * Static, so every instance of this class shares it. It is set when a swipe completes and
     * cleared once a drag is back at its start, so labels stay hidden as a card flies off.
     */
    public static Boolean swiped = false;
    /**
     * Set before the request is sent and cleared only on a network error. It both blocks a second
     * parallel download and stops any download after a success.
     */
    private Boolean groupsDownloaded = false;

    private ImageButton chat;

    private AlertDialog popup;

    private TextView empty;

    private ImageButton settings;

    private ImageView swipe;

    /**
     * Lets the hand hint be shown only for the first download that returns groups.
     */
    private Boolean firstSwipe = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_choose, container, false);

        meet = (TextView) fragmentView.findViewById(R.id.choose_meet);
        date = (TextView) fragmentView.findViewById(R.id.choose_date);
        pass = (TextView) fragmentView.findViewById(R.id.choose_pass);
        friendship = (TextView) fragmentView.findViewById(R.id.choose_friendship);

        chat = (ImageButton) fragmentView.findViewById(R.id.choose_chat);

        swipe = (ImageView) fragmentView.findViewById(R.id.choose_swipe_hand);

        settings = (ImageButton) fragmentView.findViewById(R.id.choose_settings);

        // The hand hint hides itself 3000 ms after the view is created, whatever the user does.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipe.setVisibility(View.GONE);
            }
        }, 3000);

        swipeGroups = new ArrayList<>();

        mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.choose_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Vertical scrolling is turned off, so vertical drags reach the ItemTouchHelper as up and
        // down swipes instead of moving the list.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter keeps this same list object, so swipeGroups.isEmpty() in onStart reflects
        // the cards the adapter holds.
        mAdapter = new ChooseRecyclerAdapter(swipeGroups);
        mAdapter.notifyDataSetChanged();
        initSwipe();
        mRecyclerView.setAdapter(mAdapter);

        empty = (TextView) fragmentView.findViewById(R.id.choose_empty);
        empty.setVisibility(View.GONE);

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The chat and settings icons are black while no card is shown and white once cards are on
        // screen. onSwiped and the download response switch them the same way.
        if(swipeGroups.isEmpty()) {
            chat.setImageResource(R.drawable.ic_chat_bubble_black_24dp);
            settings.setImageResource(R.drawable.ic_settings_black_24dp);
            swipe.setVisibility(View.INVISIBLE);
        }else{
            chat.setImageResource(R.drawable.ic_chat_bubble_white_24dp);
            settings.setImageResource(R.drawable.ic_settings_white_24dp);
        }

        // This refetches on a later start only after a request has failed, because groupsDownloaded
        // is set when the request is sent and cleared in the error handler.
        getGroupsFromServer();
    }

    public void displayPopup(){
        // The dialog is built on first use and then reused, so later calls only show it again.
        if(popup == null) {
            AlertDialog.Builder popupBuilder = new AlertDialog.Builder(getActivity());
            popupBuilder.setTitle(R.string.create_group_title).setMessage(R.string.create_group_message);
            popupBuilder.setPositiveButton(R.string.create_group_action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(getActivity(), MembersActivity.class));
                }
            });

            popup = popupBuilder.create();
        }

        popup.show();
    }

    /**
     * Posts a JSON body with the user id, the group id and the action ("pass" or "chat"). Both
     * listeners are empty, so the reply and any error are ignored. If a put throws, the body is
     * sent without the remaining fields.
     */
    private void sendSwipeToServer(String groupId, String action){
        JSONObject swipe = new JSONObject();
        try {
            swipe.put("user", PeppersApplication.user.getId());
            swipe.put("group", groupId);
            swipe.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = PeppersApplication.SERVER_URL + "swipe/";

        JsonObjectRequest swipeRequest = new JsonObjectRequest(Request.Method.POST, url, swipe, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        PeppersApplication.requestQueue.add(swipeRequest);
    }

    private void initSwipe() {
        // A drag direction of 0 turns off reordering, which onMove backs up by returning false.
        // All four swipe directions are enabled.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read before the adapter changes, because every branch below
                // removes or inserts at it.
                int position = viewHolder.getAdapterPosition();

                swipe.setVisibility(View.GONE);

                if(direction == ItemTouchHelper.LEFT) {
                    sendSwipeToServer(mAdapter.getItem(position).getId(), "pass");
                    mAdapter.removeItem(position);
                    PeppersApplication.mFirebaseAnalytics.logEvent(getString(R.string.firebase_swipe_left), null);
                }else if(direction == ItemTouchHelper.RIGHT){
                    sendSwipeToServer(mAdapter.getItem(position).getId(), "chat");
                    mAdapter.removeItem(position);
                    PeppersApplication.mFirebaseAnalytics.logEvent(getString(R.string.firebase_swipe_right), null);
                }else if(direction == ItemTouchHelper.UP){
                    // UP and DOWN leave the list as it was. With A at 0 in [A, B], adding A at 1
                    // gives [A, A, B], and removing 0 gives [A, B]. The card comes back without
                    // anything being sent to the server.
                    mAdapter.addItem(position + 1, mAdapter.getItem(position));
                    mAdapter.removeItem(position);
                    PeppersApplication.mFirebaseAnalytics.logEvent(getString(R.string.firebase_swipe_up), null);
                }else if(direction == ItemTouchHelper.DOWN){
                    mAdapter.addItem(position + 1, mAdapter.getItem(position));
                    mAdapter.removeItem(position);
                    PeppersApplication.mFirebaseAnalytics.logEvent(getString(R.string.firebase_swipe_down), null);
                }

                // The labels are hidden here and kept hidden by onChildDraw until the drag state
                // returns to the origin.
                swiped = true;
                date.setVisibility(View.GONE);
                meet.setVisibility(View.GONE);
                pass.setVisibility(View.GONE);
                friendship.setVisibility(View.GONE);

                // When the last card is gone, the empty view is shown and a refetch is tried. That
                // refetch returns at once if an earlier download succeeded or is still on its way.
                if(mAdapter.isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                    swipe.setVisibility(View.INVISIBLE);
                    getGroupsFromServer();
                    chat.setImageResource(R.drawable.ic_chat_bubble_black_24dp);
                    settings.setImageResource(R.drawable.ic_settings_black_24dp);
                }
                // PeppersApplication.groups is checked on every swipe, separately from the card
                // stack. If it is empty, the dialog that leads to MembersActivity is shown.
                if(PeppersApplication.groups.isEmpty()){
                    displayPopup();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // This is the squared distance from the start of the drag. Below 5 (about 2.2
                    // px away), labels may be shown again even just after a swipe.
                    final float mod = dX*dX + dY*dY;
                    if(!swiped || mod < 5) {
                        // The comparisons split the plane along both diagonals. Screen y grows
                        // downward. For dY > |dX| the drag is mostly down and shows date. For dX >
                        // |dY| it is right and shows friendship, and for -dY > |dX| it is up and
                        // shows meet. Otherwise it is left and shows pass. For example, dX = -30
                        // and dY = 10 gives dY > dX but not dY > -dX, so pass.
                        if (dY > dX) {
                            if (dY > -dX) {
                                date.setVisibility(View.VISIBLE);
                                meet.setVisibility(View.GONE);
                                pass.setVisibility(View.GONE);
                                friendship.setVisibility(View.GONE);
                            } else {
                                pass.setVisibility(View.VISIBLE);
                                meet.setVisibility(View.GONE);
                                date.setVisibility(View.GONE);
                                friendship.setVisibility(View.GONE);
                            }
                        } else {
                            if (dY > -dX) {
                                pass.setVisibility(View.GONE);
                                meet.setVisibility(View.GONE);
                                date.setVisibility(View.GONE);
                                friendship.setVisibility(View.VISIBLE);
                            } else {
                                meet.setVisibility(View.VISIBLE);
                                pass.setVisibility(View.GONE);
                                date.setVisibility(View.GONE);
                                friendship.setVisibility(View.GONE);
                            }
                        }
                    }
                    // This runs after the choice above, so labels stay hidden while a swiped card
                    // is still moving even if a label was just chosen.
                    if(swiped){
                        date.setVisibility(View.GONE);
                        meet.setVisibility(View.GONE);
                        pass.setVisibility(View.GONE);
                        friendship.setVisibility(View.GONE);
                    }
                    // An exact zero offset means the card is back at rest. Only then is swiped
                    // cleared.
                    if(dX == 0f && dY == 0f) {
                        date.setVisibility(View.GONE);
                        meet.setVisibility(View.GONE);
                        pass.setVisibility(View.GONE);
                        friendship.setVisibility(View.GONE);
                        swiped = false;
                    }
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * After one successful download this never fetches again for the life of this fragment
     * instance, and while a download is on its way no second one starts.
     */
    public void getGroupsFromServer(){
        if(groupsDownloaded) return;

        // Without a user id, the onboarding dialog is shown and nothing is fetched.
        // groupsDownloaded stays false, so a later call tries again.
        if(PeppersApplication.user == null || PeppersApplication.user.getId().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.on_boarding_title)
                    .setMessage(R.string.on_boarding_message)
                    .setPositiveButton(R.string.create_group_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), MembersActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }
                    });
            AlertDialog onBoardingDialog = builder.create();
            onBoardingDialog.show();
            return;
        }

        String url = PeppersApplication.SERVER_URL + "swipe_groups/" + PeppersApplication.user.getId() + "/";
        // Set before the request is queued, so a call made while this one is in flight returns at
        // once.
        groupsDownloaded = true;

        JsonArrayRequest groupsRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                groupsDownloaded = true;
                // The progress bar is hidden only when the download succeeds. The error handler
                // leaves it as it was.
                fragmentView.findViewById(R.id.choose_progress_bar).setVisibility(View.GONE);
                int length = response.length();
                Group group;
                if(length == 0) {
                    empty.setVisibility(View.VISIBLE);
                    swipe.setVisibility(View.INVISIBLE);
                }else {
                    empty.setVisibility(View.INVISIBLE);
                    chat.setImageResource(R.drawable.ic_chat_bubble_white_24dp);
                    settings.setImageResource(R.drawable.ic_settings_white_24dp);
                    // The hand hint appears only on the first non-empty response. The handler in
                    // onCreateView has usually hidden it by then or will hide it.
                    if(firstSwipe) {
                        swipe.setVisibility(View.VISIBLE);
                        firstSwipe = false;
                    }
                }
                // Each array element is deserialized into a Group and appended at the end of the
                // stack, and the adapter announces every insert.
                for (int i = 0; i < length; i++) {
                    JSONObject jsonGroup = null;
                    try {
                        jsonGroup = response.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    group = Group.deserialize(jsonGroup);
                    mAdapter.addItem(group);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the flag allows the next onStart, or the emptying of the stack, to try
                // the download again.
                groupsDownloaded = false;
                Log.v(TAG, error.toString());
            }
        });
        PeppersApplication.requestQueue.add(groupsRequest);
    }
}
