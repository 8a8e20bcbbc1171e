/*
 * Stand-in for the RTC conference server's token table (minimal form, so that the meeting-server stand-in
 * compiles on its own; the RTC SDK stand-in holds the full room registry): /createToken/ of the
 * meeting-server stand-in issues here the token a client joins a room with.
 */
package rtc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RoomRegistry {
    private static final Map<String, String[]> TOKENS = new HashMap<>();

    private RoomRegistry() {
    }

    /** A new token for {@code userId} in {@code room}, kept with its role and properties. */
    public static synchronized String issueToken(String room, String userId, String role, String properties) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, new String[]{room, userId, role, properties});
        return token;
    }
}
