/* Part of the backend stand-in (see BackendServer): the course store (listing, a course's page, buying it, addresses). */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Store courses are the "courses" with "published" 1 (price and discount in rupees; amounts are answered in
 * hundredths). A purchase is a "coursePurchases" record {courseId, userId}; an order ("storeOrders") becomes
 * purchases once its payment is verified. The best applicable "coupons" record (active, for the course and the
 * student, above its minimum order, within its limits) lowers the price; its use is kept in "couponUsages".
 * A course's content ("courseContent": folders, type 1, and items in folders) shows its url only to its buyers,
 * its tutor, and for free items. Shipping addresses are "shippingAddresses"; billing states "billingStates".
 */
class CourseStore {

    private static final int PAGE_SIZE = 10;
    private static final String LINK = "https://valmera.app/store/course/";

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/store/courses", r -> courses(store, r));
        s.route("GET", "/v1/store/filters", r -> filters(store));
        s.route("GET", "/v1/courses/{id}/tabs", r -> {
            JsonObject course = store.require("courses", r.pathInt("id"));
            JsonArray tabs = course.has("tabs") ? course.getAsJsonArray("tabs") : new JsonArray();
            if (tabs.size() == 0) {
                int[] types = {8, 1, 9};
                for (int i = 0; i < types.length; i++) tabs.add(tab(types[i], i + 1));
            }
            JsonObject answer = new JsonObject();
            answer.add("tabs", tabs);
            return answer;
        });
        s.route("PUT", "/v1/courses/{id}/store-settings", r -> {
            JsonObject course = owned(store, r);
            JsonObject body = r.body();
            if (body.has("isPublished")) course.add("published", body.get("isPublished"));
            if (body.has("isFeatured")) course.add("featured", body.get("isFeatured"));
            if (body.has("permissions")) {
                JsonObject shared = course.has("sharedPermissions") ? course.getAsJsonObject("sharedPermissions") : new JsonObject();
                for (JsonElement e : body.getAsJsonArray("permissions")) {
                    shared.add(e.getAsJsonObject().get("key").getAsString(), e.getAsJsonObject().get("status"));
                }
                course.add("sharedPermissions", shared);
            }
            return course;
        });
        s.route("DELETE", "/v1/courses/{id}", r -> {
            JsonObject course = owned(store, r);
            store.remove("courses", course.get("id").getAsInt());
            return course;
        });
        s.route("GET", "/v1/store/courses/{id}/coupons", r -> {
            int userId = userId(r);
            List<JsonObject> courses = new ArrayList<>();
            courses.add(store.require("courses", r.pathInt("id")));
            for (String id : r.query("courseIds", "").split(",")) {
                if (!id.isEmpty() && Integer.parseInt(id) != r.pathInt("id")) courses.add(store.require("courses", Integer.parseInt(id)));
            }
            return couponDetails(store, courses, userId, null);
        });
        s.route("POST", "/v1/store/orders", r -> order(store, r));
        s.route("POST", "/v1/store/orders/{orderId}/payments", r -> verify(store, r));
        s.route("GET", "/v1/store/bundle", r -> bundle(store, userId(r)));
        s.route("GET", "/v1/courses/{id}/content", r -> {
            int userId = userId(r);
            JsonObject course = store.require("courses", r.pathInt("id"));
            int folderId = r.queryInt("folderId", -1);
            boolean freeOnly = r.queryInt("free", -1) == 1;
            JsonArray list = new JsonArray();
            for (JsonObject item : store.where("courseContent", c -> c.get("courseId").getAsInt() == course.get("id").getAsInt()
                    && c.get("folderId").getAsInt() == folderId && (!freeOnly || num(c, "isFree") == 1))) {
                list.add(content(s, store, course, item, userId));
            }
            return list;
        });
        s.route("GET", "/v1/courses/{id}/content/{contentId}", r -> {
            JsonObject item = store.require("courseContent", r.pathInt("contentId"));
            JsonArray list = new JsonArray();
            list.add(content(s, store, store.require("courses", item.get("courseId").getAsInt()), item, userId(r)));
            return list;
        });
        s.route("GET", "/v1/store/content/{id}/file", r -> {
            JsonObject item = store.require("courseContent", r.pathInt("id"));
            return new RawAnswer(text(item, "text").getBytes(StandardCharsets.UTF_8), "text/plain");
        });
        s.route("GET", "/v1/courses/{id}/students", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject purchase : store.where("coursePurchases", p -> p.get("courseId").getAsInt() == r.pathInt("id"))) {
                JsonObject user = store.byId("users", purchase.get("userId").getAsInt());
                if (user == null) continue;
                JsonObject student = new JsonObject();
                student.add("id", user.get("id"));
                student.add("name", user.get("name"));
                student.add("mobile", user.get("mobile"));
                list.add(student);
            }
            return list;
        });
        s.route("GET", "/v1/courses/{id}/updates", r -> {
            List<JsonObject> items = store.where("courseContent", c -> c.get("courseId").getAsInt() == r.pathInt("id") && c.has("addedAt"));
            items.sort(Comparator.comparing((JsonObject c) -> c.get("addedAt").getAsString()).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject item : items) {
                JsonObject update = new JsonObject();
                update.add("id", item.get("id"));
                update.addProperty("title", "Added " + item.get("name").getAsString());
                update.add("date", item.get("addedAt"));
                list.add(update);
            }
            return list;
        });
        s.route("GET", "/v1/store/addresses", r -> {
            int userId = userId(r);
            JsonArray list = new JsonArray();
            for (JsonObject address : store.where("shippingAddresses", a -> a.get("userId").getAsInt() == userId)) list.add(address);
            return list;
        });
        s.route("POST", "/v1/store/addresses", r -> saveAddress(store, r, new JsonObject(), "Address saved"));
        s.route("PUT", "/v1/store/addresses/{id}", r -> saveAddress(store, r, address(store, r), "Address updated"));
        s.route("DELETE", "/v1/store/addresses/{id}", r -> {
            JsonObject address = address(store, r);
            store.remove("shippingAddresses", address.get("id").getAsInt());
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "Address deleted");
            return answer;
        });
    }

    /** The store's fields of a course's overview (GetOverviewModel), added to what the editor reads. */
    static void addStoreFields(Store store, JsonObject course, int userId, JsonObject overview) {
        int id = course.get("id").getAsInt();
        boolean own = course.get("tutorId").getAsInt() == userId;
        boolean bought = purchased(store, id, userId);
        long price = course.get("price").getAsLong();
        long payable = payable(course);
        JsonObject meta = overview.getAsJsonObject("metadata");
        meta.addProperty("isPurchased", bought ? 1 : 0);
        meta.addProperty("isPublished", num(course, "published"));
        meta.addProperty("isFeatured", num(course, "featured"));
        meta.addProperty("hasCoupon", !own && !bought && bestCoupon(store, List.of(course), payable, userId) != null ? 1 : 0);
        meta.addProperty("toShowShareObjects", num(course, "isShareable"));
        meta.addProperty("isRecommendedCourseAvailable", !own && !recommended(store, course, userId).isEmpty() ? 1 : 0);
        meta.addProperty("tncUrl", text(course, "tncUrl"));
        for (String flag : new String[]{"isMoreOptionEnabled", "canPublishCourse", "canEditCourse", "canDeleteCourse", "canMarkAsFeatured"}) {
            meta.addProperty(flag, own ? 1 : 0);
        }
        if (own) meta.addProperty("singlePaymentLink", "https://valmera.app/pay/course/" + id);
        if (course.has("surveyHash")) meta.add("surveyHash", course.get("surveyHash"));

        JsonObject prices = overview.getAsJsonObject("priceDetails");
        prices.addProperty("totalAmount", payable < price * 100 ? price * 100 : -1);
        prices.addProperty("totalPayableAmount", payable);
        prices.addProperty("isPreview", own || bought ? 0 : 1);
        overview.getAsJsonObject("details").addProperty("discount", price == 0 ? 0f : 100f - payable / (float) price);

        JsonArray states = new JsonArray();
        for (JsonElement e : store.all("billingStates")) states.add(state(e.getAsJsonObject()));
        overview.add("states", states);
        overview.add("defaultState", defaultState(store, userId));

        JsonObject social = new JsonObject();
        social.addProperty("copyUrl", LINK + id);
        social.addProperty("moreAppsText", "More apps");
        JsonArray links = new JsonArray();
        for (String[] app : new String[][]{{"WHATSAPP", "WhatsApp"}, {"TELEGRAM", "Telegram"}, {"MOREAPPS", "More apps"}}) {
            JsonObject link = new JsonObject();
            link.addProperty("type", app[0]);
            link.addProperty("appName", app[1]);
            link.addProperty("shareUrl", LINK + id);
            link.addProperty("shareText", "Check out " + course.get("name").getAsString());
            links.add(link);
        }
        social.add("links", links);
        overview.add("socialLinks", social);
    }

    private static JsonObject courses(Store store, Request r) throws BackendServer.ApiError {
        int userId = userId(r);
        int tab = r.queryInt("tabCategoryId", -1);
        String search = r.query("search", "").toLowerCase(Locale.ROOT);
        List<String> categories = list(r.query("categoryId", ""));
        List<String> tutors = list(r.query("tutor", ""));
        List<String> range = list(r.query("priceRange", ""));
        Predicate<JsonObject> match = c -> (num(c, "published") == 1 || c.get("tutorId").getAsInt() == userId)
                && (tab == -1 || categoryMap(c).has(String.valueOf(tab)))
                && c.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search)
                && (categories.isEmpty() || categories.stream().anyMatch(id -> inCategory(c, id)))
                && (tutors.isEmpty() || tutors.contains(c.get("tutorId").getAsString()))
                && (range.size() != 2 || (payable(c) / 100 >= Long.parseLong(range.get(0)) && payable(c) / 100 <= Long.parseLong(range.get(1))));
        List<JsonObject> found = store.where("courses", match);
        int page = r.queryInt("page", 1);
        JsonArray courses = new JsonArray();
        for (JsonObject c : found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE))) {
            JsonObject course = new JsonObject();
            course.add("id", c.get("id"));
            course.add("name", c.get("name"));
            course.addProperty("price", payable(c) / 100f);
            course.addProperty("isOwn", c.get("tutorId").getAsInt() == userId ? 1 : 0);
            course.addProperty("isReselling", c.has("resellerIds") && c.getAsJsonArray("resellerIds").contains(new JsonPrimitive(userId)) ? 1 : 0);
            course.addProperty("isPurchased", purchased(store, c.get("id").getAsInt(), userId) ? 1 : 0);
            courses.add(course);
        }
        JsonObject answer = new JsonObject();
        answer.add("courses", courses);
        answer.addProperty("totalCount", found.size());
        JsonObject category = store.byId("courseCategories", tab);
        if (category != null) answer.add("categoryIdHeader", category.get("name"));
        return answer;
    }

    /** A price range over the store's courses, and the tutors who sell them (sent back by id). */
    private static JsonObject filters(Store store) {
        long min = Long.MAX_VALUE, max = 0;
        JsonArray tutors = new JsonArray();
        for (JsonObject c : store.where("courses", c -> num(c, "published") == 1)) {
            min = Math.min(min, payable(c) / 100);
            max = Math.max(max, payable(c) / 100);
            JsonObject option = new JsonObject();
            option.add("id", c.get("tutorId"));
            option.addProperty("name", tutorName(store, c));
            if (!tutors.contains(option)) tutors.add(option);
        }
        JsonObject price = new JsonObject();
        price.addProperty("key", "priceRange");
        price.addProperty("title", "Price");
        price.addProperty("type", "range");
        price.addProperty("minValue", min == Long.MAX_VALUE ? 0 : min);
        price.addProperty("maxValue", max);
        JsonObject tutor = new JsonObject();
        tutor.addProperty("key", "tutor");
        tutor.addProperty("title", "Tutor");
        tutor.addProperty("type", "options");
        tutor.add("options", tutors);
        JsonArray filters = new JsonArray();
        filters.add(price);
        filters.add(tutor);
        JsonObject answer = new JsonObject();
        answer.add("filters", filters);
        return answer;
    }

    /** Creates the user's order for the courses (or updates the open order named), at the price after the coupon. */
    private static JsonObject order(Store store, Request r) throws BackendServer.ApiError {
        int userId = userId(r);
        String orderId = r.bodyString("orderId", "");
        JsonObject order = orderId.isEmpty() ? null : findOrder(store, orderId, userId);
        List<Integer> ids = new ArrayList<>();
        if (order != null) ids.add(order.get("courseId").getAsInt());
        if (r.body().has("courseIds")) {
            for (JsonElement id : r.body().getAsJsonArray("courseIds")) if (!ids.contains(id.getAsInt())) ids.add(id.getAsInt());
        }
        if (ids.isEmpty()) ids.add(Integer.parseInt(r.required("courseId")));
        List<JsonObject> courses = new ArrayList<>();
        for (int id : ids) {
            JsonObject course = store.require("courses", id);
            if (purchased(store, id, userId)) throw new BackendServer.ApiError(409, "You have already bought " + course.get("name").getAsString());
            courses.add(course);
        }
        String code = r.bodyString("couponCode", "");
        if (order == null) {
            order = new JsonObject();
            order.addProperty("userId", userId);
            order.add("courseId", courses.get(0).get("id"));
            order.addProperty("status", "created");
            store.insert("storeOrders", order);
        }
        JsonObject details = couponDetails(store, courses, userId, code.isEmpty() ? null : code);
        JsonArray courseIds = new JsonArray();
        for (JsonObject c : courses) courseIds.add(c.get("id"));
        order.add("courseIds", courseIds);
        order.add("amount", details.getAsJsonObject("label").getAsJsonObject("button").get("val"));
        order.add("couponId", details.get("couponId"));
        order.add("discount", details.get("discount"));
        JsonObject answer = new JsonObject();
        answer.addProperty("orderId", "order_" + order.get("id").getAsInt());
        answer.add("amount", order.get("amount"));
        answer.add("redemptionId", details.getAsJsonObject("label").get("redeemId"));
        return answer;
    }

    /** Records the paid order: its courses become the user's, its coupon is counted as used. */
    private static JsonObject verify(Store store, Request r) throws BackendServer.ApiError {
        int userId = userId(r);
        JsonObject order = findOrder(store, r.path("orderId"), userId);
        String paymentId = r.required("razorpayId");
        order.addProperty("status", "paid");
        order.addProperty("paymentId", paymentId);
        order.addProperty("stateName", r.bodyString("stateName", ""));
        for (JsonElement id : order.getAsJsonArray("courseIds")) {
            JsonObject purchase = new JsonObject();
            purchase.add("courseId", id);
            purchase.addProperty("userId", userId);
            store.insert("coursePurchases", purchase);
        }
        if (order.has("couponId") && !order.get("couponId").isJsonNull()) {
            JsonObject usage = new JsonObject();
            usage.add("couponId", order.get("couponId"));
            usage.addProperty("userId", userId);
            usage.add("courseId", order.get("courseId"));
            usage.add("discount", order.get("discount"));
            usage.addProperty("usedAt", System.currentTimeMillis());
            store.insert("couponUsages", usage);
        }
        if (!r.bodyString("stateName", "").isEmpty() && "true".equals(r.bodyString("setAsDefault", ""))) {
            JsonObject state = new JsonObject();
            state.addProperty("name", r.bodyString("stateName", ""));
            state.addProperty("key", r.bodyString("stateKey", ""));
            store.require("users", userId).add("billingState", state);
        }
        return order;
    }

    /**
     * The courses recommended with the one of the user's latest open order (its tutor's others, not yet the
     * user's), and the user's billing state.
     */
    private static JsonObject bundle(Store store, int userId) {
        List<JsonObject> open = store.where("storeOrders", o -> o.get("userId").getAsInt() == userId && "created".equals(text(o, "status")));
        JsonArray courses = new JsonArray();
        if (!open.isEmpty()) {
            JsonObject course = store.byId("courses", open.get(open.size() - 1).get("courseId").getAsInt());
            if (course != null) {
                for (JsonObject c : recommended(store, course, userId)) {
                    JsonObject item = new JsonObject();
                    item.add("id", c.get("id"));
                    item.add("name", c.get("name"));
                    item.addProperty("amount", payable(c));
                    courses.add(item);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("courses", courses);
        answer.add("state", defaultState(store, userId));
        return answer;
    }

    /** The billing state the user saved (none saved: one with an empty name). */
    private static JsonObject defaultState(Store store, int userId) {
        JsonObject user = store.byId("users", userId);
        if (user != null && user.has("billingState")) return user.getAsJsonObject("billingState");
        JsonObject none = new JsonObject();
        none.addProperty("name", "");
        return none;
    }

    /** The price breakup of the courses with the coupon named (or the best one) (CouponDetailModel). */
    private static JsonObject couponDetails(Store store, List<JsonObject> courses, int userId, String code) throws BackendServer.ApiError {
        long subtotal = 0;
        for (JsonObject c : courses) subtotal += payable(c);
        JsonObject coupon = bestCoupon(store, courses, subtotal, userId);
        if (code != null && (coupon == null || !code.equalsIgnoreCase(text(coupon, "code")))) {
            throw new BackendServer.ApiError(400, "The coupon " + code + " can't be applied");
        }
        long discount = coupon == null ? 0 : discount(coupon, subtotal);
        long total = subtotal - discount;
        JsonArray breakup = new JsonArray();
        breakup.add(line(courses.size() == 1 ? "Course price" : courses.size() + " courses", money(subtotal)));
        if (coupon != null) breakup.add(line("Coupon " + text(coupon, "code"), "-" + money(discount)));
        breakup.add(line("To pay", money(total)));
        JsonObject info = null;
        if (coupon != null) {
            info = new JsonObject();
            info.add("code", coupon.get("code"));
            info.add("name", coupon.get("name"));
            info.addProperty("redeemId", "RDM-" + coupon.get("id").getAsInt());
        }
        JsonObject entry = new JsonObject();
        entry.add("coupon", info);
        entry.add("priceDetails", breakup);
        JsonArray coupons = new JsonArray();
        coupons.add(entry);
        JsonObject button = new JsonObject();
        button.addProperty("text", "Pay " + money(total));
        button.addProperty("val", total);
        JsonObject label = new JsonObject();
        if (info != null) {
            label.add("code", info.get("code"));
            label.add("text", info.get("code"));
            label.add("redeemId", info.get("redeemId"));
        }
        label.add("button", button);
        JsonObject answer = new JsonObject();
        answer.add("coupons", coupons);
        answer.add("label", label);
        answer.addProperty("totalCount", coupon == null ? 0 : 1);
        answer.add("couponId", coupon == null ? null : coupon.get("id"));
        answer.addProperty("discount", discount / 100);
        return answer;
    }

    /** The active coupon that takes the most off (hundredths of [subtotal]) for this student and the first course. */
    private static JsonObject bestCoupon(Store store, List<JsonObject> courses, long subtotal, int userId) {
        JsonPrimitive course = new JsonPrimitive(courses.get(0).get("id").getAsInt());
        JsonPrimitive user = new JsonPrimitive(userId);
        JsonObject best = null;
        for (JsonObject c : store.where("coupons", c -> bool(c, "active")
                && (bool(c, "applicableToAllCourses") || ids(c, "courseIds").contains(course))
                && (bool(c, "applicableToAllStudents") || ids(c, "studentIds").contains(user))
                && subtotal >= c.get("minimumCartValueAllowed").getAsLong() * 100
                && within(store, c, userId))) {
            if (best == null || discount(c, subtotal) > discount(best, subtotal)) best = c;
        }
        return best;
    }

    private static boolean within(Store store, JsonObject coupon, int userId) {
        int id = coupon.get("id").getAsInt();
        long total = store.where("couponUsages", u -> u.get("couponId").getAsInt() == id).size();
        long mine = store.where("couponUsages", u -> u.get("couponId").getAsInt() == id && u.get("userId").getAsInt() == userId).size();
        long totalLimit = coupon.get("totalLimit").getAsLong();
        long userLimit = coupon.get("userLimit").getAsLong();
        return (totalLimit <= 0 || total < totalLimit) && (userLimit <= 0 || mine < userLimit);
    }

    /** In hundredths: a flat amount, or a percentage up to the coupon's maximum; never more than the subtotal. */
    private static long discount(JsonObject coupon, long subtotal) {
        long amount = coupon.get("amount").getAsLong();
        long off = "PERCENTAGE".equals(text(coupon, "discountType")) ? subtotal * amount / 100 : amount * 100;
        long max = coupon.has("maxAmount") ? coupon.get("maxAmount").getAsLong() : -1;
        if (max > 0) off = Math.min(off, max * 100);
        return Math.min(off, subtotal);
    }

    private static List<JsonObject> recommended(Store store, JsonObject course, int userId) {
        int id = course.get("id").getAsInt();
        int tutorId = course.get("tutorId").getAsInt();
        return store.where("courses", c -> c.get("id").getAsInt() != id && c.get("tutorId").getAsInt() == tutorId
                && tutorId != userId && num(c, "published") == 1 && !purchased(store, c.get("id").getAsInt(), userId));
    }

    /** A content item; its url only for whoever may open it. */
    private static JsonObject content(BackendServer s, Store store, JsonObject course, JsonObject item, int userId) {
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"id", "courseId", "type", "name"}) answer.add(key, item.get(key));
        boolean open = num(item, "type") == 1 || num(item, "isFree") == 1 || course.get("tutorId").getAsInt() == userId
                || purchased(store, course.get("id").getAsInt(), userId);
        if (open && num(item, "type") != 1) answer.addProperty("url", s.baseUrl() + "v1/store/content/" + item.get("id").getAsInt() + "/file");
        return answer;
    }

    private static JsonObject saveAddress(Store store, Request r, JsonObject address, String message) throws BackendServer.ApiError {
        int userId = userId(r);
        for (String key : new String[]{"name", "address1", "city", "state", "pinCode", "mobile"}) r.required(key);
        for (String key : new String[]{"name", "address1", "address2", "landmark", "city", "state", "pinCode", "mobile", "isDefault"}) {
            address.add(key, r.body().get(key));
        }
        if (num(address, "isDefault") == 1) {
            for (JsonObject other : store.where("shippingAddresses", a -> a.get("userId").getAsInt() == userId)) other.addProperty("isDefault", 0);
            address.addProperty("isDefault", 1);
        }
        if (!address.has("id")) {
            address.addProperty("userId", userId);
            store.insert("shippingAddresses", address);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        answer.add("address", address);
        return answer;
    }

    private static JsonObject address(Store store, Request r) throws BackendServer.ApiError {
        JsonObject address = store.require("shippingAddresses", r.pathInt("id"));
        if (address.get("userId").getAsInt() != userId(r)) throw new BackendServer.ApiError(404, "No such address");
        return address;
    }

    private static JsonObject owned(Store store, Request r) throws BackendServer.ApiError {
        JsonObject course = store.require("courses", r.pathInt("id"));
        if (course.get("tutorId").getAsInt() != userId(r)) throw new BackendServer.ApiError(403, "Only the course's tutor can change it");
        return course;
    }

    /** The user's open order "order_<id>". */
    private static JsonObject findOrder(Store store, String orderId, int userId) throws BackendServer.ApiError {
        JsonObject order = order(store, orderId, userId);
        if (!"created".equals(text(order, "status"))) throw new BackendServer.ApiError(409, "The order " + orderId + " is paid already");
        return order;
    }

    private static JsonObject order(Store store, String orderId, int userId) throws BackendServer.ApiError {
        JsonObject order = orderId.startsWith("order_") ? store.byId("storeOrders", Integer.parseInt(orderId.substring(6))) : null;
        if (order == null || order.get("userId").getAsInt() != userId) throw new BackendServer.ApiError(404, "No order " + orderId);
        return order;
    }

    static boolean purchased(Store store, int courseId, int userId) {
        return store.find("coursePurchases", p -> p.get("courseId").getAsInt() == courseId && p.get("userId").getAsInt() == userId) != null;
    }

    /** The price to pay, in hundredths. */
    private static long payable(JsonObject course) {
        return (course.get("price").getAsLong() - (course.has("discount") ? course.get("discount").getAsLong() : 0)) * 100;
    }

    /**
     * The listing's categoryId names categories and sub-categories (its chips) alike, so their ids are kept apart:
     * the seed's sub-categories start at 11, above every category, and new ones are numbered on from there.
     */
    private static boolean inCategory(JsonObject course, String id) {
        for (String category : categoryMap(course).keySet()) {
            if (category.equals(id) || categoryMap(course).getAsJsonArray(category).contains(new JsonPrimitive(Integer.parseInt(id)))) return true;
        }
        return false;
    }

    private static JsonObject categoryMap(JsonObject course) {
        return course.has("categoryMap") ? course.getAsJsonObject("categoryMap") : new JsonObject();
    }

    private static String tutorName(Store store, JsonObject course) {
        JsonObject tutor = store.byId("users", course.get("tutorId").getAsInt());
        return tutor == null ? "" : tutor.get("name").getAsString();
    }

    /** "[a,b]" or "a" as a list (empty text: none). */
    private static List<String> list(String value) {
        List<String> list = new ArrayList<>();
        for (String part : value.replace("[", "").replace("]", "").split(",")) if (!part.trim().isEmpty()) list.add(part.trim());
        return list;
    }

    private static JsonObject tab(int type, int order) {
        JsonObject tab = new JsonObject();
        tab.addProperty("tabType", type);
        tab.addProperty("order", order);
        tab.addProperty("isActive", 1);
        return tab;
    }

    private static JsonObject state(JsonObject record) {
        JsonObject state = new JsonObject();
        state.add("name", record.get("name"));
        state.add("key", record.get("key"));
        return state;
    }

    private static JsonObject line(String label, String value) {
        JsonObject line = new JsonObject();
        line.addProperty("label", label);
        line.addProperty("value", value);
        return line;
    }

    private static String money(long hundredths) {
        return String.format(Locale.ROOT, "₹%.2f", hundredths / 100.0);
    }

    private static JsonArray ids(JsonObject record, String key) {
        JsonElement e = record.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static boolean bool(JsonObject record, String key) {
        JsonElement e = record.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static int num(JsonObject record, String key) {
        JsonElement e = record.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String text(JsonObject record, String key) {
        JsonElement e = record.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int userId(Request r) throws BackendServer.ApiError {
        return r.user().get("id").getAsInt();
    }
}
