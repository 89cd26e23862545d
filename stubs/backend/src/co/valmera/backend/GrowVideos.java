/* Part of the backend stand-in (see BackendServer): the tutor's marketing ("grow") videos. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Template categories and their templates, a template's form (for a course or batch of the tutor when one is
 * given), the tutor's courses and batches to pick from, and the tutor's own videos: made from a form, listed,
 * deleted. Only a tutor uses them.
 */
class GrowVideos {

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/grow/categories", r -> {
            tutor(r);
            return store.all("growCategories");
        });
        s.route("GET", "/v1/grow/categories/{id}/templates", r -> {
            tutor(r);
            int category = store.require("growCategories", r.pathInt("id")).get("id").getAsInt();
            JsonArray templates = new JsonArray();
            for (JsonObject t : store.where("videoTemplates", t -> t.get("categoryId").getAsInt() == category)) {
                JsonObject template = new JsonObject();
                template.addProperty("templateId", t.get("id").getAsInt());
                template.addProperty("name", t.get("name").getAsString());
                template.addProperty("previewURL", Videos.mediaUrl(s, t.get("file").getAsString()));
                template.addProperty("templateFormScreen", t.get("formScreen").getAsString());
                templates.add(template);
            }
            JsonObject data = new JsonObject();
            data.add("videoTemplates", templates);
            return data;
        });
        s.route("GET", "/v1/grow/templates/{id}/form", r -> {
            int tutorId = tutor(r);
            JsonObject template = store.require("videoTemplates", r.pathInt("id"));
            String type = r.query("recipientType", null);
            String title = template.get("name").getAsString();
            JsonObject form = new JsonObject();
            form.addProperty("templateId", template.get("id").getAsInt());
            if (type != null) {
                JsonObject recipient = store.require(collection(type), r.queryInt("recipientId", -1));
                if (recipient.get("tutorId").getAsInt() != tutorId) throw new BackendServer.ApiError(403, "Not your " + type);
                title += " - " + recipient.get("name").getAsString();
                form.addProperty("recipientType", type);
                form.addProperty("recipientId", recipient.get("id").getAsInt());
            }
            form.addProperty("title", title);
            JsonArray fields = new JsonArray();
            fields.add(field("title", "Video title", title));
            fields.add(field("shareText", "Message to share", "Watch: " + title));
            form.add("fields", fields);
            JsonObject data = new JsonObject();
            data.add("videoTemplateFormModel", form);
            return data;
        });
        s.route("GET", "/v1/grow/recipients", r -> {
            int tutorId = tutor(r);
            JsonArray list = new JsonArray();
            for (JsonObject o : store.where(collection(r.query("type", "")), o -> o.get("tutorId").getAsInt() == tutorId)) {
                JsonObject item = new JsonObject();
                item.add("id", o.get("id"));
                item.add("name", o.get("name"));
                list.add(item);
            }
            return list;
        });
        s.route("GET", "/v1/grow/videos", r -> {
            int tutorId = tutor(r);
            JsonArray list = new JsonArray();
            for (JsonObject v : store.where("growVideos", v -> v.get("userId").getAsInt() == tutorId)) list.add(view(s, v));
            return list;
        });
        s.route("POST", "/v1/grow/videos", r -> {
            int tutorId = tutor(r);
            JsonObject template = store.require("videoTemplates", Integer.parseInt(r.required("templateId")));
            JsonObject fields = r.body().has("fields") ? r.body().getAsJsonObject("fields") : new JsonObject();
            String title = text(fields, "title");
            if (title.isEmpty()) throw new BackendServer.ApiError(400, "Video title is required");
            JsonObject video = new JsonObject();
            video.addProperty("userId", tutorId);
            video.addProperty("templateId", template.get("id").getAsInt());
            video.addProperty("title", title);
            video.addProperty("file", template.get("file").getAsString());
            video.addProperty("shareText", text(fields, "shareText"));
            video.addProperty("categoryType", r.bodyString("categoryType", template.get("categoryId").getAsString()));
            return view(s, store.insert("growVideos", video));
        });
        s.route("DELETE", "/v1/grow/videos/{id}", r -> {
            int tutorId = tutor(r);
            JsonObject video = store.require("growVideos", r.pathInt("id"));
            if (video.get("userId").getAsInt() != tutorId) throw new BackendServer.ApiError(403, "Not your video");
            store.remove("growVideos", video.get("id").getAsInt());
            return view(s, video);
        });
    }

    private static int tutor(Request r) throws BackendServer.ApiError {
        JsonObject user = r.user();
        if (user.get("type").getAsInt() != 3) throw new BackendServer.ApiError(403, "Only a tutor can make videos");
        return user.get("id").getAsInt();
    }

    private static String collection(String type) throws BackendServer.ApiError {
        if (type.equals("course")) return "courses";
        if (type.equals("batch")) return "batches";
        throw new BackendServer.ApiError(400, "type must be course or batch");
    }

    private static JsonObject field(String key, String label, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("key", key);
        f.addProperty("label", label);
        f.addProperty("value", value);
        return f;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static JsonObject view(BackendServer s, JsonObject v) {
        JsonObject video = new JsonObject();
        video.addProperty("videoId", v.get("id").getAsInt());
        video.addProperty("videoTitle", v.get("title").getAsString());
        video.addProperty("videoUrl", Videos.mediaUrl(s, v.get("file").getAsString()));
        video.addProperty("shareText", v.get("shareText").getAsString());
        video.addProperty("categoryType", v.get("categoryType").getAsString());
        return video;
    }
}
