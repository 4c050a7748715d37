/*
 * On each Firebase token refresh, posts the new registration token to the server and subscribes
 * the device to a fixed messaging topic.
 */
package com.teltetec.peppers;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class PeppersInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "Peppers ID service";
    private static final String PEPPERS_TOPIC = "peppers_topic";

    @Override
    public void onTokenRefresh(){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);

        // Subscribing runs after the request is queued, not after it completes.
        FirebaseMessaging.getInstance().subscribeToTopic(PEPPERS_TOPIC);
    }

    /**
     * Sends the token as JSON to the server base URL; the empty listeners mean success or failure
     * changes nothing.
     */
    private void sendRegistrationToServer(final String refreshedToken){
        JSONObject json = new JSONObject();
        try {
            json.put("token", refreshedToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlBackEnd = "" + PeppersApplication.SERVER_URL;

        // With a non-null body, this Volley constructor sends a POST; it relies on
        // PeppersApplication.onCreate having set requestQueue and SERVER_URL.
        PeppersApplication.requestQueue.add(new JsonObjectRequest(urlBackEnd, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }));
    }

}
