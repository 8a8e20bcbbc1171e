/* Stand-in for WebRTC's org.webrtc.audio.AudioDeviceModule: the audio devices a factory uses. */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
