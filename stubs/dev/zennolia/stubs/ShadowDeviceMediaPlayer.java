/*
 * Stand-in for a device's MediaPlayer under Robolectric, whose own shadow drops the playback
 * params: this one keeps the last params set and hands them back, as a device's player does.
 */
package dev.zennolia.stubs;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        // The params are kept in any player state, where a device's player can throw
        // IllegalStateException.
        this.params = params;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }
}
