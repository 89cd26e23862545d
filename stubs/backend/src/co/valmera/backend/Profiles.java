/* Part of the backend stand-in (see BackendServer): user profiles, their tabs, info sections, picture and status. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * A profile is a user's record, with the extra Info sections of "profileInfo" ({userId, sectionName,
 * sectionNameToShow, description, subSections:[{key, subSectionName, type, value, isValueEditable,
 * isMandatory}]}). Tutors edit the profiles of their organisation's students and parents; everyone edits their own.
 */
class Profiles {

    static final int YES = 1;
    static final int STUDENT = 1;
    static final int PARENT = 2;
    static final int TUTOR = 3;

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/profiles/{userId}/tabs", r -> {
            JsonObject me = r.user();
            JsonObject user = visible(store, me, r.pathInt("userId"));
            int type = num(user, "type", 0);
            String[] tabs = type == STUDENT ? new String[]{"INFO", "BATCHES", "COURSES", "PERFORMANCE", "PAYMENTS", "ASSIGNMENTS"}
                    : type == TUTOR ? new String[]{"INFO", "BATCHES", "COURSES"} : new String[]{"INFO"};
            JsonArray list = new JsonArray();
            for (String tab : tabs) {
                JsonObject t = new JsonObject();
                t.addProperty("tabName", tab);
                list.add(t);
            }
            JsonObject data = new JsonObject();
            data.add("metaData", metaData(user));
            data.add("tabs", list);
            data.addProperty("canEdit", canEdit(me, user) ? YES : 0);
            return data;
        });
        s.route("PUT", "/v1/profiles/{userId}/picture", r -> {
            JsonObject user = editable(store, r);
            user.addProperty("imageUrl", r.bodyString("imageUrl", ""));
            return metaData(user);
        });
        s.route("PUT", "/v1/profiles/{userId}/status", r -> {
            JsonObject user = managed(store, r);
            user.addProperty("isActive", Integer.parseInt(r.required("isActive")));
            return metaData(user);
        });
        s.route("DELETE", "/v1/profiles/{userId}", r -> {
            JsonObject user = managed(store, r);
            int id = user.get("id").getAsInt();
            for (JsonObject batch : store.where("batches", b -> b.has("studentIds"))) {
                batch.getAsJsonArray("studentIds").remove(new com.google.gson.JsonPrimitive(id));
            }
            store.remove("users", id);
            return metaData(user);
        });
        s.route("GET", "/v1/profiles/{userId}/info", r -> {
            JsonObject me = r.user();
            return sections(store, me, visible(store, me, r.pathInt("userId")));
        });
        s.route("PUT", "/v1/profiles/{userId}/info", r -> {
            JsonObject user = editable(store, r);
            JsonArray values = r.body().has("values") ? r.body().getAsJsonArray("values") : new JsonArray();
            for (JsonElement e : values) {
                String key = Auth.str(e.getAsJsonObject(), "key");
                String value = Auth.str(e.getAsJsonObject(), "value");
                JsonObject row = row(store, user, key);
                if (row == null) throw new BackendServer.ApiError(400, "No profile field " + key);
                if (num(row, "isMandatory", 0) == YES && (value == null || value.trim().isEmpty())) {
                    throw new BackendServer.ApiError(400, Auth.str(row, "subSectionName") + " is required");
                }
                if (row.has("basic")) user.addProperty(key, value);
                else row.addProperty("value", value);
            }
            return sections(store, r.user(), user);
        });
        s.route("GET", "/v1/profiles/{userId}/rows/{tab}", r -> {
            JsonObject me = r.user();
            return rows(store, me, visible(store, me, r.pathInt("userId")), r.path("tab"));
        });
        s.route("POST", "/v1/profiles/{userId}/batches", r -> {
            JsonObject me = r.user();
            JsonObject user = managed(store, r);
            JsonObject batch = store.require("batches", Integer.parseInt(r.required("batchId")));
            if (num(batch, "tutorId", 0) != me.get("id").getAsInt()) throw new BackendServer.ApiError(403, "Not your batch");
            if (!inBatch(batch, user)) batch.getAsJsonArray("studentIds").add(user.get("id").getAsInt());
            return rows(store, me, user, "batches");
        });
    }

    static int num(JsonObject o, String field, int fallback) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsInt() : fallback;
    }

    static boolean contains(JsonObject o, String field, int id) {
        if (o == null || !o.has(field)) return false;
        for (JsonElement e : o.getAsJsonArray(field)) if (e.getAsInt() == id) return true;
        return false;
    }

    /** A batch's tutor, its students, and its students' parents are in it. */
    static boolean inBatch(JsonObject batch, JsonObject user) {
        int id = user.get("id").getAsInt();
        return batch != null && (num(batch, "tutorId", 0) == id || contains(batch, "studentIds", id)
                || (num(user, "type", 0) == PARENT && contains(batch, "studentIds", num(user, "childId", 0))));
    }

    static boolean inCourse(JsonObject course, JsonObject user) {
        int id = user.get("id").getAsInt();
        return course != null && (num(course, "tutorId", 0) == id || contains(course, "studentIds", id));
    }

    static boolean canEdit(JsonObject me, JsonObject user) {
        return me.get("id").getAsInt() == user.get("id").getAsInt()
                || (num(me, "type", 0) == TUTOR && num(user, "type", 0) != TUTOR);
    }

    /** A user of the caller's organisation. */
    static JsonObject visible(Store store, JsonObject me, int userId) throws BackendServer.ApiError {
        JsonObject user = store.require("users", userId);
        if (num(user, "organizationId", 0) != num(me, "organizationId", 0)) throw new BackendServer.ApiError(403, "No such user in your organisation");
        return user;
    }

    /** The user of the path, whose profile the caller may edit. */
    private static JsonObject editable(Store store, Request r) throws BackendServer.ApiError {
        JsonObject me = r.user();
        JsonObject user = visible(store, me, r.pathInt("userId"));
        if (!canEdit(me, user)) throw new BackendServer.ApiError(403, "You can't edit this profile");
        return user;
    }

    /** The student or parent of the path, whom the caller (a tutor) manages. */
    private static JsonObject managed(Store store, Request r) throws BackendServer.ApiError {
        JsonObject me = r.user();
        JsonObject user = visible(store, me, r.pathInt("userId"));
        if (num(me, "type", 0) != TUTOR || num(user, "type", 0) == TUTOR) throw new BackendServer.ApiError(403, "Only tutors manage students");
        return user;
    }

    static JsonObject metaData(JsonObject user) {
        JsonObject meta = new JsonObject();
        int id = user.get("id").getAsInt();
        meta.addProperty("userId", id);
        if (num(user, "type", 0) == STUDENT) meta.addProperty("studentId", id);
        for (String field : new String[]{"name", "imageUrl", "mobile", "email"}) meta.addProperty(field, Auth.str(user, field));
        meta.addProperty("type", num(user, "type", 0));
        meta.addProperty("isActive", num(user, "isActive", YES));
        return meta;
    }

    /** The basic section (from the user's record), then the user's stored sections. */
    private static JsonArray sections(Store store, JsonObject me, JsonObject user) {
        int editable = canEdit(me, user) ? YES : 0;
        JsonArray sections = new JsonArray();
        JsonObject basic = new JsonObject();
        basic.addProperty("id", 0);
        basic.addProperty("sectionName", "Basic Details");
        basic.addProperty("sectionNameToShow", "Basic details");
        basic.addProperty("isEditable", editable);
        JsonArray rows = new JsonArray();
        rows.add(basicRow(user, "name", "Name", "TEXT", YES));
        rows.add(basicRow(user, "email", "E-mail", "EMAIL", 0));
        rows.add(basicRow(user, "mobile", "Mobile", "MOBILE", YES));
        basic.add("subSections", rows);
        sections.add(basic);
        for (JsonObject section : store.where("profileInfo", p -> num(p, "userId", 0) == user.get("id").getAsInt())) {
            JsonObject copy = section.deepCopy();
            copy.addProperty("isEditable", editable);
            sections.add(copy);
        }
        return sections;
    }

    private static JsonObject basicRow(JsonObject user, String key, String name, String type, int mandatory) {
        JsonObject row = new JsonObject();
        row.addProperty("key", key);
        row.addProperty("subSectionName", name);
        row.addProperty("type", type);
        row.addProperty("value", Auth.str(user, key));
        row.addProperty("isValueEditable", YES);
        row.addProperty("isMandatory", mandatory);
        row.addProperty("basic", true);
        return row;
    }

    /** The row with this key among the user's sections (a basic one, or a stored one to change in place). */
    private static JsonObject row(Store store, JsonObject user, String key) {
        for (String basicKey : new String[]{"name", "email", "mobile"}) {
            if (basicKey.equals(key)) return basicRow(user, key, key.equals("name") ? "Name" : key, "TEXT", key.equals("email") ? 0 : YES);
        }
        for (JsonObject section : store.where("profileInfo", p -> num(p, "userId", 0) == user.get("id").getAsInt())) {
            for (JsonElement e : section.getAsJsonArray("subSections")) {
                if (key != null && key.equals(Auth.str(e.getAsJsonObject(), "key"))) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * What a list tab shows: batches (and, for a tutor, their batches to add the user to), courses (theirs, or bought),
     * test results, assignments (submitted once the student's submission is past "pending").
     */
    private static JsonObject rows(Store store, JsonObject me, JsonObject user, String tab) throws BackendServer.ApiError {
        List<JsonObject> rows = new ArrayList<>();
        List<JsonObject> others = new ArrayList<>();
        if (tab.equals("batches")) {
            for (JsonObject b : store.where("batches", b -> true)) {
                int students = b.has("studentIds") ? b.getAsJsonArray("studentIds").size() : 0;
                JsonObject row = row(b.get("id").getAsInt(), Auth.str(b, "batchCode"), Auth.str(b, "name"), students + " students");
                if (inBatch(b, user)) rows.add(row);
                else if (num(user, "type", 0) == STUDENT && num(b, "tutorId", 0) == me.get("id").getAsInt()) others.add(row);
            }
        } else if (tab.equals("courses")) {
            for (JsonObject c : store.where("courses", c -> inCourse(c, user) || CourseStore.purchased(store, c.get("id").getAsInt(), user.get("id").getAsInt()))) {
                rows.add(row(c.get("id").getAsInt(), null, Auth.str(c, "name"), "₹" + Auth.str(c, "price")));
            }
        } else if (tab.equals("performance")) {
            for (JsonObject t : store.where("testResults", t -> num(t, "userId", 0) == user.get("id").getAsInt())) {
                rows.add(row(t.get("id").getAsInt(), null, Auth.str(t, "testName"), Auth.str(t, "marks") + "/" + Auth.str(t, "maxMarks")));
            }
        } else if (tab.equals("assignments")) {
            for (JsonObject a : store.where("assignments", a -> inBatch(store.byId("batches", num(a, "batchId", 0)), user))) {
                JsonObject submission = store.find("assignmentSubmissions", x -> num(x, "assignmentId", 0) == a.get("id").getAsInt()
                        && num(x, "studentId", 0) == user.get("id").getAsInt());
                boolean submitted = submission != null && !Auth.str(submission, "status").equals("pending");
                String due = Instant.ofEpochMilli(a.get("dueDate").getAsLong()).toString().substring(0, 10);
                rows.add(row(a.get("id").getAsInt(), null, Auth.str(a, "topic"), submitted ? "Submitted" : "Pending, due " + due));
            }
        } else {
            throw new BackendServer.ApiError(404, "No profile tab " + tab);
        }
        JsonObject data = new JsonObject();
        data.add("rows", BackendServer.GSON.toJsonTree(rows));
        data.add("others", BackendServer.GSON.toJsonTree(others));
        return data;
    }

    private static JsonObject row(int id, String code, String title, String subtitle) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("code", code);
        row.addProperty("title", title);
        row.addProperty("subtitle", subtitle);
        return row;
    }
}
