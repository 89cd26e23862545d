/* Part of the backend stand-in (see BackendServer): live classes, their students, polls and answers. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A live session ("liveSessions") goes scheduled → started (the tutor opened it: channel and tokens) → live (the
 * tutor joined) → ended. Students of its batch (entityType 1) or of the organisation (entityType 2, courses) attend
 * it while live. Its polls are in "livePolls", their answers in "livePollAnswers".
 */
class LiveSessions {

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("POST", "/v1/live-sessions/{id}/start", r -> {
            JsonObject session = store.require("liveSessions", r.pathInt("id"));
            JsonObject user = tutorOf(session, r);
            String status = Auth.str(session, "status");
            if ("ended".equals(status)) throw new BackendServer.ApiError(410, "This live class has ended");
            if ("1".equals(r.query("existing", null))) {
                if (!"live".equals(status)) throw new BackendServer.ApiError(409, "This live class is not live");
            } else if ("scheduled".equals(status)) {
                session.addProperty("status", "started");
            }
            return sessionFor(store, session, user);
        });
        // before "/v1/live-sessions/{id}", which would take "students" for an id
        s.route("GET", "/v1/live-sessions/students", r -> {
            if (r.user().get("type").getAsInt() != 3) throw new BackendServer.ApiError(403, "Only tutors can list a class's students");
            List<JsonObject> students = new ArrayList<>();
            for (JsonObject student : studentsOf(store, r.queryInt("entityType", 1), r.queryInt("entityId", -1), r.query("batchCode", null))) {
                JsonObject model = new JsonObject();
                model.add("id", student.get("id"));
                model.add("name", student.get("name"));
                model.add("mobile", student.get("mobile"));
                model.add("imageUrl", student.get("imageUrl"));
                students.add(model);
            }
            return students;
        });
        s.route("GET", "/v1/live-sessions/{id}", r -> {
            JsonObject session = store.require("liveSessions", r.pathInt("id"));
            JsonObject user = attendeeOf(store, session, r);
            return sessionFor(store, session, user);
        });
        s.route("POST", "/v1/live-sessions/{id}/join", r -> {
            JsonObject session = store.require("liveSessions", r.pathInt("id"));
            JsonObject user = r.user();
            if (isTutor(session, user)) {
                if ("scheduled".equals(Auth.str(session, "status")) || "ended".equals(Auth.str(session, "status"))) {
                    throw new BackendServer.ApiError(409, "Start the live class first");
                }
                session.addProperty("status", "live");
                if (!session.has("startedAt")) session.addProperty("startedAt", System.currentTimeMillis());
            } else {
                attendeeOf(store, session, r);
                JsonArray attendees = session.getAsJsonArray("attendeeIds");
                if (!attendees.contains(user.get("id"))) attendees.add(user.get("id"));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", session.get("id").getAsInt());
            answer.addProperty("status", Auth.str(session, "status"));
            return answer;
        });
        s.route("POST", "/v1/live-sessions/{id}/end", r -> {
            JsonObject session = store.require("liveSessions", r.pathInt("id"));
            JsonObject user = r.user();
            int attended = session.getAsJsonArray("attendeeIds").size();
            long seconds = session.has("startedAt") ? (System.currentTimeMillis() - session.get("startedAt").getAsLong()) / 1000 : 0;
            JsonObject answer = new JsonObject();
            answer.addProperty("totalConnection", String.valueOf(attended));
            answer.addProperty("totalDuration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            if (isTutor(session, user)) {
                session.addProperty("status", "ended");
                session.addProperty("endReason", r.bodyString("reason", null));
                JsonObject sharing = new JsonObject();
                sharing.addProperty("title", Auth.str(session, "title"));
                sharing.addProperty("subTitle", attended + (attended == 1 ? " student" : " students") + " attended");
                sharing.addProperty("shareText", "I just taught " + Auth.str(session, "title") + " live to "
                        + attended + (attended == 1 ? " student" : " students") + " on Valmera");
                answer.add("shareabilityData", sharing);
            }
            return answer;
        });
        s.route("GET", "/v1/users/{id}/meta", r -> {
            r.user();
            JsonObject user = store.require("users", r.pathInt("id"));
            JsonObject meta = new JsonObject();
            meta.add("userId", user.get("id"));
            meta.add("name", user.get("name"));
            meta.add("imageUrl", user.get("imageUrl"));
            meta.add("mobile", user.get("mobile"));
            meta.add("email", user.get("email"));
            meta.add("type", user.get("type"));
            return meta;
        });
        s.route("POST", "/v1/live-sessions/{id}/polls/{pollId}/answers", r -> {
            JsonObject session = store.require("liveSessions", r.pathInt("id"));
            JsonObject user = attendeeOf(store, session, r);
            JsonObject poll = store.require("livePolls", r.pathInt("pollId"));
            if (poll.get("sessionId").getAsInt() != session.get("id").getAsInt()) {
                throw new BackendServer.ApiError(404, "No such poll in this live class");
            }
            String option = r.required("optionIndex");
            boolean known = false;
            for (JsonElement e : poll.getAsJsonArray("optionList")) known |= option.equals(Auth.str(e.getAsJsonObject(), "index"));
            if (!known) throw new BackendServer.ApiError(400, "No option " + option + " in this poll");
            int pollId = poll.get("id").getAsInt();
            int userId = user.get("id").getAsInt();
            JsonObject previous = store.find("livePollAnswers", a -> a.get("pollId").getAsInt() == pollId && a.get("userId").getAsInt() == userId);
            if (previous != null) store.remove("livePollAnswers", previous.get("id").getAsInt());
            JsonObject answer = new JsonObject();
            answer.addProperty("pollId", pollId);
            answer.addProperty("userId", userId);
            answer.addProperty("optionIndex", option);
            store.insert("livePollAnswers", answer);
            return results(store, poll);
        });
    }

    /** Each option's share of the poll's answers, in percent. */
    private static List<JsonObject> results(Store store, JsonObject poll) {
        int pollId = poll.get("id").getAsInt();
        List<JsonObject> answers = store.where("livePollAnswers", a -> a.get("pollId").getAsInt() == pollId);
        List<JsonObject> results = new ArrayList<>();
        for (JsonElement e : poll.getAsJsonArray("optionList")) {
            String index = Auth.str(e.getAsJsonObject(), "index");
            long count = answers.stream().filter(a -> index.equals(Auth.str(a, "optionIndex"))).count();
            JsonObject result = new JsonObject();
            result.addProperty("index", index);
            result.addProperty("percent", answers.isEmpty() ? 0f : count * 100f / answers.size());
            results.add(result);
        }
        return results;
    }

    private static boolean isTutor(JsonObject session, JsonObject user) {
        return session.get("tutorId").getAsInt() == user.get("id").getAsInt();
    }

    private static JsonObject tutorOf(JsonObject session, Request r) throws BackendServer.ApiError {
        JsonObject user = r.user();
        if (!isTutor(session, user)) throw new BackendServer.ApiError(403, "Only the class's tutor can start it");
        return user;
    }

    /** The user, who must be a student of the class while it is live (its tutor may always look). */
    private static JsonObject attendeeOf(Store store, JsonObject session, Request r) throws BackendServer.ApiError {
        JsonObject user = r.user();
        if (isTutor(session, user)) return user;
        boolean member = false;
        for (JsonObject student : studentsOf(store, session.get("entityType").getAsInt(), session.get("entityId").getAsInt(), Auth.str(session, "batchCode"))) {
            member |= student.get("id").getAsInt() == user.get("id").getAsInt();
        }
        if (!member) throw new BackendServer.ApiError(403, "You are not in this live class");
        String status = Auth.str(session, "status");
        if ("ended".equals(status)) throw new BackendServer.ApiError(410, "This live class has ended");
        if (!"live".equals(status)) throw new BackendServer.ApiError(409, "The tutor has not started this live class yet");
        return user;
    }

    /** The students of a batch (entityType 1, by id or code), or of the organisation (2: courses). */
    private static List<JsonObject> studentsOf(Store store, int entityType, int entityId, String batchCode) {
        if (entityType != 1) return store.where("users", u -> u.get("type").getAsInt() == 1);
        JsonObject batch = store.find("batches", b -> b.get("id").getAsInt() == entityId || (batchCode != null && batchCode.equals(Auth.str(b, "batchCode"))));
        List<JsonObject> students = new ArrayList<>();
        if (batch == null) return students;
        for (JsonElement id : batch.getAsJsonArray("studentIds")) {
            JsonObject student = store.byId("users", id.getAsInt());
            if (student != null) students.add(student);
        }
        return students;
    }

    /** The session as [user] joins it: the channel, the user's tokens, and the time left. */
    private static JsonObject sessionFor(Store store, JsonObject session, JsonObject user) {
        int id = session.get("id").getAsInt();
        int tutorId = session.get("tutorId").getAsInt();
        JsonObject tutor = store.byId("users", tutorId);
        long duration = session.get("duration").getAsLong();
        long left = duration;
        if (duration > 1 && session.has("startedAt")) {
            left = Math.max(0, duration - (System.currentTimeMillis() - session.get("startedAt").getAsLong()) / 1000);
        }
        JsonObject answer = new JsonObject();
        answer.add("appId", session.get("appId"));
        answer.add("uid", user.get("id"));
        answer.addProperty("channelName", "class-" + id);
        answer.addProperty("agoraId", "rtc-" + id + "-" + user.get("id").getAsInt() + "-" + UUID.randomUUID());
        answer.addProperty("chatId", "rtm-" + id + "-" + user.get("id").getAsInt() + "-" + UUID.randomUUID());
        answer.add("title", session.get("title"));
        answer.addProperty("tutorName", tutor == null ? null : Auth.str(tutor, "name"));
        answer.addProperty("tutorUserId", tutorId);
        answer.addProperty("expectedDuration", left);
        for (String field : new String[]{"isHostedOnWeb", "showVideo", "showAspectRatio", "showFaceDetection",
                "cameraProfileMobile", "lowQuality", "orientationMode", "entityId", "entityType", "batchCode"}) {
            answer.add(field, session.get(field));
        }
        return answer;
    }
}
