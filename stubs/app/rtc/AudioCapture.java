/*
 * Stand-in for the RTC conference SDK's audio source (the microphone) of a LocalStream. No audio
 * device is opened here: the stand-in microphone records silence.
 */
package app.rtc;

public class AudioCapture {
    public AudioCapture() {
    }
}
