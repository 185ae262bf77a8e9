/*
 * Robolectric tests that drive the singleton JellyTauPlayer inside a launched MainActivity and
 * check audio focus, the native video surface, picture-in-picture and track selection. Before each
 * test, setup launches the activity, initializes the player with it and gets the shadowed
 * AudioManager. After each test, teardown releases the player and drains the main looper. The
 * helpers load a generated WAV under a media type, wait for the READY state, read the focus
 * listener, and fake video-size events through the ExoPlayer's own listener set. Most checks read
 * ExoPlayer state after idle() has run the main-looper work the player posts.
 */
package com.velrilix.jellytau.player;

import static com.velrilix.jellytau.player.PlayerTest.field;
import static com.velrilix.jellytau.player.PlayerTest.idle;
import static com.velrilix.jellytau.player.PlayerTest.waitFor;
import static com.velrilix.jellytau.player.PlayerTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.ListenerSet;

import com.velrilix.jellytau.AppStartTest;
import com.velrilix.jellytau.MainActivity;
import com.velrilix.jellytau.VideoOverlayManager;

import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's video path: audio focus, the surface beneath the WebView, tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlayerVideoTest {
    /**
     * Each test gets fresh files that are deleted afterwards, so the WAV and VTT files never clash
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private JellyTauPlayer player;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        // The activity must exist first because initialize takes it as its argument.
        activity = AppStartTest.launch().get();
        JellyTauPlayer.initialize(activity);
        player = JellyTauPlayer.getInstance();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        // idle() after release runs any callbacks still posted, so they cannot reach the next
        // test's player.
        player.release();
        idle();
    }

    private void load(String type, String subtitles) throws Exception {
        // Every call writes a new temporary WAV, so repeated loads in one test use distinct files.
        // The type string fills two argument slots, and subtitles is a JSON array of {url,
        // language} objects.
        player.loadWithMetadata(wav(tmp.newFile(), 10000), type, "Film", null, null, null, 1000, type, subtitles, false);
    }

    private void ready() throws Exception {
        // Polls until the ExoPlayer reports READY, since preparation finishes asynchronously.
        waitFor(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // Reads the listener of the most recent focus request, so a test captures it once before a
        // later play() or load can issue a new request.
        return shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    }

    @Test
    public void videoWaitsForAudioFocusAndFollowsIt() throws Exception {
        // A DELAYED response means playback must not start until a GAIN arrives, which the
        // assertions on the next lines check.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        load("video", "[]");
        ready();
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.getExoPlayer().getPlayWhenReady());

        // Ducking keeps playback running but drops volume to 0.3. The following GAIN restores it
        // to 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, player.getVolume(), 0f);
        assertTrue(player.getExoPlayer().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The pause from a transient loss is applied only after the posted work runs.
        idle();
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse("a GAIN after a loss does not resume", player.getExoPlayer().getPlayWhenReady());

        // After a permanent loss, a FAILED request keeps play() paused, and only a GRANTED request
        // starts it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        player.play();
        idle();
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        player.play();
        idle();
        assertTrue(player.getExoPlayer().getPlayWhenReady());

        // The request held while video plays must be the same object that is abandoned when audio
        // is loaded, hence assertSame.
        AudioFocusRequest held = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        load("audio", "[]");
        idle();
        assertSame(held, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    /** Reports a video size through the ExoPlayer's listeners, as its renderer does. */
    @SuppressWarnings("unchecked")
    private void videoSize(int width, int height, float pixelRatio) throws Exception {
        // The arguments are width, height, unapplied rotation 0 and pixel width-to-height ratio.
        VideoSize size = new VideoSize(width, height, 0, pixelRatio);
        ((ListenerSet<Player.Listener>) field(player.getExoPlayer(), "listeners"))
                .sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED, listener -> listener.onVideoSizeChanged(size));
        idle();
    }

    @Test
    public void videoSurfaceSitsBeneathTheContentAndIsLetterboxed() throws Exception {
        // The returned id is the surface view's hashCode, and it stays the same on a repeated
        // call.
        int id = player.getOrCreateSurfaceView();
        assertEquals(id, player.getOrCreateSurfaceView());
        load("video", "[]");
        // The surface is attached to the content view only after loading, so the test polls for a
        // parent.
        waitFor(() -> player.getSurfaceView() != null && player.getSurfaceView().getParent() != null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Index 0 places the surface below the WebView in the content view's drawing order.
        assertSame(player.getSurfaceView(), content.getChildAt(0));
        assertEquals(id, player.getSurfaceView().hashCode());
        assertTrue(VideoOverlayManager.INSTANCE.isVideoSurfaceAttached());

        int width = content.getWidth(), height = content.getHeight();
        assertTrue(width > 0 && height > 0);
        // Non-square pixels twice as wide as tall make the video four times the content's shape.
        videoSize(width * 2, height, 2f);
        // Display aspect is 2w·2/h = 4w/h, wider than the content's w/h, so the surface fills the
        // width and its height becomes h/4 with integer division.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getSurfaceView().getLayoutParams();
        assertEquals(Gravity.CENTER, lp.gravity);
        assertEquals(width, lp.width);
        assertEquals(height / 4, lp.height);
        // Aspect w/(2h) is narrower than the content, so the surface fills the height and its
        // width is w/2.
        videoSize(width, height * 2, 1f);
        lp = (FrameLayout.LayoutParams) player.getSurfaceView().getLayoutParams();
        assertEquals(width / 2, lp.width);
        assertEquals(height, lp.height);

        // In picture-in-picture the WebView gives way to the native video, and comes back after.
        View webView = activity.webView;
        // Entering picture-in-picture hides the WebView without pausing playback.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(player.getExoPlayer().getPlayWhenReady());
        // setPackage makes the broadcast explicit to this app. The control with type 2 pauses
        // playback, as the following assertion shows.
        activity.sendBroadcast(new Intent("com.velrilix.jellytau.PIP_MEDIA_CONTROL").putExtra("control_type", 2)
                .setPackage(activity.getPackageName()));
        idle();
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Switching to audio detaches the surface, clears the player's reference and leaves no
        // TextureView first in the content view.
        load("audio", "[]");
        idle();
        assertFalse(VideoOverlayManager.INSTANCE.isVideoSurfaceAttached());
        assertNull(player.getSurfaceView());
        assertFalse(content.getChildAt(0) instanceof android.view.TextureView);
    }

    /**
     * The parameters are read fresh on each call, so every assertion sees the latest selection.
     */
    private TrackSelectionParameters params() {
        return player.getExoPlayer().getTrackSelectionParameters();
    }

    @Test
    public void audioAndSubtitleTracks() throws Exception {
        java.io.File vtt = tmp.newFile("en.vtt");
        try (FileWriter w = new FileWriter(vtt)) {
            // A single cue from 0 to 0.9 seconds is enough to produce one text track.
            w.write("WEBVTT\n\n00:00.000 --> 00:00.900\nHello\n");
        }
        // A video whose audio is switched off gets its first supported audio track back.
        player.getExoPlayer().setTrackSelectionParameters(params().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        load("video", "[{\"url\":\"" + Uri.fromFile(vtt) + "\",\"language\":\"en\"}]");
        player.pause();
        ready();
        idle();
        assertFalse(params().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        Tracks.Group audioGroup = player.getExoPlayer().getCurrentTracks().getGroups().stream()
                .filter(g -> g.getType() == C.TRACK_TYPE_AUDIO).findFirst().get();
        // The re-enabled audio is pinned by an override on its group.
        assertTrue(params().overrides.containsKey(audioGroup.getMediaTrackGroup()));

        // Index 5 is past this item's audio tracks, and the existing override stays. Index -1
        // disables text.
        player.setAudioTrack(5);
        player.setSubtitleTrack(-1);
        idle();
        assertTrue(params().overrides.containsKey(audioGroup.getMediaTrackGroup()));
        assertTrue(params().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // Index 0 re-enables text and adds an override on a text group.
        player.setSubtitleTrack(0);
        idle();
        assertFalse(params().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertTrue(params().overrides.keySet().stream().anyMatch(g -> g.type == C.TRACK_TYPE_TEXT));
        player.setAudioTrack(0);
        idle();
        // Selecting audio index 0 puts track 0 first in the override's indices.
        assertEquals(0, (int) params().overrides.get(audioGroup.getMediaTrackGroup()).trackIndices.get(0));
    }
}
