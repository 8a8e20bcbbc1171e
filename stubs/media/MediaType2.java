/* Stand-in for the RTC conference SDK's media kind of a track. */
package media;

public enum MediaType2 {
    AUDIO, VIDEO
}
