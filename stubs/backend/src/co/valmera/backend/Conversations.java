/* Part of the backend stand-in (see BackendServer): one-to-one conversations and their messages. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;

/** A conversation has "participantIds"; its messages are in "messages" with its "conversationId". */
class Conversations {

    static void register(BackendServer s) {
        Store store = s.store();
        // The conversation between the user and another one, started when there is none.
        s.route("POST", "/v1/conversations", r -> {
            int me = r.user().get("id").getAsInt();
            int other = Integer.parseInt(r.required("userId"));
            store.require("users", other);
            JsonObject found = store.find("conversations", c -> has(c, me) && has(c, other) && c.getAsJsonArray("participantIds").size() == 2);
            if (found != null) return found;
            JsonObject conversation = new JsonObject();
            JsonArray ids = new JsonArray();
            ids.add(me);
            ids.add(other);
            conversation.add("participantIds", ids);
            conversation.addProperty("source", r.bodyString("source", "0"));
            conversation.addProperty("sourceId", r.bodyString("sourceId", "0"));
            return store.insert("conversations", conversation);
        });
        s.route("GET", "/v1/conversations/{id}/messages", r -> {
            JsonObject conversation = memberOf(store, r);
            int id = conversation.get("id").getAsInt();
            return store.where("messages", m -> m.get("conversationId").getAsInt() == id);
        });
        s.route("POST", "/v1/conversations/{id}/messages", r -> {
            JsonObject conversation = memberOf(store, r);
            JsonObject me = r.user();
            JsonObject message = new JsonObject();
            message.addProperty("conversationId", conversation.get("id").getAsInt());
            message.addProperty("senderId", me.get("id").getAsInt());
            message.addProperty("senderName", Auth.str(me, "name"));
            message.addProperty("text", r.required("text"));
            message.addProperty("createdAt", Instant.now().toString());
            return store.insert("messages", message);
        });
    }

    /** The conversation of the path, which the user must take part in. */
    private static JsonObject memberOf(Store store, Request r) throws BackendServer.ApiError {
        JsonObject conversation = store.require("conversations", r.pathInt("id"));
        if (!has(conversation, r.user().get("id").getAsInt())) throw new BackendServer.ApiError(403, "You are not in this conversation");
        return conversation;
    }

    private static boolean has(JsonObject conversation, int userId) {
        for (JsonElement id : conversation.getAsJsonArray("participantIds")) {
            if (id.getAsInt() == userId) return true;
        }
        return false;
    }
}
