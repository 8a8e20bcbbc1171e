/* Stand-in for the RTC conference SDK's publish options: the video and audio codecs offered, in order. */
package app.publish;

import app.rtc.AudioParam;
import app.rtc.VideoParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StreamOptions {
    public final List<VideoParam> video;
    public final List<AudioParam> audio;

    private StreamOptions(List<VideoParam> video, List<AudioParam> audio) {
        this.video = Collections.unmodifiableList(video);
        this.audio = Collections.unmodifiableList(audio);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<VideoParam> video = new ArrayList<>();
        private final List<AudioParam> audio = new ArrayList<>();

        public Builder addVideo(VideoParam param) {
            video.add(param);
            return this;
        }

        public Builder addAudio(AudioParam param) {
            audio.add(param);
            return this;
        }

        public StreamOptions build() {
            return new StreamOptions(new ArrayList<>(video), new ArrayList<>(audio));
        }
    }
}
