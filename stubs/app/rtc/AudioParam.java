/* Stand-in for the RTC conference SDK's publish parameter for audio: a codec. */
package app.rtc;

public class AudioParam {
    public final AudioCodec codec;

    public AudioParam(AudioCodec codec) {
        this.codec = codec;
    }
}
