/* Part of the backend stand-in (see BackendServer): file uploads, kept in memory and served back. */
package co.valmera.backend;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * POST /v1/uploads takes {"fileName", "mimeType", "content": base64 of the bytes} from a logged-in user,
 * stores the bytes under a generated name and answers the URL that serves them: GET /files/{name}.
 */
public class Uploads {

    private final Map<String, RawAnswer> files = new HashMap<>();

    static void register(BackendServer server) {
        Uploads uploads = new Uploads();
        server.route("POST", "/v1/uploads", r -> uploads.upload(server, r));
        server.route("GET", "/files/{name}", uploads::file);
    }

    private Object upload(BackendServer server, Request r) throws BackendServer.ApiError {
        r.user();
        String fileName = r.required("fileName");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(r.required("content"));
        } catch (IllegalArgumentException e) {
            throw new BackendServer.ApiError(400, "content is not base64");
        }
        int dot = fileName.lastIndexOf('.');
        String name = UUID.randomUUID() + (dot >= 0 ? fileName.substring(dot) : "");
        files.put(name, new RawAnswer(bytes, r.bodyString("mimeType", "application/octet-stream")));
        JsonObject data = new JsonObject();
        data.addProperty("url", server.baseUrl() + "files/" + name);
        data.addProperty("fileName", fileName);
        data.addProperty("size", bytes.length);
        return data;
    }

    private Object file(Request r) throws BackendServer.ApiError {
        RawAnswer file = files.get(r.path("name"));
        if (file == null) throw new BackendServer.ApiError(404, "No such file: " + r.path("name"));
        return file;
    }
}
