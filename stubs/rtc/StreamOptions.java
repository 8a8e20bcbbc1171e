/*
 * Stand-in for the RTC conference SDK's subscribe options: which media to receive, the codecs
 * accepted and the wanted video size and rate (0 = as published).
 */
package rtc;

import app.rtc.AudioCodec;
import app.rtc.VideoCodec;

import java.util.ArrayList;
import java.util.List;

public final class StreamOptions {
    final boolean audio;
    final boolean video;
    final AudioOptions audioOptions;
    final VideoOptions videoOptions;

    private StreamOptions(Builder builder) {
        audio = builder.audio;
        video = builder.video;
        audioOptions = builder.audioOptions != null ? builder.audioOptions : AudioOptions.builder().build();
        videoOptions = builder.videoOptions != null ? builder.videoOptions : VideoOptions.builder().build();
    }

    public static Builder builder(boolean audio, boolean video) {
        return new Builder(audio, video);
    }

    public static final class Builder {
        private final boolean audio;
        private final boolean video;
        private AudioOptions audioOptions;
        private VideoOptions videoOptions;

        private Builder(boolean audio, boolean video) {
            this.audio = audio;
            this.video = video;
        }

        public Builder setAudioOptions(AudioOptions audioOptions) {
            this.audioOptions = audioOptions;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public StreamOptions build() {
            return new StreamOptions(this);
        }
    }

    public static final class AudioOptions {
        final List<AudioCodec> codecs;

        private AudioOptions(List<AudioCodec> codecs) {
            this.codecs = codecs;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<AudioCodec> codecs = new ArrayList<>();

            public Builder addCodec(AudioCodec codec) {
                codecs.add(codec);
                return this;
            }

            public AudioOptions build() {
                return new AudioOptions(new ArrayList<>(codecs));
            }
        }
    }

    public static final class VideoOptions {
        final List<VideoCodec> codecs;
        final int width;
        final int height;
        final int frameRate;

        private VideoOptions(Builder builder) {
            codecs = new ArrayList<>(builder.codecs);
            width = builder.width;
            height = builder.height;
            frameRate = builder.frameRate;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<VideoCodec> codecs = new ArrayList<>();
            private int width;
            private int height;
            private int frameRate;

            public Builder addCodec(VideoCodec codec) {
                codecs.add(codec);
                return this;
            }

            public Builder setResolution(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public Builder setFrameRate(int frameRate) {
                this.frameRate = frameRate;
                return this;
            }

            public VideoOptions build() {
                return new VideoOptions(this);
            }
        }
    }
}
