/*
 * Stand-in for the device's media session service, which Robolectric does not run: the service
 * shows a session's metadata and playback state to its controllers, and hands the media keys
 * that a window passes on to the session that the window names, as the device does.
 */
package dev.zennolia.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MediaSessionService {
    /**
     * Sessions stay in this static map after release and across tests, unlike on a device, where
     * the service drops a released session.
     */
    private static final Map<MediaSession.Token, MediaSession> sessions = new IdentityHashMap<>();

    private MediaSessionService() {}

    @Implements(MediaSession.class)
    public static class ShadowServedMediaSession extends ShadowMediaSession {
        @RealObject private MediaSession session;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            Shadow.directlyOn(session, MediaSession.class, "setMetadata",
                    ClassParameter.from(MediaMetadata.class, metadata));
            Shadow.<ShadowMediaController>extract(session.getController()).setMetadata(metadata);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            Shadow.directlyOn(session, MediaSession.class, "setPlaybackState",
                    ClassParameter.from(PlaybackState.class, state));
            Shadow.<ShadowMediaController>extract(session.getController()).setPlaybackState(state);
        }
    }

    @Implements(MediaSessionManager.class)
    public static class ShadowServedMediaSessionManager extends ShadowMediaSessionManager {
        @Implementation
        protected boolean dispatchMediaKeyEventToSessionAsSystemService(KeyEvent event,
                                                                       MediaSession.Token token) {
            MediaSession session = sessions.get(token);
            if (session == null) return false;
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event);
            ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                            new MediaSessionManager.RemoteUserInfo("android", 0, 1000)),
                    ClassParameter.from(Intent.class, button));
            return true;
        }
    }
}
