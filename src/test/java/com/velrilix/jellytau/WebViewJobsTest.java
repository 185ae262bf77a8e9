/*
 * Drives the WebView, its clients and the chrome client that WryActivity built during launch. It
 * checks page loads, script results, IPC messages, JavaScript dialogs, permission requests, the
 * file chooser and lifecycle reporting. Native calls are read back with AppStartTest.nativeCalls
 * after the launch's own entries are cleared. Dialog results are tracked in a pending list and
 * paired with their outcomes by resolved. Permission and picker answers are fed in through
 * Robolectric's activity shadow, as the system would return them.
 */
package com.velrilix.jellytau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The WebView's jobs, run on the WebView and clients that WryActivity created at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RustWebView webView;
    private RustWebChromeClient chrome;
    /** Each resolved JS dialog: its result, or the prompt's text. */
    private final List<Object> outcomes = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        controller = AppStartTest.launch();
        activity = controller.get();
        webView = (RustWebView) activity.webView;
        chrome = activity.webChromeClient;
        // Drops the launch's create, start and resume entries, so each test sees only its own
        // native calls.
        ShadowLog.clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsUrlAndHtmlForTheNativeSide() {
        // The load is posted, so the URL is recorded only after idle.
        webView.loadUrlMainThread("https://media.example/web/index.html");
        idle();
        assertEquals("https://media.example/web/index.html", shadowOf(webView).getLastLoadedUrl());
        webView.loadHTMLMainThread("<p>hello</p>");
        idle();
        assertEquals("<p>hello</p>", shadowOf(webView).getLastLoadData().data);
    }

    @Test
    public void scriptResultGoesBackToRust() {
        // The id is read when the result arrives, so this reassignment shows up in the report.
        webView.instanceId = "instance-2";
        // evaluateJavascript is called directly, so the script is recorded without idling.
        webView.evalScript(7, "1 + 1");
        assertEquals("1 + 1", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        // The report carries the instance id, the caller's id 7 and the raw result string.
        assertEquals(List.of("onEval instance-2 7 2"), AppStartTest.nativeCalls());
    }

    @Test
    public void ipcSendsMessagesWithPageUrlAndDropsNull() {
        // Makes loadUrl run the client's page callbacks, so onPageStarted records the URL that Ipc
        // sends.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://media.example/home");
        idle();
        Ipc ipc = (Ipc) shadowOf(webView).getJavascriptInterface("ipc");
        ipc.postMessage("{\"cmd\":\"ping\"}");
        // A null message produces no native call.
        ipc.postMessage(null);
        // main is the id WryActivity gave the WebView.
        assertEquals(List.of("ipc main https://media.example/home {\"cmd\":\"ping\"}"), AppStartTest.nativeCalls());
    }

    /** A dialog result that records, once resolved, "cancel" or what it confirmed. */
    private JsResult result() {
        // The receiver runs only for confirmed results; getResult is true for an OK on an alert or
        // confirm.
        return track(new JsResult(r -> outcomes.add(r.getResult())));
    }

    private JsPromptResult promptResult() {
        return track(new JsPromptResult(r -> outcomes.add(((JsPromptResult) r).getStringResult())));
    }

    private final List<JsResult> pending = new ArrayList<>();

    /**
     * Keeps creation order, which resolved relies on to pair results with outcomes.
     */
    private <T extends JsResult> T track(T result) {
        pending.add(result);
        return result;
    }

    /** Robolectric records a cancel on the result itself instead of calling its receiver. */
    private List<Object> resolved() {
        List<Object> all = new ArrayList<>();
        int confirmed = 0;
        for (JsResult r : pending) {
            // Confirmed results take outcomes in order. For example, pending ok, cancel, ok with
            // outcomes [true, true] gives [true, "cancel", true].
            all.add(shadowOf(r).wasCancelled() ? "cancel" : outcomes.get(confirmed++));
        }
        // Both lists are emptied so the next batch pairs from the start.
        pending.clear();
        outcomes.clear();
        return all;
    }

    private AlertDialog dialog() {
        idle();
        // Idles first so that a dialog shown from a posted task exists, then returns the most
        // recent dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void cancel() {
        dialog().cancel();
        idle();
    }

    @Test
    public void jsDialogsResolveThePageResult() {
        // True tells the WebView the app shows the dialog itself.
        assertTrue(chrome.onJsAlert(webView, "u", "Saved", result()));
        assertEquals("Saved", shadowOf(dialog()).getMessage());
        assertEquals(activity.getString(android.R.string.ok), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsAlert(webView, "u", "Gone", result());
        cancel();
        chrome.onJsConfirm(webView, "u", "Delete?", result());
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(webView, "u", "Delete?", result());
        click(DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsConfirm(webView, "u", "Delete?", result());
        cancel();
        // OK on an alert or a confirm confirms; every Cancel button and every dismissal cancels.
        assertEquals(Arrays.asList(true, "cancel", true, "cancel", "cancel"), resolved());

        // The default text is shown as it is, whitespace included.
        chrome.onJsPrompt(webView, "u", "Name?", "  Living room \n", promptResult());
        EditText input = (EditText) shadowOf(dialog()).getView();
        assertEquals("  Living room \n", input.getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsPrompt(webView, "u", "Name?", "x", promptResult());
        ((EditText) shadowOf(dialog()).getView()).setText(" \t ");
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsPrompt(webView, "u", "Name?", "x", promptResult());
        click(DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsPrompt(webView, "u", "Name?", "x", promptResult());
        cancel();
        // OK returns the trimmed text, so whitespace only gives an empty string; Cancel and
        // dismissal cancel the prompt.
        assertEquals(Arrays.asList("Living room", "", "cancel", "cancel"), resolved());
        // The last prompt was cancelled, so no dialog is left open.
        assertFalse(dialog().isShowing());
    }

    /** A page's request for the given resources that records grant or deny. */
    private PermissionRequest request(List<String> answers, String... resources) {
        // A minimal request whose grant records the resources it was given, joined by commas.
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://media.example"); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answers.add("grant " + String.join(",", granted)); }
            @Override public void deny() { answers.add("deny"); }
        };
    }

    /** Answers the permission screen as the system does, with its activity result. */
    private void answerPermissions(ShadowActivity shadow, int... results) {
        // Takes the permission screen the launcher started and returns its names with the given
        // results in the same order. The contract turns these into a name-to-granted map.
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void cameraAndMicrophoneRequestsAskAndResolve() {
        List<String> answers = new ArrayList<>();
        ShadowActivity shadow = shadowOf(activity);
        chrome.onPermissionRequest(request(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Permissions are asked for in the order of the page's resources.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        // Camera granted with microphone refused denies the whole request.
        answerPermissions(shadow, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        chrome.onPermissionRequest(request(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        answerPermissions(shadow, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With camera already held, this request is granted at once, and no permission screen
        // needs answering.
        chrome.onPermissionRequest(request(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(List.of("deny", "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }

    @Test
    public void fileChooserHandsPickedUrisOrNull() {
        List<Object> picked = new ArrayList<>();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return chooser; }
        };
        ShadowActivity shadow = shadowOf(activity);
        // Returns true; the WebView callback then waits for the picker's result.
        assertTrue(chrome.onShowFileChooser(webView, uris -> picked.add(uris == null ? null : Arrays.asList(uris)), params));
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // A single URI in the result's data reaches the callback as a one-element array.
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        chrome.onShowFileChooser(webView, uris -> picked.add(uris == null ? null : Arrays.asList(uris)), params);
        // A cancelled picker with no data reaches the callback as null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(List.of(Uri.parse("content://media/1")), null), picked);
    }

    @Test
    public void lifecycleReachesTheNativeSideInOrder() {
        // After the clear, each of the four transitions is logged once, in order.
        controller.pause().stop().start().resume();
        assertEquals(List.of("pause", "stop", "start", "resume"), AppStartTest.nativeCalls());
    }

    @Test
    public void permissionResultRule() {
        List<Boolean> results = new ArrayList<>();
        chrome.permissionListener = results::add;
        PermissionResultCallback callback = new PermissionResultCallback(chrome, 0);
        // All granted gives true, one refusal gives false, and an empty map gives true since
        // nothing was refused.
        callback.onActivityResult(Map.of("a", true, "b", true));
        callback.onActivityResult(Map.of("a", true, "b", false));
        callback.onActivityResult(Map.of());
        chrome.permissionListener = null;
        // With no listener set, the result is dropped.
        callback.onActivityResult(Map.of("a", false));
        assertEquals(List.of(true, false, true), results);

        List<ActivityResult> activityResults = new ArrayList<>();
        chrome.activityResultListener = null;
        // An activity result with no listener is ignored without an exception; once a listener is
        // set, the result is delivered once.
        new PermissionResultCallback(chrome, 1).onActivityResult(new ActivityResult(Activity.RESULT_OK, null));
        chrome.activityResultListener = activityResults::add;
        new PermissionResultCallback(chrome, 1).onActivityResult(new ActivityResult(Activity.RESULT_OK, null));
        assertEquals(1, activityResults.size());
    }
}
