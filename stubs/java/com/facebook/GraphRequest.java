// Stand-in for the Facebook SDK's GraphRequest: a plain HTTP call to the stub Graph server
// (System property peppers.graph.url, default http://localhost:8000/graph/), answered on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final String graphPath;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method,
                        Callback callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.method = method != null ? method : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        final String url = buildUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = new GraphResponse(fetch(url));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }, "GraphRequest").start();
    }

    private String buildUrl() {
        StringBuilder query = new StringBuilder();
        try {
            // Every parameter goes in the query string, even for POST, where the SDK sends them in
            // the request body.
            for (String key : parameters.keySet()) {
                appendParam(query, key, String.valueOf(parameters.get(key)));
            }
            if (token != null && token.getToken() != null) {
                appendParam(query, "access_token", token.getToken());
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Requests go to this configurable base instead of the Graph API host and version path the
        // SDK uses.
        String base = System.getProperty("peppers.graph.url", "http://localhost:8000/graph/");
        String url = base + graphPath;
        return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
    }

    private static void appendParam(StringBuilder query, String key, String value)
            throws java.io.UnsupportedEncodingException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private JSONObject fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            if (method == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            // Any failure, including a status of 400 or more, ends in a null object; the SDK
            // instead gives a response carrying a FacebookRequestError.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
