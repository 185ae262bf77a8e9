/*
 * Exercises the JavaScript bridges that MainActivity registers, invoking the registered interface
 * objects by reflection as the page would. It then checks the effect on the activity, its window,
 * the WebView and the scripts the WebView evaluates. Most bridge calls post work to the main
 * looper, so each check first drains it with idle, scriptsRun or a helper that idles. A fresh
 * activity is launched before every test. The page video state is reset first, because the
 * picture-in-picture and screen-wake state live in shared objects.
 */
package com.velrilix.jellytau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Rational;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The page's bridges, called on the interface objects that MainActivity added, as the page would. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RustWebView webView;

    @Before
    public void launch() throws Exception {
        // Without this feature the picture-in-picture bridge reports unsupported, and the tests
        // could not enter the mode.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller = AppStartTest.launch();
        activity = controller.get();
        webView = (RustWebView) activity.webView;
        // Marks no video playing, with a zero size, so each test starts with picture-in-picture
        // unavailable and the screen allowed to sleep.
        call("AndroidPictureInPicture", "setHtml5VideoState", false, 0, 0, false);
        idle();
    }

    private static void idle() {
        // Runs every task due now on the main looper; tasks scheduled for later stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a bridge method by name, as the page's script does. */
    private Object call(String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            // Matches on name and argument count only, so the first overload with that count wins;
            // invoke unboxes the boxed arguments.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // The interface's class may not be public, and invoke would then throw without
                // this call.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(bridge + "." + method);
    }

    private String lastScript() {
        // Drains the looper first, since bridge events reach evaluateJavascript from posted tasks.
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Every script the WebView evaluates while the main looper runs its queue, delayed tasks too. */
    private List<String> scriptsRun() {
        List<String> scripts = new ArrayList<>();
        // Runs tasks one at a time, delayed ones included, until nothing is scheduled. The cap of
        // 100 stops a task that keeps rescheduling itself from looping forever.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // The last script stays the same after a task that evaluates nothing, so only changes
            // are recorded; a script evaluated twice in a row therefore appears once.
            if (script != null && (scripts.isEmpty() || !script.equals(scripts.get(scripts.size() - 1)))) {
                scripts.add(script);
            }
        }
        return scripts;
    }

    private boolean screenKeptOn() {
        idle();
        // FLAG_KEEP_SCREEN_ON is one bit in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private PictureInPictureParams pipParams() throws Exception {
        // The private builder is reached by reflection, so the test sees the same params the
        // manager uses to enter the mode.
        Method build = PictureInPictureManager.class.getDeclaredMethod("buildParams", android.app.Activity.class);
        build.setAccessible(true);
        return (PictureInPictureParams) build.invoke(PictureInPictureManager.INSTANCE, activity);
    }

    @Test
    public void pictureInPictureFollowsThePageVideo() throws Exception {
        assertEquals(true, call("AndroidPictureInPicture", "isSupported"));
        // With no video playing, entering is refused, and enterPip leaves the activity as it was.
        assertEquals(false, call("AndroidPictureInPicture", "canEnterPip"));
        call("AndroidPictureInPicture", "enterPip");
        idle();
        assertFalse(activity.isInPictureInPictureMode());

        call("AndroidPictureInPicture", "setHtml5VideoState", true, 1920, 1080, true);
        assertEquals(true, call("AndroidPictureInPicture", "canEnterPip"));
        // 1920/1080 is about 1.7778, and the ratio comes back cut to thousandths as 1777/1000.
        assertEquals(new Rational(1777, 1000), pipParams().getAspectRatio());
        // While the video is playing, the first remote action offers Pause.
        assertEquals("Pause", pipParams().getActions().get(0).getTitle());
        // This video state keeps the screen on.
        assertTrue(screenKeptOn());

        call("AndroidPictureInPicture", "setAutoEnterEnabled", false);
        // userLeaving enters the mode automatically only when auto-enter is on and background
        // audio is off. The first two combinations here each stay out of the mode.
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        call("AndroidPictureInPicture", "setAutoEnterEnabled", true);
        call("AndroidBackgroundAudio", "setEnabled", true);
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        call("AndroidBackgroundAudio", "setEnabled", false);
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void pipModeChangesReachThePage() throws Exception {
        call("AndroidPictureInPicture", "setHtml5VideoState", true, 1280, 720, true);
        call("AndroidPictureInPicture", "enterPip");
        idle();
        assertTrue(activity.isInPictureInPictureMode());
        // The mode change is delivered directly. Entering dispatches the pip-entered event and
        // leaves the WebView visible.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("window.dispatchEvent(new CustomEvent('jellytau-pip-entered'));", lastScript());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The media-control broadcast is addressed to the app's own package. The test sends
        // control_type 2 and expects the pause event, then 1 and expects the play event.
        Intent pause = new Intent("com.velrilix.jellytau.PIP_MEDIA_CONTROL").putExtra("control_type", 2)
                .setPackage(activity.getPackageName());
        activity.sendBroadcast(pause);
        assertTrue(lastScript().contains("jellytau-pip-pause"));
        // Pausing flips the first action to Play.
        assertEquals("Play", pipParams().getActions().get(0).getTitle());
        activity.sendBroadcast(new Intent(pause).putExtra("control_type", 1));
        assertTrue(lastScript().contains("jellytau-pip-play"));

        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(lastScript().contains("jellytau-pip-exited"));
        // After exit, a control broadcast evaluates nothing new, so the last script is still the
        // exit event.
        activity.sendBroadcast(pause);
        assertTrue(lastScript().contains("jellytau-pip-exited"));
    }

    @Test
    public void backgroundAudioForwardsStopAndStart() throws Exception {
        call("AndroidBackgroundAudio", "setEnabled", true);
        controller.pause().stop();
        // With background audio enabled, stopping the activity tells the page it went to the
        // background, and starting it again reports the foreground.
        assertTrue(lastScript().contains("'jellytau-background'"));
        controller.start();
        assertTrue(lastScript().contains("'jellytau-foreground'"));
        call("AndroidBackgroundAudio", "setEnabled", false);
        // The marker lets an unchanged last script prove that nothing was evaluated once
        // background audio is off.
        webView.evaluateJavascript("marker", null);
        controller.stop().start();
        assertEquals("marker", lastScript());
    }

    @Test
    public void networkTypeAndChanges() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // A Wi-Fi network without NOT_METERED counts as metered.
        assertEquals("wifi", call("AndroidNetworkType", "currentType"));
        assertEquals(false, call("AndroidNetworkType", "isUnmetered"));
        // isAcceptable(true) refuses a metered network, while isAcceptable(false) accepts it; once
        // NOT_METERED is added, both accept.
        assertEquals(false, call("AndroidNetworkType", "isAcceptable", true));
        assertEquals(true, call("AndroidNetworkType", "isAcceptable", false));
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        assertEquals(true, call("AndroidNetworkType", "isUnmetered"));
        assertEquals(true, call("AndroidNetworkType", "isAcceptable", true));

        // The activity holds exactly one network callback while alive and removes it on destroy.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // Losing the network dispatches the network-changed event to the page.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(cm.getActiveNetwork());
        assertTrue(lastScript().contains("'jellytau-network-changed'"));
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void networkTypeRules() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // No transport at all gives "other". Each transport added below takes over the reported
        // type, so the ranking is wifi over ethernet over cellular.
        assertEquals("other", NetworkTypeMonitor.getNetworkType(activity));
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        assertEquals("cellular", NetworkTypeMonitor.getNetworkType(activity));
        assertEquals("cellular is refused even when unmetered", false, call("AndroidNetworkType", "isAcceptable", true));
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("ethernet", NetworkTypeMonitor.getNetworkType(activity));
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("wifi", NetworkTypeMonitor.getNetworkType(activity));
        // Missing capabilities give "unknown", and a missing active network gives "none". Both are
        // refused, and "none" also reports not unmetered.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        assertEquals("unknown", NetworkTypeMonitor.getNetworkType(activity));
        assertEquals(false, call("AndroidNetworkType", "isAcceptable", true));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", NetworkTypeMonitor.getNetworkType(activity));
        assertEquals(false, call("AndroidNetworkType", "isAcceptable", true));
        assertEquals(false, call("AndroidNetworkType", "isUnmetered"));
    }

    @Test
    public void videoSurfaceMakesTheWebViewTransparent() throws Exception {
        // The change is posted to the main thread, so the color is read after idle. Turning
        // transparency off sets white, not the earlier background.
        call("AndroidVideoSurface", "setTransparent", true);
        idle();
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
        call("AndroidVideoSurface", "setTransparent", false);
        idle();
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void immersiveHidesAndShowsTheSystemBars() throws Exception {
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        int bars = WindowInsetsCompat.Type.systemBars();
        // enter hides the status and navigation bars and lets a swipe show them briefly; exit asks
        // for them to be visible again.
        call("AndroidImmersive", "enter");
        idle();
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        call("AndroidImmersive", "exit");
        idle();
        assertEquals(bars, insets.getRequestedVisibleTypes() & bars);
    }

    @Test
    public void insetsReachThePageInCssPixels() throws Exception {
        // Insets are built in device pixels, as dp times density, so a bridge that divides by
        // density returns 24 and 16 whatever the screen density.
        float density = activity.getResources().getDisplayMetrics().density;
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, Math.round(24 * density), 0, Math.round(16 * density)))
                .build();
        // Delivered to the decor view, as the system does after a layout.
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        assertEquals("{\"top\":24,\"right\":0,\"bottom\":16,\"left\":0}", call("AndroidInsets", "get"));
        // The WebView is attached after the insets came: the first lookup pushes them.
        List<String> scripts = scriptsRun();
        // The last inset script wins, since several may have run while the queue drained.
        String script = scripts.stream().filter(js -> js.contains("--jt-inset")).reduce((a, b) -> b).orElse("");
        assertTrue(script, script.contains("s.setProperty('--jt-inset-top', '24px');"));
        assertTrue(script.contains("s.setProperty('--jt-inset-bottom', '16px');"));
        assertTrue(script.contains("jellytau-insets-changed"));
    }

    @Test
    public void screenStaysOnWhileVideoPlays() throws Exception {
        assertFalse(screenKeptOn());
        // Playing with the fourth argument false does not by itself keep the screen on.
        call("AndroidPictureInPicture", "setHtml5VideoState", true, 640, 360, false);
        assertFalse(screenKeptOn());
        // setWakeState alone can keep the screen on and release it again.
        ScreenWakeManager.setWakeState(true, true);
        assertTrue(screenKeptOn());
        ScreenWakeManager.setWakeState(true, false);
        assertFalse(screenKeptOn());
        call("AndroidPictureInPicture", "setHtml5VideoState", true, 640, 360, true);
        ScreenWakeManager.setWakeState(true, true);
        // Creating a new WebView resets the wake state: both flags clear and the window releases
        // the screen, even though the video was marked as playing.
        activity.onWebViewCreate(new RustWebView(activity, "second"));
        assertFalse(screenKeptOn());
        assertFalse(ScreenWakeManager.state.forceOn || ScreenWakeManager.state.videoPlaying);
    }

    @Test
    public void webViewIsSetUpForMediaAndUnmutedOnResume() {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on, file and content access are off, autoplay needs no
        // user gesture, and mixed content uses compatibility mode.
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        controller.pause();
        // Drains what pausing queued, so only scripts from resume are counted.
        scriptsRun();
        // The marker replaces any earlier unmute script as the last one, so a leftover script from
        // launch cannot pass the check.
        webView.evaluateJavascript("marker", null);
        controller.resume();
        // The unmute script may be delayed, which is why scriptsRun also runs scheduled tasks.
        assertTrue(scriptsRun().stream().anyMatch(js -> js.contains("Ensuring video elements are unmuted")));
    }

    @Test
    public void pipAspectRatioRules() throws Exception {
        // 3840x1080 is about 3.56 and is clamped to 2.39. 1080x3840 is about 0.28 and is clamped
        // to 0.419. 1920x1080 stays at 1.777.
        int[][] sizes = {{3840, 1080}, {1080, 3840}, {1920, 1080}};
        Rational[] expected = {new Rational(2390, 1000), new Rational(419, 1000), new Rational(1777, 1000)};
        for (int i = 0; i < sizes.length; i++) {
            call("AndroidPictureInPicture", "setHtml5VideoState", true, sizes[i][0], sizes[i][1], false);
            assertEquals(expected[i], pipParams().getAspectRatio());
        }
        // A zero width gives no aspect ratio at all.
        call("AndroidPictureInPicture", "setHtml5VideoState", true, 0, 1080, false);
        assertEquals(null, pipParams().getAspectRatio());
    }

    @Test
    public void cssPxConverterRules() {
        // 50 device pixels at density 3 is 16.67 CSS pixels, rounded to 17. A density of 0 returns
        // the value unchanged instead of dividing by zero.
        assertEquals(17, new CssPxConverter(3.0f).invoke(50));
        assertEquals(50, new CssPxConverter(0f).invoke(50));
    }
}
