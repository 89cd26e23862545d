/* Part of the backend stand-in (see BackendServer): the home screens. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The home screens: the bottom tabs of the user's type ("homeTabs") with the home data sent beside them, the
 * lists of the home pages, the check of a batch link, joining a batch by its code, the organisation's open
 * survey and the chat categories. A parent's batches, classes and figures are the child's ("childId").
 */
class Home {

    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/home/tabs", r -> home(s, store, r.user()));
        // "0": the batch of a link can be opened; "1": it is archived (the home opens instead).
        s.route("GET", "/v1/home/batch-check/{code}", r -> {
            JsonObject batch = Batches.member(store, r);
            return batch.has("archived") && batch.get("archived").getAsInt() == 1 ? "1" : "0";
        });
        s.route("POST", "/v1/batches/join", r -> {
            JsonObject me = r.user();
            if (me.get("type").getAsInt() != 1) throw new BackendServer.ApiError(403, "Only students can request to join a batch");
            String code = r.required("batchCode").trim();
            JsonObject batch = store.find("batches", b -> code.equalsIgnoreCase(Batches.text(b, "batchCode")));
            if (batch == null) throw new BackendServer.ApiError(404, "No batch with code " + code);
            if (!Batches.ids(batch, "studentIds").contains(Batches.id(me))) {
                if (!batch.has("studentIds")) batch.add("studentIds", new JsonArray());
                batch.getAsJsonArray("studentIds").add(Batches.id(me));
            }
            return deeplink("SCREEN_BATCH_DETAILS", Batches.text(batch, "batchCode"), "OVERVIEW");
        });
        s.route("GET", "/v1/surveys/hash", r -> {
            String orgCode = r.query("orgCode", "");
            JsonObject survey = store.find("surveys", x -> orgCode.equals(Batches.text(x, "orgCode")) && flag(x, "open"));
            return survey == null ? JsonNull.INSTANCE : survey.get("hash");
        });
        s.route("GET", "/v1/home/lists/{name}", r -> {
            JsonObject me = r.user();
            String query = r.query("query", "").trim().toLowerCase();
            List<JsonObject> rows = rows(store, me, r.path("name"), r.query("screen", ""));
            JsonArray list = new JsonArray();
            rows.stream().filter(x -> Batches.text(x, "title").toLowerCase().contains(query)).forEach(list::add);
            return list;
        });
        s.route("GET", "/v1/chat/categories", r -> {
            r.user();
            JsonObject data = new JsonObject();
            data.addProperty("heading", "What do you want to chat about?");
            data.addProperty("subHeading", "Pick a topic, your chats open with it");
            JsonArray list = new JsonArray();
            store.all("chatCategories").forEach(list::add);
            data.add("categories", list);
            return data;
        });
        s.route("POST", "/v1/chat/categories", r -> {
            JsonObject me = r.user();
            int id = Integer.parseInt(r.required("categoryId"));
            store.require("chatCategories", id);
            me.addProperty("chatCategoryId", id);
            JsonObject data = new JsonObject();
            data.add("deeplink", deeplink("SCREEN_CHATS", null, null));
            return data;
        });
    }

    /** The tabs of the user's type and the home data: subscription card, organisation, apps to block, prompts. */
    private static JsonObject home(BackendServer s, Store store, JsonObject me) {
        int type = me.get("type").getAsInt();
        List<JsonObject> tabs = store.where("homeTabs", t -> t.get("userType").getAsInt() == type);
        tabs.sort(Comparator.comparingInt(t -> t.get("order").getAsInt()));
        JsonArray tabList = new JsonArray();
        for (JsonObject t : tabs) {
            JsonObject tab = t.deepCopy();
            tab.addProperty("imageUrl", Videos.mediaUrl(s, Batches.text(t, "imageUrl")));
            tab.addProperty("selectedImageUrl", Videos.mediaUrl(s, Batches.text(t, "selectedImageUrl")));
            tabList.add(tab);
        }
        int orgId = me.has("organizationId") ? me.get("organizationId").getAsInt() : 0;
        JsonObject org = store.byId("organizations", orgId);
        JsonObject data = new JsonObject();
        data.add("tabs", tabList);
        JsonObject subscription = new JsonObject();
        subscription.addProperty("title", "Welcome, " + Batches.text(me, "name"));
        subscription.addProperty("subTitle", org == null ? "" : Batches.text(org, "name"));
        data.add("subscription", subscription);
        data.add("organization", org);
        data.addProperty("isTutorPremium", org != null && "premium".equals(Batches.text(org, "plan")) ? 1 : 0);
        JsonObject blocked = store.find("blockedPackages", b -> b.get("organizationId").getAsInt() == orgId);
        if (blocked != null) data.add("blockedPackages", blocked.get("packages"));
        data.addProperty("showChatCategory", me.has("chatCategoryId") && me.get("chatCategoryId").getAsInt() == 0 ? 1 : 0);
        // A milestone is offered once; a pushed deeplink is opened once.
        JsonObject milestone = store.find("appSharingMilestones", m -> m.get("userId").getAsInt() == Batches.id(me) && !flag(m, "shown"));
        if (milestone != null) {
            milestone.addProperty("shown", 1);
            data.add("appSharing", milestone);
        }
        JsonObject pushed = store.find("homeDeeplinks", d -> d.get("userId").getAsInt() == Batches.id(me));
        if (pushed != null) {
            store.remove("homeDeeplinks", Batches.id(pushed));
            data.add("deeplink", pushed);
        }
        return data;
    }

    private static List<JsonObject> rows(Store store, JsonObject me, String name, String screen) throws BackendServer.ApiError {
        int myId = Batches.id(me);
        boolean tutor = me.get("type").getAsInt() == 3;
        int student = me.has("childId") ? me.get("childId").getAsInt() : myId;
        List<JsonObject> batches = store.where("batches", b -> !flag(b, "archived")
                && (tutor ? b.get("tutorId").getAsInt() == myId : Batches.ids(b, "studentIds").contains(student)));
        List<JsonObject> rows = new ArrayList<>();
        switch (name) {
            case "batches":
                for (JsonObject b : batches) {
                    String subtitle = tutor ? Batches.ids(b, "studentIds").size() + " students"
                            : "Tutor: " + Batches.text(store.require("users", b.get("tutorId").getAsInt()), "name");
                    rows.add(row(Batches.text(b, "batchCode"), Batches.text(b, "name"), subtitle,
                            deeplink("SCREEN_BATCH_DETAILS", Batches.text(b, "batchCode"), "OVERVIEW")));
                }
                break;
            case "chats":
                for (JsonObject c : store.where("conversations", c -> Batches.ids(c, "participantIds").contains(myId))) {
                    int id = Batches.id(c);
                    String title = Batches.text(c, "conversationName");
                    if (title.isEmpty()) {
                        List<String> others = new ArrayList<>();
                        for (int userId : Batches.ids(c, "participantIds")) {
                            if (userId != myId) others.add(Batches.text(store.require("users", userId), "name"));
                        }
                        title = String.join(", ", others);
                    }
                    List<JsonObject> messages = store.where("messages", m -> m.get("conversationId").getAsInt() == id);
                    JsonObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
                    rows.add(row(String.valueOf(id), title,
                            last == null ? "" : Batches.text(last, "senderName") + ": " + Batches.text(last, "text"), null));
                }
                break;
            case "timetable":
                List<JsonObject> timings = new ArrayList<>();
                for (JsonObject b : batches) timings.addAll(store.where("batchTimings", t -> t.get("batchId").getAsInt() == Batches.id(b)));
                timings.sort(Comparator.comparingInt((JsonObject t) -> t.get("day").getAsInt()).thenComparing(t -> Batches.text(t, "start")));
                for (JsonObject t : timings) {
                    JsonObject batch = store.require("batches", t.get("batchId").getAsInt());
                    rows.add(row(String.valueOf(Batches.id(t)), DAYS[t.get("day").getAsInt()] + " " + Batches.text(t, "start").substring(0, 5)
                            + " - " + Batches.text(t, "end").substring(0, 5), Batches.text(batch, "name"), null));
                }
                break;
            case "dashboard":
                Set<Integer> batchIds = new LinkedHashSet<>();
                batches.forEach(b -> batchIds.add(Batches.id(b)));
                rows.add(row("batches", "Batches: " + batches.size(), null, null));
                if (tutor) {
                    Set<Integer> students = new LinkedHashSet<>();
                    batches.forEach(b -> students.addAll(Batches.ids(b, "studentIds")));
                    rows.add(row("students", "Students: " + students.size(), null, null));
                    rows.add(row("tests", "Tests: " + store.where("tests", t -> batchIds.contains(t.get("batchId").getAsInt())).size(), null, null));
                } else {
                    Set<Integer> attempted = new LinkedHashSet<>();
                    store.where("testAttempts", a -> a.get("studentId").getAsInt() == student).forEach(a -> attempted.add(a.get("batchTestId").getAsInt()));
                    rows.add(row("tests", "Tests attempted: " + attempted.size(), null, null));
                    List<JsonObject> classes = store.where("attendance", a -> a.get("studentId").getAsInt() == student);
                    long present = classes.stream().filter(a -> flag(a, "isPresent")).count();
                    rows.add(row("classes", "Classes attended: " + present + " of " + classes.size(), null, null));
                }
                break;
            case "store":
                JsonObject org = store.byId("organizations", me.get("organizationId").getAsInt());
                String currency = org == null ? "" : Batches.text(org, "currencySymbol");
                for (JsonObject c : store.where("courses", c -> flag(c, "published"))) {
                    JsonObject owner = store.byId("users", c.get("tutorId").getAsInt());
                    if (owner != null && owner.get("organizationId").equals(me.get("organizationId"))) {
                        rows.add(row(String.valueOf(Batches.id(c)), Batches.text(c, "name"), currency + c.get("price").getAsInt(), null));
                    }
                }
                break;
            case "cards":
                int type = me.get("type").getAsInt();
                for (JsonObject c : store.where("homeCards", c -> screen.equals(Batches.text(c, "screen"))
                        && (c.get("userType").getAsInt() == 0 || c.get("userType").getAsInt() == type))) {
                    rows.add(row(String.valueOf(Batches.id(c)), Batches.text(c, "title"), Batches.text(c, "subtitle"), c.get("deeplink")));
                }
                break;
            default:
                throw new BackendServer.ApiError(404, "No home list " + name);
        }
        return rows;
    }

    private static JsonObject row(String id, String title, String subtitle, JsonElement deeplink) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("title", title);
        row.addProperty("subtitle", subtitle);
        row.add("deeplink", deeplink);
        return row;
    }

    private static JsonObject deeplink(String screen, String paramOne, String paramTwo) {
        JsonObject link = new JsonObject();
        link.addProperty("screen", screen);
        link.addProperty("paramOne", paramOne);
        link.addProperty("paramTwo", paramTwo);
        return link;
    }

    private static boolean flag(JsonObject record, String key) {
        return record.has(key) && record.get(key).getAsInt() == 1;
    }
}
