/*
 * Holds process-wide state in static fields: the Volley request queue, the server base URL, the
 * signed-in user and their groups. onCreate fills them, restoring user and groups from a private
 * preferences file when a stored user exists, and only then sets up Firebase Analytics. The static
 * helpers read and write this state, so they rely on onCreate having run first.
 */
package com.teltetec.peppers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PeppersApplication extends Application {

    private static final String TAG = "Peppers Application";
    public static RequestQueue requestQueue;
    public static Boolean firebaseInitialized = false;
    public static String SERVER_URL;
    private static SharedPreferences _sharedPreferences;
    public static final String USER_FILE = "UserFile";
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static User user = new User();
    public static Boolean userDownloaded = false;
    public static Boolean groupsDownloaded = false;
    public static ArrayList<Group> groups = new ArrayList<>();

    @Override
    public void onCreate(){
        super.onCreate();
        _sharedPreferences = getSharedPreferences(USER_FILE, Context.MODE_PRIVATE);
        SERVER_URL = getString(R.string.peppers_http_server);
        requestQueue = Volley.newRequestQueue(this);

        Log.v(TAG, "init " + _sharedPreferences.getAll().toString());
        // With no stored user, user stays blank, groups stays empty and Firebase is not set up
        // here.
        if(_sharedPreferences.contains("main_user")){
            Log.v(TAG, "Shared prefs ok true");

            // A JsonParseException is only logged; if the groups string causes it, user is already
            // restored while groups keeps its earlier list.
            try{
                if(!userDownloaded) {
                    Log.v(TAG, "user not downloaded true");
                    user = User.deserialize(_sharedPreferences.getString("main_user", null));
                    groups = Group.deserializeArrayList(_sharedPreferences.getString("groups", null));

                }
            }
            catch (JsonParseException e){
                Log.v(TAG, "CATCH");
            }

            // Deserializing may yield null; an empty list keeps the group helpers below iterable.
            if(groups == null)groups = new ArrayList<>();

            initializeFirebase();
        }
    }

    public void initializeFirebase() {

        if(!firebaseInitialized) {
            Log.d(TAG, "Firebase initialized");
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setMinimumSessionDuration(getResources().getInteger(R.integer.minimum_session));
            mFirebaseAnalytics.setSessionTimeoutDuration(getResources().getInteger(R.integer.session_expired));

            // The id and the two properties are sent only for a non-empty id, and getPremium and
            // getInvisible must then be non-null.
            if(user.getId() != null && !user.getId().isEmpty()){
                mFirebaseAnalytics.setUserId(user.getId());

                mFirebaseAnalytics.setUserProperty(getString(R.string.firebase_user_premium), user.getPremium().toString());
                mFirebaseAnalytics.setUserProperty(getString(R.string.firebase_user_invisible), user.getInvisible().toString());
            }
            firebaseInitialized = true;
        }
    }

    public static void removeGroup(String id){
        Iterator<Group> iterator = groups.iterator();
        // Removing through the Iterator avoids ConcurrentModificationException; every group with
        // that id goes, and id must be non-null.
        while(iterator.hasNext()){
            if(id.equals(iterator.next().getId()))
                iterator.remove();
        }
    }

    public static Group getGroupById(String id){
        // Returns the first group whose id equals id, else null; each group's id must be non-null
        // since equals is called on it.
        for(Group group : groups)
            if(group.getId().equals(id))
                return group;
        return null;

    }

    public static void saveUser(){
        SharedPreferences.Editor editor = _sharedPreferences.edit();

        editor.putString("main_user", User.serialize(user));
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the log below shows the new user.
        editor.apply();
        Log.v(TAG, "save user" + _sharedPreferences.getAll().toString());
    }

    public static void saveGroups(){
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString("groups", Group.serializeArrayList(groups));
        editor.apply();
    }

    public static void clearAllSharedMemory(){
        // Drops both the stored user and groups, so the next launch restores nothing.
        _sharedPreferences.edit().clear().apply();
    }

    public static void logError(String tag, String error){
        String url = SERVER_URL + "log/";
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
            json.put("message", error);
            json.put("user", user.getId());
        } catch (JSONException e){
            e.printStackTrace();
        }
        // Posts tag, message and user id to the log/ path; the null listeners ignore the response
        // and any error.
        JsonObjectRequest errorRequest = new JsonObjectRequest(Request.Method.POST, url, json, null, null);
        requestQueue.add(errorRequest);
    }


}
