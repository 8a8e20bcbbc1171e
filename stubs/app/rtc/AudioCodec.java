/* Stand-in for the RTC conference SDK's audio codecs. */
package app.rtc;

public enum AudioCodec {
    OPUS, PCMU, AAC;

    public String mimeType() {
        return "audio/" + (this == OPUS ? "opus" : name());
    }
}
