/*
 * Runs sign-in with Facebook and links the result to this app's server and to Firebase.
 * onCreateView sets up a one-page onboarding pager, Firebase Analytics and the Facebook login
 * button, and a successful login looks up the server user by Facebook id. A found user is saved,
 * its groups are fetched, and the app moves to the match screen and signs into Firebase. A 404
 * instead fetches the Facebook profile, and createPeppersUser builds a new user after an age
 * check. The Facebook result reaches the callback only because onActivityResult forwards it to the
 * callbackManager shared through MainActivity.
 */
package com.teltetec.peppers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;

import java.text.ParseException;
import java.util.Arrays;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    private final String TAG = "Login Fragment";

    /**
     * Declaring fragmentView
     */
    private View fragmentView;

    //on boarding stuff
    private static final int NUM_PAGES = 1;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;


    // Store profile id here
    private String mFacebookId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login, container, false);
        final ProgressBar progress = (ProgressBar) fragmentView.findViewById(R.id.login_progress);
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) fragmentView.findViewById(R.id.on_boarding_pager);
        // The pages are fragments nested inside this one, so the child fragment manager holds
        // them.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Initialize Firebase Analytics
        initFirebaseAnalytics();

        // Used for buttons
        LoginButton loginButton = (LoginButton) fragmentView.findViewById(R.id.login_button);
        // "user_birthday" is needed because createPeppersUser reads the profile's birthday for the
        // age check.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "user_photos", "user_birthday"));
        // Tying the button to this fragment makes the login result arrive in this fragment's
        // onActivityResult, which hands it to the callback manager.
        loginButton.setFragment(this);

        // The same callbackManager is fed in onActivityResult; without that call none of these
        // three callbacks run.
        loginButton.registerCallback(MainActivity.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // Facebook is ready to go
                // Facebook log_in success Event
                PeppersApplication.mFirebaseAnalytics.logEvent(getString(R.string.firebase_facebook_login_success), null);

                progress.setVisibility(View.VISIBLE);

                // Kept in a field because createPeppersUser, which runs later in the Graph
                // callback, needs it.
                mFacebookId = loginResult.getAccessToken().getUserId();
                // Make GET request to server and check if the user is not found
                // If the user is not found we need to create a new user
                // Otherwise try to log
                PeppersApplication.user = new User(){
                    @Override
                    public void responseCallback(JSONObject json) {
                        Log.v(TAG, "response callback");
                        // User is logged, so save User to phone, get groups and go to next page
                        if(json.has("id")){
                            PeppersApplication.saveUser();
                            // The group download depends only on application-wide state, so it
                            // starts before the isAdded check and runs even if this fragment has
                            // been removed.
                            LoginFragment.this.getGroupsFromServer();
                            // The user may have left the sign-in screen before the server answered.
                            if (!isAdded()) return;
                            ((MainActivity) getActivity()).fromLoginToMatchFragment();

                            // For firebase authentication
                            firebaseLoginUsingFacebookToken(loginResult.getAccessToken());
                        }
                    }

                    @Override
                    public void errorCallback(VolleyError error) {
                        // Only a 404 means no server user exists for this Facebook id; other
                        // errors and responses without a status are dropped.
                        if(error != null && error.networkResponse != null && error.networkResponse.statusCode == 404){
                            // Facebook GraphAPI
                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // createPeppersUser needs getResources and getActivity, which
                                    // require the fragment to still be attached.
                                    if (response != null && isAdded()) {
                                        try {
                                            createPeppersUser(object);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            Bundle parameters = new Bundle();
                            // These fields match the keys createPeppersUser reads;
                            // picture.type(large) yields the nested picture.data.url path.
                            parameters.putString("fields", "id, first_name, last_name, birthday, email, gender, picture.type(large)");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                    }
                };
                // The anonymous User is stored in PeppersApplication.user before the lookup
                // starts, so getGroupsFromServer can read its id once the response arrives; its
                // two overrides receive the lookup's outcome.
                PeppersApplication.user.getUserByFacebookIdFromServer(mFacebookId);

            }

            @Override
            public void onCancel() {
                PeppersApplication.mFirebaseAnalytics.logEvent(getString(R.string.firebase_facebook_login_canceled), null);
            }

            @Override
            public void onError(FacebookException exception) {
                PeppersApplication.mFirebaseAnalytics.logEvent(getString(R.string.firebase_facebook_login_error), null);
            }
        });

        return fragmentView;
    }

    private void createPeppersUser(JSONObject facebookProfile) throws JSONException {
        LocalDate birthdayDate;
        // A single space is kept as the picture URL when the profile has no "picture" field.
        String picture_url = " ";

        if(facebookProfile.has("picture")){
            picture_url = facebookProfile.getJSONObject("picture").getJSONObject("data").getString("url");
        }

        DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
        // Birthdays arrive as MM/dd/yyyy and are stored through LocalDate's toString as
        // yyyy-MM-dd; a missing "birthday" key throws JSONException, which the Graph callback
        // catches, so no user is built.
        birthdayDate = fmt.parseLocalDate(facebookProfile.getString("birthday"));

        PeppersApplication.user = new User();
        PeppersApplication.user.setFacebookId(mFacebookId);
        PeppersApplication.user.setPictureURL(picture_url);
        PeppersApplication.user.setGender(facebookProfile.getString("gender"));
        PeppersApplication.user.setBirthday(birthdayDate.toString());
        PeppersApplication.user.setLastName(facebookProfile.getString("last_name"));
        PeppersApplication.user.setFirstName(facebookProfile.getString("first_name"));

        // -1 stays if getAge throws ParseException, which puts the user below any non-negative
        // minimum age and shows the underage dialog.
        int userAge = -1;

        try {
            userAge = Integer.valueOf(PeppersApplication.user.getAge());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The limit comes from the min_age integer resource; an underage user is never created on
        // the server, though PeppersApplication.user already holds the new local object.
        if (userAge < getResources().getInteger(R.integer.min_age)) { // Show dialog with error
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.login_underage_title)
                    .setMessage(R.string.login_underage_message)
                    .setPositiveButton(R.string.ok, null);
            AlertDialog underAgeDialog = builder.create();
            underAgeDialog.show();
        } else {
            PeppersApplication.user.createUserOnServer();
            ((MainActivity) getActivity()).fromLoginToMatchFragment();
        }

    }
    public void getGroupsFromServer() {
        // Get groups from server only if they havent been downloaded and if the user is already set
        if (!PeppersApplication.groupsDownloaded  && PeppersApplication.user != null) {
            // The URL is SERVER_URL followed by "user_groups/", the user's id and a trailing
            // slash.
            String url = PeppersApplication.SERVER_URL + "user_groups/" + PeppersApplication.user.getId() + "/";
            JsonArrayRequest groupsRequest = new JsonArrayRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // The flag is set on any successful response, even an empty one, so
                            // later calls skip the request; after an error it stays false and a
                            // later call retries.
                            PeppersApplication.groupsDownloaded = true;
                            // An empty array leaves the current groups and their saved copy
                            // untouched.
                            if (response.length() > 0) {
                                PeppersApplication.groups = Group.deserializeArrayList(response.toString());
                                PeppersApplication.saveGroups();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

            // Volley delivers both listener calls on the main thread.
            PeppersApplication.requestQueue.add(groupsRequest);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the Facebook SDK, which completes the login started by the
        // button.
        MainActivity.callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    private void firebaseLoginUsingFacebookToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        // Firebase accepts the Facebook access token string as the credential.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        final Activity activity = getActivity();
        MainActivity.mFirebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            // Only failure is shown to the user; success is only logged.
                            Toast.makeText(activity, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    /**
     * A simple pager adapter that represents NUM_PAGES OnBoardingFragment objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 gets a page, showing drawable first; any other position returns
            // null, and getCount of NUM_PAGES (1) keeps such positions from being requested.
            OnBoardingFragment f = new OnBoardingFragment();
            switch (position) {
                case 0:
                    f.setImageId(R.drawable.first);
                    break;
                default:
                    f = null;

            }

            return f;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Initialize Firebase Analytics
     */
    private void initFirebaseAnalytics() {
        // Initialized Firebase AnalyticsInstance
        PeppersApplication.mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Set analytic collection enabled
        PeppersApplication.mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Minimum engagement time before a session is counted
        PeppersApplication.mFirebaseAnalytics.setMinimumSessionDuration(getResources().getInteger(R.integer.minimum_session));
        // Inactivity time after which the session expires
        PeppersApplication.mFirebaseAnalytics.setSessionTimeoutDuration(getResources().getInteger(R.integer.session_expired));

    }
}
