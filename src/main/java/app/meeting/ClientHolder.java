/*
 * Holds a single lazily built RtcClient for the package. appId, userId and token are read only
 * when getInstance builds the client, so they must be set before its first call. Later changes
 * take effect only after release closes and clears the client. Listener calls do nothing while no
 * client exists or when the listener is null.
 */
package app.meeting;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import rtc.RtcClient;
import rtc.RtcClientBuilder;

/**
 * 负责维持唯一client实例
 */
final class ClientHolder {
    private static RtcClient client = null;

    public static String appId;

    public static String userId;

    public static String token;

    static void release() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    static void addListener(RtcClient.ClientListener listener) {
        if (client != null && listener != null) {
            client.addListener(listener);
        }
    }

    static void removeListener(RtcClient.ClientListener listener) {
        if (client != null && listener != null) {
            client.removeListener(listener);
        }
    }

    static RtcClient getInstance() {
        if (client == null) {
            RtcClientBuilder builder = RtcClientBuilder.builder()
                    .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    .setSslContext(createSslContext())
                    .setAppId(appId)
                    .setUserId(userId)
                    .setToken(token)
                    .build();

            client = new RtcClient(builder);
        }
        return client;
    }

    /**
     * Passing null to init makes the context use the platform's default key managers, trust
     * managers and random source. The checked exception is rethrown unchecked so getInstance needs
     * no throws clause.
     */
    private static SSLContext createSslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
