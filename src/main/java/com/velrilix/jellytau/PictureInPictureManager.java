package com.velrilix.jellytau;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.velrilix.jellytau.player.JellyTauPlayer;

import kotlin.collections.CollectionsKt;

/**
 * Picture-in-picture for local video playback (native player or HTML5 video).
 *
 * PiP is entered directly via enterPictureInPictureMode() with a programmatic play/pause
 * RemoteAction, whose clicks come back through our own broadcast receiver.
 */
public final class PictureInPictureManager {
    /**
     * Single instance. All PiP state lives in static fields shared by every caller.
     */
    public static final PictureInPictureManager INSTANCE = new PictureInPictureManager();

    private PictureInPictureManager() {}

    private static final String TAG = "PictureInPictureManager";
    private static final String ACTION_MEDIA_CONTROL = "com.velrilix.jellytau.PIP_MEDIA_CONTROL";
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    private static final int CONTROL_PLAY = 1;
    private static final int CONTROL_PAUSE = 2;
    // Distinct request codes for the play and pause PendingIntents.
    private static final int REQUEST_PLAY = 101;
    private static final int REQUEST_PAUSE = 102;

    /** Last receiver registered for the active PiP session (null when none). */
    private static BroadcastReceiver receiver = null;

    // HTML5 <video> playback state, set through setHtml5VideoState. Used to gate PiP entry
    // and pick its aspect ratio when no native video is on screen.
    private static volatile boolean html5VideoActive = false;
    /**
     * Package-private because the receiver writes it on each HTML5 play/pause click.
     */
    static volatile boolean html5VideoPlaying = false;
    private static volatile android.util.Rational html5AspectRatio = null;

    // The WebView hidden when entering PiP for native playback, restored on exit.
    private static android.webkit.WebView hiddenWebView;

    /**
     * True when any local video is on screen — the native player OR an HTML5 <video>.
     * Gates PiP entry.
     */
    public boolean canEnterPip(Activity activity) {
        if (!isPipSupported(activity)) return false;
        return isNativeVideoPath() || html5VideoActive;
    }

    /** True when native video is what's actually on screen (playing, surface attached). */
    boolean isNativeVideoPath() {
        try {
            JellyTauPlayer player = JellyTauPlayer.Companion.getInstance();
            // All three conditions must hold. A playing player whose surface is detached does not
            // count.
            return player.isPlayingVideo()
                    && player.getSurfaceView() != null
                    && VideoOverlayManager.INSTANCE.isVideoSurfaceAttached();
        } catch (Exception e) {
            // Any failure, including getInstance throwing, is treated as no native video.
            Log.w(TAG, "native video path check failed", e);
            return false;
        }
    }

    public boolean isPipSupported(Activity activity) {
        if (Build.VERSION.SDK_INT < 26) return false;
        return activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** Enter PiP for local playback. Returns whether PiP was entered. */
    public boolean enterPip(Activity activity) {
        if (!canEnterPip(activity)) {
            Log.d(TAG, "Not entering PiP: no local video playing");
            return false;
        }
        // canEnterPip already rejects versions below 26. This repeats the guard directly in front
        // of the API 26 call.
        if (Build.VERSION.SDK_INT < 26) return false;
        try {
            boolean entered = activity.enterPictureInPictureMode(buildParams(activity));
            Log.d(TAG, "enterPictureInPictureMode returned " + entered);
            return entered;
        } catch (Exception e) {
            Log.e(TAG, "Failed to enter PiP", e);
            return false;
        }
    }

    /** Called when the activity enters or leaves PiP. */
    public void onPipModeChanged(Activity activity, boolean inPipMode) {
        if (inPipMode) {
            // Native video: hide the WebView for the PiP window.
            if (isNativeVideoPath()) hideWebView(activity);
            registerReceiver(activity);
            // Notify the web shell that PiP was entered.
            dispatchWebEvent(activity, "jellytau-pip-entered");
        } else {
            // Unregistered first, so clicks from the closing PiP window are not handled after
            // exit.
            unregisterReceiver(activity);
            // Restore the WebView, notify the web shell and re-fit the surface.
            showWebView();
            dispatchWebEvent(activity, "jellytau-pip-exited");
            try {
                // Runs after the WebView is restored, so the surface is re-fitted to the
                // full-screen layout.
                JellyTauPlayer.Companion.getInstance().fitSurfaceToScreen();
            } catch (Exception e) {
                Log.w(TAG, "Failed to re-fit surface after PiP", e);
            }
        }
    }

    /** Refresh the play/pause RemoteAction while in PiP. */
    public void updatePipActions(Activity activity) {
        if (Build.VERSION.SDK_INT < 26) return;
        // Params are refreshed only while already in PiP. Outside PiP this call does nothing.
        if (!activity.isInPictureInPictureMode()) return;
        try {
            activity.setPictureInPictureParams(buildParams(activity));
        } catch (Exception e) {
            Log.w(TAG, "Failed to update PiP actions", e);
        }
    }

    /**
     * Record HTML5 <video> playback state: whether any local HTML5 video exists, its
     * play/pause state, and its aspect ratio (null unless active with valid dimensions).
     */
    public void setHtml5VideoState(boolean active, int videoWidth, int videoHeight, boolean playing) {
        html5VideoActive = active;
        html5VideoPlaying = playing;
        // A zero or negative dimension, or an inactive video, leaves the ratio null. This avoids
        // dividing by zero.
        html5AspectRatio =
                (active && videoWidth > 0 && videoHeight > 0) ? clampedRatio((double) videoWidth / videoHeight) : null;
    }

    /**
     * Aspect ratio for the PiP window: the native surface's when it is laid out, otherwise
     * the HTML5 video's. Clamped to PiP limits.
     */
    private android.util.Rational aspectRatioFor() {
        View surface = null;
        JellyTauPlayer player = null;
        try {
            player = JellyTauPlayer.Companion.getInstance();
        } catch (Exception ignored) {
        }
        if (player != null) {
            surface = player.getSurfaceView();
        }
        // The surface reports width and height 0 until it is laid out, so the HTML5 ratio is used
        // until then.
        if (surface != null && surface.getWidth() > 0 && surface.getHeight() > 0) {
            return clampedRatio((double) surface.getWidth() / surface.getHeight());
        }
        // May be null. buildParams then sets no aspect ratio.
        return html5AspectRatio;
    }

    private android.util.Rational clampedRatio(double raw) {
        double min = 1.0 / 2.39;
        double max = 2.39;
        // Clamps into the PiP range of 1/2.39 to 2.39. For example, 3840x1080 (3.56) becomes
        // 2390/1000.
        double ratio = raw < min ? min : (raw > max ? max : raw);
        // Cuts to thousandths toward 1 so the Rational stays small and inside the range. For
        // example, 1920x1080 gives 1.7777…, which becomes 1777/1000, and 1/2.39 becomes 419/1000.
        return new android.util.Rational((int) (ratio < 1 ? Math.ceil(ratio * 1000) : ratio * 1000), 1000);
    }

    // ---- internals ----

    private PictureInPictureParams buildParams(Activity activity) {
        PictureInPictureParams.Builder builder = ApiCompat.newPictureInPictureParamsBuilder();
        android.util.Rational ratio = aspectRatioFor();
        if (ratio != null) ApiCompat.setAspectRatio(builder, ratio);
        ApiCompat.setActions(builder, CollectionsKt.listOf(buildPlayPauseAction(activity)));
        return builder.build();
    }

    private RemoteAction buildPlayPauseAction(Activity activity) {
        boolean isPlaying = false;
        if (isNativeVideoPath()) {
            try {
                // If the player lookup fails, isPlaying stays false and the Play action is shown.
                isPlaying = JellyTauPlayer.Companion.getInstance().getExoPlayer().isPlaying();
            } catch (Exception ignored) {
            }
        } else {
            isPlaying = html5VideoPlaying;
        }

        Quad<Integer, String, Integer, Integer> action;
        // While playing, the action offers Pause, and the reverse when paused.
        if (isPlaying) {
            action = new Quad<>(android.R.drawable.ic_media_pause, "Pause", CONTROL_PAUSE, REQUEST_PAUSE);
        } else {
            action = new Quad<>(android.R.drawable.ic_media_play, "Play", CONTROL_PLAY, REQUEST_PLAY);
        }
        int iconRes = action.first.intValue();
        String title = action.second;
        int controlType = action.third.intValue();
        int requestCode = action.fourth.intValue();

        // The package restricts delivery of the broadcast to this app.
        Intent intent = new Intent(ACTION_MEDIA_CONTROL)
                .putExtra(EXTRA_CONTROL_TYPE, controlType)
                .setPackage(activity.getPackageName());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. Android 12 and later require an explicit mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, flags);

        ApiCompat.doNothing();
        return ApiCompat.createRemoteAction(
                android.graphics.drawable.Icon.createWithResource(activity, iconRes),
                title,
                title,
                pendingIntent);
    }

    private void hideWebView(Activity activity) {
        android.webkit.WebView webView = findWebView(activity.getWindow().getDecorView());
        if (webView == null) {
            Log.w(TAG, "No WebView found to hide for PiP");
            return;
        }
        webView.setVisibility(View.GONE);
        // The hidden view is kept so that exit restores this exact view, without searching the
        // tree again.
        hiddenWebView = webView;
        Log.d(TAG, "WebView hidden for PiP");
    }

    private void showWebView() {
        // Does nothing when nothing was hidden, so every PiP exit can call it.
        if (hiddenWebView != null) {
            hiddenWebView.setVisibility(View.VISIBLE);
            Log.d(TAG, "WebView restored after PiP");
            hiddenWebView = null;
        }
    }

    /**
     * Dispatch a DOM CustomEvent with the given name on the activity's WebView via
     * evaluateJavascript. No-op if no WebView is found.
     */
    void dispatchWebEvent(Activity activity, String name) {
        android.webkit.WebView webView = findWebView(activity.getWindow().getDecorView());
        if (webView == null) {
            return;
        }
        // Evaluate on the WebView's own thread.
        webView.post(new WebEventTask(webView, name, 1));
    }

    static void dispatchEventOnView(android.webkit.WebView webView, String name) {
        // The name is spliced into a single-quoted JS string, so it must not contain
        // quotes or backslashes. All callers here pass fixed names.
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('" + name + "'));", null);
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null.
     */
    private android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.webkit.WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void registerReceiver(Activity activity) {
        // Only one receiver exists at a time, so repeated PiP-entered callbacks do not register a
        // second one.
        if (receiver != null) return;
        BroadcastReceiver rcv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) return;
                // A missing extra reads as 0, which matches no control. The native path ignores it
                // and the HTML5 path returns.
                int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                // The path is chosen when the click arrives, not when the receiver was registered.
                if (isNativeVideoPath()) {
                    // Native path: play/pause the player directly.
                    JellyTauPlayer player;
                    try {
                        player = JellyTauPlayer.Companion.getInstance();
                    } catch (Exception e) {
                        return;
                    }
                    switch (controlType) {
                        case CONTROL_PLAY: player.play(); break;
                        case CONTROL_PAUSE: player.pause(); break;
                        default: break;
                    }
                } else {
                    // HTML5 path: dispatch a named event for the web shell to handle.
                    String event;
                    switch (controlType) {
                        case CONTROL_PLAY: event = "jellytau-pip-play"; break;
                        case CONTROL_PAUSE: event = "jellytau-pip-pause"; break;
                        default: return;
                    }
                    dispatchWebEvent(activity, event);
                    // Track the toggled state so the action refresh below picks the
                    // matching play/pause icon.
                    html5VideoPlaying = (controlType == CONTROL_PLAY);
                }
                // Refresh the action icon to reflect the new state (native + HTML5).
                updatePipActions(activity);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_MEDIA_CONTROL);
        // On API 33 and later, registration goes through ApiCompat with an explicit exported
        // setting.
        if (Build.VERSION.SDK_INT >= 33) {
            ApiCompat.registerNotExportedReceiver(activity, rcv, filter);
        } else {
            activity.registerReceiver(rcv, filter);
        }
        receiver = rcv;
        Log.d(TAG, "PiP media control receiver registered");
    }

    private void unregisterReceiver(Activity activity) {
        if (receiver != null) {
            try {
                // Throws IllegalArgumentException if the receiver is not registered on this
                // activity. That case is ignored.
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Always cleared, so the next PiP entry registers a fresh receiver.
        receiver = null;
    }

    /** Icon, title, control type and request code of the play/pause action. */
    public static final class Quad<A, B, C, D> {
        public final Integer first;
        public final String second;
        public final Integer third;
        public final Integer fourth;

        public Quad(Integer first, String second, Integer third, Integer fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Quad)) return false;
            Quad<?, ?, ?, ?> other = (Quad<?, ?, ?, ?>) o;
            // Assumes all four fields are non-null. A null field throws NullPointerException.
            return first.equals(other.first)
                    && second.equals(other.second)
                    && third.equals(other.third)
                    && fourth.equals(other.fourth);
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination, consistent with equals over the same four
            // fields.
            int result = first.hashCode();
            result = result * 31 + second.hashCode();
            result = result * 31 + third.hashCode();
            return result * 31 + fourth.hashCode();
        }

        @Override
        public String toString() {
            return "Quad(first=" + first + ", second=" + second + ", third=" + third + ", fourth=" + fourth + ")";
        }
    }
}
