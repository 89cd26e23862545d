/* Part of the backend stand-in (see BackendServer): custom notifications and the SMS units of a text. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

/** Notifications a tutor sends to batches, courses and the app's users; SMS sent with one use the SMS credits. */
class Notifications {

    private static final String[] SCREENS = {"SCREEN_HOME", "SCREEN_BATCHES", "SCREEN_STORE", "SCREEN_CHATS"};

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("POST", "/v1/sms/count", r -> smsCount(r.bodyString("text", "")));
        s.route("GET", "/v1/notifications/recipients", r -> {
            JsonObject tutor = tutor(r);
            JsonObject data = new JsonObject();
            data.add("batchData", recipients(store, "batches", tutor, "Batch"));
            data.add("courseData", recipients(store, "courses", tutor, "Course"));
            int appUsers = appUsers(store, tutor).size();
            JsonArray appDownloads = new JsonArray();
            appDownloads.add(recipient("All app users (" + appUsers + ")", appUsers, "App downloads"));
            data.add("appDownloads", appDownloads);
            JsonObject answer = new JsonObject();
            answer.add("responseData", data);
            return answer;
        });
        s.route("GET", "/v1/notifications/landing", r -> {
            JsonObject tutor = tutor(r);
            JsonArray screens = new JsonArray();
            for (String screen : SCREENS) screens.add(landing(screen, null));
            for (JsonObject batch : tutorsOwn(store, "batches", tutor)) {
                JsonObject nameId = new JsonObject();
                nameId.add("id", batch.get("id"));
                nameId.add("name", batch.get("name"));
                screens.add(landing("SCREEN_BATCH_DETAILS", nameId));
            }
            JsonObject answer = new JsonObject();
            answer.add("screens", screens);
            answer.addProperty("totalNotificationCount", store.where("notifications", n -> n.get("userId").equals(tutor.get("id"))).size());
            return answer;
        });
        s.route("POST", "/v1/notifications", r -> {
            JsonObject tutor = tutor(r);
            Set<Integer> batchIds = chosen(store, r.body(), tutor, "batches", "batchIdArr", "allBatches", "unselectedBatchIdArr");
            Set<Integer> courseIds = chosen(store, r.body(), tutor, "courses", "courseIdArr", "allCourses", "unselectCourseIdArr");
            Set<Integer> to = recipientIds(store, r.body(), tutor, batchIds, courseIds);
            if (to.isEmpty()) throw new BackendServer.ApiError(400, "Select at least one recipient");
            JsonObject notification = new JsonObject();
            copyEditable(r.body(), notification);
            notification.add("userId", tutor.get("id"));
            notification.add("tutorName", tutor.get("name"));
            notification.addProperty("notificationType", "CUSTOM");
            notification.addProperty("recipients", r.bodyString("recipients", ""));
            notification.add("batchIds", BackendServer.GSON.toJsonTree(batchIds));
            notification.add("recipientIds", BackendServer.GSON.toJsonTree(to));
            notification.addProperty("createdAt", Instant.now().toString());
            if (notification.get("sendSMS").getAsInt() == 1) {
                JsonObject credits = Recharges.credits(store, r);
                long units = (long) smsCount(notification.get("message").getAsString()).get("smsLength").getAsInt() * to.size();
                if (units > credits.get("smsLeft").getAsLong()) throw new BackendServer.ApiError(400, "Not enough SMS credits: " + units + " needed");
                credits.addProperty("smsLeft", credits.get("smsLeft").getAsLong() - units);
            }
            return store.insert("notifications", notification);
        });
        s.route("PUT", "/v1/notifications/{id}", r -> {
            JsonObject tutor = tutor(r);
            JsonObject notification = store.require("notifications", r.pathInt("id"));
            if (!notification.get("userId").equals(tutor.get("id"))) throw new BackendServer.ApiError(403, "Only its sender can edit a notification");
            copyEditable(r.body(), notification);
            return notification;
        });
    }

    /**
     * A text's SMS units: 160 characters in one SMS, 153 in each part of a longer one; 70 and 67 when the
     * text has characters outside plain ASCII. smsPercentage is how full the last unit is.
     */
    static JsonObject smsCount(String text) {
        boolean plain = text.chars().allMatch(c -> c < 128);
        int single = plain ? 160 : 70;
        int part = text.length() <= single ? single : (plain ? 153 : 67);
        int units = (text.length() + part - 1) / part;
        int inLast = text.length() - (units - 1) * part;
        JsonObject count = new JsonObject();
        count.addProperty("smsLength", units);
        count.addProperty("smsPercentage", units == 0 ? 0f : 100f * inLast / part);
        JsonArray info = new JsonArray();
        info.add("One SMS holds 160 characters; a longer text is sent in parts of 153.");
        info.add("With other characters (e.g. Hindi or emoji) one SMS holds 70, and parts 67.");
        info.add("Each recipient is sent every SMS of the text.");
        count.add("infoMessageList", info);
        return count;
    }

    private static JsonObject tutor(Request r) throws BackendServer.ApiError {
        JsonObject user = r.user();
        if (user.get("type").getAsInt() != 3) throw new BackendServer.ApiError(403, "Only a tutor can send notifications");
        return user;
    }

    private static java.util.List<JsonObject> tutorsOwn(Store store, String collection, JsonObject tutor) {
        return store.where(collection, b -> b.get("tutorId").equals(tutor.get("id")));
    }

    private static java.util.List<JsonObject> appUsers(Store store, JsonObject tutor) {
        return store.where("users", u -> u.get("organizationId").equals(tutor.get("organizationId"))
                && (u.get("type").getAsInt() == 1 || u.get("type").getAsInt() == 2));
    }

    private static JsonArray recipients(Store store, String collection, JsonObject tutor, String type) {
        JsonArray list = new JsonArray();
        for (JsonObject item : tutorsOwn(store, collection, tutor)) list.add(recipient(item.get("name").getAsString(), item.get("id").getAsInt(), type));
        return list;
    }

    private static JsonObject recipient(String name, int value, String type) {
        JsonObject recipient = new JsonObject();
        recipient.addProperty("name", name);
        recipient.addProperty("value", value);
        recipient.addProperty("type", type);
        return recipient;
    }

    private static JsonObject landing(String screen, JsonObject nameId) {
        JsonObject landing = new JsonObject();
        landing.addProperty("screen", screen);
        if (nameId != null) landing.add("nameId", nameId);
        return landing;
    }

    /** The chosen batches (or courses): those listed, or all but the unselected ones with allBatches (allCourses). */
    private static Set<Integer> chosen(Store store, JsonObject body, JsonObject tutor, String collection, String listedKey, String allKey, String unselectedKey) {
        Set<Integer> picked = ids(body, listedKey);
        if (body.has(allKey) && body.get(allKey).getAsInt() == 1) {
            Set<Integer> unselected = ids(body, unselectedKey);
            for (JsonObject item : tutorsOwn(store, collection, tutor)) {
                if (!unselected.contains(item.get("id").getAsInt())) picked.add(item.get("id").getAsInt());
            }
        }
        return picked;
    }

    /** The users a notification goes to: students of the chosen batches, buyers of the chosen courses, and the app's users. */
    private static Set<Integer> recipientIds(Store store, JsonObject body, JsonObject tutor, Set<Integer> batchIds, Set<Integer> courseIds) {
        Set<Integer> users = new LinkedHashSet<>();
        for (JsonObject batch : tutorsOwn(store, "batches", tutor)) {
            if (batchIds.contains(batch.get("id").getAsInt())) users.addAll(ids(batch, "studentIds"));
        }
        for (JsonObject course : tutorsOwn(store, "courses", tutor)) {
            if (!courseIds.contains(course.get("id").getAsInt())) continue;
            for (JsonObject purchase : store.where("coursePurchases", p -> p.get("courseId").equals(course.get("id")))) users.add(purchase.get("userId").getAsInt());
        }
        if (body.has("appDownloads") && body.get("appDownloads").getAsInt() > 0) {
            for (JsonObject user : appUsers(store, tutor)) users.add(user.get("id").getAsInt());
        }
        return users;
    }

    private static Set<Integer> ids(JsonObject record, String key) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (record.has(key)) for (JsonElement e : record.getAsJsonArray(key)) ids.add(e.getAsInt());
        return ids;
    }

    /** The fields the app may set or change: title (type), text (message), landing, schedule, SMS and image. */
    private static void copyEditable(JsonObject body, JsonObject notification) throws BackendServer.ApiError {
        String title = body.has("notificationType") ? body.get("notificationType").getAsString().trim() : "";
        if (title.isEmpty()) throw new BackendServer.ApiError(400, "notificationType is required");
        notification.addProperty("type", title);
        notification.addProperty("message", body.has("notificationText") ? body.get("notificationText").getAsString() : "");
        notification.addProperty("sendSMS", body.has("sendSMS") ? body.get("sendSMS").getAsInt() : 0);
        for (String key : new String[]{"deeplinkForEdit", "scheduledAt", "imageUrl", "imageName"}) {
            if (body.has(key)) notification.add(key, body.get(key));
        }
    }
}
