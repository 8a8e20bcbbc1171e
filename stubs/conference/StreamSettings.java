/* Stand-in for the RTC conference SDK's publication settings: audio codecs, and video codec, size and rate. */
package conference;

import app.rtc.AudioCodec;
import app.rtc.VideoCodec;

import java.util.List;

public final class StreamSettings {
    public final List<AudioSetting> audio;
    public final List<Resolution> video;

    public StreamSettings(List<AudioSetting> audio, List<Resolution> video) {
        this.audio = audio;
        this.video = video;
    }

    public static final class AudioSetting {
        public final AudioCodec codec;

        public AudioSetting(AudioCodec codec) {
            this.codec = codec;
        }

        @Override
        public String toString() {
            return String.valueOf(codec);
        }
    }

    public static final class Resolution {
        public final VideoCodec codec;
        public volatile int width;
        public volatile int height;
        public volatile int frameRate;

        public Resolution(VideoCodec codec, int width, int height, int frameRate) {
            this.codec = codec;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        @Override
        public String toString() {
            return codec + " " + width + "x" + height + "@" + frameRate;
        }
    }
}
