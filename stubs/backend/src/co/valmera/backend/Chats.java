/* Part of the backend stand-in (see BackendServer): group chats, chat recipients and their filters, broadcasts. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A group is a conversation (type 2) with a name and "members" [{userId, canReply, isAdmin}] beside its
 * participantIds. Recipients are the other users of the caller's organisation, searched and filtered.
 */
class Chats {

    /** The most members a group may have, its creator included. */
    static final int MAX_GROUP_MEMBERS = 50;

    static void register(BackendServer s) {
        Store store = s.store();
        Auth auth = s.auth();
        s.route("GET", "/v1/chat/groups/{id}/participants", r -> {
            JsonObject group = group(store, r, false);
            String query = r.query("query", "").toLowerCase();
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement m : group.getAsJsonArray("members")) {
                JsonObject user = store.byId("users", m.getAsJsonObject().get("userId").getAsInt());
                if (user != null && matchesQuery(user, query)) list.add(chatUser(store, user, m.getAsJsonObject(), 0));
            }
            list.sort(Comparator.comparing((JsonObject u) -> -u.getAsJsonObject("permissions").get("isAdmin").getAsInt())
                    .thenComparing(u -> u.get("name").getAsString()));
            JsonObject data = new JsonObject();
            data.add("participants", page(list, r));
            data.addProperty("totalCount", list.size());
            return data;
        });
        s.route("POST", "/v1/chat/groups", r -> {
            JsonObject me = r.user();
            String name = r.required("name").trim();
            JsonObject group = new JsonObject();
            group.addProperty("type", Profiles.num(r.body(), "type", 2));
            group.addProperty("conversationName", name);
            group.addProperty("createdBy", me.get("id").getAsInt());
            group.add("participantIds", new JsonArray());
            group.add("members", new JsonArray());
            addMember(group, me.get("id").getAsInt(), 1);
            for (int id : ids(r.body(), "memberIds")) addMember(group, sameOrganisation(store, me, id).get("id").getAsInt(), 0);
            if (group.getAsJsonArray("members").size() < 3) throw new BackendServer.ApiError(400, "A group needs at least 3 participants");
            if (group.getAsJsonArray("members").size() > MAX_GROUP_MEMBERS) throw new BackendServer.ApiError(400, "A group can have at most " + MAX_GROUP_MEMBERS + " participants");
            return view(store.insert("conversations", group), me);
        });
        s.route("PUT", "/v1/chat/groups/{id}", r -> {
            JsonObject group = group(store, r, true);
            group.addProperty("conversationName", r.required("name").trim());
            return view(group, r.user());
        });
        s.route("POST", "/v1/chat/groups/{id}/participants", r -> {
            JsonObject group = group(store, r, true);
            JsonObject me = r.user();
            int canReply = Profiles.num(r.body(), "canReply", 1);
            for (int id : ids(r.body(), "userIds")) {
                sameOrganisation(store, me, id);
                if (member(group, id) == null) addMember(group, id, 0).addProperty("canReply", canReply);
            }
            if (group.getAsJsonArray("members").size() > MAX_GROUP_MEMBERS) throw new BackendServer.ApiError(400, "A group can have at most " + MAX_GROUP_MEMBERS + " participants");
            return view(group, me);
        });
        s.route("PUT", "/v1/chat/groups/{id}/participants/{userId}", r -> {
            JsonObject group = group(store, r, true);
            JsonObject member = requireMember(group, r.pathInt("userId"));
            member.addProperty("canReply", Integer.parseInt(r.required("canReply")));
            return chatUser(store, store.byId("users", r.pathInt("userId")), member, 0);
        });
        s.route("DELETE", "/v1/chat/groups/{id}/participants/{userId}", r -> {
            JsonObject group = group(store, r, true);
            int userId = r.pathInt("userId");
            JsonObject member = requireMember(group, userId);
            if (member.get("isAdmin").getAsInt() == 1) throw new BackendServer.ApiError(400, "An admin can't be removed");
            group.getAsJsonArray("members").remove(member);
            group.getAsJsonArray("participantIds").remove(new com.google.gson.JsonPrimitive(userId));
            return view(group, r.user());
        });
        s.route("GET", "/v1/chat/recipients", r -> {
            JsonObject me = r.user();
            String conversationId = r.query("conversationId", "");
            JsonObject group = conversationId.isEmpty() ? null : store.byId("conversations", Integer.parseInt(conversationId));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject user : recipients(store, auth, me, r.query("query", "").toLowerCase(), set(r.query("batchIds", "")),
                    set(r.query("courseIds", "")), set(r.query("appDownloads", "")), set(r.query("userTypes", "")))) {
                JsonObject chatUser = chatUser(store, user, null, me.get("id").getAsInt());
                chatUser.addProperty("isAdded", group != null && member(group, user.get("id").getAsInt()) != null);
                list.add(chatUser);
            }
            JsonObject data = new JsonObject();
            data.add("userList", page(list, r));
            data.addProperty("totalCount", list.size());
            data.addProperty("recipientAllowed", MAX_GROUP_MEMBERS - (group == null ? 1 : group.getAsJsonArray("members").size()));
            return data;
        });
        s.route("GET", "/v1/chat/filters", r -> {
            int me = r.user().get("id").getAsInt();
            JsonObject data = new JsonObject();
            data.add("userType", options("userTypeList", List.of(option(1, "Students"), option(2, "Parents"), option(3, "Tutors"))));
            data.add("batchData", options("batchesList", named(store.where("batches", b -> Profiles.num(b, "tutorId", 0) == me))));
            data.add("courseData", options("coursesList", named(store.where("courses", c -> Profiles.num(c, "tutorId", 0) == me))));
            data.add("appDownloads", options("appDownloadsList", List.of(option(1, "App downloaded"), option(0, "App not downloaded"))));
            return data;
        });
        s.route("POST", "/v1/chat/broadcasts", r -> {
            JsonObject me = r.user();
            String message = r.required("message");
            JsonObject body = r.body();
            Set<Integer> recipients = new HashSet<>();
            if (body.has("isAllSelected") && body.get("isAllSelected").getAsBoolean()) {
                for (JsonObject u : recipients(store, auth, me, "", set(body, "batchIds"), set(body, "courseIds"), set(body, "appDownloads"), set(body, "userTypes"))) {
                    recipients.add(u.get("id").getAsInt());
                }
                recipients.removeAll(ids(body, "unselectedIds"));
            } else {
                for (int id : ids(body, "userIds")) recipients.add(sameOrganisation(store, me, id).get("id").getAsInt());
            }
            if (recipients.isEmpty()) throw new BackendServer.ApiError(400, "The broadcast has no recipients");
            JsonObject broadcast = new JsonObject();
            broadcast.addProperty("senderId", me.get("id").getAsInt());
            broadcast.addProperty("message", message);
            JsonArray ids = new JsonArray();
            recipients.forEach(ids::add);
            broadcast.add("recipientIds", ids);
            broadcast.addProperty("recipientCount", recipients.size());
            broadcast.addProperty("createdAt", Instant.now().toString());
            return store.insert("broadcasts", broadcast);
        });
    }

    /** The group of the path, which the caller must be in (and administer, when [admin]). */
    private static JsonObject group(Store store, Request r, boolean admin) throws BackendServer.ApiError {
        JsonObject group = store.require("conversations", r.pathInt("id"));
        JsonObject member = group.has("members") ? member(group, r.user().get("id").getAsInt()) : null;
        if (member == null) throw new BackendServer.ApiError(403, "You are not in this group");
        if (admin && member.get("isAdmin").getAsInt() != 1) throw new BackendServer.ApiError(403, "Only the group's admins can do this");
        return group;
    }

    private static JsonObject addMember(JsonObject group, int userId, int isAdmin) {
        JsonObject member = new JsonObject();
        member.addProperty("userId", userId);
        member.addProperty("canReply", 1);
        member.addProperty("isAdmin", isAdmin);
        group.getAsJsonArray("members").add(member);
        group.getAsJsonArray("participantIds").add(userId);
        return member;
    }

    private static JsonObject member(JsonObject group, int userId) {
        for (JsonElement m : group.getAsJsonArray("members")) {
            if (m.getAsJsonObject().get("userId").getAsInt() == userId) return m.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject requireMember(JsonObject group, int userId) throws BackendServer.ApiError {
        JsonObject member = member(group, userId);
        if (member == null) throw new BackendServer.ApiError(404, "No participant with id " + userId);
        return member;
    }

    /** The group as the app reads it: id, name and what the caller may do in it. */
    private static JsonObject view(JsonObject group, JsonObject me) {
        JsonObject member = member(group, me.get("id").getAsInt());
        int admin = member == null ? 0 : member.get("isAdmin").getAsInt();
        JsonObject permissions = new JsonObject();
        permissions.addProperty("canDeleteMembers", admin);
        permissions.addProperty("canTurnOffReply", admin);
        JsonObject view = new JsonObject();
        view.addProperty("id", group.get("id").getAsString());
        view.addProperty("conversationName", Auth.str(group, "conversationName"));
        view.add("permissions", permissions);
        return view;
    }

    private static JsonObject sameOrganisation(Store store, JsonObject me, int userId) throws BackendServer.ApiError {
        JsonObject user = store.require("users", userId);
        if (Profiles.num(user, "organizationId", 0) != Profiles.num(me, "organizationId", 0)) throw new BackendServer.ApiError(403, "No such user in your organisation");
        return user;
    }

    /** The other users of the caller's organisation whose name or number has the query, matching every filter given. */
    private static List<JsonObject> recipients(Store store, Auth auth, JsonObject me, String query, Set<Integer> batchIds,
                                               Set<Integer> courseIds, Set<Integer> appDownloads, Set<Integer> userTypes) {
        int myId = me.get("id").getAsInt();
        List<JsonObject> list = store.where("users", u -> u.get("id").getAsInt() != myId
                && Profiles.num(u, "organizationId", 0) == Profiles.num(me, "organizationId", 0)
                && matchesQuery(u, query)
                && (userTypes.isEmpty() || userTypes.contains(Profiles.num(u, "type", 0)))
                && (batchIds.isEmpty() || batchIds.stream().anyMatch(b -> Profiles.inBatch(store.byId("batches", b), u)))
                && (courseIds.isEmpty() || courseIds.stream().anyMatch(c -> Profiles.inCourse(store.byId("courses", c), u)))
                && (appDownloads.isEmpty() || appDownloads.contains(auth.hasSession(u.get("id").getAsInt()) ? 1 : 0)));
        list.sort(Comparator.comparing(u -> u.get("name").getAsString()));
        return list;
    }

    private static boolean matchesQuery(JsonObject user, String query) {
        return query.isEmpty() || String.valueOf(Auth.str(user, "name")).toLowerCase().contains(query)
                || String.valueOf(Auth.str(user, "mobile")).contains(query);
    }

    /** A user as a chat list shows them; with [me] set, their one-to-one conversation with me if there is one. */
    private static JsonObject chatUser(Store store, JsonObject user, JsonObject member, int me) {
        int id = user.get("id").getAsInt();
        JsonObject chatUser = new JsonObject();
        chatUser.addProperty("userId", id);
        chatUser.addProperty("name", Auth.str(user, "name"));
        chatUser.addProperty("imageUrl", Auth.str(user, "imageUrl"));
        chatUser.addProperty("userType", Profiles.num(user, "type", 0));
        chatUser.addProperty("subName", Auth.str(user, "mobile"));
        JsonObject permissions = new JsonObject();
        permissions.addProperty("canReply", member == null ? 1 : member.get("canReply").getAsInt());
        permissions.addProperty("isAdmin", member == null ? 0 : member.get("isAdmin").getAsInt());
        chatUser.add("permissions", permissions);
        if (me != 0) {
            JsonObject conversation = store.find("conversations", c -> !c.has("members") && has(c, me) && has(c, id));
            if (conversation != null) chatUser.addProperty("_conversationId", conversation.get("id").getAsString());
        }
        return chatUser;
    }

    private static boolean has(JsonObject conversation, int userId) {
        for (JsonElement e : conversation.getAsJsonArray("participantIds")) if (e.getAsInt() == userId) return true;
        return false;
    }

    /** The page of the request (page from 1, limit rows a page). */
    private static JsonArray page(List<JsonObject> list, Request r) {
        int limit = Math.max(1, r.queryInt("limit", 20));
        int from = (Math.max(1, r.queryInt("page", 1)) - 1) * limit;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) page.add(list.get(i));
        return page;
    }

    private static Set<Integer> set(String commaSeparated) {
        Set<Integer> set = new HashSet<>();
        for (String part : commaSeparated.split(",")) if (!part.trim().isEmpty()) set.add(Integer.parseInt(part.trim()));
        return set;
    }

    private static Set<Integer> set(JsonObject body, String field) {
        return new HashSet<>(ids(body, field));
    }

    private static List<Integer> ids(JsonObject body, String field) {
        List<Integer> ids = new ArrayList<>();
        if (body.has(field) && body.get(field).isJsonArray()) for (JsonElement e : body.getAsJsonArray(field)) ids.add(e.getAsInt());
        return ids;
    }

    private static JsonObject option(int id, String name) {
        JsonObject option = new JsonObject();
        option.addProperty("id", id);
        option.addProperty("name", name);
        return option;
    }

    private static List<JsonObject> named(List<JsonObject> records) {
        List<JsonObject> options = new ArrayList<>();
        for (JsonObject r : records) options.add(option(r.get("id").getAsInt(), Auth.str(r, "name")));
        return options;
    }

    private static JsonObject options(String field, List<JsonObject> options) {
        JsonArray array = new JsonArray();
        options.forEach(array::add);
        JsonObject holder = new JsonObject();
        holder.add(field, array);
        return holder;
    }
}
