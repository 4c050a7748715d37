/*
 * Shows the signed-in user's albums from the Graph API path me/albums and opens PictureActivity
 * for the tapped one. The callback fills two parallel lists in the same order, so one row position
 * indexes both. The adapter renders albumNames directly. Only a successful pick travels back,
 * under the request code kept in PICK_PICTURE.
 */
package com.teltetec.peppers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's Facebook albums. The picture picked in PictureActivity is handed back as this
 * activity's own result, with the extras "pictureUrl" and "picture".
 */
public class AlbumActivity extends AppCompatActivity {
    private static final String TAG = "Album Activity";
    /**
     * Checked in onActivityResult so that results for any other request are not forwarded.
     */
    private static final int PICK_PICTURE = 1;
    /**
     * Index i in albumIds and in albumNames always describes the same album, because both are
     * appended together in the Graph callback.
     */
    private ArrayList<String> albumIds = new ArrayList<>();
    private ArrayList<String> albumNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView albumList = new ListView(this);
        setContentView(albumList);

        // ArrayAdapter keeps a reference to albumNames, so adding names and then calling
        // notifyDataSetChanged is enough to show new rows.
        final ArrayAdapter<String> albumAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, albumNames);
        albumList.setAdapter(albumAdapter);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AlbumActivity.this, PictureActivity.class);
                // The row position is also valid in albumIds, since the two lists grow in step.
                intent.putExtra("album_id", albumIds.get(position));
                startActivityForResult(intent, PICK_PICTURE);
            }
        });

        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/albums", new Bundle(), HttpMethod.GET,
                new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A response without a JSON body leaves the list empty and shows nothing.
                if (response.getJSONObject() == null) return;
                try {
                    JSONArray data = response.getJSONObject().getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject album = data.getJSONObject(i);
                        // getString throws JSONException when an album lacks id or name, which
                        // ends the loop in the catch below.
                        albumIds.add(album.getString("id"));
                        albumNames.add(album.getString("name"));
                    }
                    albumAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).executeAsync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any other request code, leaves this activity open.
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK) {
            // The intent from PictureActivity is passed on as it is, so its extras reach this
            // activity's caller.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
