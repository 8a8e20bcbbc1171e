/* Stand-in for the RTC conference SDK's publish parameter for video: a codec and a maximum bitrate. */
package app.rtc;

public class VideoParam {
    public final CodecConfig codec;
    /** kbps; 0 = no limit. */
    public final int maxBitrate;

    public VideoParam(CodecConfig codec) {
        this(codec, 0);
    }

    public VideoParam(CodecConfig codec, int maxBitrate) {
        this.codec = codec;
        this.maxBitrate = maxBitrate;
    }

    public VideoParam(VideoCodec codec) {
        this(new CodecConfig(codec), 0);
    }
}
