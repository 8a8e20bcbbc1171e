/* Stand-in for the RTC conference SDK's video codec choice (codec and H.264 profile). */
package app.rtc;

public class CodecConfig {
    public final VideoCodec name;
    public final H264Profile profile;

    public CodecConfig(VideoCodec name) {
        this(name, null);
    }

    public CodecConfig(VideoCodec name, H264Profile profile) {
        this.name = name;
        this.profile = profile;
    }
}
