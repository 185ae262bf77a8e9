/*
 * Runs a foreground Media3 session service whose player wraps the shared ExoPlayer, turning
 * transport commands from controllers, the lock screen and notification buttons into text commands
 * for native code instead of executing them locally. A second, compat session carries metadata,
 * playback state, the notification's session token and optional remote volume. Callers push track
 * info and position through updateMediaMetadata and updatePlaybackPosition, which refresh that
 * session and rebuild the notification. A handoff base in milliseconds is added to player
 * positions when seeking. The live instance sits in a static field from onCreate until onDestroy,
 * so callers of getInstance must handle null.
 */
package com.velrilix.jellytau.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.VolumeProviderCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.velrilix.jellytau.ApiCompat;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import kotlin.ranges.RangesKt;

public final class JellyTauPlaybackService extends MediaSessionService {
    /**
     * Exposes the same static instance as getInstance, for callers that go through the companion
     * object.
     */
    public static final Companion Companion = new Companion();
    private static final String NOTIFICATION_CHANNEL_ID = "playback_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "Playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Null before onCreate and after onDestroy; volatile so a thread other than the one running
     * the lifecycle sees the current value.
     */
    private static volatile JellyTauPlaybackService instance;

    private MediaSession mediaSession;
    private MediaSessionCompat mediaSessionCompat;
    private ForwardingPlayer wrappedPlayer;
    /**
     * While true, buildPlaybackState reports playing, updateMediaMetadata reattaches the provider,
     * and the provider callbacks act on input; when false they return at once.
     */
    private boolean isRemoteVolumeEnabled;
    private VolumeProviderCompat volumeProvider;
    /**
     * Kept within 0..100 by every write path; 50 at start and again after disableRemoteVolume.
     */
    private int remoteVolumeLevel = 50;
    /**
     * Never negative; milliseconds added to the wrapped player's position when building seek
     * commands, volatile so a value written on one thread is seen by seeks handled on another.
     */
    private volatile long handoffBaseMs;
    /**
     * These cached values let updatePlaybackPosition rebuild the notification with the current
     * title and artist and detect a play/pause flip.
     */
    private String lastTitle = "";
    private String lastArtist = "";
    private boolean lastIsPlaying;

    static {
        // Loaded when the class is initialized, so the library is present before any native method
        // below can run.
        System.loadLibrary("jellytau_lib");
    }

    /**
     * Receives "VolumeDown", "VolumeUp" or "SetVolume" with the already-clamped level 0..100.
     */
    private native void nativeOnRemoteVolumeChange(String event, int level);

    /**
     * Receives "play", "pause", "next", "previous", "stop" or "seek:<seconds>" with the seconds as
     * a Java double string.
     */
    native void nativeOnMediaCommand(String command);

    public static JellyTauPlaybackService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the sessions are built, so getInstance can return a service whose
        // mediaSessionCompat is still null; the update and volume methods check for that.
        instance = this;

        // Notifications posted to NOTIFICATION_CHANNEL_ID need the channel to exist on API 26 and
        // later; older releases have no channels.
        if (Build.VERSION.SDK_INT >= 26) {
            ApiCompat.doNothing();
            NotificationChannel channel = ApiCompat.createPlaybackChannel();
            ApiCompat.setChannelDescription(channel);

            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }

        JellyTauPlayer.Companion companion = JellyTauPlayer.Companion;
        // Lets the service start before the player singleton was set up, initializing it with the
        // application context rather than the service.
        if (!companion.isInitialized()) {
            Log.w("JellyTauPlaybackService", "JellyTauPlayer not initialized, initializing now");
            Context appContext = getApplicationContext();
            companion.initialize(appContext);
        }

        // Getters such as position and item count still read this ExoPlayer; only the overridden
        // commands below bypass it.
        ExoPlayer exoPlayer = companion.getInstance().getExoPlayer();

        final JellyTauPlaybackService self = this;
        // Transport commands are forwarded to native code instead of driving the player directly.
        ForwardingPlayer forwardingPlayer = new ForwardingPlayer(exoPlayer) {
            public void play() {
                self.nativeOnMediaCommand("play");
            }

            public void pause() {
                self.nativeOnMediaCommand("pause");
            }

            // Position arrives in milliseconds on the player's timeline and is sent as seconds
            // after adding the handoff base, e.g. 90500 with no base becomes "seek:90.5".
            public void seekTo(long position) {
                double seconds = (self.getHandoffBaseMs() + position) / 1000.0;
                self.nativeOnMediaCommand("seek:" + seconds);
            }

            public void seekForward() {
                // Offsets the player position by the handoff base before forwarding.
                long currentPosition = getCurrentPosition();
                long basePosition = self.getHandoffBaseMs() + currentPosition;
                // Example: base 30000, position 10000, increment 15000 gives 55000 / 1000 = 55.0,
                // sent as "seek:55.0".
                double seconds = (getSeekForwardIncrement() + basePosition) / 1000.0;
                double clamped = seconds < 0.0 ? 0.0 : seconds;
                self.nativeOnMediaCommand("seek:" + clamped);
            }

            public void seekBack() {
                // Offsets the player position by the handoff base before forwarding.
                long currentPosition = getCurrentPosition();
                // Example: base 0, position 3000, increment 5000 gives -2.0, clamped to 0.0 and
                // sent as "seek:0.0".
                double seconds = (self.getHandoffBaseMs() + currentPosition - getSeekBackIncrement()) / 1000.0;
                double clamped = seconds < 0.0 ? 0.0 : seconds;
                self.nativeOnMediaCommand("seek:" + clamped);
            }

            public void seekToNext() {
                self.nativeOnMediaCommand("next");
            }

            public void seekToPrevious() {
                self.nativeOnMediaCommand("previous");
            }

            public void stop() {
                self.nativeOnMediaCommand("stop");
            }

            // Both overloads only log, so a session request to jump to the default position never
            // moves the player; end-of-stream handling stays with native code.
            public void seekToDefaultPosition() {
                Log.d("JellyTauPlaybackService", "Ignoring seekToDefaultPosition — Rust owns end-of-stream handling");
            }

            public void seekToDefaultPosition(int mediaItemIndex) {
                Log.d("JellyTauPlaybackService", "Ignoring seekToDefaultPosition(index) — Rust owns end-of-stream handling");
            }
        };
        this.wrappedPlayer = forwardingPlayer;

        MediaSession.Builder sessionBuilder = new MediaSession.Builder(this, forwardingPlayer);
        MediaSession.Callback sessionCallback = new MediaSession.Callback() {
            @Override
            public ListenableFuture onSetMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
                // Accepts the requested items, start index and position unchanged, as an
                // already-completed future.
                return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs));
            }
        };
        this.mediaSession = sessionBuilder.setCallback(sessionCallback).build();

        MediaSessionCompat compat = new MediaSessionCompat(this, "JellyTauPlaybackService");
        // Flags let this compat session claim media buttons and transport controls; it is
        // activated right away so it can receive them.
        compat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        compat.setActive(true);

        final JellyTauPlaybackService self2 = this;
        MediaSessionCompat.Callback compatCallback = new MediaSessionCompat.Callback() {
            public void onPlay() {
                Log.d("JellyTauPlaybackService", "Lock screen: Play pressed");
                self2.nativeOnMediaCommand("play");
            }

            public void onPause() {
                Log.d("JellyTauPlaybackService", "Lock screen: Pause pressed");
                self2.nativeOnMediaCommand("pause");
            }

            public void onSkipToNext() {
                Log.d("JellyTauPlaybackService", "Lock screen: Next pressed");
                self2.nativeOnMediaCommand("next");
            }

            public void onSkipToPrevious() {
                Log.d("JellyTauPlaybackService", "Lock screen: Previous pressed");
                self2.nativeOnMediaCommand("previous");
            }

            public void onStop() {
                Log.d("JellyTauPlaybackService", "Lock screen: Stop pressed");
                self2.nativeOnMediaCommand("stop");
            }

            // Lock-screen position is in milliseconds, e.g. 45000 is sent as "seek:45.0"; no
            // handoff base is added here.
            public void onSeekTo(long position) {
                Log.d("JellyTauPlaybackService", "Lock screen: Seek to " + position);
                double seconds = position / 1000.0;
                self2.nativeOnMediaCommand("seek:" + seconds);
            }

            // Rewind and fast-forward are sent as track skips, not relative seeks.
            public void onRewind() {
                Log.d("JellyTauPlaybackService", "Lock screen: Rewind pressed");
                self2.nativeOnMediaCommand("previous");
            }

            public void onFastForward() {
                Log.d("JellyTauPlaybackService", "Lock screen: Fast-forward pressed");
                self2.nativeOnMediaCommand("next");
            }
        };
        // The no-argument Handler binds to the calling thread's looper, the main thread during
        // onCreate, so these callbacks run there.
        compat.setCallback(compatCallback, new Handler());
        this.mediaSessionCompat = compat;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-enters the foreground with the generic notification;
        // updateNotification later replaces it by posting under the same NOTIFICATION_ID.
        Notification notification = createBasicNotification();
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return this.mediaSession;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Keeps running after the task is swiped away only when a session exists, it is set to
        // play, and it has items; otherwise the service stops itself.
        Player player = this.mediaSession != null ? this.mediaSession.getPlayer() : null;
        if (player == null || !player.getPlayWhenReady() || player.getMediaItemCount() == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: the Media3 session first, then the compat session is deactivated and
        // released, which detaches its callback so button presses that arrive during teardown
        // never reach native code.
        if (this.mediaSession != null) {
            this.mediaSession.release();
        }
        this.mediaSession = null;

        MediaSessionCompat compat = this.mediaSessionCompat;
        if (compat != null) {
            compat.setActive(false);
            compat.release();
        }
        this.mediaSessionCompat = null;

        this.volumeProvider = null;
        instance = null;
        super.onDestroy();
    }

    /**
     * Builds the generic foreground notification: fixed text, a Pause button regardless of state,
     * and ongoing so it cannot be dismissed.
     */
    private Notification createBasicNotification() {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; FLAG_IMMUTABLE keeps the system from altering it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

        MediaSessionCompat sessionWrapper = this.mediaSessionCompat;
        // The token is null when this runs before the compat session exists, which leaves the
        // media style unbound.
        MediaSessionCompat.Token token = sessionWrapper != null
                ? sessionWrapper.getSessionToken()
                : null;
        warnIfNotificationWillBeDropped(token);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle("JellyTau");
        builder.setContentText("Playing");
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentIntent(contentIntent);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(token);
        // Indexes 0, 1 and 2 are the three actions added below in order, Previous, Pause and Next;
        // adding or reordering actions changes what the compact view shows.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        builder.setStyle(mediaStyle);

        // Each action sends a media-button intent for the given PlaybackStateCompat action rather
        // than calling this service directly.
        builder.addAction(android.R.drawable.ic_media_previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        builder.addAction(android.R.drawable.ic_media_pause, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));

        builder.addAction(android.R.drawable.ic_media_next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setOngoing(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return builder.build();
    }

    /**
     * Full refresh of the compat session and notification; returns before touching the cached
     * fields when the compat session is absent.
     */
    public final void updateMediaMetadata(String title, String artist, String album, long durationMs, long positionMs, boolean isPlaying) {
        MediaSessionCompat sessionWrapper = this.mediaSessionCompat;
        if (sessionWrapper == null) {
            return;
        }
        this.lastTitle = title;
        this.lastArtist = artist;
        this.lastIsPlaying = isPlaying;

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString("android.media.metadata.TITLE", title);
        metadataBuilder.putString("android.media.metadata.ARTIST", artist);
        metadataBuilder.putLong("android.media.metadata.DURATION", durationMs);

        // A null album leaves the key unset instead of storing null.
        if (album != null) {
            metadataBuilder.putString("android.media.metadata.ALBUM", album);
        }

        sessionWrapper.setMetadata(metadataBuilder.build());

        // Position and speed go out with the metadata so clients can show progress straight away.
        sessionWrapper.setPlaybackState(buildPlaybackState(isPlaying, positionMs));

        // Reattaches the remote provider after every metadata update while remote volume is on.
        if (this.isRemoteVolumeEnabled && this.volumeProvider != null) {
            sessionWrapper.setPlaybackToRemote(this.volumeProvider);
        }

        // Rebuilds the notification on each call, unlike updatePlaybackPosition.
        updateNotification(title, artist, isPlaying);
    }

    public final void updatePlaybackPosition(long positionMs, boolean isPlaying) {
        MediaSessionCompat sessionWrapper = this.mediaSessionCompat;
        if (sessionWrapper == null) {
            return;
        }
        // Rebuilds the notification only when playing flips; repeated ticks with isPlaying true
        // only refresh the session state.
        boolean stateChanged = isPlaying != this.lastIsPlaying;
        this.lastIsPlaying = isPlaying;

        sessionWrapper.setPlaybackState(buildPlaybackState(isPlaying, positionMs));

        if (stateChanged) {
            updateNotification(this.lastTitle, this.lastArtist, isPlaying);
        }
    }

    private void updateNotification(String title, String artist, boolean isPlaying) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

        MediaSessionCompat sessionWrapper = this.mediaSessionCompat;
        MediaSessionCompat.Token token = sessionWrapper != null
                ? sessionWrapper.getSessionToken()
                : null;

        warnIfNotificationWillBeDropped(token);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(artist);
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentIntent(contentIntent);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(token);
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        builder.setStyle(mediaStyle);

        builder.addAction(android.R.drawable.ic_media_previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        // Middle button follows the state: playing shows Pause sending ACTION_PAUSE, paused shows
        // Play sending ACTION_PLAY.
        int playPauseIcon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playPauseTitle = isPlaying ? "Pause" : "Play";
        long playPauseAction = isPlaying ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;
        builder.addAction(playPauseIcon, playPauseTitle, MediaButtonReceiver.buildMediaButtonPendingIntent(this, playPauseAction));

        builder.addAction(android.R.drawable.ic_media_next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // Ongoing only while playing, so a paused notification can be dismissed.
        builder.setOngoing(isPlaying);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Reposting under NOTIFICATION_ID replaces the foreground notification rather than adding
        // a second one.
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    private boolean hasPostNotificationsPermission() {
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        return checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    private void warnIfNotificationWillBeDropped(MediaSessionCompat.Token token) {
        // Only logs, and only when both the token is missing and the permission is denied.
        if (token == null && !hasPostNotificationsPermission()) {
            Log.e("JellyTauPlaybackService", "Posting a notification with NO MediaSession token while POST_NOTIFICATIONS is denied: it is not exempt and Android will drop it silently. Lockscreen/shade transport controls will be missing.");
        }
    }

    /**
     * Example: initialVolume 150 stores 100; flag and level are set even when the compat session
     * is absent and no provider gets created.
     */
    public final void enableRemoteVolume(int initialVolume) {
        Log.d("JellyTauPlaybackService", "Enabling remote volume control (volume=" + initialVolume + ")");
        this.isRemoteVolumeEnabled = true;
        this.remoteVolumeLevel = RangesKt.coerceIn(initialVolume, 0, 100);

        MediaSessionCompat sessionWrapper = this.mediaSessionCompat;
        if (sessionWrapper == null) {
            Log.w("JellyTauPlaybackService", "MediaSessionCompat not initialized");
            return;
        }

        final JellyTauPlaybackService self = this;
        // Absolute control with maximum 100, starting at the clamped level.
        this.volumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, this.remoteVolumeLevel) {
            @Override
            public void onAdjustVolume(int direction) {
                if (!self.isRemoteVolumeEnabled) {
                    return;
                }
                if (direction == -1) {
                    // Each press moves the level by 2 and clamps, e.g. 1 goes to 0; any direction
                    // other than -1 or 1 is ignored.
                    self.remoteVolumeLevel -= 2;
                    if (self.remoteVolumeLevel < 0) {
                        self.remoteVolumeLevel = 0;
                    }
                    Log.d("JellyTauPlaybackService", "Remote volume down to " + self.remoteVolumeLevel);
                    self.nativeOnRemoteVolumeChange("VolumeDown", self.remoteVolumeLevel);
                    // Updates the provider's shown level so the system volume UI matches.
                    setCurrentVolume(self.remoteVolumeLevel);
                } else if (direction == 1) {
                    self.remoteVolumeLevel += 2;
                    if (self.remoteVolumeLevel > 100) {
                        self.remoteVolumeLevel = 100;
                    }
                    Log.d("JellyTauPlaybackService", "Remote volume up to " + self.remoteVolumeLevel);
                    self.nativeOnRemoteVolumeChange("VolumeUp", self.remoteVolumeLevel);
                    setCurrentVolume(self.remoteVolumeLevel);
                }
            }

            @Override
            public void onSetVolumeTo(int volume) {
                if (!self.isRemoteVolumeEnabled) {
                    return;
                }
                // Clamps before reporting, e.g. 120 is sent as 100.
                self.remoteVolumeLevel = RangesKt.coerceIn(volume, 0, 100);
                Log.d("JellyTauPlaybackService", "Remote volume set to " + self.remoteVolumeLevel);
                self.nativeOnRemoteVolumeChange("SetVolume", self.remoteVolumeLevel);
            }
        };

        // Routes volume key presses to the provider instead of the local stream.
        sessionWrapper.setPlaybackToRemote(this.volumeProvider);

        // Playing state with unknown position; the action mask is set as given.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime()).setActions(54L).build();
        sessionWrapper.setPlaybackState(playbackState);

        Log.d("JellyTauPlaybackService", "Remote volume control enabled");
    }

    public final void disableRemoteVolume() {
        Log.d("JellyTauPlaybackService", "Disabling remote volume control");
        // Cleared before anything else so provider callbacks arriving during the switch are
        // ignored.
        this.isRemoteVolumeEnabled = false;

        MediaSessionCompat sessionWrapper = this.mediaSessionCompat;
        if (sessionWrapper == null) {
            Log.w("JellyTauPlaybackService", "MediaSessionCompat not initialized");
            return;
        }

        // Local playback on STREAM_MUSIC, so volume keys control local media volume again.
        sessionWrapper.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        // No state with speed 0, replacing the playing state set by enableRemoteVolume.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f, SystemClock.elapsedRealtime()).build();
        sessionWrapper.setPlaybackState(playbackState);

        // Provider dropped and level reset so the next enable starts from its own initial volume.
        this.volumeProvider = null;
        this.remoteVolumeLevel = 50;
        Log.d("JellyTauPlaybackService", "Remote volume control disabled");
    }

    public final void updateRemoteVolume(int volume) {
        // Clamps and updates the provider's shown level without calling native code; with no
        // provider only the stored level changes.
        this.remoteVolumeLevel = RangesKt.coerceIn(volume, 0, 100);
        VolumeProviderCompat vp = this.volumeProvider;
        if (vp != null) {
            vp.setCurrentVolume(this.remoteVolumeLevel);
        }
        Log.d("JellyTauPlaybackService", "Remote volume updated to " + this.remoteVolumeLevel);
    }

    public final void setHandoffBase(double seconds) {
        // The cast truncates toward zero, e.g. 12.3456 seconds becomes 12345 ms; a negative result
        // is stored as 0.
        long ms = (long) (seconds * 1000.0);
        this.handoffBaseMs = ms < 0 ? 0L : ms;
        Log.d("JellyTauPlaybackService", "Handoff base set to " + this.handoffBaseMs + "ms");
    }

    public final long getHandoffBaseMs() {
        return this.handoffBaseMs;
    }

    private PlaybackStateCompat buildPlaybackState(boolean isPlaying, long positionMs) {
        // With remote volume on, the session reports playing at speed 1 even when isPlaying is
        // false.
        boolean effectivelyPlaying = isPlaying || this.isRemoteVolumeEnabled;

        int state = effectivelyPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        float speed = effectivelyPlaying ? 1.0f : 0.0f;

        // The timestamp lets clients extrapolate the position from positionMs at the reported
        // speed.
        return new PlaybackStateCompat.Builder()
                .setState(state, positionMs, speed, SystemClock.elapsedRealtime())
                .setActions(383L)
                .build();
    }

    public static final class Companion {
        private Companion() {}

        public final JellyTauPlaybackService getInstance() {
            return JellyTauPlaybackService.instance;
        }
    }
}
