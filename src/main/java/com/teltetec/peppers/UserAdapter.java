/*
 * Converts a User to and from the server's JSON shape, using snake_case keys for fifteen fields
 * including the search preferences. User's static Gson registers this adapter, so User.serialize
 * and both User.deserialize methods go through the two methods here.
 */
package com.teltetec.peppers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UserAdapter implements JsonSerializer<User>, JsonDeserializer<User> {

    @Override
    public JsonElement serialize(User user, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", user.getId());
        jsonObject.addProperty("first_name", user.getFirstName());
        jsonObject.addProperty("last_name", user.getLastName());
        jsonObject.addProperty("birthday", user.getBirthday());
        jsonObject.addProperty("gender", user.getGender());
        jsonObject.addProperty("media", user.getPictureURL());
        jsonObject.addProperty("facebook_id", user.getFacebookId());
        jsonObject.addProperty("location", user.getLocation());
        jsonObject.addProperty("description", user.getDescription());
        jsonObject.addProperty("invisible", user.getInvisible());
        jsonObject.addProperty("premium", user.getPremium());

        jsonObject.addProperty("find_men", user.getFindMen());
        jsonObject.addProperty("find_women", user.getFindWomen());
        jsonObject.addProperty("find_min_age", user.getFindMinAge());
        jsonObject.addProperty("find_max_age", user.getFindMaxAge());

        return jsonObject;
    }

    @Override
    public User deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject user = jsonElement.getAsJsonObject();

        // Objects still carrying the picture_url field are rejected
        if(user.has("picture_url")) throw new JsonParseException("new api");

        // The result has empty picture lists and userChanged false; pictures arrive later through
        // the download methods.
        return new User(user.get("id").getAsString(), user.get("first_name").getAsString(), user.get("last_name").getAsString(),
                user.get("birthday").getAsString(), user.get("gender").getAsString(), user.get("media").getAsString(),user.get("facebook_id").getAsString(),
                user.get("location").getAsString(), user.get("description").getAsString(), user.get("invisible").getAsBoolean(),
                user.get("premium").getAsBoolean(), user.get("find_men").getAsBoolean(), user.get("find_women").getAsBoolean(),
                user.get("find_min_age").getAsInt(), user.get("find_max_age").getAsInt());
    }
}
