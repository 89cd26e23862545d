/* Part of the backend stand-in (see BackendServer): study material, videos, their folders and tags. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The free resources (batchId 0) and each batch's: folders ("resourceFolders", kind "material" or "video",
 * parentId 0 at the root), study-material files ("studyMaterialFiles"), the batch's one external link
 * ("studyMaterialLinks"), videos ("videos") and tags ("resourceTags"). Anyone may browse the free resources;
 * a batch's are for its tutor and students; only a tutor (of the batch) changes them. A YouTube link is
 * checked against the known videos ("youtubeVideos") by the link's own id.
 */
class Resources {

    private static final int PAGE_SIZE = 20;
    private static final Pattern YOUTUBE_ID = Pattern.compile("(?:v=|youtu\\.be/|embed/|live/|shorts/|/v/)([\\w-]{11})");

    private final Store store;

    private Resources(Store store) {
        this.store = store;
    }

    static void register(BackendServer s) {
        Resources res = new Resources(s.store());
        s.route("GET", "/v1/study-material", res::studyMaterial);
        s.route("GET", "/v1/resources", res::videos);
        s.route("POST", "/v1/folders", res::createFolder);
        s.route("PUT", "/v1/folders/{id}", r -> {
            JsonObject folder = res.editable("resourceFolders", r);
            folder.addProperty("name", r.required("name"));
            if (r.body().has("tagIds")) folder.add("tagIds", res.tagIds(r.bodyString("tagIds", "")));
            return res.folderOut(folder);
        });
        s.route("DELETE", "/v1/folders/{id}", r -> res.folderOut(res.deleteFolder(res.editable("resourceFolders", r))));
        s.route("POST", "/v1/study-material/attachments", res::addFiles);
        s.route("PUT", "/v1/study-material/attachments/{id}", r -> {
            JsonObject file = res.editable("studyMaterialFiles", r);
            file.addProperty("fileName", r.required("fileName"));
            return file;
        });
        s.route("DELETE", "/v1/study-material/attachments/{id}", r -> {
            JsonObject file = res.editable("studyMaterialFiles", r);
            res.store.remove("studyMaterialFiles", file.get("id").getAsInt());
            return file;
        });
        s.route("PUT", "/v1/batches/{batchCode}/study-material-link", res::setLink);
        s.route("GET", "/v1/resources/tags", r -> {
            int batchId = res.batchId(r.query("batchCode", ""));
            return res.store.where("resourceTags", t -> num(t, "batchId") == 0 || num(t, "batchId") == batchId);
        });
        s.route("POST", "/v1/resources/tags", res::addTag);
        s.route("GET", "/v1/resources/youtube/{videoId}", r -> res.youtubeItem(res.youtubeVideo(r.path("videoId"))));
        s.route("POST", "/v1/resources/videos", res::addVideo);
        s.route("PUT", "/v1/resources/videos/{id}", r -> {
            JsonObject video = res.editable("videos", r);
            video.addProperty("title", r.required("title"));
            return res.videoOut(video);
        });
        s.route("PUT", "/v1/resources/videos/{id}/status", r -> {
            JsonObject video = res.editable("videos", r);
            video.addProperty("isHidden", Integer.parseInt(r.required("isHidden")));
            return res.videoOut(video);
        });
        s.route("DELETE", "/v1/resources/videos/{id}", r -> {
            JsonObject video = res.editable("videos", r);
            res.store.remove("videos", video.get("id").getAsInt());
            return res.videoOut(video);
        });
    }

    /** One page of a study-material folder: sub-folders first, then files; the batch's link at its root. */
    private Object studyMaterial(Request r) throws BackendServer.ApiError {
        int batchId = r.queryInt("batchId", 0);
        readable(r, batchId);
        int folderId = Math.max(0, r.queryInt("folderId", 0));
        List<JsonObject> folders = listed(r, folders("material", batchId, folderId), "name");
        List<JsonObject> files = listed(r, store.where("studyMaterialFiles",
                f -> num(f, "batchId") == batchId && num(f, "folderId") == folderId), "fileName");
        JsonObject data = new JsonObject();
        page(r, folders, files, data, "folders", "attachments");
        data.addProperty("foldersCount", folders.size());
        data.addProperty("attachmentsCount", files.size());
        JsonObject link = store.find("studyMaterialLinks", l -> num(l, "batchId") == batchId);
        if (link != null && folderId == 0) data.add("studyMaterialUrl", link);
        return data;
    }

    /**
     * One page of a videos folder: sub-folders first, then videos (hidden ones only for tutors, who manage them;
     * the others get the videos' share card).
     */
    private Object videos(Request r) throws BackendServer.ApiError {
        int batchId = batchId(r.query("batchCode", ""));
        JsonObject user = readable(r, batchId);
        boolean tutor = user != null && num(user, "type") == 3;
        int folderId = Math.max(0, r.queryInt("folderId", 0));
        List<JsonObject> folders = listed(r, folders("video", batchId, folderId), "name");
        List<JsonObject> videos = listed(r, store.where("videos", v -> num(v, "batchId") == batchId
                && num(v, "folderId") == folderId && (tutor || num(v, "isHidden") == 0)), "title");
        JsonObject data = new JsonObject();
        page(r, folders, videos, data, "folders", "videos");
        JsonArray out = new JsonArray();
        for (JsonElement v : data.getAsJsonArray("videos")) out.add(videoOut(v.getAsJsonObject()));
        data.add("videos", out);
        data.addProperty("foldersCount", folders.size());
        data.addProperty("videoCount", videos.size());
        JsonObject organization = store.all("organizations").get(0).getAsJsonObject();
        data.add("organization", organization);
        if (!tutor) data.add("sharingData", shareCard(organization, "{videoName}", "{videoId}"));
        return data;
    }

    private Object createFolder(Request r) throws BackendServer.ApiError {
        String kind = r.required("kind");
        int batchId = r.body().has("batchCode") ? batchId(r.bodyString("batchCode", "")) : Math.max(0, Integer.parseInt(r.bodyString("batchId", "0")));
        JsonObject user = tutorOf(r, batchId);
        int parentId = Math.max(0, Integer.parseInt(r.bodyString("parentId", "0")));
        JsonObject folder = new JsonObject();
        folder.addProperty("kind", kind);
        folder.addProperty("name", r.required("name").trim());
        folder.addProperty("parentId", parentId);
        folder.addProperty("batchId", batchId);
        folder.add("tagIds", tagIds(r.bodyString("tagIds", "")));
        folder.addProperty("createdBy", num(user, "id"));
        return folderOut(store.insert("resourceFolders", folder));
    }

    /** Removes a folder with everything in it. */
    private JsonObject deleteFolder(JsonObject folder) {
        int id = folder.get("id").getAsInt();
        for (JsonObject child : store.where("resourceFolders", f -> num(f, "parentId") == id)) deleteFolder(child);
        for (String collection : new String[]{"studyMaterialFiles", "videos"}) {
            for (JsonObject item : store.where(collection, i -> num(i, "folderId") == id)) store.remove(collection, num(item, "id"));
        }
        store.remove("resourceFolders", id);
        return folder;
    }

    private Object addFiles(Request r) throws BackendServer.ApiError {
        int batchId = Math.max(0, Integer.parseInt(r.bodyString("batchId", "0")));
        JsonObject user = tutorOf(r, batchId);
        int folderId = Math.max(0, Integer.parseInt(r.bodyString("folderId", "0")));
        if (!r.body().has("attachments") || r.body().getAsJsonArray("attachments").size() == 0) {
            throw new BackendServer.ApiError(400, "attachments are required");
        }
        JsonArray added = new JsonArray();
        for (JsonElement e : r.body().getAsJsonArray("attachments")) {
            JsonObject in = e.getAsJsonObject();
            if (!in.has("url") || in.get("url").getAsString().isEmpty()) throw new BackendServer.ApiError(400, "Each file must be uploaded first");
            JsonObject file = new JsonObject();
            file.addProperty("folderId", folderId);
            file.addProperty("batchId", batchId);
            file.add("url", in.get("url"));
            file.addProperty("fileName", Auth.str(in, "fileName"));
            file.addProperty("createdBy", num(user, "id"));
            added.add(store.insert("studyMaterialFiles", file));
        }
        return added;
    }

    /** Sets the batch's link, or removes it for an empty url; a new link can't replace one that is there. */
    private Object setLink(Request r) throws BackendServer.ApiError {
        int batchId = batchId(r.path("batchCode"));
        if (batchId == 0) throw new BackendServer.ApiError(404, "No batch " + r.path("batchCode"));
        JsonObject user = tutorOf(r, batchId);
        JsonObject link = store.find("studyMaterialLinks", l -> num(l, "batchId") == batchId);
        String url = r.bodyString("url", "").trim();
        if (url.isEmpty()) {
            if (link != null) store.remove("studyMaterialLinks", num(link, "id"));
            return null;
        }
        if (link != null && !Boolean.parseBoolean(r.bodyString("isEdit", "false"))) {
            throw new BackendServer.ApiError(409, "This batch already has a study material link");
        }
        if (link == null) {
            link = new JsonObject();
            link.addProperty("batchId", batchId);
            store.insert("studyMaterialLinks", link);
        }
        link.addProperty("batchStudyMaterialUrl", url);
        link.addProperty("name", "Study material of " + store.byId("batches", batchId).get("name").getAsString());
        link.addProperty("createdByName", Auth.str(user, "name"));
        return link;
    }

    private Object addTag(Request r) throws BackendServer.ApiError {
        int batchId = batchId(r.bodyString("batchCode", ""));
        tutorOf(r, batchId);
        String name = r.required("name").trim();
        JsonObject tag = store.find("resourceTags", t -> t.get("name").getAsString().equalsIgnoreCase(name)
                && (num(t, "batchId") == 0 || num(t, "batchId") == batchId));
        if (tag != null) return tag;
        tag = new JsonObject();
        tag.addProperty("name", name);
        tag.addProperty("batchId", batchId);
        return store.insert("resourceTags", tag);
    }

    /** Adds a YouTube video by its link; answers the share card of the new video. */
    private Object addVideo(Request r) throws BackendServer.ApiError {
        int batchId = batchId(r.bodyString("batchCode", ""));
        JsonObject user = tutorOf(r, batchId);
        Matcher m = YOUTUBE_ID.matcher(r.required("link"));
        if (!m.find()) throw new BackendServer.ApiError(400, "This is not a YouTube video link");
        JsonObject known = youtubeVideo(m.group(1));
        String title = r.bodyString("title", known.get("title").getAsString()).trim();
        if (title.length() < 5) throw new BackendServer.ApiError(400, "The title needs at least 5 characters");
        boolean live = known.get("live").getAsBoolean();
        JsonObject video = new JsonObject();
        video.addProperty("folderId", Math.max(0, Integer.parseInt(r.bodyString("folderId", "0"))));
        video.addProperty("batchId", batchId);
        video.addProperty("title", title);
        video.addProperty("key", m.group(1));
        video.addProperty("type", live ? "YOUTUBE_LIVE" : "YOUTUBE_HTML");
        video.addProperty("url", "https://youtu.be/" + m.group(1));
        video.addProperty("isLive", live ? 1 : 0);
        video.addProperty("duration", String.valueOf(java.time.Duration.parse(known.get("duration").getAsString()).getSeconds()));
        video.addProperty("isHidden", 0);
        video.addProperty("speedControl", 1);
        video.add("tagIds", tagIds(r.bodyString("tagIds", "")));
        video.addProperty("createdBy", num(user, "id"));
        store.insert("videos", video);
        return shareCard(store.all("organizations").get(0).getAsJsonObject(), title, m.group(1));
    }

    private JsonObject youtubeVideo(String videoId) throws BackendServer.ApiError {
        JsonObject known = store.find("youtubeVideos", v -> v.get("videoId").getAsString().equals(videoId));
        if (known == null) throw new BackendServer.ApiError(404, "No YouTube video with the id " + videoId);
        return known;
    }

    /** A known video in the shape of the YouTube data API. */
    private JsonObject youtubeItem(JsonObject known) {
        // The snippet holds only title, liveBroadcastContent and thumbnails, while the YouTube
        // data API's snippet also carries fields such as description, channelTitle and
        // publishedAt; liveBroadcastContent here is only ever "live" or "none", never the
        // "upcoming" value that API also uses.
        JsonObject snippet = new JsonObject();
        snippet.add("title", known.get("title"));
        snippet.addProperty("liveBroadcastContent", known.get("live").getAsBoolean() ? "live" : "none");
        // The thumbnails are always an empty object here, unlike the YouTube data API, which fills
        // snippet.thumbnails with the video's images by size (default, medium, high and so on).
        snippet.add("thumbnails", new JsonObject());
        JsonObject details = new JsonObject();
        details.add("duration", known.get("duration"));
        JsonObject item = new JsonObject();
        item.add("id", known.get("videoId"));
        item.add("snippet", snippet);
        item.add("contentDetails", details);
        return item;
    }

    private JsonObject shareCard(JsonObject organization, String videoName, String videoId) {
        JsonObject card = new JsonObject();
        card.add("title", organization.get("name"));
        card.addProperty("subTitle", "Watch this video");
        card.addProperty("shareText", "Watch " + videoName + " on " + organization.get("name").getAsString() + ": https://youtu.be/" + videoId);
        return card;
    }

    private List<JsonObject> folders(String kind, int batchId, int parentId) {
        return store.where("resourceFolders", f -> kind.equals(f.get("kind").getAsString())
                && num(f, "batchId") == batchId && num(f, "parentId") == parentId);
    }

    /** The records matching the request's search and tags, in its sort order (newest first by default). */
    private List<JsonObject> listed(Request r, List<JsonObject> records, String nameField) {
        String search = r.query("search", "").toLowerCase(Locale.ROOT);
        Set<Integer> tags = new HashSet<>();
        for (JsonElement t : tagIds(r.query("tagIds", ""))) tags.add(t.getAsInt());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject record : records) {
            if (!text(record, nameField).toLowerCase(Locale.ROOT).contains(search)) continue;
            if (!tags.isEmpty() && !hasAnyTag(record, tags)) continue;
            out.add(record);
        }
        String sort = r.query("sortBy", "created_at");
        if (sort.equals("name") || sort.equals("title")) {
            out.sort(Comparator.comparing(o -> text(o, nameField).toLowerCase(Locale.ROOT)));
        } else {
            out.sort(Comparator.comparingInt((JsonObject o) -> num(o, "id")).reversed());
        }
        return out;
    }

    private static boolean hasAnyTag(JsonObject record, Set<Integer> tags) {
        if (!record.has("tagIds")) return false;
        for (JsonElement t : record.getAsJsonArray("tagIds")) if (tags.contains(t.getAsInt())) return true;
        return false;
    }

    /** Puts the request's page (1-based) of the first list followed by the second under the two names. */
    private void page(Request r, List<JsonObject> first, List<JsonObject> second, JsonObject data, String firstName, String secondName) {
        int from = (Math.max(1, r.queryInt("page", 1)) - 1) * PAGE_SIZE;
        List<JsonObject> all = new ArrayList<>(first);
        all.addAll(second);
        JsonArray a = new JsonArray();
        JsonArray b = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            if (i < first.size()) a.add(folderOut(all.get(i)));
            else b.add(all.get(i));
        }
        data.add(firstName, a);
        data.add(secondName, b);
    }

    private JsonObject folderOut(JsonObject folder) {
        JsonObject out = folder.deepCopy();
        out.add("tags", tags(folder));
        out.addProperty("createdByName", creatorName(folder));
        return out;
    }

    private JsonObject videoOut(JsonObject video) {
        JsonObject out = video.deepCopy();
        out.add("tags", tags(video));
        out.addProperty("createdByName", creatorName(video));
        return out;
    }

    private JsonArray tags(JsonObject record) {
        JsonArray tags = new JsonArray();
        if (record.has("tagIds")) {
            for (JsonElement id : record.getAsJsonArray("tagIds")) {
                JsonObject tag = store.byId("resourceTags", id.getAsInt());
                if (tag != null) tags.add(tag);
            }
        }
        return tags;
    }

    private String creatorName(JsonObject record) {
        JsonObject user = store.byId("users", num(record, "createdBy"));
        return user == null ? "" : Auth.str(user, "name");
    }

    private static JsonArray tagIds(String csv) {
        JsonArray ids = new JsonArray();
        for (String id : csv.split(",")) if (!id.trim().isEmpty()) ids.add(Integer.parseInt(id.trim()));
        return ids;
    }

    /** The id of the batch with the code, 0 for none (the free resources). */
    private int batchId(String batchCode) {
        JsonObject batch = store.find("batches", b -> b.get("batchCode").getAsString().equals(batchCode));
        return batch == null ? 0 : num(batch, "id");
    }

    /** The request's user (null for a guest); a batch's resources are for its tutor, students and their parents. */
    private JsonObject readable(Request r, int batchId) throws BackendServer.ApiError {
        JsonObject user = r.header("Authorization") == null ? null : r.user();
        if (batchId == 0) return user;
        JsonObject batch = store.require("batches", batchId);
        if (user == null) throw new BackendServer.ApiError(401, "Please log in again");
        int id = num(user, "type") == 2 ? num(user, "childId") : num(user, "id");
        boolean member = num(batch, "tutorId") == id;
        for (JsonElement s : batch.getAsJsonArray("studentIds")) member |= s.getAsInt() == id;
        if (!member) throw new BackendServer.ApiError(403, "You are not in this batch");
        return user;
    }

    /** The request's user, who must be a tutor, and the batch's own tutor for a batch's resources. */
    private JsonObject tutorOf(Request r, int batchId) throws BackendServer.ApiError {
        JsonObject user = r.user();
        if (num(user, "type") != 3) throw new BackendServer.ApiError(403, "Only a tutor can change resources");
        if (batchId != 0 && num(store.require("batches", batchId), "tutorId") != num(user, "id")) {
            throw new BackendServer.ApiError(403, "Only the batch's tutor can change its resources");
        }
        return user;
    }

    /** The record of the path's id, which the request's user may change. */
    private JsonObject editable(String collection, Request r) throws BackendServer.ApiError {
        JsonObject record = store.require(collection, r.pathInt("id"));
        tutorOf(r, num(record, "batchId"));
        return record;
    }

    private static String text(JsonObject o, String field) {
        String value = Auth.str(o, field);
        return value == null ? "" : value;
    }

    private static int num(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsInt() : 0;
    }
}
