/*
 * Hosts the Tauri WebView and connects native features to it. Once a WebView is known, either from
 * onWebViewCreate or from a retried search of the view tree, the activity installs JavaScript
 * interfaces for picture-in-picture, background audio, network type, video surface, immersive mode
 * and insets, and applies media-friendly settings. Screen-wake state is shared with
 * ScreenWakeManager under its lock. Lifecycle callbacks feed PiP entry and foreground/background
 * events back to the page. installedWebView stops the bridges from being installed twice on the
 * same WebView, and the main-looper handler runs delayed lookups and UI actions on the main
 * thread.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;

import com.velrilix.jellytau.player.JellyTauPlayer;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import kotlin.Unit;

public final class MainActivity extends TauriActivity {
  /**
   * Each failed search made while attemptCount is below this value schedules one more search 200
   * ms later. After the first failure, at most 10 retries follow.
   */
  public final int maxAttempts = 10;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Shared by every lookup path, including onResume, and never reset. Retries over the whole life
   * of the activity are therefore capped at maxAttempts in total.
   */
  public int attemptCount = 0;
  public WebView webView;
  /**
   * The WebView that last received the JS bridges. installJavascriptBridges compares it by
   * identity to skip re-installing.
   */
  public WebView installedWebView;

  /**
   * These flags are volatile because the JS interface methods write them off the main thread,
   * while lifecycle callbacks read them on it.
   */
  public volatile boolean autoEnterPip = true;
  public volatile boolean backgroundAudioEnabled = false;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Draw edge-to-edge with the default system bar styles.
    EdgeToEdge.enable(this);

    super.onCreate(savedInstanceState);

    // Track window insets for the WebView (see WindowInsetsBridge).
    WindowInsetsBridge.INSTANCE.install(this);

    // Register with JellyTauPlayer
    JellyTauPlayer.Companion.setActivity(this);

    // Register with the screen-wake manager
    synchronized (ScreenWakeManager.lock) {
      // Only a weak reference is stored, so the manager does not hold the activity alive.
      // applyState runs inside the same lock, so it sees the new reference.
      ScreenWakeManager.activityRef = new WeakReference<>(this);
      ScreenWakeManager.applyState();
    }

    // First WebView lookup after a short delay
    handler.postDelayed(() -> findAndConfigureWebView(), 500);
  }

  @Override
  public final void onDestroy() {
    // Unregisters the network callback and clears its onChange listener, so no network event
    // dispatches into this activity's WebView after it is destroyed.
    NetworkTypeMonitor.stopWatching(this);
    synchronized (ScreenWakeManager.lock) {
      Reference<?> ref = ScreenWakeManager.activityRef;
      // The reference is cleared only if it still points at this instance. A newer activity that
      // has already registered itself is left in place.
      if ((ref != null ? (Activity) ref.get() : null) == this) {
        ScreenWakeManager.activityRef = null;
      }
    }
    super.onDestroy();
  }

  @Override
  public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

    Log.d("MainActivity", "PiP mode changed: " + isInPictureInPictureMode);

    // Notify PictureInPictureManager to handle UI changes
    PictureInPictureManager.INSTANCE.onPipModeChanged(this, isInPictureInPictureMode);
  }

  /**
   * Called when Tauri creates its WebView; installs the bridges before the first page load.
   */
  @Override
  public final void onWebViewCreate(@NonNull final RustWebView webView) {
    Log.d("MainActivity", "onWebViewCreate - installing bridges before first page load");
    // Storing the WebView here lets later findAndConfigureWebView calls skip the view-tree search.
    this.webView = webView;
    // A fresh page starts with no player or active video, so drop any stale
    // screen-on hold carried over from a previous page.
    synchronized (ScreenWakeManager.lock) {
      ScreenWakeState state = ScreenWakeManager.state;
      state.forceOn = false;
      state.videoPlaying = false;
      ScreenWakeManager.applyState();
    }
    // Bridges are installed before the first page load, so page scripts can see the interfaces
    // from the start. Insets are attached later, when findAndConfigureWebView runs from onResume.
    installJavascriptBridges(webView);
    configureWebViewSettings(webView);
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Each resume reruns the lookup. With webView already known, it re-attaches insets and
    // reapplies settings, while bridge installation is skipped for the same WebView.
    findAndConfigureWebView();
  }

  // Forward lifecycle to JS for background audio (only when native background audio is active)
  @Override public final void onStart() { super.onStart(); if (backgroundAudioEnabled) dispatchWebEvent("jellytau-foreground"); }
  @Override public final void onStop() { super.onStop(); if (backgroundAudioEnabled) dispatchWebEvent("jellytau-background"); }

  /**
   * Called when user presses the system Home button.
   * If video is actively playing and auto-enter PiP is enabled, enter PiP mode.
   */
  @Override
  public final void onUserLeaveHint() {
    super.onUserLeaveHint();

    // Only handle auto-enter PiP if feature is enabled and not background audio mode
    if (!autoEnterPip || backgroundAudioEnabled) return;

    // Whether to enter is left to PictureInPictureManager's check. When it refuses, leaving the
    // app proceeds without PiP.
    if (PictureInPictureManager.INSTANCE.canEnterPip(this)) {
      Log.d("MainActivity", "User leaving with video active - entering PiP");
      PictureInPictureManager.INSTANCE.enterPip(this);
    }
  }

  /**
   * Configure WebView for HTML5 video playback: fullscreen through the chrome client
   * and playback without a user gesture.
   */
  public static void configureWebViewSettings(WebView webView) {
    // Failures are logged and swallowed, so an exception here never propagates into the lifecycle
    // or lookup code that called it.
    try {
      // Replaces any chrome client set earlier. The custom-view overrides call super, so
      // fullscreen handling stays with the platform, and only logging is added.
      webView.setWebChromeClient(new android.webkit.WebChromeClient() {
        @Override
        public boolean onConsoleMessage(@NonNull android.webkit.ConsoleMessage msg) {
          Log.d("JellyTauWeb", msg.message() + " (" + msg.sourceId() + ":" + msg.lineNumber() + ")");
          // Returning true marks the console message as handled, so it is logged only under the
          // JellyTauWeb tag.
          return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
          super.onShowCustomView(view, callback);
          Log.d("MainActivity", "Video entered fullscreen");
        }

        @Override
        public void onHideCustomView() {
          super.onHideCustomView();
          Log.d("MainActivity", "Video exited fullscreen");
        }
      });
      Log.d("MainActivity", "WebChromeClient configured");

      WebSettings settings = webView.getSettings();

      // Lets page scripts start media playback without a preceding user gesture.
      settings.setMediaPlaybackRequiresUserGesture(false);
      Log.d("MainActivity", "Set mediaPlaybackRequiresUserGesture = false");

      settings.setJavaScriptEnabled(true);

      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);

      // MIXED_CONTENT_COMPATIBILITY_MODE lets some http resources load on https pages
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      Log.d("MainActivity", "WebView fully configured for media playback");

      // Finish the setup on the WebView's thread.
      webView.post(new MainActivityTask(webView, 5));

    } catch (Exception e) {
      Log.e("MainActivity", "Failed to configure WebView for media", e);
    }
  }

  public final void findAndConfigureWebView() {
    try {
      // A WebView already known from onWebViewCreate or an earlier search is used first. The
      // decor-view tree is searched only when none is stored.
      WebView foundWebView = this.webView;
      if (foundWebView == null) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        foundWebView = findWebView(decorView);
      }

      if (foundWebView == null) {
        Log.w("MainActivity", "WebView not found (attempt " + (attemptCount + 1) + "/" + maxAttempts + ")");
        // Trace: failed searches raise attemptCount from 0 to 10, each scheduling a retry 200 ms
        // later. Once it reaches 10, the next failure logs an error and schedules nothing more,
        // and because the counter stays at 10, any later failure also stops there.
        if (attemptCount < maxAttempts) {
          attemptCount++;
          handler.postDelayed(() -> findAndConfigureWebView(), 200);
        } else {
          Log.e("MainActivity", "Failed to find WebView after " + maxAttempts + " attempts");
        }
        return;
      }

      Log.d("MainActivity", "WebView found! Configuring settings...");
      // The found view is cached, so later calls and dispatchWebEvent use it without searching
      // again.
      this.webView = foundWebView;
      // Called on every successful lookup, because this method itself does not check
      // installedWebView.
      WindowInsetsBridge.INSTANCE.attachWebView(foundWebView);

      installJavascriptBridges(foundWebView);

      // Configure WebView for HTML5 video with fullscreen support
      configureWebViewSettings(foundWebView);

    } catch (Exception e) {
      Log.e("MainActivity", "Failed to configure WebView for media", e);
    }
  }

  // Posts the named event to the page on the WebView's thread.
  public final void dispatchWebEvent(String eventName) {
    // The field is read once into a local, so the null check and the post below use the same
    // WebView even if the field changes meanwhile.
    WebView wv = webView;
    if (wv == null) {
      Log.w("MainActivity", "dispatchWebEvent('" + eventName + "'): no WebView");
      return;
    }

    // The network listener calls this from a ConnectivityManager callback thread, so the event is
    // posted to the WebView's thread instead of being run directly.
    wv.post(new WebEventTask(wv, eventName, 0));
  }

  /**
   * Depth-first search that returns the first WebView in child order, or null when the tree has
   * none. A WebView's own children are never searched, because the WebView check comes first.
   */
  public static WebView findWebView(View root) {
    if (root instanceof WebView) {
      Log.d("MainActivity", "Found WebView!");
      return (WebView) root;
    } else if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        WebView found = findWebView(child);
        if (found != null) return found;
      }
    }
    return null;
  }

  public final void installJavascriptBridges(WebView webView) {
    try {
      // The bridges are bound to a WebView, so installing them again on the same
      // WebView is skipped, while a new WebView gets them installed.
      if (webView == installedWebView) {
        Log.d("MainActivity", "JS bridges already installed on this WebView - skipping re-injection");
        return;
      }
      // Recorded before any interface is added. An exception part-way through is logged by the
      // catch below, and later calls on this WebView still skip.
      installedWebView = webView;
      // Exposed to page scripts as window.AndroidPictureInPicture. Its methods run on the
      // JavaScript bridge thread.
      webView.addJavascriptInterface(new Object() {
        @JavascriptInterface
        public boolean isSupported() {
          return PictureInPictureManager.INSTANCE.isPipSupported(MainActivity.this);
        }

        @JavascriptInterface
        public void setAutoEnterEnabled(boolean enabled) {
          // Read by onUserLeaveHint when the user leaves the app, for example with the Home
          // button.
          autoEnterPip = enabled;
        }

        @JavascriptInterface
        public void setHtml5VideoState(boolean inVideoPage, int videoWidth, int videoHeight, boolean isPlaying) {
          // Update picture-in-picture aspect ratio + manual-entry gating
          PictureInPictureManager.INSTANCE.setHtml5VideoState(
              inVideoPage, videoWidth, videoHeight, isPlaying
          );

          // Keep the screen awake only while a page video is actually playing.
          synchronized (ScreenWakeManager.lock) {
            ScreenWakeState state = ScreenWakeManager.state;
            // Example: a paused video on a video page gives false. Leaving the video page
            // (inVideoPage false) also gives false, even if isPlaying is still true.
            state.videoPlaying = inVideoPage && isPlaying;
            ScreenWakeManager.applyState();
          }
        }

        @JavascriptInterface
        public boolean canEnterPip() {
          return PictureInPictureManager.INSTANCE.canEnterPip(MainActivity.this);
        }

        @JavascriptInterface
        public void enterPip() {
          // Queued on the main looper so the PiP call runs on the UI thread. The JavaScript call
          // returns before PiP starts, while the query methods above answer synchronously.
          handler.post(() -> PictureInPictureManager.INSTANCE.enterPip(MainActivity.this));
        }
      }, "AndroidPictureInPicture");
      Log.d("MainActivity", "JavaScript interface 'AndroidPictureInPicture' added");

      webView.addJavascriptInterface(new Object() {
        @JavascriptInterface
        public void setEnabled(boolean enabled) {
          // When true, onStart and onStop dispatch foreground/background events, and
          // onUserLeaveHint no longer enters PiP.
          backgroundAudioEnabled = enabled;
          Log.d("MainActivity", "backgroundAudioEnabled = " + enabled);
        }
      }, "AndroidBackgroundAudio");
      Log.d("MainActivity", "JavaScript interface 'AndroidBackgroundAudio' added");

      webView.addJavascriptInterface(new Object() {
        @JavascriptInterface
        public boolean isSupported() {
          // Always true, so a script can probe for the interface before calling it.
          return true;
        }

        @JavascriptInterface
        @NonNull
        public String currentType() {
          // Returns one of NetworkTypeMonitor.getNetworkType's strings, for example "none" when
          // there is no active network.
          return NetworkTypeMonitor.getNetworkType(MainActivity.this);
        }

        @JavascriptInterface
        public boolean isUnmetered() {
          ConnectivityManager cm = NetworkTypeMonitor.getConnectivityManager(MainActivity.this);
          // A missing service, no active network or missing capabilities all count as metered, so
          // the method returns false.
          if (cm == null) return false;
          Network active = cm.getActiveNetwork();
          if (active == null) return false;
          NetworkCapabilities caps = cm.getNetworkCapabilities(active);
          return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }

        @JavascriptInterface
        public boolean isAcceptable(boolean wifiOnly) {
          // Not constraining → never block.
          if (!wifiOnly) return true;
          // Cellular, unknown or offline → don't start.
          String type = NetworkTypeMonitor.getNetworkType(MainActivity.this);
          // Example: with wifiOnly true, wifi reaches the unmetered check below, while cellular
          // returns false without checking metering.
          if (type.equals("cellular") || type.equals("none") || type.equals("unknown")) return false;
          // wifi / ethernet / other — defer to the system's unmetered flag.
          ConnectivityManager cm = NetworkTypeMonitor.getConnectivityManager(MainActivity.this);
          if (cm == null) return false;
          Network active = cm.getActiveNetwork();
          if (active == null) return false;
          NetworkCapabilities caps = cm.getNetworkCapabilities(active);
          // A wifi network the system flags as metered is rejected even though its type is "wifi".
          return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
      }, "AndroidNetworkType");
      Log.d("MainActivity", "JavaScript interface 'AndroidNetworkType' added");

      webView.addJavascriptInterface(new Object() {
        @JavascriptInterface
        public boolean isSupported() {
          return true;
        }

        @JavascriptInterface
        public void setTransparent(boolean transparent) {
          // The window change is handed to the main handler, so this call returns before the
          // window is updated.
          handler.post(new WindowActionTask(1, MainActivity.this, transparent));
        }
      }, "AndroidVideoSurface");
      Log.d("MainActivity", "JavaScript interface 'AndroidVideoSurface' added");

      webView.addJavascriptInterface(new Object() {
        @JavascriptInterface
        public boolean isSupported() {
          return true;
        }

        @JavascriptInterface
        public void enter() {
          // enter and exit both queue a MainActivityTask on the main handler and differ only in
          // the integer they pass. The JavaScript call returns before the task runs.
          handler.post(new MainActivityTask(MainActivity.this, 4));
        }

        @JavascriptInterface
        public void exit() {
          handler.post(new MainActivityTask(MainActivity.this, 3));
        }
      }, "AndroidImmersive");
      Log.d("MainActivity", "JavaScript interface 'AndroidImmersive' added");

      // Window-inset metrics (see WindowInsetsBridge).
      webView.addJavascriptInterface(WindowInsetsBridge.INSTANCE.jsInterface(), "AndroidInsets");
      Log.d("MainActivity", "JavaScript interface 'AndroidInsets' added");

      // Runs on each new WebView install. startWatching first stops any earlier callback, so only
      // one listener is live, and each event reaches whatever webView is stored at dispatch time.
      NetworkTypeMonitor.startWatching(this, () -> {
        dispatchWebEvent("jellytau-network-changed");
        return Unit.INSTANCE;
      });

    } catch (Exception e) {
      Log.e("MainActivity", "Failed to install JavaScript bridges", e);
    }
  }
}
