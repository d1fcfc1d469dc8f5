/*
 * Publishes the native side's now-playing state to the system and turns transport controls back
 * into native calls. update parses the JSON on the caller's thread. Then, on the UI thread, it
 * creates the single static session on first use, installs its callback, sets metadata and
 * playback state, activates the session and makes it the activity's media controller. Each
 * callback sends an action name to nativeAction, with a position only for seek. release drops the
 * session, so the next update builds a new one.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's media session: what is playing, shown by the system, and the transport controls and
 * media keys that come back to the native side.
 */
public final class GpuiMediaSession {
    /**
     * These are the controls offered to the system; each has a matching handler in the callback
     * that update installs.
     */
    private static final long ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            | PlaybackState.ACTION_SEEK_TO;

    // Only touched on the UI thread.
    private static MediaSession session;

    private GpuiMediaSession() {}

    /**
     * Sets what is playing and makes the session active, creating it on first use.
     *
     * @param json {@code title;artist;duration;position;playing}, times in milliseconds
     */
    public static void update(Activity activity, String json) throws JSONException {
        // Because parsing happens here, malformed JSON throws to the caller before the session is
        // touched. Missing keys fall back to empty text, 0 or not playing.
        JSONObject j = new JSONObject(json);
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, j.optString("title", ""))
                .putString(MediaMetadata.METADATA_KEY_ARTIST, j.optString("artist", ""))
                .putLong(MediaMetadata.METADATA_KEY_DURATION, j.optLong("duration", 0))
                .build();
        boolean playing = j.optBoolean("playing", false);
        PlaybackState state = new PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        j.optLong("position", 0), playing ? 1f : 0f)
                .build();
        activity.runOnUiThread(() -> {
            if (session == null) {
                session = new MediaSession(activity.getApplicationContext(), "GpuiMediaSession");
                session.setCallback(new MediaSession.Callback() {
                    @Override public void onPlay() { send("play", 0); }
                    @Override public void onPause() { send("pause", 0); }
                    @Override public void onStop() { send("stop", 0); }
                    @Override public void onSkipToNext() { send("next", 0); }
                    @Override public void onSkipToPrevious() { send("previous", 0); }
                    // Only a seek carries a position, the target in milliseconds; every other
                    // action sends 0.
                    @Override public void onSeekTo(long position) { send("seek", position); }
                });
            }
            session.setMetadata(metadata);
            session.setPlaybackState(state);
            session.setActive(true);
            // Media keys pressed while the activity is in front go to this session.
            activity.setMediaController(session.getController());
        });
    }

    /**
     * Releasing when no session was ever created does nothing.
     */
    static void release() {
        if (session == null) return;
        session.release();
        session = null;
    }

    private static void send(String action, long position) {
        try {
            nativeAction(action, position);
        } catch (UnsatisfiedLinkError e) {
            Log.w("GpuiMediaSession", "nativeAction not available yet");
        }
    }

    private static native void nativeAction(String action, long position);
}
