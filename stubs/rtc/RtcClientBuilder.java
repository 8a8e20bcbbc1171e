/* Stand-in for the RTC conference SDK's client configuration. */
package rtc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public final class RtcClientBuilder {
    final HostnameVerifier hostnameVerifier;
    final SSLContext sslContext;
    final String appId;
    final String userId;
    final String token;

    private RtcClientBuilder(Builder builder) {
        hostnameVerifier = builder.hostnameVerifier;
        sslContext = builder.sslContext;
        appId = builder.appId;
        userId = builder.userId;
        token = builder.token;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private HostnameVerifier hostnameVerifier;
        private SSLContext sslContext;
        private String appId;
        private String userId;
        private String token;

        public Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public Builder setSslContext(SSLContext sslContext) {
            this.sslContext = sslContext;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public RtcClientBuilder build() {
            return new RtcClientBuilder(this);
        }
    }
}
