/*
 * Wraps one ExoPlayer, kept as a singleton in the companion, that native code drives through load,
 * transport, track and settings calls, and that reports state, position, errors and end of
 * playback back through native callbacks. Load, transport, seek, volume, track and settings calls
 * post their work to the main looper, either as lambdas or as PlayerActionRunner objects with a
 * numbered kind that the companion functions' comments tie to playPlayer, pausePlayer, stopPlayer,
 * releasePlayer and fitSurface. The player listener turns ExoPlayer events into those callbacks,
 * starts and stops a periodic position poller, refreshes the playback service notification and
 * rebuilds audio effects when the session changes. Video items also get a TextureView surface, an
 * Activity attachment and manually requested audio focus, while audio items leave focus to
 * ExoPlayer. Each load rewrites the media fields that the listener, the poller and the
 * notification updates read afterwards.
 */
package com.velrilix.jellytau.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.velrilix.jellytau.ApiCompat
import com.velrilix.jellytau.ScreenWakeManager
import com.velrilix.jellytau.VideoOverlayManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kotlin wrapper around ExoPlayer providing a JNI-friendly API
 */
class JellyTauPlayer(val appContext: Context) {

    /**
     * Chosen per load from the mediaType string; VIDEO switches on the surface, manual audio
     * focus, screen wake and the missing-audio-track fallback.
     */
    enum class MediaType {
        AUDIO,
        VIDEO
    }

    /**
     * Assigned once in init and released by releasePlayer; after that the instance must not be
     * used again.
     */
    val exoPlayer: ExoPlayer
    /**
     * Every posted action runs here, so track, focus and effect state is only touched from the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lazy so the system service is only looked up when focus, stream volume or logging first
     * needs it.
     */
    private val audioManager: AudioManager by lazy {
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /** Bookkeeping for the media currently loading/loaded — see [StreamRetryDecision]. */
    private val streamRetry = StreamRetryDecision()

    /**
     * Declines the player's own in-place retry for streams that cannot be
     * resumed, so the backend can re-open them instead.
     */
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy = object : DefaultLoadErrorHandlingPolicy() {
        // Consulted by ExoPlayer for each load error to decide whether and when to retry in place.
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // streamRetry.playerMayRetry reflects the flag last passed to streamRetry.onLoad by
            // loadWithMetadata.
            if (!streamRetry.playerMayRetry) {
                Log.w(
                    TAG,
                    "Load error on a stream that cannot be resumed in place — declining the player's retry so the backend can re-open it: ${loadErrorInfo.exception}"
                )
                // Returning C.TIME_UNSET tells ExoPlayer not to retry, so the error surfaces
                // through onPlayerError instead.
                return C.TIME_UNSET
            }
            // Resumable streams keep the default retry behaviour and delays.
            return super.getRetryDelayMsFor(loadErrorInfo)
        }
    }

    /**
     * Sent with every state callback; cleared to null by stopPlayer so the "idle" report carries
     * no id.
     */
    private var currentMediaId: String? = null
    /**
     * Wraps the current SurfaceTexture; replaced when a new texture becomes available and released
     * when it is destroyed.
     */
    private var videoSurface: Surface? = null
    /**
     * Created on the first video load and reused until clearVideoSurface sets it back to null.
     */
    private var videoView: TextureView? = null
    /**
     * Display width after applying the pixel aspect ratio, not the stored pixel count; both stay 0
     * until the first size report, which makes fitSurface skip resizing.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    // Audio focus management
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Only tracks focus this class requested itself for video; audio items leave it untouched
     * because ExoPlayer manages their focus.
     */
    private var hasAudioFocus = false
    // The legacy API matches an abandon to its request by listener, so both use this one.
    private val legacyFocusListener = AudioFocusRouter(0)
    /**
     * True while a play() is waiting on a DELAYED audio-focus grant
     * ([requestAudioFocus] returned false). The focus-change listener
     * resumes the held playback on GAIN.
     */
    private var pendingPlayOnFocusGain = false

    // Weak reference to current Activity for surface attachment
    private var currentActivity: WeakReference<Activity>? = null

    // Coroutine scope for async operations
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Null whenever the poller is not running; startPositionUpdates cancels any previous job first
     * so at most one poller runs.
     */
    private var positionUpdateJob: Job? = null

    // State
    private var currentTitle = ""
    private var currentArtist = ""
    private var currentAlbum: String? = null
    /**
     * Duration passed in by the caller in milliseconds; this, not the player's own duration, is
     * what the notification shows.
     */
    private var currentDurationMs: Long = 0
    private var currentArtworkUrl: String? = null
    private var currentArtworkBitmap: Bitmap? = null
    /**
     * Reset to AUDIO by stopPlayer, so a stop always ends video-specific handling until the next
     * video load.
     */
    private var currentMediaType = MediaType.AUDIO

    // Effects and guards
    private var equalizer: Equalizer? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Kept so effects can be rebuilt on a new audio session; stays null until the first
     * setAudioSettings, so no effects are applied before it.
     */
    private var lastAudioSettings: JSONObject? = null
    /**
     * Reset by each load so the ended callback fires at most once per item even if STATE_ENDED is
     * entered repeatedly.
     */
    private var endedNotified = false

    /**
     * Builds the player with music attributes and focus handling on; loadWithMetadata later
     * overrides both per item.
     */
    init {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Load errors go through [loadErrorHandlingPolicy] so non-resumable
        // streams are not retried in place.
        val mediaSourceFactory = DefaultMediaSourceFactory(appContext)
            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)

        // setHandleAudioBecomingNoisy(true) makes ExoPlayer pause itself when output switches away
        // from headphones.
        exoPlayer = ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // All native callbacks except position and volume originate in this listener.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val stateString = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }

                Log.d(TAG, "▶ State: $stateString | playWhenReady=${exoPlayer.playWhenReady} | isPlaying=${exoPlayer.isPlaying}")

                when (playbackState) {
                    Player.STATE_IDLE -> {
                        Log.d(TAG, "▶ Player idle")
                    }

                    Player.STATE_BUFFERING -> {
                        Log.d(TAG, "▶ Buffering...")
                        // Buffering progress is not tracked, so 0 is always sent as the
                        // percentage.
                        nativeOnBuffering(0)
                    }

                    // READY is entered again after each rebuffer or seek, so the loaded and state
                    // callbacks can fire many times per item.
                    Player.STATE_READY -> {
                        val duration = getDuration()
                        Log.d(TAG, "▶ Media ready! Duration: $duration seconds")
                        // getDuration reports 0.0 while the player does not yet know the duration.
                        nativeOnMediaLoaded(duration)
                        val isPlaying = exoPlayer.isPlaying
                        val stateStr = if (isPlaying) "playing" else "paused"
                        nativeOnStateChanged(stateStr, currentMediaId)
                        // Update notification with correct play/pause state
                        updatePlaybackServiceNotification(isPlaying)
                    }

                    Player.STATE_ENDED -> {
                        Log.d(TAG, "▶ Playback ended")
                        stopPositionUpdates()
                        // Guard: only notify once
                        if (!endedNotified) {
                            endedNotified = true
                            nativeOnPlaybackEnded()
                        } else {
                            Log.d(TAG, "▶ Playback ended already notified - ignoring")
                        }
                    }
                }
            }

            // Playback errors are only reported, never retried here; retries depend on
            // loadErrorHandlingPolicy.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "▶▶▶ PLAYER ERROR: ${error.errorCodeName}", error)
                Log.e(TAG, "  Error code: ${error.errorCode}")
                Log.e(TAG, "  Error message: ${error.message}")

                // Send specific error message to Rust for better debugging
                val errorMsg = error.message ?: "Unknown playback error"
                // Only ERROR_CODE_UNSPECIFIED counts as non-specific, so any categorized error is
                // flagged as specific.
                val isSpecificError = error.errorCode != PlaybackException.ERROR_CODE_UNSPECIFIED
                nativeOnError(errorMsg, isSpecificError)
            }
            
            // Only logs; positions are never corrected here.
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Only log large backward jumps, not tiny jiggles
                val positionDelta = newPosition.positionMs - oldPosition.positionMs
                val discontinuityMsg =
                    "▶ Position discontinuity: ${oldPosition.positionMs}ms -> ${newPosition.positionMs}ms (reason=$reason)"
                when {
                    // Position changes the player made on its own are logged as warnings
                    reason == Player.DISCONTINUITY_REASON_INTERNAL ->
                        Log.w(TAG, "$discontinuityMsg — player-initiated")

                    // Example: a jump from 30000 ms to 5000 ms gives a delta of -25000 and is
                    // logged, while 10000 ms to 9500 ms gives -500 and is not; forward jumps are
                    // never logged here.
                    positionDelta < -1000 -> Log.d(TAG, discontinuityMsg)
                }
            }
            
            override fun onVolumeChanged(volume: Float) {
                Log.d(TAG, "▶ Volume: $volume")
            }

            // Drives the poller, the notification and the screen wake state from the player's
            // actual playing state rather than from requested commands.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.d(TAG, "▶▶▶ IS PLAYING CHANGED: $isPlaying")
                // Send detailed playing/paused state to the UI - this is the source of truth
                val isPlayingState = if (isPlaying) "playing" else "paused"
                nativeOnStateChanged(isPlayingState, currentMediaId)
                // Keep the screen awake only while a video is actually on screen and
                // playing — see [ScreenWakeManager].
                ScreenWakeManager.setWakeState(isPlaying, currentMediaType == MediaType.VIDEO)

                // Start/stop position updates
                if (isPlaying) {
                    startPositionUpdates()
                } else {
                    stopPositionUpdates()
                }

                // Update notification with play/pause state
                updatePlaybackServiceNotification(isPlaying)
            }

            // Effects are bound to a session id, so the old ones are released and the saved
            // settings reapplied to the new session.
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                Log.d(TAG, "▶▶▶ AUDIO SESSION ID CHANGED: $audioSessionId")
                releaseAudioEffects()
                // With no saved settings yet, the new session simply runs without effects.
                lastAudioSettings?.let { applyAudioEffects(it) }
            }

            override fun onRenderedFirstFrame() {
                Log.d(TAG, "▶▶▶ FIRST VIDEO FRAME RENDERED!")
            }

            // Stores the size for fitSurface and schedules a refit on the main looper.
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.d(
                    TAG,
                    "▶ Video size: ${videoSize.width}x${videoSize.height} par=${videoSize.pixelWidthHeightRatio}"
                )
                // Example: 720x480 with a pixel ratio of 1.2 is stored as 864x480, so letterboxing
                // uses the shape the picture is shown at.
                videoWidth = (videoSize.width * videoSize.pixelWidthHeightRatio).toInt()
                videoHeight = videoSize.height

                fitSurfaceToScreen()
            }

            // Logs the available tracks and, for video only, forces a supported audio track when
            // the selector chose none.
            override fun onTracksChanged(tracks: Tracks) {
                Log.d(TAG, "▶▶▶ TRACKS CHANGED")

                val audioTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                val videoTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }

                // Set if any track of any audio group is selected, so the fallback only runs when
                // no audio plays at all.
                var anyAudioTrackSelected = false

                Log.d(TAG, "  Audio tracks: ${audioTracks.size}")
                audioTracks.forEach { group ->
                    Log.d(TAG, "    Audio group: ${group.length} tracks, selected=${group.isSelected}")
                    for (i in 0 until group.length) {
                        val format = group.getTrackFormat(i)
                        val isSelected = group.isTrackSelected(i)
                        if (isSelected) anyAudioTrackSelected = true
                        Log.d(
                            TAG,
                            "      Track $i: ${format.sampleMimeType}, ${format.sampleRate}Hz, ${format.channelCount}ch, selected=$isSelected"
                        )
                    }
                }

                Log.d(TAG, "  Video tracks: ${videoTracks.size}")
                videoTracks.forEach { group ->
                    Log.d(TAG, "    Video group: ${group.length} tracks, selected=${group.isSelected}")
                }

                // Fallback: if no audio is selected but tracks exist, auto-select the first
                // SUPPORTED audio track.
                if (!anyAudioTrackSelected && audioTracks.isNotEmpty() && currentMediaType == MediaType.VIDEO) {
                    Log.w(TAG, "⚠️  NO AUDIO TRACK SELECTED! Looking for a supported audio track...")
                    // Without a track selector the fallback is skipped; the return leaves the
                    // whole callback.
                    val trackSelector = exoPlayer.trackSelector ?: return
                    try {
                        // Walks groups and tracks in order and takes the first track the device
                        // reports as supported, whatever its language or channel count.
                        val pick = audioTracks
                            .flatMap { group ->
                                (0 until group.length).mapNotNull { index ->
                                    if (group.isTrackSupported(index)) group to index else null
                                }
                            }
                            .firstOrNull()
                        // All audio tracks unsupported: the item keeps playing without sound and
                        // only the error is logged.
                        if (pick == null) {
                            // Nothing here is decodable.
                            Log.e(
                                TAG,
                                "✗ No supported audio track in ${audioTracks.size} group(s) - device cannot decode any of them, expected a transcode"
                            )
                            return
                        }
                        val (group, index) = pick
                        val format = group.getTrackFormat(index)
                        val trackSelectionOverride =
                            TrackSelectionOverride(group.mediaTrackGroup, index)
                        // Re-enables the audio type and drops earlier audio overrides so the new
                        // override is the only one; the next tracks change then sees a selected
                        // track and skips this branch.
                        val params = trackSelector.parameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                            .addOverride(trackSelectionOverride)
                            .build()
                        trackSelector.setParameters(params)
                        Log.d(TAG, "✓ Auto-selected supported audio track $index (${format.sampleMimeType}, ${format.channelCount}ch)")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to auto-select audio track", e)
                    }
                }
            }
        })
    }

    /**
     * Release audio focus. Safe to call multiple times.
     */
    private fun abandonAudioFocus() {
        // Always clears the focus flags and any held play intent, even when no request is
        // outstanding.
        Log.d(TAG, "Abandoning audio focus")
        pendingPlayOnFocusGain = false
        hasAudioFocus = false

        // Android O and newer match the abandon by request object; older versions match it by the
        // shared legacy listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { request ->
                val result = audioManager.abandonAudioFocusRequest(request)
                Log.d(TAG, "Audio focus abandoned: result=$result")
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(legacyFocusListener)
        }
        // Cleared so a later requestAudioFocus builds a fresh request and a repeated abandon does
        // nothing on O and newer.
        audioFocusRequest = null
    }

    /**
     * Route the user's saved audio settings onto the live session — single
     * home for the equalizer/normalization effects. Equalizer band values
     * arrive on the canonical band grid and are resampled to whatever band
     * grid this device's effect reports.
     * Entirely best-effort: effects are device-optional and failure here
     * must never touch playback.
     */
    private fun applyAudioEffects(settings: JSONObject) {
        // The session id is fixed by ExoPlayer; effects can only attach once it is set.
        val sessionId = exoPlayer.audioSessionId
        // Settings stay in lastAudioSettings and are applied when onAudioSessionIdChanged reports
        // a real session.
        if (sessionId == C.AUDIO_SESSION_ID_UNSET) return

        // Each effect is tried separately so a device lacking one still gets the other.
        try {
            applyEqualizer(sessionId, settings)
        } catch (e: Exception) {
            Log.e(TAG, "Equalizer unavailable on this device", e)
        }

        try {
            applyNormalization(sessionId, settings)
        } catch (e: Exception) {
            Log.e(TAG, "LoudnessEnhancer unavailable on this device", e)
        }
    }

    private fun applyEqualizer(sessionId: Int, settings: JSONObject) {
        // A missing or false flag disables an existing equalizer but keeps the object for reuse.
        if (!settings.optBoolean("equalizerEnabled", false)) {
            equalizer?.let { it.enabled = false }
            return
        }

        // Created on first use for the current session and reused until releaseAudioEffects; the
        // constructor throws on devices without the effect, which applyAudioEffects catches.
        val effect = equalizer ?: Equalizer(EFFECT_PRIORITY, sessionId).also { equalizer = it }
        // Gains are read as decibels per canonical band; non-numeric entries become 0 dB.
        val canonicalGains = settings.optJSONArray("equalizerBands")
            ?.let { arr -> FloatArray(arr.length()) { i -> arr.optDouble(i, 0.0).toFloat() } }
            ?: FloatArray(0)
        // An enabled equalizer with no band values is turned off rather than left with old levels.
        if (canonicalGains.isEmpty()) {
            effect.enabled = false
            return
        }

        // getCenterFreq reports milliHertz, so dividing by 1000 puts device centres in Hz like the
        // canonical grid.
        val deviceCentresHz = IntArray(effect.numberOfBands.toInt()) { band ->
            effect.getCenterFreq(band.toShort()) / 1000
        }
        // Two-element array of the lowest and highest band level in millibels.
        val levelRange = effect.bandLevelRange
        val deviceGains = resampleBands(canonicalGains, CANONICAL_BAND_CENTRES_HZ, deviceCentresHz)
        for (band in deviceGains.indices) {
            // Decibels times 100 give millibels, clamped to the device range; with a range of
            // -1500..1500, 3.5 dB becomes 350 and 20 dB becomes 2000 clamped to 1500.
            val targetMillibels = (deviceGains[band] * 100f)
                .coerceIn(levelRange[0].toFloat(), levelRange[1].toFloat())
                .toInt()
            effect.setBandLevel(band.toShort(), targetMillibels.toShort())
        }
        effect.enabled = true
    }

    private fun applyNormalization(sessionId: Int, settings: JSONObject) {
        // As with the equalizer, turning the setting off only disables an existing enhancer.
        if (!settings.optBoolean("normalizeVolume", false)) {
            loudnessEnhancer?.let { it.enabled = false }
            return
        }

        // Reused across calls until the session changes or the player is released.
        val effect = loudnessEnhancer ?: LoudnessEnhancer(sessionId)
            .also { loudnessEnhancer = it }
        // "normal" adds no gain; only explicit quiet/loud shift the level (millibels).
        val targetGainMb = when (settings.optString("volumeLevel", "normal")) {
            "quiet" -> -600
            "loud" -> 600
            else -> 0
        }
        // Target gain is in millibels, so quiet and loud shift the level by 6 dB either way.
        effect.setTargetGain(targetGainMb)
        effect.enabled = true
    }

    /**
     * Auto-attach the video surface to the current Activity
     */
    private fun autoAttachSurface() {
        // Runs during loadWithMetadata for video; without a stored Activity the view exists but is
        // not shown.
        try {
            Log.d(TAG, "autoAttachSurface called - Activity reference needed")

            val activity = currentActivity?.get()
            if (activity != null) {
                // Posted so the attach runs after the current load work finishes on the main
                // thread.
                mainHandler.post {
                    attachSurfaceToActivity(activity)
                }
            } else {
                Log.w(TAG, "Cannot attach surface - no Activity reference")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to auto-attach surface", e)
        }
    }

    /**
     * Clear the video surface from the Activity
     */
    private fun clearVideoSurface() {
        // No video → never keep the screen awake.
        ScreenWakeManager.setWakeState(false, false)
        // The wake state above is cleared even when there is no view; the rest only runs if a view
        // exists.
        if (videoView != null) {
            exoPlayer.clearVideoSurface()
            VideoOverlayManager.INSTANCE.detachVideoSurface()
            // Dropping the view means the next video load creates a fresh TextureView.
            videoView = null
            Log.d(TAG, "Video surface cleared and detached")
        }
    }

    /**
     * Release the effects bound to a previous audio session (called when the
     * session changes or the player is released).
     */
    private fun releaseAudioEffects() {
        // Each release is guarded separately so one failing does not leave the other bound.
        try {
            equalizer?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Equalizer release failed", e)
        }
        try {
            loudnessEnhancer?.release()
        } catch (e: Exception) {
            Log.w(TAG, "LoudnessEnhancer release failed", e)
        }
        // Nulling both forces the next applyAudioEffects to create effects for the current
        // session.
        equalizer = null
        loudnessEnhancer = null
    }

    /**
     * Request audio focus for video playback
     * Returns true if focus was granted
     */
    private fun requestAudioFocus(): Boolean {
        Log.d(TAG, "Requesting audio focus for video playback")

        // Used only for video; the newer path builds a movie-typed request, the legacy path asks
        // for full gain on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use CONTENT_TYPE_MOVIE (3) instead of CONTENT_TYPE_MUSIC (2) for video.
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()

            // Any earlier request is abandoned first so only one request from this player is
            // outstanding.
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            // The builder comes from ApiCompat helpers; focus changes reach onAudioFocusChanged
            // through AudioFocusForwarder.
            audioFocusRequest = ApiCompat.acceptDelayedFocusGain(
                ApiCompat.createAudioFocusRequestBuilder()
                    .setAudioAttributes(audioAttributes)
            ).setOnAudioFocusChangeListener(AudioFocusForwarder(this)).build()

            // The non-null assertion holds because the request was assigned just above.
            val result = audioManager.requestAudioFocus(audioFocusRequest!!)

            return when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    Log.d(TAG, "✓ Audio focus GRANTED")
                    hasAudioFocus = true
                    true
                }
                // The caller stores this false result as a held play, which onAudioFocusChanged
                // resumes on AUDIOFOCUS_GAIN.
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    // DELAYED is NOT a grant: the system calls us back with
                    // AUDIOFOCUS_GAIN once focus is actually available.
                    // Hold until real focus.
                    Log.d(TAG, "⏳ Audio focus DELAYED - holding playback until GAIN")
                    false
                }
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Log.e(TAG, "✗ Audio focus REQUEST FAILED - holding playback")
                    false
                }
                else -> {
                    Log.w(TAG, "Unknown audio focus result: $result - holding playback")
                    false
                }
            }
        } else {
            // Legacy API
            @Suppress("DEPRECATION")
            val result = audioManager.requestAudioFocus(
                legacyFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )

            // The legacy API reports only granted or failed; failure returns false so the caller
            // holds playback.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "✓ Audio focus GRANTED (legacy)")
                hasAudioFocus = true
                return true
            } else {
                Log.e(TAG, "✗ Audio focus REQUEST FAILED (legacy)!")
                return false
            }
        }
    }

    /**
     * Start periodic position updates
     */
    private fun startPositionUpdates() {
        // Cancelling first prevents two pollers from running after repeated playing transitions.
        positionUpdateJob?.cancel()
        // Runs on the main dispatcher, so reading the player and calling native code happen on the
        // main thread.
        positionUpdateJob = coroutineScope.launch {
            Log.d(TAG, "Started position updates coroutine")
            // Stops when the job is cancelled by stopPositionUpdates or the scope is cancelled by
            // releasePlayer.
            while (isActive) {
                // While paused the loop keeps ticking but sends nothing.
                if (exoPlayer.isPlaying) {
                    // Project handoff playback onto the full timeline by adding the
                    // service's handoff base.
                    val service = JellyTauPlaybackService.getInstance()
                    // Without a playback service the offset is 0 and raw player times are
                    // reported.
                    val offset = service?.handoffBaseMs ?: 0L
                    // Example: player at 12345 ms with a handoff base of 60000 ms reports 72.345
                    // s; a negative position is first raised to 0.
                    val currentPositionMs = exoPlayer.currentPosition.coerceAtLeast(0) + offset
                    val currentPosition = currentPositionMs / 1000.0
                    // An unknown duration is C.TIME_UNSET, which is negative, so 0.0 is sent;
                    // otherwise the base is added too, e.g. 100000 + 60000 ms gives 160.0 s.
                    val duration = if (exoPlayer.duration > 0) {
                        (exoPlayer.duration + offset) / 1000.0
                    } else {
                        0.0
                    }
                    Log.v(TAG, "Position update: $currentPosition / $duration")
                    nativeOnPositionUpdate(currentPosition, duration)

                    // Also update the playback service notification with current position
                    service?.updatePlaybackPosition(currentPositionMs, true)
                }
                // With a 250 ms interval, position reaches native code and the notification about
                // four times a second.
                delay(POSITION_UPDATE_INTERVAL_MS)
            }
            Log.d(TAG, "Position updates coroutine ended")
        }
    }

    /**
     * Stop position updates
     */
    private fun stopPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }

    /**
     * Update the playback service notification
     */
    private fun updatePlaybackServiceNotification(isPlaying: Boolean) {
        try {
            val service = JellyTauPlaybackService.getInstance()
            if (service != null) {
                // Sends the metadata stored by the last loadWithMetadata along with the player's
                // current position clamped at 0.
                service.updateMediaMetadata(
                    currentTitle,
                    currentArtist,
                    currentAlbum,
                    currentDurationMs,
                    exoPlayer.currentPosition.coerceAtLeast(0),
                    isPlaying
                )
            } else {
                Log.w(TAG, "Playback service not available for notification update")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update playback service notification", e)
        }
    }

    companion object {
        private const val TAG = "JellyTauPlayer"
        private const val POSITION_UPDATE_INTERVAL_MS = 250L

        /**
         * Runs when the class is first initialized, so the native library is loaded before any
         * native callback or external call.
         */
        init {
            System.loadLibrary("jellytau_lib")
        }

        /**
         * Volatile so the unlocked null checks in initialize and getInstance see a published
         * instance.
         */
        @Volatile
        private var instance: JellyTauPlayer? = null

        /**
         * Holds the Activity handed to setActivity before a player exists, so initialize can pass
         * it on.
         */
        @Volatile
        private var pendingActivity: WeakReference<Activity>? = null

        /**
         * Initialize the player with application context
         */
        @JvmStatic
        fun initialize(context: Context) {
            // Double-checked locking: the outer check avoids the lock once created, the inner one
            // stops two threads both creating a player.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // Always built on the application context so the singleton does not hold
                        // an Activity.
                        val newInstance = JellyTauPlayer(context.applicationContext)

                        // Set any pending Activity reference
                        pendingActivity?.let { activityRef ->
                            newInstance.currentActivity = activityRef
                            Log.d(TAG, "Applied pending Activity reference to new instance")
                        }

                        // Published before codec detection, so getInstance already succeeds while
                        // codecs are being reported.
                        instance = newInstance

                        // Detect and report codecs to Rust
                        detectAndReportCodecs(context.applicationContext)
                    }
                }
            }
        }

        /**
         * Detect supported codecs and report them to Rust backend
         */
        @JvmStatic
        fun detectAndReportCodecs(context: Context) {
            // Codec lists are joined with commas; an empty list is sent as an empty string.
            val capabilities = CodecDetector.detectHardwareCodecs()
            val videoCodecs = capabilities.videoCodecs.joinToString(",")
            val audioCodecs = capabilities.audioCodecs.joinToString(",")
            val maxAudioChannels = CodecDetector.detectMaxAudioChannels(context)
            Log.i(
                TAG,
                "Reporting codecs to Rust: video=$videoCodecs, audio=$audioCodecs, maxAudioChannels=$maxAudioChannels"
            )
            // Runs once per created instance, including a new instance after releasePlayer cleared
            // the old one.
            nativeOnCodecsDetected(videoCodecs, audioCodecs, maxAudioChannels)
        }

        private external fun nativeOnCodecsDetected(videoCodecs: String, audioCodecs: String, maxAudioChannels: Int)

        /**
         * Get the singleton instance
         * Throws if not initialized
         */
        @JvmStatic
        fun getInstance(): JellyTauPlayer {
            // Callers must call initialize first; there is no lazy creation here.
            return instance ?: throw IllegalStateException(
                "JellyTauPlayer not initialized"
            )
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        /**
         * Set the current Activity reference for video surface attachment
         */
        @JvmStatic
        fun setActivity(activity: Activity) {
            // Always stored in the companion so a player created later also receives it.
            pendingActivity = WeakReference(activity)
            Log.d(TAG, "Activity reference stored in companion object")
            // Also set on current instance if it exists
            instance?.let { player ->
                player.currentActivity = pendingActivity
                Log.d(TAG, "Activity reference also set in player instance")
            }
        }

        /**
         * Resample canonical band gains onto this device's band grid by
         * nearest canonical centre frequency.
         */
        @JvmStatic
        fun resampleBands(
            canonicalGains: FloatArray,
            canonicalCentresHz: IntArray,
            deviceCentresHz: IntArray,
        ): FloatArray {
            // Empty inputs give all-zero device gains, one per device band.
            if (canonicalGains.isEmpty() || deviceCentresHz.isEmpty()) {
                return FloatArray(deviceCentresHz.size)
            }
            // Only canonical bands that have both a gain and a centre are considered, so extra
            // entries in either array are ignored.
            val n = minOf(canonicalGains.size, canonicalCentresHz.size)
            // Example with device centres 60, 230, 910, 3600 and 14000 Hz: they take the gains of
            // 62, 250, 1000, 4000 and 16000 Hz.
            return FloatArray(deviceCentresHz.size) { band ->
                val freq = deviceCentresHz[band]
                var bestIndex = 0
                var bestDistance = Int.MAX_VALUE
                for (i in 0 until n) {
                    val distance = kotlin.math.abs(canonicalCentresHz[i] - freq)
                    // Strict comparison keeps the lower band on ties, so a device centre of 1500
                    // Hz, 500 Hz from both 1000 and 2000, takes the 1000 Hz gain.
                    if (distance < bestDistance) {
                        bestDistance = distance
                        bestIndex = i
                    }
                }
                canonicalGains[bestIndex]
            }
        }

        /** Starts or resumes playback; a video first needs audio focus (PlayerActionRunner kind 0). */
        @JvmStatic
        fun playPlayer(player: JellyTauPlayer) {
            // Audio items skip the focus step because ExoPlayer handles their focus.
            with(player) {
                // Video needs audio focus before it may start. If focus cannot be held,
                // the intent is held on [pendingPlayOnFocusGain] and resumed on GAIN.
                if (currentMediaType == MediaType.VIDEO && !hasAudioFocus) {
                    // A request is only made when focus is not already held, so repeated play
                    // calls do not re-request.
                    if (!requestAudioFocus()) {
                        pendingPlayOnFocusGain = true
                        Log.d(TAG, "play() without audio focus - holding until GAIN")
                        return
                    }
                }
                // A play that goes through clears any held intent so a later GAIN does not start
                // playback again.
                pendingPlayOnFocusGain = false
                exoPlayer.play()
            }
        }

        /** Pauses playback (PlayerActionRunner's default kind). */
        @JvmStatic
        fun pausePlayer(player: JellyTauPlayer) {
            with(player) {
                exoPlayer.pause()
            }
        }

        /** Stops playback and clears the item (PlayerActionRunner kind 3). */
        @JvmStatic
        fun stopPlayer(player: JellyTauPlayer) {
            // Stops the poller first so no position update is sent for a cleared item.
            with(player) {
                stopPositionUpdates()
                exoPlayer.stop()
                exoPlayer.clearMediaItems()

                // Cleanup for video
                if (currentMediaType == MediaType.VIDEO) {
                    clearVideoSurface()
                    abandonAudioFocus()
                }

                // Resetting the type means later focus and surface logic treats the player as
                // audio until the next video load.
                currentMediaId = null
                currentMediaType = MediaType.AUDIO
                nativeOnStateChanged("idle", null)
            }
        }

        /** Releases the player and clears the singleton (PlayerActionRunner kind 1). */
        @JvmStatic
        fun releasePlayer(player: JellyTauPlayer) {
            with(player) {
                // Order matters: the poller and scope stop before the player is released so no
                // coroutine reads a released player.
                stopPositionUpdates()
                // Also resets the screen wake state.
                clearVideoSurface()
                // A cancelled scope cannot launch again, so artwork loads and position polling end
                // for good on this instance.
                coroutineScope.cancel()
                abandonAudioFocus()
                releaseAudioEffects()
                exoPlayer.release()
                // Clearing the singleton lets a later initialize create a fresh player; any
                // retained reference to this one is no longer usable.
                instance = null
            }
        }

        /** Letterboxes the TextureView in its parent (PlayerActionRunner kind 2). */
        @JvmStatic
        fun fitSurface(player: JellyTauPlayer) {
            with(player) {
                // Nothing to fit when no video view exists, such as during audio playback.
                val view = videoView ?: return
                val parentView = view.parent as? ViewGroup
                // Before layout a parent reports width 0, so the display size is used instead.
                val parentWidth = parentView?.width?.takeIf { it > 0 }
                    ?: appContext.resources.displayMetrics.widthPixels
                val parentHeight = parentView?.height?.takeIf { it > 0 }
                    ?: appContext.resources.displayMetrics.heightPixels
                val videoW = videoWidth
                val videoH = videoHeight

                // Without a reported video size the layout is left as it is.
                if (videoW > 0 && videoH > 0 && parentWidth > 0 && parentHeight > 0) {
                    val videoRatio = videoW.toFloat() / videoH.toFloat()
                    val screenRatio = parentWidth.toFloat() / parentHeight.toFloat()

                    val displayW: Int
                    val displayH: Int

                    // Example: 1920x1080 video (ratio 1.78) in a 1080x2340 parent (0.46) is wider,
                    // so it becomes 1080x607; 1080x1920 video in a 1920x1080 parent becomes
                    // 607x1080.
                    if (videoRatio > screenRatio) {
                        // Video wider than screen — fit to width
                        displayW = parentWidth
                        displayH = (parentWidth / videoRatio).toInt()
                    } else {
                        // Video taller than screen — fit to height
                        displayH = parentHeight
                        displayW = (parentHeight * videoRatio).toInt()
                    }

                    // Centering gravity is only set when the parent is a FrameLayout; other
                    // parents get just the new size.
                    val lp = view.layoutParams
                    if (lp is FrameLayout.LayoutParams) {
                        lp.gravity = android.view.Gravity.CENTER
                    }
                    lp.width = displayW
                    lp.height = displayH
                    view.layoutParams = lp
                    view.requestLayout()
                    Log.d(TAG, "Video surface fitted to ${displayW}x${displayH} (video ${videoWidth}x${videoHeight}, avail ${parentWidth}x${parentHeight})")
                }
            }
        }

        /** Handles a focus change for video playback (AudioFocusForwarder). */
        @JvmStatic
        fun onAudioFocusChanged(player: JellyTauPlayer, focusChange: Int) {
            with(player) {
                Log.d(TAG, "Audio focus changed: $focusChange")
                // Only focus requested in requestAudioFocus reports here, so these cases apply to
                // video items.
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        Log.d(TAG, "✓ Audio focus GAINED - ensuring full volume")
                        hasAudioFocus = true
                        // Undoes the 0.3 duck applied on a can-duck loss.
                        if (exoPlayer.volume < 1.0f) {
                            exoPlayer.volume = 1.0f
                            Log.d(TAG, "  Volume restored to 1.0 from ${exoPlayer.volume}")
                        }
                        // A delayed grant resumes a held play() intent.
                        if (pendingPlayOnFocusGain) {
                            pendingPlayOnFocusGain = false
                            Log.d(TAG, "  Delayed focus granted - starting held playback")
                            // Setting playWhenReady directly avoids another focus request, since
                            // focus is now held.
                            exoPlayer.playWhenReady = true
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        Log.d(TAG, "Audio focus LOST - pausing")
                        hasAudioFocus = false
                        pendingPlayOnFocusGain = false
                        // pause() posts a pause action to the main looper instead of pausing in
                        // place.
                        pause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        Log.d(TAG, "Audio focus LOST TRANSIENT - pausing")
                        hasAudioFocus = false
                        pendingPlayOnFocusGain = false
                        pause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        Log.d(TAG, "Audio focus LOST TRANSIENT CAN DUCK - lowering volume")
                        // Ducking keeps playing at 30 % volume and leaves hasAudioFocus as it was.
                        exoPlayer.volume = 0.3f
                    }
                }
            }
        }

        /** Legacy focus listener (AudioFocusRouter kind 0): only logs. */
        @JvmStatic
        fun onLegacyAudioFocusChanged(focusChange: Int) {
            Log.d(TAG, "Audio focus changed (legacy): $focusChange")
        }

        /** Handler for AudioFocusRouter's other kinds: ignores changes. */
        @JvmStatic
        fun onAbandonAudioFocus(focusChange: Int) {
        }

        /** Canonical equalizer band centres (Hz) of the incoming gains. */
        private val CANONICAL_BAND_CENTRES_HZ =
            intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

        /**
         * Priority passed when creating the Equalizer for a session.
         */
        private const val EFFECT_PRIORITY = 1000
    }

    // JNI native callback methods
    // Note: No Activity-related JNI callbacks needed - surface attachment handled via companion object
    private external fun nativeOnPositionUpdate(positionSeconds: Double, durationSeconds: Double)
    /**
     * State strings sent by this class are "playing", "paused" and "idle".
     */
    private external fun nativeOnStateChanged(state: String, mediaId: String?)
    private external fun nativeOnMediaLoaded(durationSeconds: Double)
    private external fun nativeOnBuffering(percent: Int)
    private external fun nativeOnError(message: String, isSpecificError: Boolean)
    private external fun nativeOnPlaybackEnded()
    private external fun nativeOnVolumeChanged(volume: Float, muted: Boolean)

    /**
     * Start the playback service.
     */
    fun startPlaybackService() {
        // On Android O and newer the start goes through ApiCompat; failures are only logged and
        // playback continues.
        try {
            val intent = Intent(appContext, JellyTauPlaybackService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApiCompat.startPlaybackService(appContext, intent)
            } else {
                appContext.startService(intent)
            }
            Log.d(TAG, "Playback service started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start playback service", e)
        }
    }

    /**
     * Stop the playback service.
     */
    fun stopPlaybackService() {
        try {
            appContext.stopService(Intent(appContext, JellyTauPlaybackService::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop playback service", e)
        }
    }

    /**
     * Get or create the video TextureView.
     * Returns the view's hash code as an ID for the surface.
     */
    fun getOrCreateSurfaceView(): Int {
        // Idempotent: later calls return the same view's id without creating another.
        if (videoView == null) {
            videoView = TextureView(appContext).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                isOpaque = true
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    // The player renders only after a texture exists; any older Surface is
                    // released before wrapping the new texture.
                    override fun onSurfaceTextureAvailable(
                        surface: SurfaceTexture,
                        width: Int,
                        height: Int
                    ) {
                        // Surface ready - ExoPlayer will use this
                        videoSurface?.release()
                        videoSurface = Surface(surface)
                        exoPlayer.setVideoSurface(videoSurface)
                        Log.d(TAG, "Video surface attached to ExoPlayer")
                    }

                    override fun onSurfaceTextureSizeChanged(
                        surface: SurfaceTexture,
                        width: Int,
                        height: Int
                    ) {}

                    // Detaches the player before releasing the Surface, and returning true lets
                    // the TextureView release the texture itself.
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        exoPlayer.setVideoSurface(null)
                        videoSurface?.release()
                        videoSurface = null
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }
            }
            Log.d(TAG, "Video TextureView created")
        }
        // The id is the hash code of the current view, so it changes when a cleared view is
        // recreated.
        return videoView!!.hashCode()
    }

    /**
     * Attach the video surface to the Activity's content view.
     */
    fun attachSurfaceToActivity(activity: Activity) {
        // Does nothing for audio items or before a view exists.
        if (videoView != null && currentMediaType == MediaType.VIDEO) {
            VideoOverlayManager.INSTANCE.attachVideoSurface(activity)
            Log.d(TAG, "Surface attached to Activity")
        }
    }

    /**
     * Recompute the TextureView's dimensions to letterbox the video centered in its parent.
     */
    fun fitSurfaceToScreen() {
        // Kind 2 is handled by fitSurface, so the resize always runs on the main thread.
        mainHandler.post(PlayerActionRunner(this, 2))
    }

    /**
     * Resize the TextureView to match the video aspect ratio, letterboxed within the parent.
     * The size comes from the last reported video size; the arguments are not used.
     */
    fun resizeSurface(videoW: Int, videoH: Int) {
        fitSurfaceToScreen()
    }

    /**
     * Get the video TextureView for rendering
     */
    fun getSurfaceView(): TextureView? = videoView

    /**
     * Load media from URL with basic metadata (for backward compatibility)
     */
    fun load(url: String, mediaId: String) {
        // A minimal load: unlike loadWithMetadata it leaves media type, audio attributes, focus,
        // retry bookkeeping and notification metadata as the previous load set them.
        mainHandler.post {
            currentMediaId = mediaId
            // Re-arms the ended callback for the new item.
            endedNotified = false
            val mediaItem = MediaItem.fromUri(url)
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    /**
     * Load media from URL with full metadata for notifications
     */
    fun loadWithMetadata(
        url: String,
        mediaId: String,
        title: String,
        artist: String?,
        album: String?,
        artworkUrl: String?,
        durationMs: Long,
        mediaType: String = "audio",
        subtitlesJson: String = "[]",
        resumable: Boolean = false
    ) {
        // All state for the new item is set inside the posted block, in the same order the
        // listener later reads it.
        mainHandler.post {
            // Update state
            currentMediaId = mediaId
            endedNotified = false
            // Non-resumable streams tell streamRetry that the player must not retry in place.
            streamRetry.onLoad(!resumable)
            currentTitle = title
            currentArtist = artist ?: ""
            currentAlbum = album
            currentDurationMs = durationMs
            currentArtworkUrl = artworkUrl
            currentArtworkBitmap = null

            // Any value other than "video", in any letter case, is treated as audio.
            currentMediaType = if (mediaType.equals("video", ignoreCase = true)) {
                MediaType.VIDEO
            } else {
                MediaType.AUDIO
            }

            Log.d(TAG, "Loading media: type=$currentMediaType, url=$url")

            // Create AudioAttributes: video uses MOVIE, audio uses MUSIC
            val audioAttrs = if (currentMediaType == MediaType.VIDEO) {
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build()
            } else {
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build()
            }
            // ExoPlayer handles audio focus for audio; for video we manage focus ourselves.
            val handleAudioFocus = currentMediaType == MediaType.AUDIO
            // Passing false for video keeps ExoPlayer from taking focus itself, since
            // requestAudioFocus does it below.
            exoPlayer.setAudioAttributes(audioAttrs, handleAudioFocus)
            Log.d(TAG, "Audio attributes set for $currentMediaType (handleAudioFocus=$handleAudioFocus)")

            val audioSessionId = exoPlayer.audioSessionId
            Log.d(TAG, "Audio settings: usage=${audioAttrs.usage}, contentType=${audioAttrs.contentType}")
            Log.d(TAG, "ExoPlayer audio session ID: $audioSessionId")

            // Audio items keep true, so they start as soon as they are ready.
            var focusGranted = true

            // The media type was set above, so the attach check in attachSurfaceToActivity passes
            // for this load.
            if (currentMediaType == MediaType.VIDEO) {
                // Create video surface
                getOrCreateSurfaceView()
                Log.d(TAG, "Video surface created for playback")

                // Auto-attach the surface to the Activity
                autoAttachSurface()

                // Request audio focus for video
                focusGranted = requestAudioFocus()
            } else {
                // Clear video surface for audio playback
                clearVideoSurface()

                // Release audio focus for audio playback
                abandonAudioFocus()
            }

            // Build MediaMetadata for the notification
            val metadataBuilder = MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)

            // Without artwork the metadata carries no artwork URI and no art is fetched.
            if (artworkUrl != null) {
                metadataBuilder.setArtworkUri(Uri.parse(artworkUrl))
            }

            val metadata = metadataBuilder.build()

            // Build list of subtitle configurations from JSON
            val subtitleConfigurations = mutableListOf<MediaItem.SubtitleConfiguration>()
            // A malformed entry stops parsing, but subtitles already added before it are kept.
            try {
                val subtitlesArray = JSONArray(subtitlesJson)
                Log.d(TAG, "Parsing ${subtitlesArray.length()} subtitle tracks")
                
                for (i in 0 until subtitlesArray.length()) {
                    val subObj = subtitlesArray.getJSONObject(i)
                    // The url key is required; a missing url throws and ends subtitle parsing.
                    val subUrl = subObj.getString("url")
                    // Without a language key the fallback null is returned, so the track has no
                    // language.
                    val lang = subObj.optString("language", null)
                    // The label falls back to the language, then to "Track" with its index, e.g.
                    // "Track 2".
                    val label = subObj.optString("label", lang ?: "Track $i")
                    // Subtitles default to WebVTT when no mime_type is given.
                    val mimeType = subObj.optString("mime_type", MimeTypes.TEXT_VTT)

                    val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                        .setMimeType(mimeType)
                        .setLanguage(lang)
                        .setLabel(label)
                        .build()
                    
                    subtitleConfigurations.add(subtitleConfig)
                    Log.d(TAG, "Added subtitle: $label ($lang) - $subUrl")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse subtitles JSON: ${e.message}")
                // Continue without subtitles rather than failing playback
            }

            // Build MediaItem with metadata and subtitles
            val mediaItemBuilder = MediaItem.Builder()
                .setUri(url)
                .setMediaId(mediaId)
                .setMediaMetadata(metadata)
            
            // Add subtitles if available
            if (subtitleConfigurations.isNotEmpty()) {
                mediaItemBuilder.setSubtitleConfigurations(subtitleConfigurations)
                Log.d(TAG, "Configured ${subtitleConfigurations.size} subtitle tracks")
            }
            
            val mediaItem = mediaItemBuilder.build()

            // The new item replaces whatever was loaded; prepare starts loading it.
            exoPlayer.setMediaItem(mediaItem)
            Log.d(TAG, "Media item set, calling prepare()...")
            exoPlayer.prepare()
            Log.d(TAG, "prepare() called")

            // Ensure volume is audible
            if (exoPlayer.volume < 0.1f) {
                exoPlayer.setVolume(1.0f)
                Log.w(TAG, "⚠️  Volume was low (${exoPlayer.volume}), set to 1.0")
            }
            Log.d(TAG, "✓ Current volume: ${exoPlayer.volume}, deviceVolume: ${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")

            // A denied or delayed video focus holds the play intent instead of starting, and
            // onAudioFocusChanged resumes it on GAIN.
            pendingPlayOnFocusGain = !focusGranted
            exoPlayer.playWhenReady = focusGranted
            Log.d(TAG, "playWhenReady set to $focusGranted (pendingPlayOnFocusGain=$pendingPlayOnFocusGain). Current state: ${exoPlayer.playbackState}")

            // Start the playback service which creates MediaSession and notification
            startPlaybackService()

            // Load album art separately (async)
            currentArtworkUrl?.let { artUrl ->
                coroutineScope.launch {
                    try {
                        // Runs on the main dispatcher; the bitmap is stored and the notification
                        // refreshed with the current playing state.
                        val cache = AlbumArtCache.getInstance(appContext)
                        val bitmap = cache.getArtwork(artUrl)

                        // This bitmap is not passed in updatePlaybackServiceNotification's call,
                        // which sends only text metadata, duration and position.
                        currentArtworkBitmap = bitmap

                        // Update notification with loaded artwork
                        updatePlaybackServiceNotification(exoPlayer.isPlaying)

                        Log.d(TAG, "Album art loaded: ${bitmap?.width}x${bitmap?.height}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to load album art", e)
                    }
                }
            }
        }
    }

    /**
     * Start or resume playback
     */
    fun play() {
        // Kind 0 runs playPlayer, which may hold the play for video until focus arrives.
        mainHandler.post(PlayerActionRunner(this, 0))
    }

    /**
     * Pause playback
     */
    fun pause() {
        // Kind 4 reaches pausePlayer through PlayerActionRunner's default case, per the companion
        // comment.
        mainHandler.post(PlayerActionRunner(this, 4))
    }

    /**
     * Stop playback and clear state
     */
    fun stop() {
        // Kind 3 runs stopPlayer, which also reports "idle".
        mainHandler.post(PlayerActionRunner(this, 3))
    }

    /**
     * Seek to a specific position in seconds
     */
    fun seek(position: Double) {
        // Seconds become milliseconds, truncated: 12.3456 s seeks to 12345 ms.
        mainHandler.post { exoPlayer.seekTo((position * 1000).toLong()) }
    }

    /**
     * Set volume (0.0 to 1.0)
     */
    fun setVolume(volume: Float) {
        mainHandler.post {
            // Clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0; muted is always reported as false.
            exoPlayer.volume = volume.coerceIn(0f, 1f)
            nativeOnVolumeChanged(exoPlayer.volume, false)
        }
    }

    /**
     * Apply the user's audio settings on the main thread: pause-at-end follows
     * the gapless setting, and the equalizer/loudness effects are rebuilt.
     */
    fun setAudioSettings(json: String) {
        mainHandler.post {
            try {
                // Invalid JSON is caught below and leaves the previous settings and effects in
                // place.
                val settings = JSONObject(json)
                lastAudioSettings = settings
                // Gapless defaults to true, so without the key the player does not pause between
                // items.
                exoPlayer.pauseAtEndOfMediaItems = !settings.optBoolean("gaplessPlayback", true)
                applyAudioEffects(settings)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to apply audio settings", e)
            }
        }
    }

    /**
     * Get current playback position in seconds
     */
    fun getPosition(): Double {
        // Raw player position, without the handoff base that the position poller adds.
        return exoPlayer.currentPosition / 1000.0
    }

    /**
     * Get total duration in seconds (0 if unknown)
     */
    fun getDuration(): Double {
        val duration = exoPlayer.duration
        // An unknown duration is C.TIME_UNSET, which is negative, so it reports 0.0.
        return if (duration > 0) {
            duration / 1000.0
        } else {
            0.0
        }
    }

    /**
     * Get current volume (0.0 to 1.0)
     */
    fun getVolume(): Float {
        return exoPlayer.volume
    }

    /**
     * Check if media is loaded
     */
    val isLoaded: Boolean
        get() = exoPlayer.playbackState == Player.STATE_READY ||
                exoPlayer.playbackState == Player.STATE_BUFFERING

    /**
     * Check if playing video content
     */
    val isPlayingVideo: Boolean
        get() = currentMediaType == MediaType.VIDEO

    /**
     * Switch audio track by index
     */
    fun setAudioTrack(index: Int) {
        mainHandler.post {
            try {
                // A missing selector ends the posted block without changing tracks.
                val trackSelector = exoPlayer.trackSelector ?: run {
                    Log.w(TAG, "TrackSelector not available")
                    return@post
                }

                Log.d(TAG, "Setting audio track to index: $index")

                // Get current tracks
                val tracks = exoPlayer.currentTracks
                val audioTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }

                // The index counts audio track groups, and the override always picks track 0 of
                // the chosen group.
                if (audioTracks.isNotEmpty() && index < audioTracks.size) {
                    // The new override replaces all earlier audio overrides, including one set by
                    // the onTracksChanged fallback.
                    val trackSelectionOverride = TrackSelectionOverride(
                        audioTracks[index].mediaTrackGroup,
                        0
                    )

                    val params = trackSelector.parameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .addOverride(trackSelectionOverride)
                        .build()

                    trackSelector.setParameters(params)
                    Log.d(TAG, "Audio track set successfully")
                } else {
                    Log.w(TAG, "Invalid audio track index: $index (available: ${audioTracks.size})")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set audio track", e)
            }
        }
    }

    /**
     * Switch subtitle track by index (-1 to disable)
     */
    fun setSubtitleTrack(index: Int) {
        mainHandler.post {
            try {
                val trackSelector = exoPlayer.trackSelector ?: run {
                    Log.w(TAG, "TrackSelector not available")
                    return@post
                }

                // Any negative index turns text tracks off entirely rather than picking one.
                if (index < 0) {
                    // Disable subtitles
                    Log.d(TAG, "Disabling subtitles")
                    
                    val params = trackSelector.parameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                    trackSelector.setParameters(params)
                    
                    Log.d(TAG, "Subtitles disabled successfully")
                } else {
                    // Enable subtitles - re-enable track type and set override
                    Log.d(TAG, "Setting subtitle track to index: $index")
                    
                    val tracks = exoPlayer.currentTracks
                    val textTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }

                    // As with audio, the index counts text groups and track 0 of the group is
                    // chosen; re-enabling the type undoes an earlier disable.
                    if (textTracks.isNotEmpty() && index < textTracks.size) {
                        val trackSelectionOverride = TrackSelectionOverride(
                            textTracks[index].mediaTrackGroup,
                            0
                        )

                        val params = trackSelector.parameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .addOverride(trackSelectionOverride)
                            .build()
                        trackSelector.setParameters(params)
                        Log.d(TAG, "Subtitle track set successfully")
                    } else {
                        Log.w(TAG, "Invalid subtitle track index: $index (available: ${textTracks.size})")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set subtitle track", e)
            }
        }
    }

    /**
     * Release player resources
     */
    fun release() {
        // Kind 1 runs releasePlayer, which also clears the singleton.
        mainHandler.post(PlayerActionRunner(this, 1))
    }
}
