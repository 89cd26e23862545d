/* Part of the backend stand-in (see BackendServer): assignments, the students' submissions and the tutor's review. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * "assignments" (batchId, topic, notes, dueDate in ms, lateSubmission 0/1, attachments) and one
 * "assignmentSubmissions" record per student (assignmentId, studentId, status, answers, submittedOn,
 * remarks, remarkAttachments). Reminders go to "assignmentReminders", SMS to "smsMessages".
 */
class Homework {

    static void register(BackendServer s) {
        Store store = s.store();
        // A student's (or a parent's child's) assignment with their submission.
        s.route("GET", "/v1/assignments/{id}", r -> detail(store, ownSubmission(store, r, false)));
        s.route("POST", "/v1/assignments/{id}/submission", r -> {
            JsonObject submission = ownSubmission(store, r, true);
            if (!status(store, submission).equals("pending")) {
                throw new BackendServer.ApiError(400, "This assignment can no longer be submitted");
            }
            return submit(store, submission, new JsonArray(), r.body());
        });
        s.route("PUT", "/v1/assignments/{id}/submission", r -> {
            JsonObject submission = ownSubmission(store, r, true);
            if (!status(store, submission).equals("submitted")) {
                throw new BackendServer.ApiError(400, "Only a submitted assignment that is not reviewed yet can be changed");
            }
            return submit(store, submission, r.body().getAsJsonArray("removedIds"), r.body());
        });
        s.route("GET", "/v1/batches/{batchId}/assignments/{hwId}/submissions/{id}", r -> detail(store, reviewed(store, r)));
        s.route("PUT", "/v1/batches/{batchId}/assignments/{hwId}/submissions/{id}", r -> review(store, reviewed(store, r), r));
        s.route("POST", "/v1/batches/{batchId}/assignments/{hwId}/submissions/{id}/reminders", r -> {
            JsonObject submission = reviewed(store, r);
            JsonObject student = store.require("users", submission.get("studentId").getAsInt());
            if (!status(store, submission).equals("pending")) {
                throw new BackendServer.ApiError(400, Auth.str(student, "name") + " has no pending submission");
            }
            JsonObject reminder = new JsonObject();
            reminder.add("submissionId", submission.get("id"));
            reminder.add("studentId", submission.get("studentId"));
            reminder.add("tutorId", r.user().get("id"));
            reminder.addProperty("createdAt", System.currentTimeMillis());
            store.insert("assignmentReminders", reminder);
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "Reminder sent to " + Auth.str(student, "name"));
            return answer;
        });
    }

    /** The submission of the path's assignment that belongs to the user, or to a parent's child (to see only). */
    private static JsonObject ownSubmission(Store store, Request r, boolean change) throws BackendServer.ApiError {
        JsonObject user = r.user();
        int studentId = user.has("childId") ? user.get("childId").getAsInt() : user.get("id").getAsInt();
        int assignmentId = r.pathInt("id");
        JsonObject submission = store.find("assignmentSubmissions",
                x -> x.get("assignmentId").getAsInt() == assignmentId && x.get("studentId").getAsInt() == studentId);
        if (submission == null) throw new BackendServer.ApiError(404, "This assignment is not assigned to you");
        if (change && user.get("type").getAsInt() != 1) {
            throw new BackendServer.ApiError(403, "Only the student can submit answers");
        }
        return submission;
    }

    /** The path's submission, which only the tutor of its batch may see and review. */
    private static JsonObject reviewed(Store store, Request r) throws BackendServer.ApiError {
        JsonObject submission = store.require("assignmentSubmissions", r.pathInt("id"));
        JsonObject assignment = store.require("assignments", submission.get("assignmentId").getAsInt());
        JsonObject batch = store.require("batches", r.pathInt("batchId"));
        if (assignment.get("id").getAsInt() != r.pathInt("hwId") || assignment.get("batchId").getAsInt() != r.pathInt("batchId")) {
            throw new BackendServer.ApiError(404, "No such submission in this assignment");
        }
        if (batch.get("tutorId").getAsInt() != r.user().get("id").getAsInt()) {
            throw new BackendServer.ApiError(403, "Only the batch's tutor can review its assignments");
        }
        return submission;
    }

    /** Adds the body's new attachments to the answers, less those removed; at least one must remain. */
    private static JsonObject submit(Store store, JsonObject submission, JsonArray removedIds, JsonObject body) throws BackendServer.ApiError {
        JsonArray answers = new JsonArray();
        for (JsonElement e : submission.getAsJsonArray("answers")) {
            if (removedIds == null || !removedIds.contains(e.getAsJsonObject().get("id"))) answers.add(e);
        }
        JsonArray added = body.has("attachments") ? body.getAsJsonArray("attachments") : new JsonArray();
        for (JsonElement e : added) answers.add(file(store, e.getAsJsonObject(), answers));
        if (answers.size() == 0) throw new BackendServer.ApiError(400, "Add at least one answer");
        submission.add("answers", answers);
        submission.addProperty("status", "submitted");
        submission.addProperty("submittedOn", System.currentTimeMillis());
        return detail(store, submission);
    }

    /** The tutor's status, remarks and remark attachments (the list replaces the old one); SMS to the student. */
    private static JsonObject review(Store store, JsonObject submission, Request r) throws BackendServer.ApiError {
        String status = r.required("status").toLowerCase();
        if (!status.equals("submitted") && !status.equals("approved") && !status.equals("rejected")) {
            throw new BackendServer.ApiError(400, "Unknown status " + status);
        }
        JsonArray files = new JsonArray();
        JsonArray sent = r.body().has("remarkAttachments") ? r.body().getAsJsonArray("remarkAttachments") : new JsonArray();
        for (JsonElement e : sent) files.add(file(store, e.getAsJsonObject(), files));
        if (r.bodyString("sendSMS", "false").equals("true")) {
            JsonObject student = store.require("users", submission.get("studentId").getAsInt());
            JsonObject assignment = store.require("assignments", submission.get("assignmentId").getAsInt());
            sms(store, r.user(), student, "Your assignment " + Auth.str(assignment, "topic") + " is " + label(status) + ". "
                    + r.bodyString("remarks", ""));
        }
        submission.addProperty("status", status);
        submission.addProperty("remarks", r.bodyString("remarks", ""));
        submission.add("remarkAttachments", files);
        return detail(store, submission);
    }

    /** Sends one SMS from the tutor's organisation's SMS credits. */
    private static void sms(Store store, JsonObject tutor, JsonObject student, String text) throws BackendServer.ApiError {
        int units = Notifications.smsCount(text).get("smsLength").getAsInt();
        int org = tutor.get("organizationId").getAsInt();
        JsonObject credits = store.find("credits", c -> c.get("organizationId").getAsInt() == org);
        if (credits == null || credits.get("smsLeft").getAsLong() < units) {
            throw new BackendServer.ApiError(400, "Not enough SMS credits to notify the student");
        }
        credits.addProperty("smsLeft", credits.get("smsLeft").getAsLong() - units);
        JsonObject message = new JsonObject();
        message.add("userId", student.get("id"));
        message.add("mobile", student.get("mobile"));
        message.addProperty("text", text);
        store.insert("smsMessages", message);
    }

    /** A stored file {id, url, fileName}: an existing one keeps its id, a new one the next id free in the store and the list. */
    private static JsonObject file(Store store, JsonObject sent, JsonArray list) throws BackendServer.ApiError {
        String url = sent.has("url") ? sent.get("url").getAsString() : sent.has("attachment") ? sent.get("attachment").getAsString() : "";
        if (url.trim().isEmpty()) throw new BackendServer.ApiError(400, "Each file must be uploaded first");
        JsonObject file = new JsonObject();
        int id = sent.has("id") ? sent.get("id").getAsInt() : -1;
        if (id < 0) {
            for (JsonElement e : list) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
            for (JsonObject x : store.where("assignmentSubmissions", x -> true)) {
                for (String name : new String[]{"answers", "remarkAttachments"}) {
                    for (JsonElement e : x.getAsJsonArray(name)) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
                }
            }
            id++;
        }
        file.addProperty("id", id);
        file.addProperty("url", url);
        file.addProperty("fileName", sent.has("fileName") ? sent.get("fileName").getAsString()
                : sent.has("filename") ? sent.get("filename").getAsString() : url.substring(url.lastIndexOf('/') + 1));
        return file;
    }

    /** "pending" turns "not submitted" once the due date has passed, unless late submissions are allowed. */
    private static String status(Store store, JsonObject submission) {
        String status = submission.get("status").getAsString();
        JsonObject assignment = store.byId("assignments", submission.get("assignmentId").getAsInt());
        boolean closed = System.currentTimeMillis() > assignment.get("dueDate").getAsLong() && assignment.get("lateSubmission").getAsInt() == 0;
        return status.equals("pending") && closed ? "not submitted" : status;
    }

    private static boolean canSubmit(Store store, JsonObject submission) {
        String status = status(store, submission);
        return status.equals("pending") || status.equals("submitted");
    }

    private static String label(String status) {
        return status.equals("not submitted") ? "Not Submitted" : Character.toUpperCase(status.charAt(0)) + status.substring(1);
    }

    /** What both screens show: the assignment, the student's answers and the tutor's review. */
    private static JsonObject detail(Store store, JsonObject submission) {
        JsonObject assignment = store.byId("assignments", submission.get("assignmentId").getAsInt());
        JsonObject batch = store.byId("batches", assignment.get("batchId").getAsInt());
        JsonObject tutor = store.byId("users", batch.get("tutorId").getAsInt());
        JsonObject student = store.byId("users", submission.get("studentId").getAsInt());
        String status = status(store, submission);
        JsonObject d = new JsonObject();
        d.add("id", submission.get("id"));
        d.add("assignmentId", assignment.get("id"));
        d.add("topic", assignment.get("topic"));
        d.add("notes", assignment.get("notes"));
        d.add("submissionDate", assignment.get("dueDate"));
        d.add("attachments", assignment.get("attachments"));
        d.add("tutorUserId", tutor.get("id"));
        d.add("tutorName", tutor.get("name"));
        d.add("tutorImageUrl", tutor.get("imageUrl"));
        JsonObject conversation = store.find("conversations", c -> c.getAsJsonArray("participantIds").contains(tutor.get("id"))
                && c.getAsJsonArray("participantIds").contains(student.get("id")));
        if (conversation != null) d.addProperty("conversationId", conversation.get("id").getAsString());
        d.add("studentName", student.get("name"));
        d.add("imageUrl", student.get("imageUrl"));
        d.addProperty("status", status);
        d.addProperty("statusValue", label(status));
        d.addProperty("statusColor", status.equals("pending") ? "#F29B1D" : status.equals("submitted") ? "#2D7FF9"
                : status.equals("approved") ? "#2E9E4F" : status.equals("rejected") ? "#E0393E" : "#8A8A8A");
        d.add("submittedOn", submission.get("submittedOn"));
        d.add("answers", submission.get("answers"));
        d.add("tutorRemarks", submission.get("remarks"));
        d.add("remarksAttachments", submission.get("remarkAttachments"));
        d.addProperty("canSubmit", canSubmit(store, submission));
        d.addProperty("showOnPendingState", System.currentTimeMillis() > assignment.get("dueDate").getAsLong() ? 1 : 0);
        return d;
    }
}
