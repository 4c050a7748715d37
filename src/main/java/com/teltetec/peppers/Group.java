/*
 * Models one group: its id, title, picture URL in media, decoded bitmap, members, description and
 * matched flag. Every setter except setDescription marks groupChanged, and resetChanges clears it
 * again. Gson turns groups into JSON through GroupAdapter, and that same JSON is the body of the
 * Volley requests that create and update the group on the server. Parcelable support carries a
 * group between Android components, and background threads fetch the picture from media.
 */
package com.teltetec.peppers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Parcelable {
	/**
	 * The Parcel constructor must read fields in exactly the order writeToParcel writes them, or
	 * every later field comes back shifted.
	 */
	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		public Group createFromParcel(Parcel in) {
			return new Group(in);
		}

		public Group[] newArray(int size) {
			return new Group[size];
		}
	};
	/**
	 * One shared Gson instance. serialize, toString and all deserialize variants use it, so the
	 * JSON shape is fixed by GroupAdapter and UserAdapter.
	 */
	private static Gson gson = new GsonBuilder()
			.registerTypeAdapter(User.class, new UserAdapter())
			.registerTypeAdapter(Group.class, new GroupAdapter())
			.create();
	private String id = "";
	private String title = "";
	/**
	 * A download thread writes this field and the main thread reads it in posted runnables;
	 * volatile makes the new bitmap visible across threads.
	 */
	private volatile Bitmap picture;
	private String media = null;
	private ArrayList<User> members = new ArrayList<>();
	private String description = "";

	/**
	 * Three states: null for unknown, plus true and false.
	 */
	private Boolean matched = null;
	/**
	 * Stays null until a setter or resetChanges runs; the parcel encodes null as byte 2.
	 */
	private Boolean groupChanged;

	public Group() {
	}

	protected Group(Parcel parcel) {
		id = parcel.readString();
		title = parcel.readString();
		media = parcel.readString();
		members = parcel.createTypedArrayList(User.CREATOR);
		description = parcel.readString();
		picture = parcel.readParcelable(Bitmap.class.getClassLoader());
		byte groupChangedVal = parcel.readByte();
		// Decodes the byte from writeToParcel: 2 gives null, 0 gives false and 1 gives true.
		groupChanged = groupChangedVal == 2 ? null : groupChangedVal != 0;
	}

	public Group(String id) {
		this.id = id;
	}

	public Group(String id, String name, String pictureUrl,
				 ArrayList<User> members, String description, Boolean matched) {
		this.id = id;
		this.title = name;
		this.media = pictureUrl;
		// Keeps the caller's list itself, so later changes to that list show up in this group.
		this.members = members;
		this.matched = matched;
		this.description = description;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(media);
		dest.writeTypedList(members);
		dest.writeString(description);
		dest.writeParcelable(picture, flags);
		// Three-state encoding, because writeByte cannot carry null: null becomes 2, true becomes
		// 1 and false becomes 0.
		if (groupChanged == null) {
			dest.writeByte((byte) 2);
		} else {
			dest.writeByte((byte) (groupChanged ? 1 : 0));
		}
	}

	public int describeContents() {
		return 0;
	}

	public Bitmap getPicture() {
		return picture;
	}

	public void setPicture(Bitmap _picture) {
		picture = _picture;
		groupChanged = true;
	}

	public Boolean getMatched() {
		return matched;
	}

	public void setMatched(Boolean matched) {
		this.matched = matched;
		groupChanged = true;
	}

	public String getId() {
		return id;
	}

	public void setId(String _id) {
		id = _id;
		groupChanged = true;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String _name) {
		title = _name;
		groupChanged = true;
	}

	public int getSize() {
		return members.size();
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String _pictureUrl) {
		media = _pictureUrl;
		groupChanged = true;
	}

	/**
	 * Returns the live list, so adding through it does not set groupChanged the way addMember
	 * does.
	 */
	public ArrayList<User> getAllMembers() {
		return members;
	}

	public void setAllMembers(ArrayList<User> _members) {
		members = _members;
		groupChanged = true;
	}

	public void addMember(User user) {
		members.add(user);
		groupChanged = true;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _description) {
		description = _description;
	}

	public boolean isAnyMemberOnline() {
		return false;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		return json;
	}

	public Boolean hasPicture() {
		if (picture == null) {
			return false;
		} else
			return true;

	}

	public void resetChanges() {
		groupChanged = false;
	}

	/**
	 * Ids come out in member order, and no members gives an empty array.
	 */
	public String[] getAllMembersId() {
		String[] users_id = new String[members.size()];
		for (int i = 0; i < members.size(); i++) {
			users_id[i] = members.get(i).getId();
		}
		return users_id;
	}

	/**
	 * Views may only be touched on the main thread, so the update is posted to the main looper;
	 * the bitmap is copied at its full size.
	 */
	public void downloadEnded(final Context context, final ImageView iv) {
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				iv.setImageBitmap(Bitmap.createScaledBitmap(picture, picture.getWidth(), picture.getHeight(), false));
			}
		});
	}

	public void downloadPicture(final Context context, final ImageView view) {
		// With media set and no bitmap, it downloads. With a bitmap already present, it shows that
		// bitmap at once. With neither, the view is left as it is.
		if (media != null && picture == null) {

			new Thread(new Runnable() {
				public void run() {
					try {
						// The download runs off the main thread. downloadEnded posts the view
						// update to the main looper, because views may only be touched there. On
						// IOException, or data that is no image, picture stays null and the view
						// is not updated.
						InputStream in = new URL(media).openConnection().getInputStream();
						picture = BitmapFactory.decodeStream(in);
						in.close();
						if (picture != null) downloadEnded(context, view);
					} catch (IOException e) {
						e.printStackTrace();

					}
				}
			}).start();
		}  else if (picture != null)
		{
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Integer halving: a 201x100 bitmap is shown at 100x50.
					view.setImageBitmap(Bitmap.createScaledBitmap(picture, picture.getWidth() / 2, picture.getHeight() / 2, false));
				}
			});

		}
	}

	/**
	 * Same download without a view. Callers learn the result only by checking hasPicture or
	 * getPicture later, since nothing signals the end.
	 */
	public void downloadPicture() {
		if (media != null && picture == null) {

			new Thread(new Runnable() {
				public void run() {
					try {
						InputStream in = new URL(media).openConnection().getInputStream();
						picture = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();

					}
				}
			}).start();
		}
	}

	@Override
	public String toString() {
		// Returns the GroupAdapter JSON form of the group.
		return serialize(this);
	}

	/**
	 * POSTs the serialized group to group/. The server's reply supplies the id, which setId
	 * stores, and that also marks the group as changed.
	 */
	public void createGroupOnServer() {
		String url = PeppersApplication.SERVER_URL + "group/";
		JSONObject json = null;

		try {
			json = new JSONObject(serialize(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A reply without an id key throws JSONException here, so the id keeps its old
					// value.
					String id = response.getString("id");
					setId(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

		PeppersApplication.requestQueue.add(jsonObjectRequest);
	}

	public void updateGroupOnServer() {
		// The id must already be the server's id, for example one set by createGroupOnServer's
		// reply; the body replaces the group on the server.
		String url = PeppersApplication.SERVER_URL + "group/" + id + "/";
		JSONObject json = null;


		try {
			json = new JSONObject(serialize(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, json, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

		PeppersApplication.requestQueue.add(jsonObjectRequest);

	}

	public void deleteGroupFromServer() {
		String url = PeppersApplication.SERVER_URL + "group/" + id + "/";

		// Neither listener acts, so a failed delete leaves no trace on this object.
		JsonObjectRequest deleteRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

		PeppersApplication.requestQueue.add(deleteRequest);

	}

	/**
	 * Use this form when only the id is known; it passes no listeners at all.
	 */
	public static void deleteGroupFromServer(String id) {
		String url = PeppersApplication.SERVER_URL + "group/" + id + "/";


		JsonObjectRequest deleteRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, null, null);
		PeppersApplication.requestQueue.add(deleteRequest);

	}

	public static String serialize(Group group) {
		return gson.toJson(group);

	}

	public static String serializeArrayList(ArrayList<Group> groups) {
		// The TypeToken gives Gson the element type, so each element goes through GroupAdapter
		// instead of default reflection.
		Type listOfGroups = new TypeToken<List<Group>>() {
		}.getType();
		return gson.toJson(groups, listOfGroups);
	}

	public static ArrayList<Group> deserializeArrayList(String json) {
		Type listOfGroups = new TypeToken<List<Group>>() {
		}.getType();
		return gson.fromJson(json, listOfGroups);
	}

	public static Group deserialize(String object) {
		return gson.fromJson(object, Group.class);
	}

	public static Group deserialize(JSONObject object) {
		// Goes through the string form so the same Gson adapters apply.
		return gson.fromJson(object.toString(), Group.class);

	}
}
