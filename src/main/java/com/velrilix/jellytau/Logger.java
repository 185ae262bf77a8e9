package com.velrilix.jellytau;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public final class Logger {
    private static final String VERSION_TAG = "Tauri";

    public static final class Companion {
        /** Builds a log tag by joining the given sub-tags under the "Tauri" prefix. */
        @NonNull
        public static String buildTag(@NonNull final String... subTags) {
            // With no sub-tags the tag is just "Tauri"; ("Player", "Queue") gives
            // "Tauri/Player/Queue".
            return subTags.length == 0 ? VERSION_TAG : VERSION_TAG + "/" + TextUtils.join("/", subTags);
        }
    }
}
