/*
 * Converts a Group to and from its server JSON through Gson. Members go out as a list of user ids.
 * Coming back, each member may be an id string or a full user object, and a payload in the older
 * format is rejected outright.
 */
package com.teltetec.peppers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GroupAdapter implements JsonSerializer<Group>, JsonDeserializer<Group> {
    @Override
    public JsonElement serialize(Group group, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", group.getId());
        jsonObject.addProperty("title", group.getTitle());
        jsonObject.addProperty("media", group.getMedia());
        // Members are written as an array of user ids; deserialize reads ids or User objects.
        JsonElement e = context.serialize(group.getAllMembersId());
        jsonObject.add("members",e);
        jsonObject.addProperty("description", group.getDescription());
        jsonObject.addProperty("matched", group.getMatched());

        return jsonObject;
    }

    @Override
    public Group deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject group = jsonElement.getAsJsonObject();
        // A picture_url key marks the older format; throwing stops such data from being read as a
        // group.
        if(group.has("picture_url")){
            throw new JsonParseException("old api");
        }
        JsonArray members = group.get("members").getAsJsonArray();
        ArrayList<User> membersArray = new ArrayList<>();
        for (JsonElement member : members) {
            // Mixed arrays work. For example, ["a1", {…}] gives one User built from the id "a1"
            // and one User built by the registered User deserializer.
            membersArray.add(member.isJsonObject() ? (User) context.deserialize(member, User.class) : new User(member.getAsString()));
        }

        // Each of id, title, media, description and matched must be present, or reading them
        // fails. matched must be a boolean.
        return new Group(group.get("id").getAsString(),group.get("title").getAsString(), group.get("media").getAsString(), membersArray, group.get("description").getAsString(), group.get("matched").getAsBoolean());
    }
}
