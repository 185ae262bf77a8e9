/*
 * Checks whether every permission in the array is granted to the context, returning false at the
 * first one that is not. An empty array yields true.
 */
package com.velrilix.jellytau;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    public static boolean hasPermissions(@NonNull final Context context, @NonNull final String[] permissions) {
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
