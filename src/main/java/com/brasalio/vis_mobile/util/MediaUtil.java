/*
 * Plays the device's default ringtone in a loop through one static MediaPlayer shared by the
 * process, and stops it. playRing stops any earlier player first, so at most one ring started here
 * sounds at a time.
 */
package com.brasalio.vis_mobile.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

public class MediaUtil {

    private static MediaPlayer mMediaPlayer = null;

    public static void playRing(Context context) {
        try {
            if (mMediaPlayer != null) {
                stopRing();
            }
            // 使用系统默认铃声
            Uri defaultRingToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(context, defaultRingToneUri);
            // The ring stream ties playback to the ringer volume; prepare() is synchronous and
            // runs on the caller's thread.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopRing() {
        try {
            // Only a player that is playing is stopped, released and cleared; errors are printed,
            // not thrown.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
