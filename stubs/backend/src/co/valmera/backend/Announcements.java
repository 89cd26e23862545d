/* Part of the backend stand-in (see BackendServer): editing and deleting announcements. */
package co.valmera.backend;

import com.google.gson.JsonObject;

/** Announcements of a batch ("batchCode") or a course ("courseId"); only a tutor changes them. */
class Announcements {

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("PUT", "/v1/announcements/{id}", r -> {
            JsonObject announcement = editable(store, r);
            announcement.addProperty("description", r.required("description"));
            return announcement;
        });
        s.route("DELETE", "/v1/announcements/{id}", r -> {
            JsonObject announcement = editable(store, r);
            store.remove("announcements", announcement.get("id").getAsInt());
            return announcement;
        });
    }

    private static JsonObject editable(Store store, Request r) throws BackendServer.ApiError {
        if (r.user().get("type").getAsInt() != 3) throw new BackendServer.ApiError(403, "Only a tutor can change announcements");
        return store.require("announcements", r.pathInt("id"));
    }
}
