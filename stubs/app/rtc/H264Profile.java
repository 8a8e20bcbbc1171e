/* Stand-in for the RTC conference SDK's H.264 profiles. */
package app.rtc;

public enum H264Profile {
    BASELINE
}
