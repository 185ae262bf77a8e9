/*
 * Launches MainActivity through the launcher intent that the package manager resolves from the
 * manifest. It then checks what the app logged under the jellytau_lib tag and which JavaScript
 * interfaces its WebView carries. launch and nativeCalls are shared helpers that BridgesTest and
 * WebViewJobsTest reuse.
 */
package com.velrilix.jellytau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app the way the launcher does and checks what the native side and the page see. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** What reached the native stand-in, one call a line. */
    public static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        // Each native call is read back as one log message under this tag, in the order the calls
        // were made. The log keeps everything since the test began unless it is cleared.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jellytau_lib")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** MainActivity started from the manifest's launcher intent, created, started and resumed. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        // Fails if the launcher entry points at another activity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible, so the activity is fully
        // running when it is returned.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void appStartsFromLauncherWithBridgesAndNativeLifecycle() throws Exception {
        MainActivity activity = launch().get();

        // Only the first four entries are pinned: wryCreate must come between create and start,
        // and later calls may follow.
        assertEquals(List.of("create", "wryCreate", "start", "resume"), nativeCalls().subList(0, 4));
        WebView webView = activity.webView;
        assertNotNull(webView);
        assertSame(RustWebView.class, webView.getClass());
        for (String name : new String[] {"AndroidPictureInPicture", "AndroidBackgroundAudio", "AndroidNetworkType",
                "AndroidVideoSurface", "AndroidImmersive", "AndroidInsets", "ipc"}) {
            // The lookup goes by the exact name each interface was added under, so renaming one on
            // the app side fails here.
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
            Log.i("AppStartTest", "JavaScript interface '" + name + "' is on the WebView that onWebViewCreate got");
        }
    }
}
