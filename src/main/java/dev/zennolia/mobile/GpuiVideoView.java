/*
 * Plays one video through a MediaPlayer drawn onto a child SurfaceView, driven by string commands
 * and reporting state back as events tagged with the view id. command dispatches to load, play,
 * pause and setters, and load replaces any existing player and wires its listeners. Speed, volume
 * and looping live in fields, so values set before or during preparation are applied once the
 * player is prepared. A play that arrives before preparation only sets playWhenReady, which the
 * prepared callback honours. The surface callbacks attach the player's output when a surface
 * appears and detach it when the surface goes away.
 */
package dev.zennolia.mobile;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/// SurfaceView + MediaPlayer for one video view. Progress flows out as
/// "time" events (`playing|positionMs|rate`), buffering as "1"/"0",
/// lifecycle as "ready"/"ended"/"error".
final class GpuiVideoView extends FrameLayout implements SurfaceHolder.Callback {

    private static final String TAG = "GpuiVideoView";

    /**
     * Tags every event sent out, so the receiver can tell which view an event came from.
     */
    private final long viewId;
    private final SurfaceView surface;
    /**
     * Null until a non-empty source is loaded, and null again after release; the prepared,
     * completion and seek listeners compare against it to drop callbacks from a replaced player.
     */
    private MediaPlayer player;
    /**
     * True only between the prepared callback and the next load or release; play, seek and
     * sendTime check it because those MediaPlayer calls are invalid before preparation.
     */
    private boolean prepared;
    /**
     * Set by play before preparation so the prepared callback starts playback; pause and load
     * clear it.
     */
    private boolean playWhenReady;
    private boolean looping;
    /**
     * Speed and volume are kept even while there is no player and are applied once one is prepared
     * or started.
     */
    private float speed = 1f;
    private float volume = 1f;
    /**
     * Zero until the size listener reports dimensions; while either is zero, onLayout gives the
     * surface the whole box.
     */
    private int videoWidth;
    private int videoHeight;

    GpuiVideoView(Context context, long viewId) {
        super(context);
        this.viewId = viewId;
        setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        // Keep the video surface on the media overlay layer.
        surface.setZOrderMediaOverlay(true);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(0, 0)); // sized in onLayout
    }

    /// Letterbox the video inside the laid-out box (object-fit: contain).
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int vw = videoWidth;
        int vh = videoHeight;
        int sw = w;
        int sh = h;
        if (vw > 0 && vh > 0 && w > 0 && h > 0) {
            // Compares aspect ratios by cross-multiplying in long, with no division or overflow,
            // and a wider video keeps full width with reduced height. For a 1920x1080 video in a
            // 1000x1000 box, 1920*1000 > 1080*1000, so sh = 1000*1080/1920 = 562 and oy =
            // (1000-562)/2 = 219.
            if ((long) vw * h > (long) vh * w) {
                sh = (int) ((long) w * vh / vw);
            } else {
                // The video is as tall or taller in ratio than the box, so the height stays full
                // and the width shrinks.
                sw = (int) ((long) h * vw / vh);
            }
        }
        // Centres the surface; integer division puts any odd leftover pixel on the right or bottom
        // side.
        int ox = (w - sw) / 2;
        int oy = (h - sh) / 2;
        surface.measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
        surface.layout(ox, oy, ox + sw, oy + sh);
    }

    /**
     * Unknown names are logged and ignored; a value that fails to parse as a number leaves the
     * previous setting in place.
     */
    void command(String name, String value) {
        switch (name) {
            case "src":
                load(value);
                break;
            case "play":
                play();
                break;
            case "pause":
                pause();
                break;
            case "speed":
                try {
                    speed = Float.parseFloat(value);
                } catch (NumberFormatException ignored) {
                }
                // A player that is not playing picks up the new speed later, when play calls
                // applySpeed.
                if (player != null && prepared && player.isPlaying()) {
                    applySpeed();
                    sendTime();
                }
                break;
            case "volume":
                try {
                    volume = Float.parseFloat(value);
                } catch (NumberFormatException ignored) {
                }
                if (player != null) {
                    player.setVolume(volume, volume);
                }
                break;
            case "loop":
                // Only the exact string "1" enables looping; any other value disables it.
                looping = "1".equals(value);
                if (player != null) {
                    player.setLooping(looping);
                }
                break;
            case "seek":
                // Seeks are dropped when there is no prepared player; SEEK_PREVIOUS_SYNC lands on
                // the sync frame at or before the requested millisecond.
                if (player != null && prepared) {
                    try {
                        player.seekTo(Long.parseLong(value),
                                MediaPlayer.SEEK_PREVIOUS_SYNC);
                    } catch (NumberFormatException ignored) {
                    }
                }
                break;
            default:
                Log.w(TAG, "unknown command " + name);
                break;
        }
    }

    /**
     * Resets all per-source state before anything else, so an empty source leaves the view with no
     * player. If setup throws, the failure is logged and sent as an error event, and the
     * unprepared player stays current until the next load or release.
     */
    private void load(String source) {
        release();
        prepared = false;
        playWhenReady = false;
        videoWidth = 0;
        videoHeight = 0;
        if (source.isEmpty()) {
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        // Assigned before the listeners are set, so their identity checks compare against this
        // instance.
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        mp.setOnPreparedListener(p -> {
            if (p != player) {
                return;
            }
            // Looping and volume are reapplied here because commands may have changed them while
            // the player was preparing.
            prepared = true;
            p.setLooping(looping);
            p.setVolume(volume, volume);
            // The payload is duration|width|height, for example "60000|1920|1080".
            GpuiPlatformView.sendEvent(viewId, "ready",
                    p.getDuration() + "|" + p.getVideoWidth() + "|" + p.getVideoHeight());
            if (playWhenReady) {
                play();
            } else {
                // Seeking to the start triggers the seek-complete listener, which sends an initial
                // time event for a player that is not auto-playing.
                p.seekTo(0);
            }
        });
        // Stores the reported size and requests a layout, so onLayout recomputes the letterbox.
        mp.setOnVideoSizeChangedListener((p, w, h) -> {
            videoWidth = w;
            videoHeight = h;
            requestLayout();
        });
        mp.setOnCompletionListener(p -> {
            if (p != player) {
                return;
            }
            // The payload is the final position in milliseconds, followed by a time event with the
            // stopped state.
            GpuiPlatformView.sendEvent(viewId, "ended",
                    Integer.toString(p.getCurrentPosition()));
            sendTime();
        });
        mp.setOnSeekCompleteListener(p -> {
            if (p == player) {
                sendTime();
            }
        });
        mp.setOnInfoListener((p, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                GpuiPlatformView.sendEvent(viewId, "buffering", "1");
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                GpuiPlatformView.sendEvent(viewId, "buffering", "0");
                sendTime();
            }
            // Returning false leaves the info event unconsumed.
            return false;
        });
        mp.setOnErrorListener((p, what, extra) -> {
            // Returning true marks the error handled, so the
            // OnCompletionListener is not called.
            GpuiPlatformView.sendEvent(viewId, "error",
                    "MediaPlayer error " + what + "/" + extra);
            return true;
        });
        try {
            Uri uri = Uri.parse(source);
            String scheme = uri.getScheme();
            // A source without a scheme, or with the file scheme, is passed as a path, and the raw
            // string is used when the parsed uri yields no path. An http or https source goes in
            // as a string, and any other scheme is resolved through the context.
            if (scheme == null || "file".equals(scheme)) {
                mp.setDataSource(uri.getPath() != null ? uri.getPath() : source);
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                mp.setDataSource(source);
            } else {
                mp.setDataSource(getContext(), uri);
            }
            // When the surface is not ready yet, surfaceCreated attaches it later.
            if (surface.getHolder().getSurface().isValid()) {
                mp.setSurface(surface.getHolder().getSurface());
            }
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "load failed", e);
            GpuiPlatformView.sendEvent(viewId, "error", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Before preparation this only records the request. A time event is sent even when start
     * throws, so listeners see the actual state.
     */
    private void play() {
        MediaPlayer mp = player;
        if (mp == null) {
            return;
        }
        if (!prepared) {
            playWhenReady = true;
            return;
        }
        try {
            mp.start();
            applySpeed();
        } catch (IllegalStateException e) {
            Log.w(TAG, "play", e);
        }
        sendTime();
    }

    private void pause() {
        // Cleared first, so a pause during preparation cancels a pending play.
        playWhenReady = false;
        MediaPlayer mp = player;
        if (mp != null && prepared) {
            try {
                if (mp.isPlaying()) {
                    mp.pause();
                }
            } catch (IllegalStateException ignored) {
            }
            sendTime();
        }
    }

    private void applySpeed() {
        // The default speed is pushed too, so a return to 1 undoes an earlier speed.
        try {
            // Only called when player is non-null: both callers check it first. Any failure, such
            // as an unsupported speed, is only logged.
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (Exception e) {
            Log.w(TAG, "speed", e);
        }
    }

    /**
     * The payload is playing|positionMs|speed, for example "1|12500|1.5"; nothing is sent when
     * there is no prepared player or the player rejects the query.
     */
    private void sendTime() {
        MediaPlayer mp = player;
        if (mp == null || !prepared) {
            return;
        }
        boolean playing;
        int positionMs;
        try {
            playing = mp.isPlaying();
            positionMs = mp.getCurrentPosition();
        } catch (IllegalStateException e) {
            return;
        }
        GpuiPlatformView.sendEvent(viewId, "time",
                (playing ? "1" : "0") + "|" + positionMs + "|" + speed);
    }

    /// Host onPause: background media stops.
    void onHostPause() {
        pause();
    }

    /**
     * The field is cleared before the release call, so callbacks from the old player fail their
     * identity checks; exceptions from release are swallowed.
     */
    void release() {
        MediaPlayer mp = player;
        if (mp != null) {
            player = null;
            prepared = false;
            try {
                mp.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MediaPlayer mp = player;
        if (mp != null) {
            // Reattaches on every new surface, because surfaceDestroyed detached the previous one.
            mp.setSurface(holder.getSurface());
            try {
                if (prepared && !mp.isPlaying()) {
                    // Show the current frame of a paused video.
                    mp.seekTo(mp.getCurrentPosition(),
                            MediaPlayer.SEEK_CLOSEST);
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        MediaPlayer mp = player;
        if (mp != null) {
            try {
                // Detaches the player from the surface being destroyed; any exception is ignored.
                mp.setSurface(null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Nothing to do here, because surface sizing is handled in onLayout.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
}
