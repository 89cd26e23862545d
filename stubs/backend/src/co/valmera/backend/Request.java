/* Part of the backend stand-in (see BackendServer): one request's parameters, body and user. */
package co.valmera.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

public class Request {
    private final HttpExchange exchange;
    private final Map<String, String> pathParams;
    private final Map<String, String> query;
    private final JsonObject body;
    private final Auth auth;

    Request(HttpExchange exchange, Map<String, String> pathParams, Map<String, String> query, JsonObject body, Auth auth) {
        this.exchange = exchange;
        this.pathParams = pathParams;
        this.query = query;
        this.body = body;
        this.auth = auth;
    }

    public String path(String name) {
        return pathParams.get(name);
    }

    public int pathInt(String name) {
        return Integer.parseInt(pathParams.get(name));
    }

    /** A query parameter, or the default when it is absent. */
    public String query(String name, String fallback) {
        return query.getOrDefault(name, fallback);
    }

    public int queryInt(String name, int fallback) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    public JsonObject body() {
        return body;
    }

    /** A body field as text, or the default when it is absent or null. */
    public String bodyString(String name, String fallback) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    /** A body field that must be there. */
    public String required(String name) throws BackendServer.ApiError {
        String value = bodyString(name, null);
        if (value == null || value.trim().isEmpty()) throw new BackendServer.ApiError(400, name + " is required");
        return value;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The user of the request's session token; a request without a valid token is refused. */
    public JsonObject user() throws BackendServer.ApiError {
        return auth.userOf(this);
    }
}
