/*
 * Stand-in for the RTC conference SDK's factory set-up: the application context, the EGL contexts
 * and the audio device module that local streams are made with.
 */
package rtc;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.audio.AudioDeviceModule;

public final class RtcFactory {
    private static final RtcFactory INSTANCE = new RtcFactory();

    private volatile Context context;
    private volatile EglBase.Context encoderContext;
    private volatile EglBase.Context decoderContext;
    private volatile AudioDeviceModule audioDeviceModule;
    private volatile boolean initialized;

    private RtcFactory() {
    }

    public static RtcFactory getInstance() {
        return INSTANCE;
    }

    public RtcFactory setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
        return this;
    }

    public RtcFactory setEglContexts(EglBase.Context encoderContext, EglBase.Context decoderContext) {
        this.encoderContext = encoderContext;
        this.decoderContext = decoderContext;
        return this;
    }

    public RtcFactory setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
        return this;
    }

    public void init() {
        initialized = true;
    }

    Context context() {
        return context;
    }

    EglBase.Context encoderContext() {
        return encoderContext;
    }
}
