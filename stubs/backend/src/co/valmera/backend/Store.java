/* Part of the backend stand-in (see BackendServer): the in-memory data, seeded from seed.json. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Named collections of JSON records, each record with a numeric "id". */
public class Store {

    private final JsonObject data;

    public Store(JsonObject data) {
        this.data = data;
    }

    public static Store seeded() {
        try (Reader reader = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed.json is missing from the class path", e);
        }
    }

    /** The records of a collection (created empty when the seed has none). */
    public JsonArray all(String collection) {
        if (!data.has(collection)) data.add(collection, new JsonArray());
        return data.getAsJsonArray(collection);
    }

    public List<JsonObject> where(String collection, Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : all(collection)) {
            if (test.test(e.getAsJsonObject())) list.add(e.getAsJsonObject());
        }
        return list;
    }

    public JsonObject find(String collection, Predicate<JsonObject> test) {
        List<JsonObject> list = where(collection, test);
        return list.isEmpty() ? null : list.get(0);
    }

    public JsonObject byId(String collection, int id) {
        return find(collection, r -> r.has("id") && r.get("id").getAsInt() == id);
    }

    /** The record, or a 404 refusal naming what was not found. */
    public JsonObject require(String collection, int id) throws BackendServer.ApiError {
        JsonObject record = byId(collection, id);
        if (record == null) throw new BackendServer.ApiError(404, "No " + collection + " with id " + id);
        return record;
    }

    /** Adds a record with the next free id and returns it. */
    public JsonObject insert(String collection, JsonObject record) {
        int max = 0;
        for (JsonElement e : all(collection)) {
            JsonObject r = e.getAsJsonObject();
            if (r.has("id")) max = Math.max(max, r.get("id").getAsInt());
        }
        record.addProperty("id", max + 1);
        all(collection).add(record);
        return record;
    }

    public boolean remove(String collection, int id) {
        JsonArray array = all(collection);
        for (int i = 0; i < array.size(); i++) {
            JsonObject r = array.get(i).getAsJsonObject();
            if (r.has("id") && r.get("id").getAsInt() == id) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }
}
