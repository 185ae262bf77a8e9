/*
 * Runnable that picks one UI action by its int mode: modes 0 and 1 both run
 * MainActivity.findAndConfigureWebView, 2 enters picture-in-picture, 3 and 4 show or hide the
 * system bars, and any other mode runs a page script that unmutes video. The mode decides how
 * target is cast, so a task built with the wrong target type throws ClassCastException when run.
 * Its window and WebView calls belong on the UI thread, so it should run there.
 */
package com.velrilix.jellytau;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Runnable that performs one of several MainActivity or WebView actions,
 * selected by the mode passed to the constructor.
 */
public final class MainActivityTask implements Runnable {
    public final int mode;

    /**
     * KeyEvent.Callback is implemented by both Activity and View, which lets one field hold the
     * MainActivity of modes 0 to 4 or the WebView of the default mode.
     */
    public final KeyEvent.Callback target;

    public MainActivityTask(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            MainActivity activity = (MainActivity) target;
            activity.findAndConfigureWebView();
            break;
        }
        case 1: {
            MainActivity activity = (MainActivity) target;
            activity.findAndConfigureWebView();
            break;
        }
        case 2: {
            MainActivity activity = (MainActivity) target;
            PictureInPictureManager.INSTANCE.enterPip(activity);
            break;
        }
        case 3: {
            MainActivity activity = (MainActivity) target;
            Window window = activity.getWindow();
            View decorView = activity.getWindow().getDecorView();
            // The controller picks its implementation for the API level itself.
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
            // systemBars covers the status and navigation bars together.
            controller.show(WindowInsetsCompat.Type.systemBars());
            Log.d("ImmersiveMode", "system bars restored");
            break;
        }
        case 4: {
            MainActivity activity = (MainActivity) target;
            Window window = activity.getWindow();
            View decorView = activity.getWindow().getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
            // Bars are hidden first and the behavior is applied afterwards, using the same
            // controller as mode 3.
            controller.hide(WindowInsetsCompat.Type.systemBars());
            // With this behavior a swipe from the screen edge shows the bars only briefly, and
            // they hide again by themselves, so immersive mode stays on.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            Log.d("ImmersiveMode", "system bars hidden");
            break;
        }
        default: {
            WebView webView = (WebView) target;
            // The script unmutes every current video at full volume, then watches body for added
            // nodes and unmutes any video it finds muted; each run adds another observer, and the
            // null callback discards the script's result.
            webView.evaluateJavascript("(function() {\n  console.log('[Android] Ensuring video elements are unmuted');\n  const videos = document.getElementsByTagName('video');\n  for (let video of videos) {\n    video.muted = false;\n    video.volume = 1.0;\n    console.log('[Android] Video unmuted, volume:', video.volume, 'muted:', video.muted);\n\n    // NOTE: deliberately no audio-focus calls here.\n    //\n    // WebView already manages audio focus for <video> through\n    // Chromium's own AudioFocusDelegate. Requesting AUDIOFOCUS_GAIN\n    // again from MainActivity made two requesters compete inside one\n    // uid: the grant was immediately followed by AUDIOFOCUS_LOSS\n    // (~45ms), whose handler paused playback - so arming background\n    // audio, or simply pressing play, paused the video in a loop.\n    //\n    // ExoPlayer is the third potential owner and stays authoritative\n    // for native playback (JellyTauPlayer manages its own focus).\n    // Leave focus to whichever engine is actually rendering.\n    video.addEventListener('volumechange', function() {\n      console.log('[Android] Video volume changed - volume:', this.volume, 'muted:', this.muted);\n    });\n  }\n\n  // Monitor for new video elements\n  const observer = new MutationObserver(() => {\n    const videos = document.getElementsByTagName('video');\n    for (let video of videos) {\n      if (video.muted) {\n        video.muted = false;\n        video.volume = 1.0;\n        console.log('[Android] New video found and unmuted');\n      }\n    }\n  });\n  observer.observe(document.body, { childList: true, subtree: true });\n  console.log('[Android] Video unmute observer installed');\n})();", null);
            break;
        }
        }
    }
}
