/* Part of the backend stand-in (see BackendServer): an answer sent as the bytes of a file instead of JSON. */
package co.valmera.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/** A handler returns one of these to send a stored file as it is, with its content type. */
public final class RawAnswer {
    private final byte[] bytes;
    private final String contentType;

    public RawAnswer(byte[] bytes, String contentType) {
        this.bytes = bytes;
        this.contentType = contentType;
    }

    void send(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
