/* Part of the backend stand-in (see BackendServer): SMS credits and live-class hours, and their recharges. */
package co.valmera.backend;

import com.google.gson.JsonObject;

/** One "credits" record per organisation: SMS left and live minutes left (negative when overused), with prices. */
class Recharges {

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/sms/details", r -> {
            JsonObject credits = credits(store, r);
            JsonObject details = new JsonObject();
            details.add("smsLeft", credits.get("smsLeft"));
            details.add("minimumSMS", credits.get("minimumSMS"));
            details.add("perSmsCost", credits.get("perSmsCost"));
            details.add("tax", credits.get("tax"));
            details.add("text", credits.get("smsText"));
            return details;
        });
        s.route("GET", "/v1/live/details", r -> liveDetails(credits(store, r)));
        s.route("POST", "/v1/sms/recharge", r -> {
            JsonObject credits = credits(store, r);
            long units = paidUnits(store, r, "SMS");
            credits.addProperty("smsLeft", credits.get("smsLeft").getAsLong() + units);
            JsonObject answer = new JsonObject();
            answer.add("smsLeft", credits.get("smsLeft"));
            return answer;
        });
        s.route("POST", "/v1/live/recharge", r -> {
            JsonObject credits = credits(store, r);
            long units = paidUnits(store, r, "LIVE");
            credits.addProperty("liveMinutesLeft", credits.get("liveMinutesLeft").getAsLong() + units * 60);
            return liveDetails(credits);
        });
    }

    /** The credits of the request user's organisation; only a tutor may see or recharge them. */
    static JsonObject credits(Store store, Request r) throws BackendServer.ApiError {
        JsonObject user = r.user();
        if (user.get("type").getAsInt() != 3) throw new BackendServer.ApiError(403, "Only a tutor can do this");
        int org = user.get("organizationId").getAsInt();
        JsonObject credits = store.find("credits", c -> c.get("organizationId").getAsInt() == org);
        if (credits == null) throw new BackendServer.ApiError(404, "No credits for organization " + org);
        return credits;
    }

    private static JsonObject liveDetails(JsonObject credits) {
        long minutes = credits.get("liveMinutesLeft").getAsLong();
        JsonObject details = new JsonObject();
        details.add("perLiveCost", credits.get("perLiveCost"));
        details.add("minimumLive", credits.get("minimumLive"));
        details.add("tax", credits.get("tax"));
        details.add("text", credits.get("liveText"));
        details.addProperty("durationLeft", (minutes < 0 ? "-" : "") + Math.abs(minutes) / 60 + " hrs " + Math.abs(minutes) % 60 + " mins");
        details.addProperty("negativeCredits", negativeHours(credits));
        return details;
    }

    /** Whole hours owed for live minutes used beyond the balance. */
    private static long negativeHours(JsonObject credits) {
        long minutes = credits.get("liveMinutesLeft").getAsLong();
        return minutes < 0 ? (-minutes + 59) / 60 : 0;
    }

    /** The units bought by a payment (paymentId, amount, units), recorded as a recharge. */
    private static long paidUnits(Store store, Request r, String kind) throws BackendServer.ApiError {
        String paymentId = r.required("paymentId");
        long units = Long.parseLong(r.required("units"));
        JsonObject recharge = new JsonObject();
        recharge.addProperty("paymentId", paymentId);
        recharge.addProperty("kind", kind);
        recharge.addProperty("units", units);
        recharge.addProperty("amount", Long.parseLong(r.required("amount")));
        recharge.add("userId", r.user().get("id"));
        store.insert("recharges", recharge);
        return units;
    }
}
