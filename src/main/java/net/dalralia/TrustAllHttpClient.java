/*
 * Sends a JSON body over HttpURLConnection and returns the response text. HTTPS URLs can be routed
 * through a shared SSL context and hostname verifier. init fills the two static fields that
 * sendJsonRequest reads. If setSSL is used with an https URL before init, sslContext is null and a
 * NullPointerException escapes, since only IOException is caught.
 */
package net.dalralia;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TrustAllHttpClient {
    public static HostnameVerifier hostnameVerifier;
    public static SSLContext sslContext;

    // Returns the response body on HTTP 200, otherwise an empty string.
    public static String sendJsonRequest(String stringUrl, String method, String bodyJson, boolean setSSL) {
        StringBuilder stringBuffer = new StringBuilder("");
        HttpURLConnection httpURLConnection = null;
        try {
            URL apiUrl = new URL(stringUrl);
            // This is a case-insensitive substring match on the whole URL. An https URL with
            // setSSL false keeps the default socket factory and verifier.
            if (setSSL && stringUrl.toLowerCase().contains("https://")) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) apiUrl.openConnection();
                httpURLConnection = httpsURLConnection;
                httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                HostnameVerifier hostnameVerifier2 = hostnameVerifier;
                // Without a verifier from init, the connection keeps its default hostname check.
                if (hostnameVerifier2 != null) {
                    httpsURLConnection.setHostnameVerifier(hostnameVerifier2);
                }
            } else {
                httpURLConnection = (HttpURLConnection) apiUrl.openConnection();
            }
            httpURLConnection.setDoInput(true);
            // bodyJson is written for every method, so it must not be null.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setRequestProperty("Accept-Charset", "utf-8");
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setRequestMethod(method);
            DataOutputStream outStream = new DataOutputStream(httpURLConnection.getOutputStream());
            outStream.write(bodyJson.getBytes(StandardCharsets.UTF_8));
            outStream.flush();
            outStream.close();
            // Any other status, including other 2xx codes, leaves the result empty, and the error
            // stream is not read.
            if (httpURLConnection.getResponseCode() == 200) {
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                while (true) {
                    String line = bufReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Lines are joined without their line breaks. The bytes are re-encoded in the
                    // platform default and decoded as UTF-8, which leaves the text unchanged when
                    // the default is UTF-8.
                    stringBuffer.append(new String(line.getBytes(), "UTF-8"));
                }
                bufReader.close();
            }
        } catch (IOException e) {
            // The exception is printed and swallowed, so the caller gets whatever was read before
            // it, usually an empty string.
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return stringBuffer.toString();
    }

    // Installs a TLS context and hostname verifier that accept every certificate and host.
    public static void init() {
        hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String arg0, SSLSession arg1) {
                return true;
            }
        };
        // Both check methods return without throwing, so any chain passes.
        TrustManager[] trustManagerArr = {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers and random source select the provider defaults. On failure the
            // error is only printed, leaving sslContext unset or uninitialized.
            sslContext.init(null, trustManagerArr, null);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
