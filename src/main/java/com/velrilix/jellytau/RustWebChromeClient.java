/*
 * Turns the page's alert, confirm and prompt calls into AlertDialogs, maps its camera and
 * microphone requests to Android permissions, and runs its file picker as an activity. Permission
 * and picker requests go out through two launchers registered at construction. Their answers come
 * back through PermissionResultCallback, which hands them to whichever listener the latest request
 * stored in permissionListener or activityResultListener. Each listener slot holds one pending
 * request, so a new request replaces the previous one's listener before it is answered.
 */
package com.velrilix.jellytau;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the page's JavaScript dialogs and handles its camera, microphone and file requests.
 */
public class RustWebChromeClient extends WebChromeClient {
    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    /**
     * Set by onPermissionRequest just before launching. The permission callback reports true only
     * when every permission asked for came back granted, and it does nothing while this is null.
     * For example, CAMERA granted and RECORD_AUDIO denied gives false.
     */
    public PermissionListener permissionListener;
    /**
     * Set by onShowFileChooser. The activity callback passes the picker's result to it and skips
     * the call while it is null.
     */
    public ActivityResultListener activityResultListener;

    private final WryActivity activity;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> activityLauncher;

    /** Must be created while the activity is being created, since it registers result launchers. */
    public RustWebChromeClient(WryActivity activity) {
        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultCallback(this, 0));
        activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new PermissionResultCallback(this, 1));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        // Returning true tells the WebView the app shows the dialog itself, so the page waits
        // until the listeners resolve result. OK confirms it, and a dismissal by back press or an
        // outside touch cancels it.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 2))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 1))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        // Only OK confirms; Cancel and dismissal both cancel the result, which the page then sees
        // as false.
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText input = new EditText(activity);
        // The default text is shown unchanged. On OK the entered text is passed back trimmed, so "
        // Living room \n" becomes "Living room" and text of only whitespace becomes an empty
        // string.
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new JsPromptClickListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        List<String> permissions = new ArrayList<>();
        // Only video and audio capture are mapped. Other resources add no permission, but they are
        // still passed to grant below along with the rest.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        String[] needed = permissions.toArray(new String[0]);
        // When the needed permissions are already held, the whole request is granted at once
        // without showing the system screen.
        if (PermissionHelper.hasPermissions(activity, needed)) {
            request.grant(request.getResources());
            return;
        }
        // One denied permission denies the whole request; for example, camera granted and
        // microphone refused ends in deny().
        permissionListener = granted -> {
            if (granted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        // The answer arrives later through the launcher's callback, which calls the listener
        // stored just above.
        permissionLauncher.launch(needed);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Stored before launching so that the activity result can reach the WebView's callback.
        // The callback gets null on cancel, which the WebView treats as nothing picked.
        activityResultListener = result -> filePathCallback.onReceiveValue(pickedUris(result));
        activityLauncher.launch(fileChooserParams.createIntent());
        // True means this client now owns filePathCallback and must call it once; the listener
        // above does so.
        return true;
    }

    /** The chooser's picked URIs (one, or several as clip data), or null when cancelled. */
    private static Uri[] pickedUris(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clip = data.getClipData();
        // Multi-select pickers return clip data, which takes priority over the single data URI;
        // three picked files give an array of three.
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        // A single pick arrives as the intent's data. An OK result carrying neither clip data nor
        // data yields null, the same as a cancel.
        return data.getData() != null ? new Uri[] {data.getData()} : null;
    }
}
