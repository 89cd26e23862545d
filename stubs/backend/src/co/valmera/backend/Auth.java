/* Part of the backend stand-in (see BackendServer): OTP login, session tokens, logout. */
package co.valmera.backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Login with a one-time code. The code is "sent" by printing it on the console, which stands for the
 * SMS and e-mail gateway; tests read it with {@link #lastOtp(String)}.
 */
public class Auth {

    private static final class OtpSession {
        final long sessionId;
        final String code;
        final int userId;

        OtpSession(long sessionId, String code, int userId) {
            this.sessionId = sessionId;
            this.code = code;
            this.userId = userId;
        }
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, OtpSession> otps = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private long nextSessionId = 1000;

    Auth(Store store) {
        this.store = store;
    }

    void register(BackendServer server) {
        server.route("POST", "/v1/otp/generate", this::sendOtp);
        server.route("POST", "/v1/otp/resend", this::sendOtp);
        server.route("POST", "/v1/otp/verify", this::verify);
        server.route("POST", "/v1/logout", r -> {
            r.user();
            tokens.remove(token(r));
            return new JsonObject();
        });
    }

    private Object sendOtp(Request r) throws BackendServer.ApiError {
        String identifier = r.required("identifier").trim();
        JsonObject user = store.find("users", u -> identifier.equals(str(u, "mobile")) || identifier.equalsIgnoreCase(str(u, "email")));
        if (user == null) throw new BackendServer.ApiError(404, "No account found for " + identifier);
        String code = String.format("%04d", random.nextInt(10000));
        OtpSession session = new OtpSession(nextSessionId++, code, user.get("id").getAsInt());
        otps.put(identifier, session);
        System.out.println("[sms] to " + identifier + ": Your Valmera verification code is " + code);
        JsonObject data = new JsonObject();
        data.addProperty("sessionId", session.sessionId);
        return data;
    }

    private Object verify(Request r) throws BackendServer.ApiError {
        String identifier = r.required("identifier").trim();
        OtpSession session = otps.get(identifier);
        if (session == null || !session.code.equals(r.required("otp"))) throw new BackendServer.ApiError(400, "Wrong OTP");
        otps.remove(identifier);
        String token = UUID.randomUUID().toString();
        tokens.put(token, session.userId);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.add("user", store.byId("users", session.userId).deepCopy());
        return data;
    }

    /** The last code sent to a mobile number or e-mail (what its owner would read in the SMS). */
    public String lastOtp(String identifier) {
        OtpSession session = otps.get(identifier);
        return session == null ? null : session.code;
    }

    /** A session token for a user, as a login would give (for tests that start logged in). */
    public String tokenFor(int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    /** Whether the user has signed in from the app (holds a session). */
    boolean hasSession(int userId) {
        return tokens.containsValue(userId);
    }

    JsonObject userOf(Request r) throws BackendServer.ApiError {
        Integer userId = tokens.get(token(r));
        if (userId == null) throw new BackendServer.ApiError(401, "Please log in again");
        return store.byId("users", userId);
    }

    private static String token(Request r) {
        String header = r.header("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }
}
