/* Part of the backend stand-in (see BackendServer): a store course's overview and edits, and course categories. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Courses ("courses") are edited by their tutor ("tutorId"); a reseller ("resellerIds") sets only the
 * price and discount it sells at ("resellerPrices"). Categories ("courseCategories") hold sub-categories
 * ("courseSubCategories", by "categoryId"); a course files itself under them in "categoryMap" {categoryId: [subIds]}.
 * The resell permissions an owner grants are listed in "resellPermissions" (key, label); a course keeps
 * their statuses, with minPrice and priceShare, in "sharedPermissions".
 */
class CourseEditing {

    /** The fields of an owner's update that are stored as sent. */
    private static final String[] EDITABLE = {"name", "description", "price", "discount", "isShareable",
            "isWebVideoAllowed", "isVideoRestricted", "isTaxEnabled", "ifFeeHandledByTutor", "isSamplingEnabled",
            "isDocDownloadable", "isPhysicalDeliveryEnabled", "tentativeDeliveryDays", "dateValue", "dateType",
            "isExpiryFixed", "fixedExpiryDate", "lifetime", "categoryMap", "sharedPermissions", "videoRestrictions"};

    /** The platform's handling fee in percent, for a course that names none. */
    private static final float HANDLING_FACTOR = 2f;

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/courses/{id}/overview", r -> {
            JsonObject answer = new JsonObject();
            answer.add("course", overview(store, store.require("courses", r.pathInt("id")), r.user().get("id").getAsInt()));
            return answer;
        });
        s.route("PUT", "/v1/courses/{id}", r -> {
            JsonObject course = store.require("courses", r.pathInt("id"));
            int userId = r.user().get("id").getAsInt();
            JsonObject body = r.body();
            if (isOwner(course, userId)) {
                r.required("name");
                for (String key : EDITABLE) {
                    if (body.has(key)) course.add(key, body.get(key));
                }
                if (body.has("imageUrl")) course.add("thumbnail", body.get("imageUrl"));
            } else if (isReseller(course, userId)) {
                JsonObject prices = object(course, "resellerPrices");
                JsonObject mine = new JsonObject();
                mine.add("price", body.get("price"));
                mine.add("discount", body.get("discount"));
                prices.add(String.valueOf(userId), mine);
                course.add("resellerPrices", prices);
            } else {
                throw new BackendServer.ApiError(403, "Only the course's tutor can edit it");
            }
            JsonObject answer = new JsonObject();
            answer.add("course", overview(store, course, userId));
            return answer;
        });
        s.route("GET", "/v1/course-categories", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : store.all("courseCategories")) {
                JsonObject category = e.getAsJsonObject();
                list.add(category(store, category.get("id").getAsInt(), subCategories(store, category.get("id").getAsInt())));
            }
            return list;
        });
        s.route("GET", "/v1/course-categories/{id}/sub-categories", r ->
                subCategories(store, store.require("courseCategories", r.pathInt("id")).get("id").getAsInt()));
        s.route("POST", "/v1/course-categories/{id}/sub-categories", r -> {
            int categoryId = store.require("courseCategories", r.pathInt("id")).get("id").getAsInt();
            String name = r.required("name").trim();
            if (store.find("courseSubCategories", c -> c.get("categoryId").getAsInt() == categoryId
                    && c.get("name").getAsString().equalsIgnoreCase(name)) != null) {
                throw new BackendServer.ApiError(409, name + " already exists");
            }
            JsonObject created = new JsonObject();
            created.addProperty("categoryId", categoryId);
            created.addProperty("name", name);
            store.insert("courseSubCategories", created);
            JsonArray list = new JsonArray();
            list.add(nameId(created));
            return list;
        });
    }

    private static boolean isOwner(JsonObject course, int userId) {
        return course.get("tutorId").getAsInt() == userId;
    }

    private static boolean isReseller(JsonObject course, int userId) {
        return course.has("resellerIds") && course.getAsJsonArray("resellerIds").contains(new JsonPrimitive(userId));
    }

    /** The course as the editor and the store read it (GetOverviewModel.OverViewCourseModel), for this user. */
    static JsonObject overview(Store store, JsonObject course, int userId) {
        boolean own = isOwner(course, userId);
        boolean reselling = !own && isReseller(course, userId);
        JsonObject shared = object(course, "sharedPermissions");
        JsonObject prices = reselling ? object(object(course, "resellerPrices"), String.valueOf(userId)) : new JsonObject();
        JsonElement price = prices.has("price") ? prices.get("price") : course.get("price");
        JsonElement discount = prices.has("discount") ? prices.get("discount") : course.get("discount");

        JsonObject details = new JsonObject();
        details.addProperty("name", course.get("name").getAsString());
        details.addProperty("description", text(course, "description"));
        details.addProperty("thumbnail", text(course, "thumbnail"));

        JsonObject meta = new JsonObject();
        meta.add("price", price);
        meta.add("discount", discount);
        meta.addProperty("isOwn", own ? 1 : 0);
        meta.addProperty("isReselling", reselling ? 1 : 0);
        meta.addProperty("isShareable", num(course, "isShareable", 0));
        meta.addProperty("canEditPermissions", own ? 1 : 0);
        meta.addProperty("isPhysicalDeliveryEnabled", num(course, "isPhysicalDeliveryEnabled", 0));
        meta.addProperty("tentativeDeliveryDays", num(course, "tentativeDeliveryDays", 0));
        meta.addProperty("isPriceEditable", own ? 1 : num(shared, "price", 0));
        meta.addProperty("isNameEditable", own ? 1 : 0);
        meta.addProperty("isDescriptionEditable", own ? 1 : 0);
        meta.addProperty("isImageEditable", own ? 1 : 0);
        meta.addProperty("isDocDownloadable", num(course, "isDocDownloadable", 0));

        JsonObject resale = new JsonObject();
        resale.addProperty("minPrice", String.valueOf(num(shared, "minPrice", 0)));
        resale.addProperty("priceShare", String.valueOf(num(shared, "priceShare", 0)));
        resale.addProperty("resellerMinimumPrice", num(shared, "minPrice", 0));
        JsonObject priceDetails = new JsonObject();
        priceDetails.add("coursePrice", price);
        priceDetails.add("discount", discount);
        priceDetails.addProperty("handlingFactor", course.has("handlingFactor") ? course.get("handlingFactor").getAsFloat() : HANDLING_FACTOR);
        priceDetails.addProperty("ifFeeHandledByTutor", num(course, "ifFeeHandledByTutor", 0));
        priceDetails.add("resalePricing", resale);

        JsonArray permissions = new JsonArray();
        for (JsonElement e : store.all("resellPermissions")) {
            JsonObject permission = e.getAsJsonObject().deepCopy();
            permission.remove("id");
            permission.addProperty("status", num(shared, permission.get("key").getAsString(), 0));
            permissions.add(permission);
        }
        JsonObject createdBy = new JsonObject();
        createdBy.add("sharedPermissions", permissions);

        JsonObject duration = new JsonObject();
        duration.addProperty("isLifetime", num(course, "lifetime", 1));
        duration.addProperty("isExpiryFixed", num(course, "isExpiryFixed", 0));
        duration.addProperty("fixedExpiryDate", text(course, "fixedExpiryDate"));
        duration.addProperty("expiryDateValue", num(course, "dateValue", 0));
        duration.addProperty("expiryDateType", num(course, "dateType", 0));

        JsonObject tax = new JsonObject();
        tax.addProperty("ifInclude", num(course, "isTaxEnabled", 0));

        JsonObject restrictions = object(course, "videoRestrictions");
        JsonObject video = new JsonObject();
        video.addProperty("isWebVideoAllowed", num(course, "isWebVideoAllowed", 0));
        video.addProperty("isVideoRestricted", num(course, "isVideoRestricted", 0));
        video.addProperty("maxCount", num(restrictions, "maxCount", -1));
        video.addProperty("maxDuration", restrictions.has("maxDuration") ? restrictions.get("maxDuration").getAsLong() : -1L);

        JsonObject sampling = new JsonObject();
        sampling.addProperty("headerText", "Preview");
        sampling.addProperty("text", "Let buyers preview the course");
        sampling.addProperty("hintText", "Buyers can watch the first lesson before they pay");
        sampling.addProperty("showNewIcon", 1);
        sampling.addProperty("showHint", 1);
        sampling.addProperty("isEnabled", num(course, "isSamplingEnabled", 0));
        sampling.addProperty("isEditable", own ? 1 : 0);

        JsonArray categories = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : object(course, "categoryMap").entrySet()) {
            JsonArray subs = new JsonArray();
            for (JsonElement id : entry.getValue().getAsJsonArray()) {
                JsonObject sub = store.byId("courseSubCategories", id.getAsInt());
                if (sub != null) subs.add(nameId(sub));
            }
            categories.add(category(store, Integer.parseInt(entry.getKey()), subs));
        }

        JsonObject overview = new JsonObject();
        overview.add("details", details);
        overview.add("metadata", meta);
        overview.add("priceDetails", priceDetails);
        overview.add("createdBy", createdBy);
        overview.add("duration", duration);
        overview.add("taxDetails", tax);
        overview.add("videoRestrictions", video);
        overview.add("samplingData", sampling);
        overview.add("categories", categories);
        CourseStore.addStoreFields(store, course, userId, overview);
        return overview;
    }

    private static JsonArray subCategories(Store store, int categoryId) {
        JsonArray list = new JsonArray();
        for (JsonObject sub : store.where("courseSubCategories", c -> c.get("categoryId").getAsInt() == categoryId)) list.add(nameId(sub));
        return list;
    }

    /** A category {id, name, subCat}. */
    private static JsonObject category(Store store, int id, JsonArray subCategories) {
        JsonObject category = store.byId("courseCategories", id);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("name", category == null ? "" : category.get("name").getAsString());
        answer.add("subCat", subCategories);
        return answer;
    }

    private static JsonObject nameId(JsonObject record) {
        JsonObject answer = new JsonObject();
        answer.add("id", record.get("id"));
        answer.add("name", record.get("name"));
        return answer;
    }

    private static JsonObject object(JsonObject record, String key) {
        JsonElement e = record.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static int num(JsonObject record, String key, int fallback) {
        JsonElement e = record.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    private static String text(JsonObject record, String key) {
        JsonElement e = record.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
