/*
 * Part of the RTC SDK stand-in: counts what flowed through a publication or subscription. Video
 * frames are raw I420 (bytes = w*h*3/2) cut into 1200-byte packets; the stand-in microphone sends
 * 16-bit mono PCM at 48 kHz in 20 ms packets.
 */
package rtc;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

final class Flow {
    static final int PACKET_BYTES = 1200;
    static final int AUDIO_BYTES_PER_MS = 96;
    static final int AUDIO_PACKET_MS = 20;

    private long frames;
    private long bytes;
    private long packets;
    private long width;
    private long height;

    synchronized void frame(int frameWidth, int frameHeight) {
        long size = (long) frameWidth * frameHeight * 3 / 2;
        frames++;
        bytes += size;
        packets += (size + PACKET_BYTES - 1) / PACKET_BYTES;
        width = frameWidth;
        height = frameHeight;
    }

    /** Members of an rtp entry for video; sent = outbound (bytesSent...) or inbound. */
    synchronized Map<String, Object> video(boolean sent, String codecId) {
        Map<String, Object> m = rtp("video", sent, codecId, bytes, packets);
        m.put(sent ? "framesEncoded" : "framesDecoded", frames);
        m.put("frameWidth", width);
        m.put("frameHeight", height);
        return m;
    }

    synchronized Map<String, Object> track() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "video");
        m.put("frameWidth", width);
        m.put("frameHeight", height);
        m.put("framesDropped", 0L);
        return m;
    }

    static Map<String, Object> audio(boolean sent, String codecId, long millis) {
        return rtp("audio", sent, codecId, millis * AUDIO_BYTES_PER_MS, millis / AUDIO_PACKET_MS);
    }

    private static Map<String, Object> rtp(String kind, boolean sent, String codecId, long bytes, long packets) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("mediaType", kind);
        m.put("codecId", codecId);
        m.put(sent ? "bytesSent" : "bytesReceived", BigInteger.valueOf(bytes));
        m.put(sent ? "packetsSent" : "packetsReceived", packets);
        if (!sent) {
            // Delivery inside the process loses nothing, and frames are not encoded.
            m.put("packetsLost", 0);
            m.put("qpSum", BigInteger.ZERO);
        }
        return m;
    }
}
