/*
 * Static one-line wrappers that hand platform calls to callers: a low-importance playback
 * notification channel, picture-in-picture builders and actions, canvas clip-out, receiver
 * registration, audio-focus builders and foreground service start. The class keeps no state, and
 * each method only forwards its arguments, so callers own the objects built here and any later
 * registration of them.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Rational;

import java.util.List;

/**
 * Static wrappers around platform APIs newer than the minimum SDK.
 */
public abstract class ApiCompat {

    public static NotificationChannel createPlaybackChannel() {
        // The id "playback_channel" is what notifications must name to land in this channel, and
        // IMPORTANCE_LOW shows them without sound; the channel has no effect until it is passed to
        // NotificationManager.createNotificationChannel.
        return new NotificationChannel("playback_channel", "Playback", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Media playback controls");
    }

    public static void setColorMode(Configuration config, int mode) {
        // Writing the field directly replaces every colorMode bit at once, so mode must already
        // combine all the Configuration COLOR_MODE flags wanted.
        config.colorMode = mode;
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static RemoteAction createRemoteAction(
            Icon icon, String title, String contentDescription, PendingIntent pendingIntent) {
        return new RemoteAction(icon, title, contentDescription, pendingIntent);
    }

    public static void setAspectRatio(PictureInPictureParams.Builder builder, Rational ratio) {
        builder.setAspectRatio(ratio);
    }

    public static void setActions(PictureInPictureParams.Builder builder, List<RemoteAction> actions) {
        builder.setActions(actions);
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);
    }

    public static void registerNotExportedReceiver(
            Activity activity,
            BroadcastReceiver receiver,
            IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED stops broadcasts sent by other apps from reaching the receiver.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        // AUDIOFOCUS_GAIN asks for focus of unknown, long duration, as fits media playback.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static AudioFocusRequest.Builder acceptDelayedFocusGain(AudioFocusRequest.Builder builder) {
        // Returns the same builder, so the call can be chained.
        return builder.setAcceptsDelayedFocusGain(true);
    }

    public static void startPlaybackService(Context context, Intent intent) {
        // The started service has to call startForeground within the system's time limit, or the
        // system stops the app.
        context.startForegroundService(intent);
    }

    public static void doNothing() {
    }
}
