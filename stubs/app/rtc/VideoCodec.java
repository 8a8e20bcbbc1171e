/* Stand-in for the RTC conference SDK's video codecs. */
package app.rtc;

public enum VideoCodec {
    H264, VP8, H265, VP9;

    public String mimeType() {
        return "video/" + name();
    }
}
