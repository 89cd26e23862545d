/* Part of the backend stand-in (see BackendServer): batches, their tabs, class timings and tab lists. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A batch belongs to its tutor ("tutorId") and has "studentIds" (and "facultyIds"); "archived" 1 puts it
 * among the archived batches. Its weekly class timings, tab settings, homework ("assignments") and tests
 * are records of their own collections with its "batchId"; its subjects have its "batchCode", its live
 * classes ("liveSessions") its id as "entityId".
 */
class Batches {

    static final int PAGE_SIZE = 10;

    static void register(BackendServer s) {
        Store store = s.store();
        // The tutor's batches of one type (1 archived, else active): searched, sorted and paged.
        s.route("GET", "/v1/batches", r -> {
            int me = r.user().get("id").getAsInt();
            boolean archived = r.queryInt("type", 1) == 1;
            String query = r.query("query", "").trim().toLowerCase();
            List<JsonObject> mine = store.where("batches", b -> b.get("tutorId").getAsInt() == me);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject b : mine) {
                boolean matches = text(b, "name").toLowerCase().contains(query) || text(b, "batchCode").toLowerCase().contains(query);
                if (isArchived(b) == archived && matches) found.add(b);
            }
            String sortKey = r.query("sortKey", "");
            if (sortKey.equals("batchName")) found.sort(Comparator.comparing(b -> text(b, "name").toLowerCase()));
            if (sortKey.equals("createdAt")) found.sort(Comparator.comparing((JsonObject b) -> text(b, "createdAt") + String.format("%08d", id(b))).reversed());
            int page = r.queryInt("page", 1);
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
                JsonObject b = found.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("batchId", id(b));
                item.addProperty("batchCode", Auth.str(b, "batchCode"));
                item.addProperty("name", Auth.str(b, "name"));
                item.addProperty("subjectName", subjectName(store, b));
                item.addProperty("studentsCount", ids(b, "studentIds").size());
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("batchList", list);
            data.addProperty("archivedBatchesCount", (int) mine.stream().filter(Batches::isArchived).count());
            data.addProperty("totalBatchesCount", found.size());
            data.addProperty("hasMore", page * PAGE_SIZE < found.size());
            return data;
        });
        s.route("GET", "/v1/batches/{code}", r -> details(store, member(store, r)));
        // The tabs a student or parent sees, in the tutor's order (none: the app's default tabs).
        s.route("GET", "/v1/batches/{code}/tabs", r -> {
            int batchId = id(member(store, r));
            JsonArray tabs = new JsonArray();
            store.where("batchTabs", t -> t.get("batchId").getAsInt() == batchId).forEach(tabs::add);
            JsonObject data = new JsonObject();
            data.add("tabs", tabs);
            return data;
        });
        // The subjects and faculties a class of the batch may have.
        s.route("GET", "/v1/batches/{id}/class-options", r -> {
            JsonObject batch = owned(store, r, store.require("batches", r.pathInt("id")));
            JsonObject data = new JsonObject();
            JsonArray subjects = new JsonArray();
            for (JsonObject subject : store.where("subjects", x -> text(batch, "batchCode").equals(text(x, "batchCode")))) {
                subjects.add(nameId(id(subject), Auth.str(subject, "name")));
            }
            JsonArray faculties = new JsonArray();
            List<Integer> facultyIds = ids(batch, "facultyIds");
            facultyIds.add(0, batch.get("tutorId").getAsInt());
            for (int userId : facultyIds) faculties.add(nameId(userId, Auth.str(store.require("users", userId), "name")));
            data.add("subjects", subjects);
            data.add("faculties", faculties);
            return data;
        });
        // New weekly classes: one timing per picked weekday, all with the same subject and faculty.
        s.route("POST", "/v1/batches/{id}/timings", r -> {
            JsonObject batch = owned(store, r, store.require("batches", r.pathInt("id")));
            JsonArray days = r.body().has("days") ? r.body().getAsJsonArray("days") : new JsonArray();
            if (days.size() == 0) throw new BackendServer.ApiError(400, "Select at least one day");
            int subjectId = Integer.parseInt(r.required("subjectId"));
            int facultyId = Integer.parseInt(r.required("facultyId"));
            for (JsonElement day : days) checkRange(text(day.getAsJsonObject(), "start"), text(day.getAsJsonObject(), "end"));
            JsonArray created = new JsonArray();
            for (JsonElement e : days) {
                JsonObject day = e.getAsJsonObject();
                JsonObject timing = new JsonObject();
                timing.addProperty("batchId", id(batch));
                timing.addProperty("day", day.get("day").getAsInt());
                timing.addProperty("start", Auth.str(day, "start"));
                timing.addProperty("end", Auth.str(day, "end"));
                timing.addProperty("subjectId", subjectId);
                timing.addProperty("facultyId", facultyId);
                created.add(timing(store, store.insert("batchTimings", timing)));
            }
            return created;
        });
        s.route("PUT", "/v1/timings/{id}", r -> {
            JsonObject timing = store.require("batchTimings", r.pathInt("id"));
            owned(store, r, store.require("batches", timing.get("batchId").getAsInt()));
            checkRange(r.required("start"), r.required("end"));
            for (String key : new String[]{"start", "end"}) timing.addProperty(key, r.required(key));
            for (String key : new String[]{"subjectId", "facultyId"}) timing.addProperty(key, Integer.parseInt(r.required(key)));
            return timing(store, timing);
        });
        // The batch's homework (the "assignments" of the homework screens): topic and due date.
        s.route("GET", "/v1/batches/{code}/homework", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject assignment : ofBatch(store, "assignments", member(store, r))) {
                JsonObject item = nameId(id(assignment), text(assignment, "topic"));
                item.addProperty("dueDate", Instant.ofEpochMilli(assignment.get("dueDate").getAsLong()).toString().substring(0, 10));
                list.add(item);
            }
            return list;
        });
        // The batch's tests (those of the tests screens): name and start date.
        s.route("GET", "/v1/batches/{code}/tests", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject test : ofBatch(store, "tests", member(store, r))) {
                JsonObject item = nameId(id(test), text(test, "testName"));
                item.addProperty("date", text(test, "startTime").substring(0, Math.min(10, text(test, "startTime").length())));
                list.add(item);
            }
            return list;
        });
        // The announcements of a batch (batchCode) or of a course (courseId), newest first.
        s.route("GET", "/v1/announcements", r -> {
            String batchCode = r.query("batchCode", "");
            int courseId = r.queryInt("courseId", -1);
            r.user();
            List<JsonObject> list = store.where("announcements", a -> batchCode.isEmpty()
                    ? a.has("courseId") && a.get("courseId").getAsInt() == courseId : batchCode.equals(Auth.str(a, "batchCode")));
            list.sort(Comparator.comparing((JsonObject a) -> text(a, "createdAt")).reversed());
            return list;
        });
        // The live classes of a batch or course (entityType 1 batch, 2 course): title and state.
        s.route("GET", "/v1/live-videos", r -> {
            r.user();
            int entityId = r.queryInt("entityId", -1);
            int entityType = r.queryInt("entityType", 1);
            JsonArray list = new JsonArray();
            for (JsonObject session : store.where("liveSessions", v -> v.get("entityId").getAsInt() == entityId && v.get("entityType").getAsInt() == entityType)) {
                JsonObject item = nameId(id(session), text(session, "title"));
                item.addProperty("date", text(session, "status"));
                list.add(item);
            }
            return list;
        });
    }

    /** The batch of the path's code, which the user must own, study in, or have a child in. */
    static JsonObject member(Store store, Request r) throws BackendServer.ApiError {
        String code = r.path("code");
        JsonObject batch = store.find("batches", b -> code.equals(Auth.str(b, "batchCode")));
        if (batch == null) throw new BackendServer.ApiError(404, "No batch with code " + code);
        JsonObject user = r.user();
        int me = user.get("id").getAsInt();
        int child = user.has("childId") ? user.get("childId").getAsInt() : -1;
        List<Integer> studentIds = ids(batch, "studentIds");
        if (batch.get("tutorId").getAsInt() != me && !studentIds.contains(me) && !studentIds.contains(child)) {
            throw new BackendServer.ApiError(403, "You are not part of this batch");
        }
        return batch;
    }

    /** The batch, which only its tutor may change. */
    static JsonObject owned(Store store, Request r, JsonObject batch) throws BackendServer.ApiError {
        if (batch.get("tutorId").getAsInt() != r.user().get("id").getAsInt()) {
            throw new BackendServer.ApiError(403, "Only the batch's tutor can change it");
        }
        return batch;
    }

    private static JsonObject details(Store store, JsonObject batch) throws BackendServer.ApiError {
        JsonObject data = new JsonObject();
        data.addProperty("batchId", id(batch));
        data.addProperty("batchCode", Auth.str(batch, "batchCode"));
        data.addProperty("name", Auth.str(batch, "name"));
        JsonObject subject = store.find("subjects", x -> text(batch, "batchCode").equals(text(x, "batchCode")));
        data.addProperty("subjectId", subject == null ? -1 : id(subject));
        data.addProperty("subjectName", subjectName(store, batch));
        int courseId = batch.has("courseId") ? batch.get("courseId").getAsInt() : 0;
        JsonObject course = store.byId("courses", courseId);
        data.addProperty("courseId", courseId);
        data.addProperty("courseName", course == null ? "" : Auth.str(course, "name"));
        data.addProperty("ownerId", batch.get("tutorId").getAsInt());
        data.addProperty("ownerName", Auth.str(store.require("users", batch.get("tutorId").getAsInt()), "name"));
        data.addProperty("createdDate", Auth.str(batch, "createdAt"));
        data.addProperty("resourcesEnabled", batch.has("resourcesEnabled") ? batch.get("resourcesEnabled").getAsInt() : 1);
        JsonArray timings = new JsonArray();
        List<JsonObject> list = store.where("batchTimings", t -> t.get("batchId").getAsInt() == id(batch));
        list.sort(Comparator.comparing((JsonObject t) -> t.get("day").getAsInt()).thenComparing(t -> text(t, "start")));
        for (JsonObject t : list) timings.add(timing(store, t));
        data.add("timings", timings);
        return data;
    }

    private static JsonObject timing(Store store, JsonObject timing) {
        JsonObject copy = timing.deepCopy();
        JsonObject subject = store.byId("subjects", timing.get("subjectId").getAsInt());
        JsonObject faculty = store.byId("users", timing.get("facultyId").getAsInt());
        copy.addProperty("subjectName", subject == null ? "" : Auth.str(subject, "name"));
        copy.addProperty("facultyName", faculty == null ? "" : Auth.str(faculty, "name"));
        return copy;
    }

    /** A class must end after it starts ("HH:mm:ss" times compare as text). */
    private static void checkRange(String start, String end) throws BackendServer.ApiError {
        if (!start.matches("\\d\\d:\\d\\d:\\d\\d") || !end.matches("\\d\\d:\\d\\d:\\d\\d") || end.compareTo(start) <= 0) {
            throw new BackendServer.ApiError(400, "The class must end after it starts");
        }
    }

    private static List<JsonObject> ofBatch(Store store, String collection, JsonObject batch) {
        return store.where(collection, x -> x.has("batchId") && x.get("batchId").getAsInt() == id(batch));
    }

    private static String subjectName(Store store, JsonObject batch) {
        JsonObject subject = store.find("subjects", x -> text(batch, "batchCode").equals(text(x, "batchCode")));
        return subject == null ? "" : Auth.str(subject, "name");
    }

    private static boolean isArchived(JsonObject batch) {
        return batch.has("archived") && batch.get("archived").getAsInt() == 1;
    }

    static JsonObject nameId(int id, String name) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("name", name);
        return item;
    }

    /** A text field, or "" when the record has none. */
    static String text(JsonObject record, String key) {
        String value = Auth.str(record, key);
        return value == null ? "" : value;
    }

    static int id(JsonObject record) {
        return record.get("id").getAsInt();
    }

    /** The record's list of ids (a copy; empty when it has none). */
    static List<Integer> ids(JsonObject record, String key) {
        List<Integer> list = new ArrayList<>();
        if (record.has(key)) record.getAsJsonArray(key).forEach(e -> list.add(e.getAsInt()));
        return list;
    }
}
