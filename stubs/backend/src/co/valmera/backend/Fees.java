/* Part of the backend stand-in (see BackendServer): fee records, their instalments, payments, reminders, receipts. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A fee record ("fees": {userId, title}) has instalments ("feeTransactions": {userFeeId, instalmentNumber,
 * transactionName, discountedAmount, taxType, taxValue, dueDate, isPaid, isActive, ezEMIActive, ...}).
 * The student and their parent see and pay them; the organisation's tutors edit them and record payments.
 */
class Fees {

    /** Times as the app reads them: GMT with three fraction digits. */
    private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/profiles/{userId}/payments", r -> {
            JsonObject me = r.user();
            JsonObject user = Profiles.visible(store, me, r.pathInt("userId"));
            allowed(me, user);
            JsonArray records = new JsonArray();
            for (JsonObject fee : store.where("fees", f -> Profiles.num(f, "userId", 0) == user.get("id").getAsInt())) {
                records.add(record(store, s, fee));
            }
            JsonObject data = new JsonObject();
            data.add("feeRecords", records);
            return data;
        });
        s.route("GET", "/v1/fees/settings", r -> {
            int organisation = Profiles.num(r.user(), "organizationId", 0);
            JsonObject settings = store.find("feeSettings", f -> Profiles.num(f, "organizationId", 0) == organisation);
            if (settings == null) throw new BackendServer.ApiError(404, "No fee settings for your organisation");
            return settings;
        });
        s.route("GET", "/v1/fees/{id}", r -> record(store, s, fee(store, r, r.pathInt("id"), false)));
        s.route("PUT", "/v1/fees/{id}/instalments", r -> {
            JsonObject fee = fee(store, r, r.pathInt("id"), true);
            for (JsonElement e : r.body().getAsJsonArray("instalments")) {
                JsonObject change = e.getAsJsonObject();
                JsonObject instalment = store.require("feeTransactions", change.get("id").getAsInt());
                if (Profiles.num(instalment, "userFeeId", 0) != fee.get("id").getAsInt()) throw new BackendServer.ApiError(400, "Instalment " + change.get("id") + " is not of this fee record");
                if (Profiles.num(instalment, "isPaid", 0) == Profiles.YES) throw new BackendServer.ApiError(400, "A paid instalment can't be changed");
                if (change.get("discountedAmount").getAsDouble() <= 0) throw new BackendServer.ApiError(400, "The amount must be more than 0");
                instalment.addProperty("discountedAmount", change.get("discountedAmount").getAsDouble());
                instalment.addProperty("isActive", change.get("isActive").getAsInt());
            }
            return record(store, s, fee);
        });
        s.route("POST", "/v1/fees/transactions/pay", r -> {
            String paymentId = r.required("paymentId");
            JsonArray paid = new JsonArray();
            for (JsonElement id : r.body().getAsJsonArray("transactionIds")) {
                JsonObject instalment = payable(store, r, id.getAsInt(), false);
                markPaid(instalment, r.bodyString("paymentMode", "Online"), null);
                instalment.addProperty("paymentId", paymentId);
                paid.add(instalment);
            }
            return paid;
        });
        s.route("POST", "/v1/fees/transactions/{id}/record", r -> {
            JsonObject instalment = payable(store, r, r.pathInt("id"), true);
            markPaid(instalment, r.required("paymentMode"), r.bodyString("remarks", ""));
            return instalment;
        });
        s.route("POST", "/v1/fees/transactions/{id}/reminder", r -> {
            JsonObject instalment = payable(store, r, r.pathInt("id"), true);
            JsonObject fee = store.require("fees", Profiles.num(instalment, "userFeeId", 0));
            JsonObject reminder = new JsonObject();
            reminder.addProperty("transactionId", instalment.get("id").getAsInt());
            reminder.addProperty("userId", Profiles.num(fee, "userId", 0));
            reminder.addProperty("senderId", r.user().get("id").getAsInt());
            reminder.addProperty("createdAt", Instant.now().toString());
            return store.insert("feeReminders", reminder);
        });
        s.route("GET", "/receipts/{id}", r -> {
            JsonObject instalment = store.require("feeTransactions", r.pathInt("id"));
            if (Profiles.num(instalment, "isPaid", 0) != Profiles.YES) throw new BackendServer.ApiError(404, "No receipt: the instalment is not paid");
            JsonObject fee = store.require("fees", Profiles.num(instalment, "userFeeId", 0));
            String text = "Receipt " + instalment.get("id") + "\n" + Auth.str(fee, "title") + " - " + Auth.str(instalment, "transactionName")
                    + "\nAmount: " + instalment.get("discountedAmount") + "\nPaid by " + Auth.str(instalment, "paymentMode")
                    + " on " + Auth.str(instalment, "receiptDate") + "\n";
            return new RawAnswer(text.getBytes(StandardCharsets.UTF_8), "text/plain");
        });
    }

    /** The student, their parent and the organisation's tutors may see a student's fees. */
    private static void allowed(JsonObject me, JsonObject student) throws BackendServer.ApiError {
        int myId = me.get("id").getAsInt();
        int id = student.get("id").getAsInt();
        if (myId != id && Profiles.num(me, "childId", 0) != id && Profiles.num(me, "type", 0) != Profiles.TUTOR) {
            throw new BackendServer.ApiError(403, "You can't see these fees");
        }
    }

    private static JsonObject fee(Store store, Request r, int id, boolean tutorOnly) throws BackendServer.ApiError {
        JsonObject me = r.user();
        JsonObject fee = store.require("fees", id);
        allowed(me, Profiles.visible(store, me, Profiles.num(fee, "userId", 0)));
        if (tutorOnly && Profiles.num(me, "type", 0) != Profiles.TUTOR) throw new BackendServer.ApiError(403, "Only tutors can do this");
        return fee;
    }

    /** An active, unpaid instalment the caller may pay (or, [tutorOnly], manage). */
    private static JsonObject payable(Store store, Request r, int id, boolean tutorOnly) throws BackendServer.ApiError {
        JsonObject instalment = store.require("feeTransactions", id);
        fee(store, r, Profiles.num(instalment, "userFeeId", 0), tutorOnly);
        if (Profiles.num(instalment, "isPaid", 0) == Profiles.YES) throw new BackendServer.ApiError(400, "This instalment is already paid");
        if (Profiles.num(instalment, "isActive", 0) != Profiles.YES) throw new BackendServer.ApiError(400, "This instalment is not active");
        return instalment;
    }

    private static void markPaid(JsonObject instalment, String paymentMode, String remarks) {
        instalment.addProperty("isPaid", Profiles.YES);
        instalment.addProperty("paymentMode", paymentMode);
        instalment.addProperty("receiptDate", GMT.format(Instant.now()));
        if (remarks != null && !remarks.isEmpty()) instalment.addProperty("remarks", remarks);
    }

    /** A fee record with its instalments in order, each naming its student and, once paid, its receipt's URL. */
    private static JsonObject record(Store store, BackendServer s, JsonObject fee) {
        JsonObject student = store.byId("users", Profiles.num(fee, "userId", 0));
        JsonObject studentView = new JsonObject();
        studentView.addProperty("id", Profiles.num(fee, "userId", 0));
        studentView.addProperty("name", student == null ? null : Auth.str(student, "name"));
        JsonArray instalments = new JsonArray();
        store.where("feeTransactions", t -> Profiles.num(t, "userFeeId", 0) == fee.get("id").getAsInt()).stream()
                .sorted((a, b) -> Profiles.num(a, "instalmentNumber", 0) - Profiles.num(b, "instalmentNumber", 0))
                .forEach(t -> {
                    JsonObject copy = t.deepCopy();
                    copy.add("student", studentView);
                    if (Profiles.num(t, "isPaid", 0) == Profiles.YES) copy.addProperty("receiptUrl", s.baseUrl() + "receipts/" + t.get("id"));
                    instalments.add(copy);
                });
        JsonObject record = new JsonObject();
        record.addProperty("id", fee.get("id").getAsInt());
        record.addProperty("title", Auth.str(fee, "title"));
        record.add("instalments", instalments);
        return record;
    }
}
