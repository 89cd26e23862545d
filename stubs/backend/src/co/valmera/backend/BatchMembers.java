/* Part of the backend stand-in (see BackendServer): a batch's students, faculty, caretakers and attendance. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * People are users found by mobile number, or created with the given name. Adding contacts answers the
 * ones that were already there ("existing", as students) and the ones added ("added", as name-ids).
 * Attendance records ("attendance") have a batchId and a studentId; the student rates the classes attended.
 */
class BatchMembers {

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/batches/{code}/students", r -> {
            JsonArray students = new JsonArray();
            for (int id : Batches.ids(Batches.member(store, r), "studentIds")) students.add(student(store.require("users", id)));
            return students;
        });
        s.route("POST", "/v1/batches/{code}/students", r -> {
            JsonObject batch = Batches.owned(store, r, Batches.member(store, r));
            return add(store, r, batch, "studentIds", 1);
        });
        s.route("POST", "/v1/batches/{code}/faculties", r -> {
            JsonObject batch = Batches.owned(store, r, Batches.member(store, r));
            return add(store, r, batch, "facultyIds", 3);
        });
        s.route("POST", "/v1/courses/{id}/faculties", r -> {
            JsonObject course = store.require("courses", r.pathInt("id"));
            if (course.get("tutorId").getAsInt() != r.user().get("id").getAsInt()) throw new BackendServer.ApiError(403, "Only the course's tutor can add faculty");
            return add(store, r, course, "facultyIds", 3);
        });
        // Caretakers of the tutor's enquiries or payments ("type"), kept on the tutor's own record.
        s.route("POST", "/v1/caretakers", r -> {
            JsonObject tutor = r.user();
            String type = r.required("type");
            if (!type.equals("enquiry") && !type.equals("payment")) throw new BackendServer.ApiError(400, "Unknown caretaker type " + type);
            return add(store, r, tutor, type + "CaretakerIds", 3);
        });
        // A parent for a student of the tutor's.
        s.route("POST", "/v1/students/{id}/parents", r -> {
            JsonObject student = store.require("users", r.pathInt("id"));
            int me = r.user().get("id").getAsInt();
            if (store.find("batches", b -> b.get("tutorId").getAsInt() == me && Batches.ids(b, "studentIds").contains(Batches.id(student))) == null) {
                throw new BackendServer.ApiError(403, "This student is not in your batches");
            }
            JsonObject parent = person(store, r.required("name"), r.required("mobile"), 2);
            boolean existing = parent.has("childId") && parent.get("childId").getAsInt() == Batches.id(student);
            parent.addProperty("childId", Batches.id(student));
            return answer(existing ? List.of(parent) : List.of(), existing ? List.of() : List.of(parent));
        });
        // A student's attendance in a batch: the given student's for the tutor, else the user's (or the child's).
        s.route("GET", "/v1/batches/{code}/attendance", r -> {
            JsonObject batch = Batches.member(store, r);
            JsonObject user = r.user();
            int studentId = user.get("type").getAsInt() == 3 ? r.queryInt("studentId", -1)
                    : user.has("childId") ? user.get("childId").getAsInt() : Batches.id(user);
            List<JsonObject> list = store.where("attendance", a -> a.get("batchId").getAsInt() == Batches.id(batch) && a.get("studentId").getAsInt() == studentId);
            list.sort((a, b) -> Batches.text(b, "date").compareTo(Batches.text(a, "date")));
            return list;
        });
        s.route("POST", "/v1/attendance/{id}/feedback", r -> {
            JsonObject record = store.require("attendance", r.pathInt("id"));
            if (record.get("studentId").getAsInt() != Batches.id(r.user())) throw new BackendServer.ApiError(403, "Only the student can rate this class");
            if (record.get("isPresent").getAsInt() != 1) throw new BackendServer.ApiError(400, "Only an attended class can be rated");
            int rating = Integer.parseInt(r.required("rating"));
            if (rating < 1 || rating > 5) throw new BackendServer.ApiError(400, "The rating must be 1 to 5 stars");
            record.addProperty("rating", rating);
            record.addProperty("feedback", r.bodyString("feedback", ""));
            return record;
        });
    }

    /** Adds each contact of the body to the record's list of user ids. */
    private static JsonObject add(Store store, Request r, JsonObject record, String key, int type) throws BackendServer.ApiError {
        JsonArray contacts = r.body().has("contacts") ? r.body().getAsJsonArray("contacts") : new JsonArray();
        if (contacts.size() == 0) throw new BackendServer.ApiError(400, "No contacts to add");
        List<Integer> ids = Batches.ids(record, key);
        if (key.equals("facultyIds") && record.has("tutorId")) ids.add(record.get("tutorId").getAsInt());
        List<JsonObject> existing = new java.util.ArrayList<>();
        List<JsonObject> added = new java.util.ArrayList<>();
        for (JsonElement e : contacts) {
            JsonObject contact = e.getAsJsonObject();
            JsonObject user = person(store, Batches.text(contact, "name"), Batches.text(contact, "mobile"), type);
            if (ids.contains(Batches.id(user))) {
                existing.add(user);
            } else {
                ids.add(Batches.id(user));
                if (!record.has(key)) record.add(key, new JsonArray());
                record.getAsJsonArray(key).add(Batches.id(user));
                added.add(user);
            }
        }
        return answer(existing, added);
    }

    /** The user with this mobile number, or a new one of the given type. */
    private static JsonObject person(Store store, String name, String mobile, int type) throws BackendServer.ApiError {
        String digits = mobile.replaceAll("[^0-9]", "");
        if (digits.length() < 10) throw new BackendServer.ApiError(400, "Invalid mobile number " + mobile);
        JsonObject user = store.find("users", u -> digits.equals(Auth.str(u, "mobile")));
        if (user != null) return user;
        if (name.trim().isEmpty()) throw new BackendServer.ApiError(400, "A name is needed for " + mobile);
        JsonObject created = new JsonObject();
        created.addProperty("name", name.trim());
        created.addProperty("mobile", digits);
        created.addProperty("type", type);
        created.addProperty("organizationId", 101);
        return store.insert("users", created);
    }

    private static JsonObject answer(List<JsonObject> existing, List<JsonObject> added) {
        JsonObject data = new JsonObject();
        JsonArray existingJson = new JsonArray();
        existing.forEach(u -> existingJson.add(student(u)));
        JsonArray addedJson = new JsonArray();
        added.forEach(u -> addedJson.add(Batches.nameId(Batches.id(u), Batches.text(u, "name"))));
        data.add("existing", existingJson);
        data.add("added", addedJson);
        return data;
    }

    private static JsonObject student(JsonObject user) {
        JsonObject student = new JsonObject();
        student.addProperty("id", Batches.id(user));
        student.addProperty("name", Batches.text(user, "name"));
        student.addProperty("mobile", Batches.text(user, "mobile"));
        return student;
    }
}
