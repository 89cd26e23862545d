/* Part of the backend stand-in (see BackendServer): a tutor's discount coupons. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Coupons ("coupons") belong to an organisation and are changed only by the tutor who made them
 * ("createdBy"). A coupon is for the courses in "courseIds" and, when private, the students in "studentIds"
 * (null: all the tutor's). Those lists are worked out from the pickers' logs: FILTER (a JSON text of the
 * filters), SEARCH, SELECT_ALL / DESELECT_ALL (the matching rows), CHECK / UNCHECK (an id), SUBMIT.
 * The tutor's students are the students of their batches and the buyers of their courses ("coursePurchases").
 * Uses are in "couponUsages", changes in "couponHistory". Times are epoch ms as text, "-1" for no end.
 */
class Coupons {

    private static final int PAGE = 10;

    /** What a picker's list is narrowed to: a search, a price range, course and batch names. */
    private static final class Narrowing {
        String search = "";
        double min = 0;
        double max = Double.MAX_VALUE;
        Set<String> courses = new HashSet<>();
        Set<String> batches = new HashSet<>();

        boolean course(JsonObject c) {
            return named(c) && price(c) >= min && price(c) <= max;
        }

        boolean student(JsonObject s) {
            return named(s) && (courses.isEmpty() || overlaps(s.getAsJsonArray("courses"), courses))
                    && (batches.isEmpty() || overlaps(s.getAsJsonArray("batches"), batches));
        }

        private boolean named(JsonObject o) {
            return o.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
        }

        void range(String value) {
            List<String> bounds = values(value);
            if (bounds.size() == 2) {
                min = Double.parseDouble(bounds.get(0));
                max = Double.parseDouble(bounds.get(1));
            }
        }
    }

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/coupon-courses", r -> page(r, courses(store, tutor(r)), narrowing(r)::course, "courses"));
        s.route("GET", "/v1/coupon-courses/filters", r -> {
            double top = 0;
            for (JsonObject c : courses(store, tutor(r))) top = Math.max(top, price(c));
            JsonObject price = filter("priceRange", "PRICE RANGE", "range", List.of("0," + (int) top));
            price.addProperty("minValue", 0);
            price.addProperty("maxValue", (int) top);
            return filters(price);
        });
        s.route("GET", "/v1/coupon-students", r -> page(r, students(store, tutor(r)), narrowing(r)::student, "students"));
        s.route("GET", "/v1/coupon-students/filters", r -> {
            JsonObject user = tutor(r);
            List<String> courses = new ArrayList<>();
            for (JsonObject c : courses(store, user)) courses.add(c.get("name").getAsString());
            List<String> batches = new ArrayList<>();
            for (JsonObject b : batches(store, user)) batches.add(b.get("name").getAsString());
            return filters(filter("courseId", "COURSES", "options", courses), filter("batchId", "BATCHES", "options", batches));
        });
        s.route("GET", "/v1/coupon-lists/{list}", r -> list(store, tutor(r), r.path("list"), r.query("code", "")));
        s.route("GET", "/v1/coupons/{code}/details", r -> details(store, find(store, tutor(r), r.path("code"))));
        s.route("GET", "/v1/coupons/{code}", r -> answer("coupon", find(store, tutor(r), r.path("code"))));
        s.route("POST", "/v1/coupons", r -> {
            JsonObject user = tutor(r);
            String code = r.required("code").trim().toUpperCase(Locale.ROOT);
            if (code.length() < 5) throw new BackendServer.ApiError(400, "The code should have at least 5 characters");
            if (coupon(store, user, code) != null) throw new BackendServer.ApiError(409, "The code " + code + " is taken");
            JsonObject coupon = new JsonObject();
            coupon.addProperty("code", code);
            coupon.add("organizationId", user.get("organizationId"));
            coupon.add("createdBy", user.get("id"));
            store.insert("coupons", save(store, user, coupon, r.body()));
            return answer("coupon", history(store, coupon, "Created"));
        });
        s.route("PUT", "/v1/coupons/{code}", r -> {
            JsonObject user = tutor(r);
            return answer("coupon", history(store, save(store, user, mine(store, user, r.path("code")), r.body()), "Edited"));
        });
        s.route("PUT", "/v1/coupons/{code}/status", r -> {
            JsonObject coupon = mine(store, tutor(r), r.path("code"));
            boolean active = r.body().get("active").getAsBoolean();
            coupon.addProperty("active", active);
            return result(history(store, coupon, active ? "Made active" : "Made inactive"));
        });
        s.route("DELETE", "/v1/coupons/{code}", r -> {
            JsonObject coupon = mine(store, tutor(r), r.path("code"));
            if (status(store, coupon).equals("ACTIVE")) throw new BackendServer.ApiError(400, "An active coupon can't be deleted");
            store.remove("coupons", coupon.get("id").getAsInt());
            JsonObject data = new JsonObject();
            data.addProperty("success", true);
            return data;
        });
        s.route("PUT", "/v1/coupons/{code}/limits", r -> {
            JsonObject coupon = mine(store, tutor(r), r.path("code"));
            JsonObject body = r.body();
            if (body.has("minimumCartValueAllowed") && body.get("minimumCartValueAllowed").getAsDouble() <= 0) {
                throw new BackendServer.ApiError(400, "The minimum order value should be more than 0");
            }
            int total = body.has("totalLimit") ? body.get("totalLimit").getAsInt() : coupon.get("totalLimit").getAsInt();
            int perStudent = body.has("userLimit") ? body.get("userLimit").getAsInt() : coupon.get("userLimit").getAsInt();
            if (total == 0 || perStudent == 0 || (total != -1 && (perStudent == -1 || perStudent > total))) {
                throw new BackendServer.ApiError(400, "Usage per student can't be more than the usage limit");
            }
            for (String key : new String[]{"minimumCartValueAllowed", "totalLimit", "userLimit"}) {
                if (body.has(key)) coupon.add(key, body.get(key));
            }
            return result(history(store, coupon, "Changed " + String.join(", ", body.keySet())));
        });
        s.route("PUT", "/v1/coupons/{code}/courses", r -> {
            JsonObject user = tutor(r);
            JsonObject coupon = mine(store, user, r.path("code"));
            coupon.add("courseIds", picked(r.body().getAsJsonArray("events"), courses(store, user), false));
            coupon.addProperty("applicableToAllCourses", coupon.get("courseIds").isJsonNull());
            return answer("coupon", history(store, coupon, "Changed the courses"));
        });
        s.route("PUT", "/v1/coupons/{code}/students", r -> {
            JsonObject user = tutor(r);
            JsonObject coupon = mine(store, user, r.path("code"));
            coupon.add("studentIds", picked(r.body().getAsJsonArray("events"), students(store, user), true));
            coupon.addProperty("applicableToAllStudents", coupon.get("studentIds").isJsonNull());
            return answer("coupon", history(store, coupon, "Changed the students"));
        });
    }

    private static JsonObject tutor(Request r) throws BackendServer.ApiError {
        JsonObject user = r.user();
        if (user.get("type").getAsInt() != 3) throw new BackendServer.ApiError(403, "Only tutors manage coupons");
        return user;
    }

    private static JsonObject coupon(Store store, JsonObject user, String code) {
        return store.find("coupons", c -> c.get("code").getAsString().equalsIgnoreCase(code)
                && c.get("organizationId").equals(user.get("organizationId")));
    }

    private static JsonObject find(Store store, JsonObject user, String code) throws BackendServer.ApiError {
        JsonObject coupon = coupon(store, user, code);
        if (coupon == null) throw new BackendServer.ApiError(404, "No coupon " + code);
        return coupon;
    }

    private static JsonObject mine(Store store, JsonObject user, String code) throws BackendServer.ApiError {
        JsonObject coupon = find(store, user, code);
        if (!coupon.get("createdBy").equals(user.get("id"))) throw new BackendServer.ApiError(403, "Another tutor created this coupon");
        return coupon;
    }

    /** Stores the creation form's fields and the lists its pickers' logs end with. */
    private static JsonObject save(Store store, JsonObject user, JsonObject coupon, JsonObject body) throws BackendServer.ApiError {
        String type = body.get("discountType").getAsString();
        double amount = body.get("amount").getAsDouble();
        if (amount <= 0 || (type.equals("PERCENTAGE") && amount > 100)) throw new BackendServer.ApiError(400, "Invalid discount");
        long end = Long.parseLong(body.get("endDateTime").getAsString());
        if (end != -1 && end <= Long.parseLong(body.get("startDateTime").getAsString())) {
            throw new BackendServer.ApiError(400, "The end should be after the start");
        }
        for (String key : new String[]{"name", "discountType", "creditMode", "amount", "maxAmount", "startDateTime", "endDateTime",
                "minimumCartValueAllowed", "active", "couponType", "totalLimit", "userLimit", "visible"}) {
            if (body.has(key)) coupon.add(key, body.get(key));
        }
        JsonArray courseIds = picked(array(body, "appliedFiltersCourses"), courses(store, user), false);
        coupon.add("courseIds", courseIds);
        coupon.addProperty("applicableToAllCourses", courseIds == null);
        JsonArray studentIds = type(coupon).equals("Private") ? picked(array(body, "appliedFiltersUsers"), students(store, user), true) : null;
        coupon.add("studentIds", studentIds);
        coupon.addProperty("applicableToAllStudents", studentIds == null);
        return coupon;
    }

    private static JsonArray array(JsonObject body, String key) {
        return body.has(key) && body.get(key).isJsonArray() ? body.getAsJsonArray(key) : null;
    }

    /** The ids a picker's log ends with ticked; null (all) when none, or when the picker was skipped. */
    private static JsonArray picked(JsonArray events, List<JsonObject> rows, boolean students) {
        if (events == null) return null;
        Narrowing narrowing = new Narrowing();
        Set<Integer> ticked = new HashSet<>();
        for (JsonElement e : events) {
            JsonObject event = e.getAsJsonObject();
            String data = event.has("data") && !event.get("data").isJsonNull() ? event.get("data").getAsString() : "";
            switch (event.get("event").getAsString()) {
                case "FILTER":
                    JsonObject f = JsonParser.parseString(data).getAsJsonObject();
                    narrowing.min = 0;
                    narrowing.max = Double.MAX_VALUE;
                    if (f.has("priceRange")) narrowing.range(f.get("priceRange").getAsString());
                    narrowing.courses = names(f, "courses");
                    narrowing.batches = names(f, "batches");
                    break;
                case "SEARCH": narrowing.search = data; break;
                case "SELECT_ALL":
                    for (JsonObject row : rows) {
                        if (students ? narrowing.student(row) : narrowing.course(row)) ticked.add(row.get("id").getAsInt());
                    }
                    break;
                case "DESELECT_ALL": ticked.clear(); break;
                case "CHECK": ticked.add(Integer.parseInt(data)); break;
                case "UNCHECK": ticked.remove(Integer.parseInt(data)); break;
                default: break;
            }
        }
        if (ticked.isEmpty()) return null;
        JsonArray ids = new JsonArray();
        for (JsonObject row : rows) if (ticked.contains(row.get("id").getAsInt())) ids.add(row.get("id"));
        return ids;
    }

    private static Set<String> names(JsonObject filters, String key) {
        Set<String> names = new HashSet<>();
        if (filters.has(key)) for (JsonElement e : filters.getAsJsonArray(key)) names.add(e.getAsString().replace(" ", ""));
        return names;
    }

    /** The values of "[a,b]" or "a,b", without spaces. */
    private static List<String> values(String text) {
        List<String> list = new ArrayList<>();
        for (String v : text.replace("[", "").replace("]", "").replace(" ", "").split(",")) if (!v.isEmpty()) list.add(v);
        return list;
    }

    private static Narrowing narrowing(Request r) {
        Narrowing n = new Narrowing();
        n.search = r.query("search", "");
        n.range(r.query("priceRange", ""));
        n.courses = new HashSet<>(values(r.query("courseId", "")));
        n.batches = new HashSet<>(values(r.query("batchId", "")));
        return n;
    }

    private static JsonObject page(Request r, List<JsonObject> rows, java.util.function.Predicate<JsonObject> match, String key) {
        JsonArray all = new JsonArray();
        for (JsonObject row : rows) if (match.test(row)) all.add(row);
        int from = (r.queryInt("page", 1) - 1) * PAGE;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) page.add(all.get(i));
        JsonObject data = answer(key, page);
        data.addProperty("totalCount", all.size());
        return data;
    }

    private static List<JsonObject> courses(Store store, JsonObject user) {
        return store.where("courses", c -> c.get("tutorId").equals(user.get("id")));
    }

    private static double price(JsonObject course) {
        return course.has("price") ? course.get("price").getAsDouble() : 0;
    }

    private static List<JsonObject> batches(Store store, JsonObject user) {
        return store.where("batches", b -> b.has("tutorId") && b.get("tutorId").equals(user.get("id")));
    }

    /** The tutor's students, each with the names of the tutor's courses they bought and batches they are in. */
    private static List<JsonObject> students(Store store, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : store.where("users", u -> u.get("type").getAsInt() == 1)) {
            JsonArray courses = new JsonArray();
            for (JsonObject c : courses(store, user)) {
                if (store.find("coursePurchases", p -> p.get("courseId").equals(c.get("id")) && p.get("userId").equals(u.get("id"))) != null) {
                    courses.add(c.get("name"));
                }
            }
            JsonArray batches = new JsonArray();
            for (JsonObject b : batches(store, user)) {
                if (b.has("studentIds") && b.getAsJsonArray("studentIds").contains(u.get("id"))) batches.add(b.get("name"));
            }
            if (courses.size() + batches.size() == 0) continue;
            JsonObject student = new JsonObject();
            student.add("id", u.get("id"));
            student.add("name", u.get("name"));
            student.add("courses", courses);
            student.add("batches", batches);
            list.add(student);
        }
        return list;
    }

    /** Whether one of the names is wanted; the app sends picked names without their spaces. */
    private static boolean overlaps(JsonArray names, Set<String> wanted) {
        for (JsonElement e : names) if (wanted.contains(e.getAsString().replace(" ", ""))) return true;
        return false;
    }

    /** The rows (ids in the list, or all when the list is null) of the coupon's creator. */
    private static List<JsonObject> eligible(List<JsonObject> rows, JsonElement ids) {
        if (ids == null || ids.isJsonNull()) return rows;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : rows) if (ids.getAsJsonArray().contains(row.get("id"))) list.add(row);
        return list;
    }

    private static JsonObject creator(Store store, JsonObject coupon) {
        return store.byId("users", coupon.get("createdBy").getAsInt());
    }

    private static List<JsonObject> usages(Store store, JsonObject coupon) {
        return store.where("couponUsages", u -> u.get("couponId").equals(coupon.get("id")));
    }

    private static String type(JsonObject coupon) {
        return coupon.get("couponType").getAsString().equals("PRIVATE") ? "Private" : "Public";
    }

    private static String status(Store store, JsonObject c) {
        long now = System.currentTimeMillis();
        long end = Long.parseLong(c.get("endDateTime").getAsString());
        int total = c.get("totalLimit").getAsInt();
        if (!c.get("active").getAsBoolean()) return "INACTIVE";
        if (now < Long.parseLong(c.get("startDateTime").getAsString())) return "COMING SOON";
        if (end != -1 && now > end) return "EXPIRED";
        if (total != -1 && usages(store, c).size() >= total) return "EXHAUSTED";
        return "ACTIVE";
    }

    private static JsonObject details(Store store, JsonObject c) {
        String status = status(store, c);
        JsonObject d = new JsonObject();
        double amount = c.get("amount").getAsDouble();
        double max = c.has("maxAmount") && !c.get("maxAmount").isJsonNull() ? c.get("maxAmount").getAsDouble() : -1;
        d.addProperty("amountLabel", c.get("discountType").getAsString().equals("FLAT") ? "₹" + number(amount) + " off"
                : number(amount) + "% off" + (max > 0 ? " up to ₹" + number(max) : ""));
        if (status.equals("EXHAUSTED")) d.add("usageExhaustedInfo", label("message", "All uses of this coupon are taken", "color", "#D32F2F"));
        d.addProperty("couponAmount", amount);
        d.addProperty("createdBy", c.get("createdBy").getAsString());
        d.add("creatorName", creator(store, c).get("name"));
        d.add("couponType", label("name", type(c), "colorHex", type(c).equals("Private") ? "#7B1FA2" : "#1976D2"));
        d.add("couponStatus", label("name", status, "colorHex", status.equals("ACTIVE") ? "#52B062" : "#9E9E9E"));
        d.add("couponName", c.get("name"));
        d.add("couponCode", label("label", "Coupon code", "code", c.get("code").getAsString()));
        JsonObject user = creator(store, c);
        int students = eligible(students(store, user), c.get("studentIds")).size();
        boolean allCourses = c.get("courseIds") == null || c.get("courseIds").isJsonNull();
        JsonArray counts = new JsonArray();
        counts.add(label("label", "Used", "value", String.valueOf(usages(store, c).size())));
        counts.add(label("label", "Students", "value", String.valueOf(students)));
        counts.add(label("label", "Courses", "value", allCourses ? "All" : String.valueOf(c.getAsJsonArray("courseIds").size())));
        counts.add(label("label", "Minimum order value", "value", number(c.get("minimumCartValueAllowed").getAsDouble())));
        counts.add(label("label", "Usage limit", "value", limit(c.get("totalLimit").getAsInt())));
        counts.add(label("label", "Usage per student", "value", limit(c.get("userLimit").getAsInt())));
        d.add("counts", counts);
        d.add("startDate", c.get("startDateTime"));
        d.add("endDate", c.get("endDateTime"));
        return d;
    }

    /** One of the list screens' lines: the tutor's coupons, or a coupon's history, usages, students or courses. */
    private static JsonArray list(Store store, JsonObject user, String list, String code) throws BackendServer.ApiError {
        JsonArray lines = new JsonArray();
        if (list.equals("coupons")) {
            for (JsonObject c : store.where("coupons", c -> c.get("organizationId").equals(user.get("organizationId")))) {
                JsonObject line = label("text", c.get("code").getAsString() + " · " + c.get("name").getAsString() + " · " + status(store, c),
                        "code", c.get("code").getAsString());
                line.addProperty("editable", c.get("createdBy").equals(user.get("id")));
                lines.add(line);
            }
            return lines;
        }
        JsonObject c = find(store, user, code);
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        switch (list) {
            case "history":
                List<JsonObject> history = store.where("couponHistory", h -> h.get("couponId").equals(c.get("id")));
                for (int i = history.size() - 1; i >= 0; i--) {
                    lines.add(text(format.format(new Date(history.get(i).get("at").getAsLong())) + " · " + history.get(i).get("text").getAsString()));
                }
                break;
            case "usages":
                for (JsonObject u : usages(store, c)) {
                    lines.add(text(store.byId("users", u.get("userId").getAsInt()).get("name").getAsString() + " · "
                            + store.byId("courses", u.get("courseId").getAsInt()).get("name").getAsString() + " · ₹"
                            + number(u.get("discount").getAsDouble()) + " · " + format.format(new Date(u.get("usedAt").getAsLong()))));
                }
                break;
            case "students":
                for (JsonObject s : eligible(students(store, creator(store, c)), c.get("studentIds"))) lines.add(text(s.get("name").getAsString()));
                break;
            case "courses":
                for (JsonObject s : eligible(courses(store, creator(store, c)), c.get("courseIds"))) lines.add(text(s.get("name").getAsString()));
                break;
            default:
                throw new BackendServer.ApiError(404, "No such list: " + list);
        }
        return lines;
    }

    private static JsonObject history(Store store, JsonObject coupon, String text) {
        JsonObject entry = new JsonObject();
        entry.add("couponId", coupon.get("id"));
        entry.addProperty("at", System.currentTimeMillis());
        entry.addProperty("text", text);
        store.insert("couponHistory", entry);
        return coupon;
    }

    private static JsonObject filter(String key, String title, String type, List<String> options) {
        JsonObject f = label("key", key, "title", title);
        f.addProperty("type", type);
        JsonArray list = new JsonArray();
        for (String o : options) {
            JsonObject option = new JsonObject();
            option.addProperty("name", o);
            list.add(option);
        }
        f.add("options", list);
        return f;
    }

    private static JsonObject filters(JsonObject... filters) {
        JsonArray list = new JsonArray();
        for (JsonObject f : filters) list.add(f);
        return answer("filters", list);
    }

    private static String limit(int value) {
        return value == -1 ? "No limit" : String.valueOf(value);
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static JsonObject text(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return o;
    }

    private static JsonObject label(String k1, String v1, String k2, String v2) {
        JsonObject o = new JsonObject();
        o.addProperty(k1, v1);
        o.addProperty(k2, v2);
        return o;
    }

    private static JsonObject answer(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject result(JsonObject coupon) {
        return answer("result", coupon);
    }
}
