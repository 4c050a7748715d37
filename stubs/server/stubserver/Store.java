// Stands in for the Peppers server and the Facebook Graph API in tests: the data both store, and the answers made from it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    record Reply(int status, JsonElement body) {}

    private static final String[] USER_TEXTS =
            {"first_name", "last_name", "birthday", "gender", "media", "facebook_id", "location", "description"};

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    private final List<JsonObject> swipes = new ArrayList<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private final List<JsonObject> registrations = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private long nextId = 1;

    Store(String seedJson) {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("profiles")) {
            profiles.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            users.put(id, user(e.getAsJsonObject(), id));
            nextId = Math.max(nextId, Long.parseLong(id) + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            groups.put(id, group(e.getAsJsonObject(), id));
            nextId = Math.max(nextId, Long.parseLong(id) + 1);
        }
    }

    // ---- what the test reads

    synchronized JsonObject user(String id) { return copy(users.get(id)); }
    synchronized JsonObject group(String id) { return copy(groups.get(id)); }
    synchronized List<JsonObject> swipes() { return copies(swipes); }
    synchronized List<JsonObject> logs() { return copies(logs); }
    synchronized List<JsonObject> registrations() { return copies(registrations); }
    synchronized List<String> requests() { return new ArrayList<>(requests); }
    synchronized void request(String line) { requests.add(line); }

    // ---- the Peppers API

    synchronized Reply handle(String method, List<String> path, Map<String, String> query, String body) {
        if (!path.isEmpty() && path.get(0).equals("graph")) {
            return method.equals("GET") ? graph(path.subList(1, path.size()), query) : error(404, "not found");
        }
        String id = path.size() > 1 ? path.get(1) : null;
        String route = method + " " + (path.isEmpty() ? "" : path.get(0)) + " " + path.size();
        switch (route) {
            case "GET user 2":
                return users.containsKey(id) ? ok(users.get(id)) : error(404, "not found");
            case "GET facebook 2":
                for (JsonObject u : users.values()) {
                    if (u.get("facebook_id").getAsString().equals(id)) return ok(u);
                }
                return error(404, "not found");
            case "POST user 1":
                id = newId();
                users.put(id, user(object(body), id));
                return ok(users.get(id));
            case "PUT user 2":
                if (!users.containsKey(id)) return error(404, "not found");
                users.put(id, user(object(body), id));
                return ok(users.get(id));
            case "POST group 1":
                id = newId();
                groups.put(id, group(object(body), id));
                return ok(answered(groups.get(id)));
            case "PUT group 2":
                if (!groups.containsKey(id)) return error(404, "not found");
                groups.put(id, group(object(body), id));
                return ok(answered(groups.get(id)));
            case "DELETE group 2":
                if (groups.remove(id) == null) return error(404, "not found");
                JsonObject gone = new JsonObject();
                gone.addProperty("id", id);
                return ok(gone);
            case "GET user_groups 2":
            case "GET swipe_groups 2":
                boolean mine = path.get(0).equals("user_groups");
                JsonArray list = new JsonArray();
                for (JsonObject g : groups.values()) {
                    boolean member = contains(g.getAsJsonArray("members"), id);
                    if (mine ? member : !member && !swiped(id, g.get("id").getAsString())) list.add(answered(g));
                }
                return ok(list);
            case "POST swipe 1":
                return ok(keep(swipes, object(body)));
            case "POST log 1":
                return ok(keep(logs, object(body)));
            case "POST  0":
                return ok(keep(registrations, object(body)));
            default:
                return error(404, "not found");
        }
    }

    private String newId() { return Long.toString(nextId++); }

    private static JsonObject keep(List<JsonObject> list, JsonObject o) {
        list.add(o);
        return o;
    }

    private boolean swiped(String user, String group) {
        for (JsonObject s : swipes) {
            if (user.equals(idOf(s.get("user"))) && group.equals(idOf(s.get("group")))) return true;
        }
        return false;
    }

    /** A user with every field present: the given values, defaults for missing or null ones. */
    private static JsonObject user(JsonObject in, String id) {
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        for (String f : USER_TEXTS) u.add(f, value(in, f, new JsonPrimitive("")));
        u.add("invisible", value(in, "invisible", new JsonPrimitive(false)));
        u.add("premium", value(in, "premium", new JsonPrimitive(false)));
        u.add("find_men", value(in, "find_men", new JsonPrimitive(true)));
        u.add("find_women", value(in, "find_women", new JsonPrimitive(true)));
        u.add("find_min_age", value(in, "find_min_age", new JsonPrimitive(18)));
        u.add("find_max_age", value(in, "find_max_age", new JsonPrimitive(99)));
        return u;
    }

    /** A group as stored: members as an array of user ids (objects sent as members give their "id"). */
    private static JsonObject group(JsonObject in, String id) {
        JsonObject g = new JsonObject();
        g.addProperty("id", id);
        for (String f : new String[] {"title", "media", "description"}) g.add(f, value(in, f, new JsonPrimitive("")));
        g.add("matched", value(in, "matched", new JsonPrimitive(false)));
        JsonArray members = new JsonArray();
        if (in.get("members") != null && in.get("members").isJsonArray()) {
            for (JsonElement m : in.getAsJsonArray("members")) {
                String mid = idOf(m);
                if (mid != null) members.add(mid);
            }
        }
        g.add("members", members);
        return g;
    }

    /** A group as answered: members as full users, unknown ids skipped. */
    private JsonObject answered(JsonObject stored) {
        JsonObject g = stored.deepCopy();
        JsonArray members = new JsonArray();
        for (JsonElement m : stored.getAsJsonArray("members")) {
            JsonObject u = users.get(m.getAsString());
            if (u != null) members.add(u.deepCopy());
        }
        g.add("members", members);
        return g;
    }

    // ---- the Graph API

    private Reply graph(List<String> path, Map<String, String> query) {
        if (path.isEmpty()) return graphError("unknown path");
        if (!path.get(0).equals("me")) {
            if (path.size() != 1) return graphError("unknown path");
            JsonObject album = album(path.get(0));
            if (album != null) {
                JsonObject a = new JsonObject();
                a.add("id", album.get("id"));
                a.add("name", album.get("name"));
                JsonObject photos = new JsonObject();
                // Photos are always embedded; the Graph API includes them only when the fields
                // parameter asks for photos.
                photos.add("data", album.getAsJsonArray("photos"));
                a.add("photos", photos);
                return ok(a);
            }
            JsonObject p = profiles.get(path.get(0));
            return p == null ? graphError("unknown object " + path.get(0)) : ok(profile(p));
        }
        // The token is looked up directly as a profile id, which works because the login stub uses
        // the account id as its token; real Graph tokens are opaque strings.
        JsonObject me = profiles.get(query.getOrDefault("access_token", ""));
        if (me == null) return graphError("unknown access token");
        // The whole stored profile comes back and any fields parameter is ignored; the Graph API
        // gives only id and name unless fields are requested.
        if (path.size() == 1) return ok(profile(me));
        JsonArray data = new JsonArray();
        if (path.size() == 2 && path.get(1).equals("friends")) {
            for (JsonElement f : array(me, "friends")) {
                JsonObject p = profiles.get(f.getAsString());
                if (p != null) data.add(profile(p));
            }
        } else if (path.size() == 2 && path.get(1).equals("albums")) {
            for (JsonElement e : array(me, "albums")) {
                JsonObject a = new JsonObject();
                a.add("id", e.getAsJsonObject().get("id"));
                a.add("name", e.getAsJsonObject().get("name"));
                data.add(a);
            }
        } else {
            return graphError("unknown path");
        }
        // Lists carry no paging object, unlike Graph API edges, which add cursors.
        JsonObject page = new JsonObject();
        page.add("data", data);
        return ok(page);
    }

    private JsonObject album(String id) {
        for (JsonObject p : profiles.values()) {
            for (JsonElement a : array(p, "albums")) {
                if (a.getAsJsonObject().get("id").getAsString().equals(id)) return a.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject profile(JsonObject p) {
        JsonObject copy = p.deepCopy();
        copy.remove("friends");
        copy.remove("albums");
        return copy;
    }

    private static Reply graphError(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "GraphMethodException");
        e.addProperty("code", 100);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return new Reply(404, o);
    }

    // ---- helpers

    static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o);
    }

    private static Reply ok(JsonElement body) { return new Reply(200, body.deepCopy()); }

    private static JsonObject object(String body) {
        if (body.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(body);
        if (!e.isJsonObject()) throw new JsonParseException("expected a JSON object");
        return e.getAsJsonObject();
    }

    private static JsonElement value(JsonObject o, String key, JsonPrimitive fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.deepCopy();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.get(key) != null && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** An id given as a string, a number, or an object with an "id"; null otherwise. */
    private static String idOf(JsonElement e) {
        if (e != null && e.isJsonObject()) e = e.getAsJsonObject().get("id");
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static boolean contains(JsonArray ids, String id) {
        for (JsonElement e : ids) if (e.getAsString().equals(id)) return true;
        return false;
    }

    private static JsonObject copy(JsonObject o) { return o == null ? null : o.deepCopy(); }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }
}
