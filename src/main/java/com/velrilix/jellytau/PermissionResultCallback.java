/*
 * The mode fixes the type expected for arg: mode 0 reduces a permission-to-Boolean map to one
 * flag, and other modes pass the ActivityResult through. When the matching listener on the chrome
 * client is null, the result is dropped.
 */
package com.velrilix.jellytau;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;
import java.util.Set;

/**
 * Receives either a permission grant map (mode 0) or an activity result
 * (other modes) and forwards it to the listeners of the chrome client.
 */
public final class PermissionResultCallback implements ActivityResultCallback {
    public final int mode;

    public final RustWebChromeClient chromeClient;

    public PermissionResultCallback(RustWebChromeClient chromeClient, int mode) {
        this.mode = mode;
        this.chromeClient = chromeClient;
    }

    @Override
    public final void onActivityResult(Object arg) {
        switch (mode) {
        case 0: {
            Map isGranted = (Map) arg;
            if (chromeClient.permissionListener != null) {
                // Starts true and only ever turns false, so an empty map counts as all granted;
                // {CAMERA: true, RECORD_AUDIO: false} gives false.
                boolean allGranted = true;
                for (Map.Entry entry : (Set<Map.Entry>) isGranted.entrySet()) {
                    if (!((Boolean) entry.getValue()).booleanValue()) {
                        allGranted = false;
                    }
                }
                RustWebChromeClient.PermissionListener permissionListener = chromeClient.permissionListener;
                permissionListener.onPermissionResult(allGranted);
            }
            break;
        }
        default:
            // A non-ActivityResult arg throws ClassCastException here, before the listener is
            // checked.
            ActivityResult result = (ActivityResult) arg;
            RustWebChromeClient.ActivityResultListener activityResultListener = chromeClient.activityResultListener;
            if (activityResultListener != null) {
                activityResultListener.onActivityResult(result);
            }
            break;
        }
    }
}
