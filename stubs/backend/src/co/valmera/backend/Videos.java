/* Part of the backend stand-in (see BackendServer): the course video player's calls, and the media files it plays. */
package co.valmera.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * The organisation's rules (GET /v1/organizations/{id}), the playable URL of a hosted video (POST /v1/videos/url),
 * viewing reports (POST /v1/contents/{id}/stats answers the user's totals for the content; POST
 * /v1/analytics/subscriber keeps the event), and GET /media/{name}: the files under data/media.
 */
class Videos {

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/organizations/{id}", r -> store.require("organizations", r.pathInt("id")));
        s.route("POST", "/v1/videos/url", r -> {
            r.user();
            String key = r.required("url");
            JsonObject video = store.find("hostedVideos", v -> key.equals(v.get("key").getAsString()));
            if (video == null) throw new BackendServer.ApiError(404, "No video " + key);
            JsonObject data = new JsonObject();
            data.addProperty("url", mediaUrl(s, video.get("file").getAsString()));
            return data;
        });
        s.route("POST", "/v1/contents/{id}/stats", r -> {
            int userId = r.user().get("id").getAsInt();
            int contentId = r.pathInt("id");
            JsonObject stat = r.body().deepCopy();
            stat.addProperty("userId", userId);
            stat.addProperty("contentId", contentId);
            store.insert("videoStats", stat);
            long watched = 0;
            long views = 0;
            for (JsonObject st : store.where("videoStats", x -> x.get("userId").getAsInt() == userId && x.get("contentId").getAsInt() == contentId)) {
                watched += Math.max(0, number(st, "watchedDuration"));
                views += Math.max(0, number(st, "count"));
            }
            JsonObject totals = new JsonObject();
            totals.addProperty("contentId", contentId);
            totals.addProperty("views", views);
            totals.addProperty("watchedDuration", watched);
            totals.addProperty("lastPosition", number(stat, "position"));
            return totals;
        });
        s.route("POST", "/v1/analytics/subscriber", r -> {
            JsonObject event = r.body().deepCopy();
            event.addProperty("userId", r.user().get("id").getAsInt());
            return store.insert("subscriberEvents", event);
        });
        s.route("GET", "/media/{name}", r -> media(r.path("name")));
    }

    static String mediaUrl(BackendServer s, String file) {
        return s.baseUrl() + "media/" + file;
    }

    private static long number(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static RawAnswer media(String name) throws BackendServer.ApiError {
        if (name.startsWith(".")) throw new BackendServer.ApiError(404, "No such file: " + name);
        try (InputStream in = Videos.class.getResourceAsStream("/media/" + name)) {
            if (in == null) throw new BackendServer.ApiError(404, "No such file: " + name);
            return new RawAnswer(in.readAllBytes(), contentType(name));
        } catch (IOException e) {
            throw new BackendServer.ApiError(500, "Could not read " + name);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
