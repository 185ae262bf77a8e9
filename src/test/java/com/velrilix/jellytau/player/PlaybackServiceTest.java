/*
 * Builds the playback service through Robolectric's create and start lifecycle and checks what it
 * publishes. This covers the notification channel and foreground notification, the compat
 * session's state and metadata (read by reflection), and the Media3 session, whose player forwards
 * to the player singleton's ExoPlayer. Commands sent from a Media3 controller, from the session
 * player and from the compat callback are checked against the native-call log, filtered by prefix
 * with the PlayerTest helpers. Each test starts with no player left over and ends with the service
 * destroyed, the player released and the main looper drained.
 */
package com.velrilix.jellytau.player;

import static com.velrilix.jellytau.player.PlayerTest.calls;
import static com.velrilix.jellytau.player.PlayerTest.field;
import static com.velrilix.jellytau.player.PlayerTest.idle;
import static com.velrilix.jellytau.player.PlayerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.VolumeProviderCompat;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The playback service as Robolectric creates and starts it; the stand-in logs what reaches the native side. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private ServiceController<JellyTauPlaybackService> controller;
    private JellyTauPlaybackService service;
    private NotificationManager notifications;

    @Before
    public void start() {
        // A player left initialized by an earlier test is released first, so the service under
        // test builds its own player and session around it.
        if (JellyTauPlayer.isInitialized()) {
            JellyTauPlayer.getInstance().release();
            idle();
        }
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, which posts the
        // foreground notification.
        controller = Robolectric.buildService(JellyTauPlaybackService.class).create().startCommand(0, 1);
        service = controller.get();
        notifications = service.getSystemService(NotificationManager.class);
        // Cleared after start-up, so commands() and calls() see only what the test itself
        // triggers.
        ShadowLog.clear();
    }

    @After
    public void stop() {
        // A test that already destroyed the service leaves getInstance() null, which avoids a
        // second destroy.
        if (JellyTauPlaybackService.getInstance() != null) controller.destroy();
        if (JellyTauPlayer.isInitialized()) JellyTauPlayer.getInstance().release();
        idle();
    }

    private MediaSessionCompat compat() throws Exception {
        return (MediaSessionCompat) field(service, "mediaSessionCompat");
    }

    /** The compat session's insides, where the lock screen's callback and the published state live. */
    private Object compatImpl() throws Exception {
        return field(compat(), "mImpl");
    }

    private MediaSessionCompat.Callback compatCallback() throws Exception {
        // The impl's class is only known at runtime, so the method is looked up on it.
        // setAccessible lets invoke succeed even when that class is not public.
        Method m = compatImpl().getClass().getMethod("getCallback");
        m.setAccessible(true);
        return (MediaSessionCompat.Callback) m.invoke(compatImpl());
    }

    private PlaybackStateCompat state() throws Exception {
        return (PlaybackStateCompat) field(compatImpl(), "mPlaybackState");
    }

    private MediaMetadataCompat metadata() throws Exception {
        return (MediaMetadataCompat) field(compatImpl(), "mMetadata");
    }

    private Notification notification() {
        // The service posts under id 1, and the shadow returns the latest notification posted with
        // that id.
        return shadowOf(notifications).getNotification(1);
    }

    private static String[] actions(Notification n) {
        String[] titles = new String[n.actions.length];
        // Titles keep the action order, so index 1 is the play/pause toggle checked later.
        for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
        return titles;
    }

    /** A Media3 controller connected to the service's session, as a remote app's would be. */
    private MediaController media3() throws Exception {
        // Blocks on the connection future until the controller is connected to the service's
        // Media3 session.
        return new MediaController.Builder(service, service.onGetSession(null).getToken()).buildAsync().get();
    }

    private Player sessionPlayer() {
        return service.onGetSession(null).getPlayer();
    }

    @Test
    public void startPostsChannelNotificationAndSessions() throws Exception {
        NotificationChannel channel = notifications.getNotificationChannel("playback_channel");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals("Media playback controls", channel.getDescription());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("JellyTau", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing", n.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(new String[] {"Previous", "Pause", "Next"}, actions(n));
        // All three actions appear in the compact view.
        assertArrayEquals(new int[] {0, 1, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        // The notification carries the compat session's framework token, which ties the system's
        // media controls to that session.
        assertEquals(compat().getSessionToken().getToken(), n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals("playback_channel", n.getChannelId());
        assertTrue(JellyTauPlayer.isInitialized());
        assertTrue(sessionPlayer() instanceof ForwardingPlayer);
        // The session's player wraps the singleton's ExoPlayer, so commands pass through the
        // forwarding layer before they reach it.
        assertSame(JellyTauPlayer.getInstance().getExoPlayer(), ((ForwardingPlayer) sessionPlayer()).getWrappedPlayer());
        assertTrue(compat().isActive());
        assertNotNull(compatCallback());
    }

    @Test
    public void transportCommandsReachTheNativeSide() throws Exception {
        MediaController media3 = media3();
        media3.play();
        media3.pause();
        // Controller commands arrive on the main looper, so it must run before the log is read.
        idle();
        Player player = sessionPlayer();
        // Milliseconds in, seconds out: 90500 is logged as seek:90.5.
        player.seekTo(90500);
        service.setHandoffBase(120);
        // With a handoff base of 120 s, seekTo(5000) is logged as 125.0, which is 120 + 5.
        // seekForward and seekBack then log 135.0 and 115.0, 10 s on either side of that.
        player.seekTo(5000);
        player.seekForward();
        player.seekBack();
        service.setHandoffBase(2);
        // With the base at 2 s, this seekBack logs seek:0.0 rather than a negative time.
        player.seekBack();
        player.seekToNext();
        player.seekToPrevious();
        player.seekToDefaultPosition();
        player.stop();
        // seekToDefaultPosition adds no entry: seek:0.0 comes from the seekBack, because it sits
        // before "next".
        assertEquals(List.of("play", "pause", "seek:90.5", "seek:125.0", "seek:135.0", "seek:115.0", "seek:0.0", "next", "previous", "stop"),
                commands());

        // Cleared so the second list holds only the lock-screen callback's commands.
        ShadowLog.clear();
        MediaSessionCompat.Callback lockScreen = compatCallback();
        lockScreen.onPlay();
        lockScreen.onPause();
        lockScreen.onSkipToNext();
        lockScreen.onSkipToPrevious();
        lockScreen.onStop();
        // Logged as 42.25 with no handoff base added, although the base is still 2 s.
        lockScreen.onSeekTo(42250);
        // On this callback, rewind maps to "previous" and fast forward maps to "next".
        lockScreen.onRewind();
        lockScreen.onFastForward();
        assertEquals(List.of("play", "pause", "next", "previous", "stop", "seek:42.25", "previous", "next"), commands());

        // Start index 1 at 5000 ms. The items reach the real ExoPlayer only after the looper runs.
        media3.setMediaItems(List.of(MediaItem.fromUri("file:///a.wav"), MediaItem.fromUri("file:///b.wav")), 1, 5000);
        idle();
        Player exo = JellyTauPlayer.getInstance().getExoPlayer();
        assertEquals(2, exo.getMediaItemCount());
        assertEquals(1, exo.getCurrentMediaItemIndex());
        media3.release();
    }

    private static List<String> commands() {
        // Removes the "nativeOnMediaCommand " prefix, which leaves just the command and its
        // argument.
        return calls("nativeOnMediaCommand").stream().map(c -> c.substring("nativeOnMediaCommand ".length())).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void taskRemovedStopsUnlessPlayingAnItem() {
        Player exo = JellyTauPlayer.getInstance().getExoPlayer();
        exo.setMediaItem(MediaItem.fromUri("file:///a.wav"));
        exo.setPlayWhenReady(true);
        // The service keeps running while an item is set and playWhenReady is true. Once playback
        // is no longer wanted, removing the task makes the service stop itself.
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());
        exo.setPlayWhenReady(false);
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void metadataAndPositionUpdateTheSessionAndNotification() throws Exception {
        // The asserts show the argument order: title, artist, album (null here), duration 200000
        // ms, position 1000 ms, and playing.
        service.updateMediaMetadata("Song", "Artist", null, 200000, 1000, true);
        assertEquals("Song", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Artist", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // A null album leaves the key out altogether rather than storing an empty value.
        assertFalse(metadata().containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(200000, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(1.0f, state().getPlaybackSpeed(), 0f);
        assertEquals(1000, state().getPosition());
        assertEquals(383L, state().getActions());
        Notification playing = notification();
        assertEquals("Song", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", actions(playing)[1]);

        service.updatePlaybackPosition(2000, true);
        assertEquals(2000, state().getPosition());
        // A position-only update while still playing does not repost the notification, so the
        // object is the same. Pausing does repost it, with Play in place of Pause.
        assertSame(playing, notification());
        service.updatePlaybackPosition(2500, false);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        // A paused state reports speed 0, which stops clients from advancing the position on their
        // own.
        assertEquals(0f, state().getPlaybackSpeed(), 0f);
        assertNotSame(playing, notification());
        assertEquals("Song", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play", actions(notification())[1]);

        // This call passes playing as false. The album now appears, and the notification text
        // follows the new artist.
        service.updateMediaMetadata("Other", "Band", "Album", 1000, 0, false);
        assertEquals("Album", metadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals("Band", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void remoteVolume() throws Exception {
        // A requested 150 is clamped to the maximum of 100. Enabling remote volume also forces the
        // state to playing.
        service.enableRemoteVolume(150);
        VolumeProviderCompat provider = (VolumeProviderCompat) field(service, "volumeProvider");
        assertEquals(100, provider.getCurrentVolume());
        assertEquals(100, provider.getMaxVolume());
        assertEquals(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, provider.getVolumeControl());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        provider.onAdjustVolume(1);
        provider.onAdjustVolume(-1);
        provider.onAdjustVolume(-1);
        provider.onAdjustVolume(0);
        // Log trace: up from 100 stays at 100, down gives 98, then 96 (steps of 2), an adjustment
        // of 0 logs nothing, and setting -20 is clamped to 0.
        provider.onSetVolumeTo(-20);
        assertEquals(List.of("nativeOnRemoteVolumeChange VolumeUp 100", "nativeOnRemoteVolumeChange VolumeDown 98",
                "nativeOnRemoteVolumeChange VolumeDown 96", "nativeOnRemoteVolumeChange SetVolume 0"), calls("nativeOnRemoteVolumeChange"));
        // Only moves the provider's displayed level. It adds no native call, as the count of 4
        // below confirms.
        service.updateRemoteVolume(37);
        assertEquals(37, provider.getCurrentVolume());
        // While remote volume is on, the session reports playing whatever the player says.
        service.updatePlaybackPosition(0, false);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());

        service.disableRemoteVolume();
        assertNull(field(service, "volumeProvider"));
        // Disabling drops the provider, resets the stored level to 50 and clears the state to
        // STATE_NONE.
        assertEquals(50, field(service, "remoteVolumeLevel"));
        assertEquals(PlaybackStateCompat.STATE_NONE, state().getState());
        // The detached provider no longer forwards anything, so the call count stays at 4.
        provider.onAdjustVolume(1);
        assertEquals(4, calls("nativeOnRemoteVolumeChange").size());
    }

    @Test
    public void handoffBaseIsWholeMillisecondsAndNeverNegative() {
        service.setHandoffBase(12.3456);
        // Seconds become whole milliseconds by truncation: 12.3456 s is 12345.6 ms, which becomes
        // 12345.
        assertEquals(12345, service.getHandoffBaseMs());
        service.setHandoffBase(-3);
        // A negative base is clamped to 0.
        assertEquals(0, service.getHandoffBaseMs());
    }

    @Test
    public void destroyReleasesBothSessions() throws Exception {
        MediaSessionCompat compat = compat();
        MediaController media3 = media3();
        assertTrue(media3.isConnected());
        // Destroying the service disconnects the Media3 controller, deactivates the compat session
        // and clears the static instance.
        controller.destroy();
        idle();
        assertFalse(media3.isConnected());
        assertFalse(compat.isActive());
        assertNull(JellyTauPlaybackService.getInstance());
    }
}
