/*
 * Runs the player singleton under Robolectric. Before each test it registers codecs with the
 * shadow codec list, launches the main activity and initializes the player against it; afterwards
 * it destroys any started service and releases the player. Tests load WAV tones generated into a
 * temporary folder, advance the main looper, and check the native-call log and private fields read
 * by reflection. The static helpers wav, waitFor, idle, field and calls are shared with the
 * service test, which imports them.
 */
package com.velrilix.jellytau.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaFormat;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.velrilix.jellytau.AppStartTest;
import com.velrilix.jellytau.MainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The native core's part is played by the test: initialize, then calls on getInstance(). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private JellyTauPlayer player;
    private ServiceController<JellyTauPlaybackService> service;

    /**
     * Writes the low `bytes` bytes of v, least significant first, as the WAV header requires.
     * write(int) keeps only the low 8 bits, so 16 with 4 bytes becomes 10 00 00 00.
     */
    private static void le(DataOutputStream o, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) o.write(v >> (8 * i));
    }

    /** A mono 16-bit WAV tone of the given length. */
    static String wav(File f, int millis) throws IOException {
        // At 8000 Hz, 1000 ms gives 8000 samples and 16000 data bytes.
        int rate = 8000, samples = rate * millis / 1000;
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            // The RIFF size is 36 plus the data size. The 36 counts "WAVE", the 8-byte fmt header,
            // its 16-byte body and the 8-byte data header. Format 1 is PCM and channels is 1.
            o.writeBytes("RIFF"); le(o, 36 + samples * 2, 4); o.writeBytes("WAVEfmt "); le(o, 16, 4); le(o, 1, 2); le(o, 1, 2);
            // Byte rate is rate x 2 and block align is 2, because each frame holds one 16-bit
            // sample.
            le(o, rate, 4); le(o, rate * 2, 4); le(o, 2, 2); le(o, 16, 2); o.writeBytes("data"); le(o, samples * 2, 4);
            // A 440 Hz sine with peak amplitude 8000, within the 16-bit signed range.
            for (int i = 0; i < samples; i++) le(o, (int) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)), 2);
        }
        return Uri.fromFile(f).toString();
    }

    private static void decoder(String name, String mime, boolean encoder) {
        // Video codecs get a 1920x1080 format and a colour-format list, and audio codecs get a 48
        // kHz stereo format.
        boolean video = mime.startsWith("video/");
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(video ? MediaFormat.createVideoFormat(mime, 1920, 1080) : MediaFormat.createAudioFormat(mime, 48000, 2))
                .setIsEncoder(encoder);
        if (video) caps.setColorFormats(new int[] {21});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(caps.build()).build());
    }

    /** Runs the main looper until the condition holds, for up to thirty seconds; a timeout names the last native calls. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Each pass advances the main looper's clock by 10 ms, and the 1 ms sleep lets work on
        // other threads move ahead.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        List<String> all = AppStartTest.nativeCalls();
        // The condition is checked once more after the loop. A failure message shows up to the
        // last eight native calls, and Math.max covers logs shorter than eight.
        assertTrue("timed out after " + all.subList(Math.max(0, all.size() - 8), all.size()), condition.getAsBoolean());
    }

    static void idle() {
        // Runs only the tasks that are already due; the clock does not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of the target or of a class it extends (the player's effects, a session's state). */
    static Object field(Object target, String name) throws Exception {
        // Walks up the class chain to Object, so the first class declaring the name wins. A field
        // found nowhere ends in NoSuchFieldException.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static List<String> calls(String prefix) {
        return AppStartTest.nativeCalls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    @Before
    public void setUp() throws Exception {
        // Two AVC decoders, one HEVC encoder, and AAC and FLAC decoders. The codec report expects
        // "h264 aac,flac", so the encoder is left out and AVC is listed once.
        decoder("c2.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        decoder("c2.avc.decoder.low", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        decoder("c2.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true);
        decoder("c2.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        decoder("c2.flac.decoder", MediaFormat.MIMETYPE_AUDIO_FLAC, false);
        // The activity must exist first because the player is initialized with it.
        activity = AppStartTest.launch().get();
        JellyTauPlayer.initialize(activity);
        player = JellyTauPlayer.getInstance();
    }

    @After
    public void tearDown() {
        // service is set only by startService(), so other tests have nothing to destroy here.
        if (service != null) service.destroy();
        if (JellyTauPlayer.isInitialized()) JellyTauPlayer.getInstance().release();
        idle();
    }

    private ServiceController<JellyTauPlaybackService> startService() {
        return service = Robolectric.buildService(JellyTauPlaybackService.class).create().startCommand(0, 1);
    }

    private void load(String url, String id, String type, String subtitles, boolean resumable) {
        // Fixed title, artist and album, which the notification asserts read back.
        player.loadWithMetadata(url, id, "Song", "Artist", "Album", null, 1000, type, subtitles, resumable);
    }

    @Test
    public void initializeBuildsOnePlayerAndReportsCodecs() throws Exception {
        List<String> codecs = calls("nativeOnCodecsDetected");
        assertEquals(1, codecs.size());
        assertTrue(codecs.get(0), codecs.get(0).matches("nativeOnCodecsDetected h264 aac,flac \\d+"));
        // A second initialize keeps the same instance. Only after release and a drained looper
        // does initialize build a new one.
        JellyTauPlayer.initialize(activity);
        assertSame(player, JellyTauPlayer.getInstance());
        player.release();
        idle();
        assertFalse(JellyTauPlayer.isInitialized());
        JellyTauPlayer.initialize(activity);
        assertNotSame(player, JellyTauPlayer.getInstance());
    }

    @Test
    public void audioPlaysToTheEndWithPositionsAndNotification() throws Exception {
        // With a 600 s handoff base, position updates read 600 to 619.x s and the duration reads
        // 610.000 (600 + 10). nativeOnMediaLoaded still reports the bare 10.000.
        startService().get().setHandoffBase(600);
        // Cleared so the filtered calls come only from this load.
        ShadowLog.clear();
        // Long enough that position updates come while it plays: Robolectric plays faster than real time.
        load(wav(tmp.newFile("a.wav"), 10000), "item-1", "audio", "[]", false);
        waitFor(() -> !calls("nativeOnPlaybackEnded").isEmpty());
        assertEquals(List.of("nativeOnMediaLoaded 10.000"), calls("nativeOnMediaLoaded"));
        assertTrue(calls("nativeOnStateChanged").contains("nativeOnStateChanged playing item-1"));
        assertTrue(calls("nativeOnPositionUpdate").stream().anyMatch(c -> c.matches("nativeOnPositionUpdate 6[01]\\d\\.\\d+ 610\\.000")));
        // Draining the looper after the end must not log a second nativeOnPlaybackEnded.
        idle();
        assertEquals(1, calls("nativeOnPlaybackEnded").size());
        // Loading with metadata started the playback service through the application, apart from
        // the one this test built.
        assertEquals(JellyTauPlaybackService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void transportCalls() throws Exception {
        // Paused straight away so that duration and seeks can be checked at a steady position once
        // the player is ready.
        player.load(wav(tmp.newFile("t.wav"), 3000), "plain");
        player.pause();
        waitFor(() -> player.getExoPlayer().getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        // A 3000 ms file reports a duration of 3.0, and seek() and getPosition() also work in
        // seconds.
        assertEquals(3.0, player.getDuration(), 0.001);
        player.seek(1.5);
        idle();
        assertEquals(1.5, player.getPosition(), 0.001);
        player.setVolume(1.5f);
        player.setVolume(-1f);
        idle();
        // Volume is clamped to 0..1 before it is logged with two decimals: 1.5 logs 1.00 and -1
        // logs 0.00.
        assertEquals(List.of("nativeOnVolumeChanged 1.00 false", "nativeOnVolumeChanged 0.00 false"), calls("nativeOnVolumeChanged"));
        assertEquals(0f, player.getVolume(), 0f);
        player.play();
        waitFor(() -> calls("nativeOnStateChanged").contains("nativeOnStateChanged playing plain"));
        player.pause();
        waitFor(() -> calls("nativeOnStateChanged").contains("nativeOnStateChanged paused plain"));
        player.stop();
        idle();
        List<String> all = AppStartTest.nativeCalls();
        // stop() ends with an idle state and a null item id, and it leaves the player unloaded
        // with a duration of 0.
        assertEquals("nativeOnStateChanged idle null", all.get(all.size() - 1));
        assertFalse(player.isLoaded());
        assertEquals(0.0, player.getDuration(), 0);
        assertFalse(player.isPlayingVideo());
    }

    @Test
    public void subtitlesJsonStopsAtAnEntryWithoutUrl() throws Exception {
        String vtt = Uri.fromFile(tmp.newFile("en.vtt")).toString();
        // Parsing stops at the second entry, which has no url, so the third entry is dropped even
        // though it has one. The label falls back to the language.
        load(wav(tmp.newFile("s.wav"), 1000), "sub", "audio",
                "[{\"url\":\"" + vtt + "\",\"language\":\"en\"},{\"language\":\"fr\"},{\"url\":\"" + vtt + "\"}]", false);
        idle();
        List<MediaItem.SubtitleConfiguration> subs = player.getExoPlayer().getCurrentMediaItem().localConfiguration.subtitleConfigurations;
        assertEquals(1, subs.size());
        assertEquals("en", subs.get(0).language);
        assertEquals("en", subs.get(0).label);
        assertEquals("text/vtt", subs.get(0).mimeType);
    }

    private long retryDelay() throws Exception {
        // Asks the player's private retry policy what delay it gives a media-data IOException on
        // the second error.
        LoadErrorHandlingPolicy policy = (LoadErrorHandlingPolicy) field(player, "loadErrorHandlingPolicy");
        return policy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(
                new androidx.media3.exoplayer.source.LoadEventInfo(0, new androidx.media3.datasource.DataSpec(Uri.EMPTY), 0),
                new androidx.media3.exoplayer.source.MediaLoadData(C.DATA_TYPE_MEDIA), new IOException("reset"), 2));
    }

    @Test
    public void nonResumableStreamsAreNotRetriedInPlace() throws Exception {
        String url = wav(tmp.newFile("r.wav"), 1000);
        load(url, "live", "audio", "[]", false);
        idle();
        // C.TIME_UNSET tells the loader not to retry, so a non-resumable stream fails instead of
        // retrying in place.
        assertEquals(C.TIME_UNSET, retryDelay());
        load(url, "resumable", "audio", "[]", true);
        idle();
        // A resumable stream retries after 1000 ms at that error count.
        assertEquals(1000, retryDelay());
    }

    /** A device equalizer with five bands at 60, 230, 910, 3000 and 14000 Hz and levels of -1200..1200 mB. */
    @Implements(Equalizer.class)
    public static class BandedEqualizer extends ShadowEqualizer {
        private static final int[] CENTRES_HZ = {60, 230, 910, 3000, 14000};

        /**
         * Answers two parameter queries and passes everything else to the superclass. A 4-byte
         * PARAM_LEVEL_RANGE query returns two shorts, the minimum and maximum. An 8-byte
         * PARAM_CENTER_FREQ query, made of the id plus a band index, returns that band's centre in
         * milliHertz (Hz x 1000).
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // duplicate() leaves the caller's buffer position alone, and effect parameters are
            // read in native byte order.
            ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            if (p.remaining() == 4 && p.getInt(0) == Equalizer.PARAM_LEVEL_RANGE) {
                // rewind() makes the returned value readable from its first byte.
                return Optional.of(value.putShort((short) -1200).putShort((short) 1200).rewind());
            }
            if (p.remaining() == 8 && p.getInt(0) == Equalizer.PARAM_CENTER_FREQ) {
                return Optional.of(value.putInt(CENTRES_HZ[p.getInt(4)] * 1000).rewind());
            }
            return super.getDefaultParameter(parameter);
        }
    }

    @Test
    @Config(shadows = BandedEqualizer.class)
    public void audioSettingsDriveGaplessEqualizerAndLoudness() throws Exception {
        // The effects are bound to the audio session that the load brings.
        player.load(wav(tmp.newFile("e.wav"), 1000), "fx");
        player.pause();
        waitFor(() -> player.getExoPlayer().getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        // gaplessPlayback false makes the player pause at the end of each item. "loud" with
        // normalizeVolume sets a loudness target of 600.
        player.setAudioSettings("{\"gaplessPlayback\":false,\"equalizerEnabled\":true,"
                + "\"equalizerBands\":[1,2,3,4,5,6,7,8,9,30],\"normalizeVolume\":true,\"volumeLevel\":\"loud\"}");
        idle();
        assertTrue(player.getExoPlayer().getPauseAtEndOfMediaItems());
        Equalizer eq = (Equalizer) field(player, "equalizer");
        assertNotNull(eq);
        assertTrue(eq.getEnabled());
        // Nearest canonical centre (62, 250, 1000, 2000 on the tie with 4000, 16000 Hz), gain x 100, clamped to 1200.
        short[] levels = new short[eq.getNumberOfBands()];
        for (short band = 0; band < levels.length; band++) levels[band] = eq.getBandLevel(band);
        // For example, 230 Hz maps to 250 Hz, whose gain of 4 becomes 400 mB. 14000 Hz maps to
        // 16000 Hz, where a gain of 30 would be 3000 but is clamped to 1200.
        assertArrayEquals(new short[] {200, 400, 600, 700, 1200}, levels);
        LoudnessEnhancer loudness = (LoudnessEnhancer) field(player, "loudnessEnhancer");
        assertEquals(600f, loudness.getTargetGain(), 0f);

        // With gaplessPlayback absent, pause-at-end turns off again. The equalizer object is kept
        // but disabled, and "quiet" gives -600.
        player.setAudioSettings("{\"equalizerEnabled\":false,\"normalizeVolume\":true,\"volumeLevel\":\"quiet\"}");
        idle();
        assertFalse(player.getExoPlayer().getPauseAtEndOfMediaItems());
        assertFalse(eq.getEnabled());
        assertEquals(-600f, loudness.getTargetGain(), 0f);

        // A new audio session id causes a new loudness enhancer to be built, and it keeps the -600
        // target.
        player.getExoPlayer().setAudioSessionId(4242);
        idle();
        LoudnessEnhancer rebuilt = (LoudnessEnhancer) field(player, "loudnessEnhancer");
        assertNotSame(loudness, rebuilt);
        assertEquals(-600f, rebuilt.getTargetGain(), 0f);
    }

    @Test
    public void resampleBandsRules() {
        int[] centres = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
        float[] gains = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // 60 Hz is nearest 62 Hz, which has gain 1.
        assertEquals(1f, JellyTauPlayer.resampleBands(gains, centres, new int[] {60})[0], 0f);
        // 3000 Hz is as far from 2000 as from 4000, and the lower centre wins, giving 6.
        assertEquals(6f, JellyTauPlayer.resampleBands(gains, centres, new int[] {3000})[0], 0f);
        // With no gains, every target gets 0.
        assertEquals(0, JellyTauPlayer.resampleBands(new float[0], centres, new int[] {60, 230})[1], 0f);
        // With no source centres, 1000 Hz gets the first gain, 4.
        assertEquals(4f, JellyTauPlayer.resampleBands(new float[] {4, 5}, new int[0], new int[] {1000})[0], 0f);
        // 16000 Hz is nearest the tenth centre, but only two gains exist, so it gets the last one,
        // 5.
        assertEquals(5f, JellyTauPlayer.resampleBands(new float[] {4, 5}, centres, new int[] {16000})[0], 0f);
    }
}
