/*
 * Lets the user pick a photo from one Facebook album shown as a grid of thumbnails. onStart asks
 * the Graph API once for the album's photos. For each photo, a Picture downloads the thumbnail on
 * its own thread and, when done, adds itself to the shared list on the UI thread and refreshes the
 * adapter. Tapping a thumbnail finishes the activity with RESULT_OK, returning the large image URL
 * and the thumbnail bitmap.
 */
package com.teltetec.peppers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureActivity extends AppCompatActivity{
    private static final String TAG = "Picture Activity";
    /**
     * Static list backing the adapter; each onCreate replaces both it and the adapter, and Picture
     * instances append to whichever list is current when their download ends.
     */
    private static ArrayList<Picture> pictureArray;
    private static PictureListAdapter pictureListAdapter;
    private String albumId;
    private Boolean picturesRequested = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        if(!FacebookSdk.isInitialized())FacebookSdk.sdkInitialize(this);

        // The launching intent must carry extras with album_id, or getExtras returns null and this
        // throws.
        albumId = getIntent().getExtras().getString("album_id");

        pictureArray = new ArrayList<>();

        GridView pictureGridView = (GridView)findViewById(R.id.picture_grid_view);
        pictureListAdapter = new PictureListAdapter();
        pictureGridView.setAdapter(pictureListAdapter);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Runs on the first onStart only, so a return to this screen keeps the listed pictures.
        if(!picturesRequested) {
            picturesRequested = true;
            getPictures("");
        }
    }

    private void getPictures(String after){
        final Bundle parameters = new Bundle();
        parameters.putString("after", after);
        parameters.putString("fields", "photos{picture, images}");

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), albumId,
                parameters, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // The progress bar is hidden before any check, so it goes away on success and
                // failure alike.
                ProgressBar progressBar = (ProgressBar)findViewById(R.id.picture_progress_bar);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                // A failed request, e.g. without network, has no JSON and lists nothing.
                if (response.getJSONObject() == null) return;

                try{
                    // Expects photos.data in the response; a missing key throws JSONException, and
                    // an error partway through the loop stops later photos while downloads already
                    // started still finish.
                    JSONArray dataArray = response.getJSONObject().getJSONObject("photos").getJSONArray("data");
                    for(int i = 0; i < dataArray.length() ; i++){
                        JSONObject data = (JSONObject)dataArray.get(i);
                        URL pictureURL = new URL(data.getString("picture"));
                        // images[0].source becomes the large URL returned on tap; the thumbnail
                        // comes from picture.
                        String bigPictureUrl = ((JSONObject)data.getJSONArray("images").get(0)).getString("source");
                        // The new Picture is not stored here: its constructor starts the download
                        // and it adds itself to pictureArray when that ends, so grid order follows
                        // download completion, not album order.
                        new Picture(pictureURL, bigPictureUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e){
                    e.printStackTrace();
                }
            }
        });

        request.executeAsync();
    }

    class PictureListAdapter extends ArrayAdapter<Picture>{

        public PictureListAdapter(){
            super(PictureActivity.this, R.layout.item_members, pictureArray);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ImageView imageView;
            // Builds a view only when the grid offers none to reuse; recycled ones are plain
            // ImageViews made here.
            if (convertView == null) {
                // Square image view: height follows the measured width
                imageView = new ImageView(PictureActivity.this) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
                    }
                };
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                convertView = imageView;
            } else {
                imageView = (ImageView) convertView;
            }

            final Picture picture = pictureArray.get(position);
            // Every listed Picture has finished its download, though its bitmap can be null if
            // decoding failed.
            imageView.setImageBitmap(picture.picture);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result keys pictureUrl and picture match those read in
                    // ProfileFragment.onActivityResult.
                    Intent intent = new Intent();

                    intent.putExtra("pictureUrl", picture.bigPictureUrl);

                    intent.putExtra("picture", picture.picture);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });



            return convertView;
        }
    }

    class Picture{
        public Bitmap picture;
        public String bigPictureUrl;
        public URL pictureUrl;
        public Thread thread;

        /**
         * Constructing a Picture starts its thumbnail download at once, so callers need not call
         * downloadPicture.
         */
        public Picture(URL pictureUrl, String bigPictureUrl) {
            this.bigPictureUrl = bigPictureUrl;
            this.pictureUrl = pictureUrl;

            try{
                downloadPicture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void downloadEnded(){
            // Runs on the download thread, so the list change and notifyDataSetChanged are posted
            // to the UI thread, where the adapter's data may be changed.
            PictureActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pictureArray.add(Picture.this);
                    pictureListAdapter.notifyDataSetChanged();
                }
            });
        }

        public void downloadPicture() throws InterruptedException {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Network I/O runs on a separate thread because Android forbids it on the
                        // main thread; on IOException the picture is never added to the list.
                        InputStream in = pictureUrl.openConnection().getInputStream();
                        picture = BitmapFactory.decodeStream(in);
                        in.close();
                        downloadEnded();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };

            thread = new Thread(runnable);
            thread.start();
        }
    }
}
