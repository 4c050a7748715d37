/*
 * Holds one user profile and moves it between the device, other Android components and the server.
 * Profile fields travel three ways: through a Parcel, as JSON built by UserAdapter through the
 * shared static Gson, or as a smaller org.json object from toJSON. Most setters raise the
 * userChanged flag that hasChanged and resetChanges expose. Pictures are fetched on background
 * threads into the pictures list, with writes made while holding that list's lock, and a bound
 * ImageView and TextView are filled once on the main thread. Server calls go through the
 * application's Volley request queue and finish asynchronously, writing results back into a user
 * object.
 */
package com.teltetec.peppers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable{

    /**
     * Text fields start as empty strings, but constructors, setters, parcels and server replies
     * may still put null here; media holds the URL of the main picture.
     */
    protected String id = "", first_name = "", last_name = "", birthday = "", gender = "",media = "", facebook_id = "";
    protected String location = "", description ="";
    /**
     * Decoded pictures with index 0 as the main one; download threads write into it while holding
     * its lock, and slots can hold null while a download is pending.
     */
    protected ArrayList<Bitmap> pictures;
    /**
     * Picture URLs, whose positions are the indexes downloadAllPictures fills in pictures.
     */
    protected ArrayList<String> pictures_url;
    /**
     * userChanged is raised by most setters; userViewSet stops writeUserView from filling the
     * views twice for one binding; downloading keeps downloadPicture to one fetch at a time.
     */
    protected Boolean userChanged = false, userViewSet = false, downloading = false;
    /**
     * Boxed so that constructors and the parcel encoding can carry null as a third state.
     */
    protected Boolean invisible = false, premium = false;
    /**
     * Search preferences; by default both genders are searched between ages 18 and 99.
     */
    private Boolean findMen = true, findWomen = true;
    private int findMinAge = 18, findMaxAge = 99;


    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one method must
     * be matched in the other. Each Boolean byte decodes as 2 to null, 0 to false and any other
     * value to true.
     */
    protected User(Parcel in) {

        pictures = new ArrayList<>();
        pictures_url = new ArrayList<>();
        id = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        birthday = in.readString();
        gender = in.readString();
        media = in.readString();
        facebook_id = in.readString();
        location = in.readString();
        description = in.readString();
        // Replaces the empty list created above with the list read from the parcel.
        pictures = in.createTypedArrayList(Bitmap.CREATOR);
        pictures_url = in.createStringArrayList();
        byte tmpInvisible = in.readByte();
        invisible = tmpInvisible == 2 ? null : tmpInvisible != 0;
        byte tmpPremium = in.readByte();
        premium = tmpPremium == 2 ? null : tmpPremium != 0;
        byte tmpFindMen = in.readByte();
        findMen = tmpFindMen == 2 ? null : tmpFindMen != 0;
        byte tmpFindWomen = in.readByte();
        findWomen = tmpFindWomen == 2 ? null : tmpFindWomen != 0;
        findMinAge = in.readInt();
        findMaxAge = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(birthday);
        dest.writeString(gender);
        dest.writeString(media);
        dest.writeString(facebook_id);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeTypedList(pictures);
        dest.writeStringList(pictures_url);
        if (invisible == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (invisible ? 1 : 0));
        }
        if (premium == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (premium ? 1 : 0));
        }
        if (findMen == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (findMen ? 1 : 0));
        }
        if (findWomen == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (findWomen ? 1 : 0));
        }
        dest.writeInt(findMinAge);
        dest.writeInt(findMaxAge);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean getFindMen() {
        return findMen;
    }

    /**
     * This setter and the other preference setters mark the user changed so hasChanged reports the
     * edit.
     */
    public void setFindMen(Boolean findMen) {
        this.findMen = findMen;
        this.userChanged = true;
    }

    public Boolean getFindWomen() {
        return findWomen;
    }

    public void setFindWomen(Boolean findWomen) {
        this.findWomen = findWomen;
        this.userChanged = true;
    }

    public int getFindMinAge() {
        return findMinAge;
    }

    public void setFindMinAge(int findMinAge) {
        this.findMinAge = findMinAge;
        this.userChanged = true;
    }

    public int getFindMaxAge() {
        return findMaxAge;
    }

    public void setFindMaxAge(int findMaxAge) {
        this.findMaxAge = findMaxAge;
        this.userChanged = true;
    }

    /**
     * Field initializers already set the flags to false; this and the short constructors only
     * create the empty picture lists.
     */
    public User(){
        pictures = new ArrayList<>();
        pictures_url = new ArrayList<>();
        userChanged = false;
        userViewSet = false;
        downloading = false;
    }

    public User(String id){
        pictures = new ArrayList<>();
        pictures_url = new ArrayList<>();
        this.id = id;
        userChanged = false;
        userViewSet = false;
        downloading = false;
    }

    public User(String first_name, String last_name, String facebook_id, String media){
        pictures = new ArrayList<>();
        pictures_url = new ArrayList<>();
        this.first_name = first_name;
        this.last_name = last_name;
        this.facebook_id = facebook_id;
        this.media = media;
        userChanged = false;
        userViewSet = false;
        downloading = false;
    }

    /**
     * Leaves id null, so isIdSet reports false until setId or a successful createUserOnServer
     * reply stores one.
     */
    public User(String media, String birthday, String description, String first_name, String last_name){
        pictures = new ArrayList<>();
        pictures_url = new ArrayList<>();
        this.media = media;
        this.birthday = birthday;
        this.description = description;
        this.first_name = first_name;
        this.last_name = last_name;
        this.id = null;
        userChanged = false;
        userViewSet = false;
        downloading = false;
    }

    /**
     * Used by UserAdapter when reading server JSON; userChanged stays false so a freshly read user
     * does not count as edited.
     */
    public User(String _peppers_id, String first_name, String last_name, String birthday,
                String gender, String media, String facebook_id, String location, String description, Boolean invisible, Boolean premium,
                Boolean findMen, Boolean findWomen, int findMinAge, int findMaxAge){
        pictures = new ArrayList<>();
        pictures_url = new ArrayList<>();
        this.id = _peppers_id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.birthday = birthday;
        this.gender = gender;
        this.media = media;
        this.facebook_id = facebook_id;
        this.location = location;
        this.description = description;
        this.invisible = invisible;
        this.premium = premium;
        this.findMen = findMen;
        this.findWomen = findWomen;
        this.findMinAge = findMinAge;
        this.findMaxAge = findMaxAge;
        userChanged = false;
    }

    /**
     * Copies every profile field from user, then starts downloadPicture. Both lists are taken by
     * reference, so the two users share pictures and URLs from then on; if the source already has
     * a main picture no download starts. userChanged is left as it was.
     */
    public void setUser(User user){
        this.id = user.getId();
        this.first_name =  user.getFirstName();
        this.last_name = user.getLastName();
        this.birthday = user.getBirthday();
        this.gender = user.getGender();
        this.media = user.getPictureURL();
        this.facebook_id = user.getFacebookId();
        this.location = user.getLocation();
        this.description = user.getDescription();
        this.pictures_url = user.getPictures_url();
        this.pictures = user.getPictures();
        this.invisible = user.getInvisible();
        this.premium = user.getPremium();
        this.findMen = user.getFindMen();
        this.findWomen = user.getFindWomen();
        this.findMinAge = user.getFindMinAge();
        this.findMaxAge = user.getFindMaxAge();
        downloadPicture();
    }


    public void setGender(String _gender){

        this.gender = _gender;
        this.userChanged = true;
    }

    /**
     * Clears the list first, so all other pictures are dropped and the new one becomes the main
     * picture.
     */
    public void setPicture(Bitmap _picture){
        this.pictures.clear();
        this.pictures.add(0, _picture);
        this.userChanged = true;
    }

    /**
     * Inserts rather than replaces, shifting the picture at position and the ones after it up by
     * one.
     */
    public void setPicture(int position, Bitmap _picture){
        this.pictures.add(position, _picture);
        this.userChanged = true;
    }

    public void setLocation(String location) {
        this.location = location;
        this.userChanged = true;
    }

    public void setId(String _peppers_id){
        this.id = _peppers_id;
        this.userChanged = true;
    }

    public void setPictureURL(String _pictureURL){
        this.media = _pictureURL;
        this.userChanged = true;
    }

    public void setDescription(String _description){
        this.description = _description;
        this.userChanged = true;
    }

    public void setBirthday(String _birthday){
        this.birthday = _birthday;
        this.userChanged = true;
    }

    public void setLastName(String _last_name){
        this.last_name = _last_name;
        this.userChanged = true;
    }

    public void setFacebookId(String _facebook_id){
        this.facebook_id = _facebook_id;
        this.userChanged = true;
    }

    public void setFirstName(String _first_name){
        this.first_name = _first_name;
        this.userChanged = true;
    }

    public void setPictures_url(ArrayList<String> pictures_url) {
        this.pictures_url = pictures_url;
        this.userChanged = true;
    }

    /**
     * Unlike most setters, this and setInvisible leave userChanged untouched.
     */
    public void setPremium(Boolean premium) {
        this.premium = premium;
    }

    public void setInvisible(Boolean invisible){
        this.invisible = invisible;
    }

    public Boolean getInvisible(){
        return this.invisible;
    }

    public Boolean getPremium(){
        return this.premium;
    }

    /**
     * Returns null for an empty list; the indexed form throws for an index out of range.
     */
    public Bitmap getPicture(){
        return this.pictures.size()>0? this.pictures.get(0) : null ;
    }

    public Bitmap getPicture(int position){
        return this.pictures.get(position);
    }


    public String getLocation() {
        return location;
    }

    public String getGender(){
        return this.gender;
    }

    public String getId(){
        return this.id;
    }

    public String getPictureURL(){
        return this.media;
    }

    /**
     * Delegates to calculateAge, giving whole years as text, "empty" for an empty birthday, or
     * null when a ParseException is caught.
     */
    public String getAge() throws ParseException {
        String result = null;
        try {
            result = calculateAge(birthday);
        }
        catch(ParseException e){
            e.printStackTrace();
        }
        return result;

    }

    public String getDescription(){
        return this.description;
    }

    public String getFirstName(){
        return this.first_name;
    }

    public String getLastName(){
        return this.last_name;
    }

    public String getBirthday(){
        return this.birthday;
    }

    public String getFacebookId(){
        return this.facebook_id;
    }

    public ArrayList<String> getPictures_url(){
        return this.pictures_url;
    }

    public ArrayList<Bitmap> getPictures(){
        return this.pictures;
    }

    /**
     * Joins with one space, so an empty last name leaves a trailing space.
     */
    public String getFullName(){
        return this.first_name + " " + this.last_name;
    }

    /**
     * Parses birthday as yyyy-MM-dd and counts complete years up to today's local date. For
     * example, a birthday one day short of 24 years ago gives "23".
     */
    private String calculateAge(String birthday) throws ParseException {

        if(birthday.isEmpty()) return "empty";

        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        LocalDate birth = fmt.parseLocalDate(birthday);
        LocalDate now = new LocalDate();
        Years age = Years.yearsBetween(birth,now);
        return Integer.valueOf(age.getYears()).toString();
    }

    /**
     * Only null counts as unset, so an empty id still reports true.
     */
    public boolean isIdSet(){
        return this.id != null;
    }

    @Override
    public String toString(){
        return "Id          : " + this.id + "\n" +
                "Name        : " + this.first_name + " " + this.last_name + "\n" +
                "Gender      : " + this.gender + "\n" +
                "Facebook Id : " + this.facebook_id + "\n" +
                "Description : " + this.description + "\n";
    }

    /**
     * Builds a smaller object with ten profile keys; unlike serialize it carries no id and no
     * search preferences.
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("first_name", this.first_name);
        json.put("last_name", this.last_name);
        json.put("birthday", this.birthday);
        json.put("gender", this.gender);
        json.put("media", this.media);
        json.put("facebook_id", this.facebook_id);
        json.put("location", this.location);
        json.put("description", this.description);
        json.put("invisible", this.invisible);
        json.put("premium", this.premium);

        return json;
    }

    /**
     * Raised by most setters and cleared only by resetChanges.
     */
    public Boolean hasChanged(){
        return this.userChanged;
    }

    public void resetChanges(){
        this.userChanged = false;
    }

    /**
     * Empty hook run on the download thread after each fetch that did not throw, after pictures
     * has been updated; an overriding subclass sees the new state.
     */
    public void downloadEnded() {
    }

    /**
     * Starts a fetch only when none is running, media is a non-empty URL and there is no main
     * picture yet. The decoded bitmap goes in at index 0, and the views are written only if a
     * bitmap was decoded.
     */
    public void downloadPicture(){

        if( ! downloading && media != null && !media.isEmpty() && !hasPicture(0)) {
            this.downloading = true;

            // The network read runs on a new thread because Android does not allow network access
            // on the main thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        InputStream in = new URL(media).openConnection().getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // Data that is no image decodes to null, which is neither stored nor shown.
                        if (bitmap != null) {
                            synchronized (pictures) { pictures.add(0, bitmap); }
                        }
                        downloadEnded();
                        if (bitmap != null) writeUserView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A later call, e.g. after a failure or a new media URL, may download again.
                    downloading = false;
                }
            }).start();
        }
    }

    /**
     * Example: with three URLs, if the third download ends first, pictures goes from empty to
     * [null, null, bitmap], and the other two threads later fill their own slots. A decoded null
     * is stored as well, and existing entries at those indexes are overwritten.
     */
    public  void downloadAllPictures() throws InterruptedException {

        // Starts one thread per URL. Each thread puts its bitmap at the index of its URL, filling
        // the slots before it with null while earlier downloads have not ended.
        for (int i = 0; i < this.pictures_url.size() ; i++){
            final int finalI = i;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        InputStream in = new URL(pictures_url.get(finalI)).openConnection().getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        synchronized (pictures) {
                            while (pictures.size() <= finalI) pictures.add(null);
                            pictures.set(finalI, bitmap);
                        }
                        downloadEnded();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }

    }

    /**
     * False for an empty list, an index at or beyond the size, or a null slot; so a list of [null]
     * reports false for position 0.
     */
    public Boolean hasPicture(int position){
        return !(this.pictures.isEmpty() || this.pictures.size() <= position || this.pictures.get(position) == null);
    }

    /**
     * Views bound by setUserView; writeUserView drops these references once it has filled them.
     */
    protected Context context;
    protected TextView textView;
    protected ImageView imageView;

    /**
     * Binds the views and resets userViewSet so they get filled once: at once if the main picture
     * is present, otherwise after downloadPicture decodes one.
     */
    public void setUserView(Context _context, ImageView _imageView, TextView _textView){
        this.context = _context;
        this.textView= _textView;
        this.imageView = _imageView;
        this.userViewSet = false;
        if(hasPicture(0)) writeUserView();
        else downloadPicture();

    }

    /**
     * Like setUserView without rebinding; after a completed write the context is null, so
     * writeUserView does nothing until views are bound again.
     */
    public void reloadView(){
        if(hasPicture(0)) writeUserView();
        else downloadPicture();
    }


    /**
     * Posts to the main looper because views may only be changed on the UI thread, and callers
     * include download threads. After filling the views it clears the context and view references
     * and sets userViewSet, so repeated calls make no further changes.
     */
    private void writeUserView(){
        if(userViewSet == false  && context != null) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (textView != null) textView.setText(first_name);
                    if (imageView != null) {
                        // Callers reach this only after hasPicture(0) held or a non-null bitmap
                        // was inserted at index 0.
                        Bitmap bm = pictures.get(0);
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), false));
                    }

                    context = null;
                    textView = null;
                    imageView = null;
                    userViewSet = true;
                }
            });
        }
    }

    /**
     * Empty hooks: responseCallback runs after getUserByFacebookIdFromServer has filled this user,
     * and errorCallback runs on Volley errors from that lookup and from the create and update
     * requests.
     */
    public void responseCallback(JSONObject response){}

    public void errorCallback(VolleyError error){
    }

    /**
     * Returns a blank user at once; when Volley later delivers the reply, setUser copies the
     * fields into that same object. On an error the returned user stays blank.
     */
    public User getUserFromServer(){

        String url = PeppersApplication.SERVER_URL + "user/" + this.id + "/";

        // A one-element array gives the anonymous listener a final reference through which it
        // reaches the returned user.
        final User[] user = {new User()};

        JsonObjectRequest userRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        User userObj = deserialize(response);
                        user[0].setUser(userObj);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        PeppersApplication.requestQueue.add(userRequest);
        return user[0];
    }

    /**
     * Same as the instance version, but looks up the given id instead of this user's.
     */
    public static User getUserFromServer(String id){

        String url = PeppersApplication.SERVER_URL + "user/" + id + "/";

        final User[] user = {new User()};

        JsonObjectRequest userRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        User userObj = deserialize(response);
                        user[0].setUser(userObj);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        PeppersApplication.requestQueue.add(userRequest);
        return user[0];
    }

    /**
     * Fills this user from the reply and then calls responseCallback, so an override sees the new
     * fields; errors go to errorCallback.
     */
    public void getUserByFacebookIdFromServer(String facebookId) {

        String url = PeppersApplication.SERVER_URL + "facebook/" + facebookId + "/";

        JsonObjectRequest userRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setUser(deserialize(response));
                        responseCallback(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorCallback(error);
                    }
                });
        PeppersApplication.requestQueue.add(userRequest);
    }

    /**
     * Posts the given JSON and stores the id from the reply; a reply without an id leaves id
     * unchanged.
     */
    public void createUserOnServer(JSONObject json){
        String url = PeppersApplication.SERVER_URL + "user/";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url,json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            id = response.getString("id");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorCallback(error);
                    }
                });
        PeppersApplication.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends this user through the Gson adapter, so the body includes search preferences. The
     * reply's id is stored before PeppersApplication.saveUser runs.
     */
    public void createUserOnServer(){
        String url = PeppersApplication.SERVER_URL + "user/";
        JSONObject json = null;
        try {
            json = new JSONObject(serialize(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url,json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            id = response.getString("id");
                            // Runs only after a new id has been read from the reply.
                            PeppersApplication.saveUser();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorCallback(error);
                    }
                });
        PeppersApplication.requestQueue.add(jsonObjectRequest);
    }

    /**
     * PUT to this user's id; a successful reply is ignored and nothing here resets userChanged.
     */
    public void updateUserOnServer(){

        String url = PeppersApplication.SERVER_URL + "user/" + id + "/";
        JSONObject json = null;

        try {
            json = new JSONObject(serialize(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
                url,json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorCallback(error);
                    }
                });
        PeppersApplication.requestQueue.add(jsonObjectRequest);
    }


    /**
     * One shared Gson with UserAdapter registered, so serialize and both deserialize methods go
     * through that adapter's rules.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserAdapter()).create();

    public static String serialize(User user){
        return gson.toJson(user, User.class);
    }

    /**
     * Converts to text first because Gson parses strings, not org.json objects.
     */
    public static User deserialize(JSONObject user){
        return gson.fromJson(user.toString(), User.class);
    }

    public static User deserialize(String user){
        return gson.fromJson(user, User.class);
    }
}
