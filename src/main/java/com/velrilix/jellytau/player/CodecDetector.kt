package com.velrilix.jellytau.player

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioCapabilities

/**
 * Detects available hardware video/audio codecs on the Android device.
 *
 * This enumerates all available codecs using MediaCodecList and converts
 * MIME types to the codec names that ffmpeg recognizes.
 */
object CodecDetector {
    private const val TAG = "CodecDetector"

    /**
     * Both lists hold ffmpeg-style names, not MIME types, with no duplicates.
     */
    data class CodecCapabilities(
        val videoCodecs: List<String>,
        val audioCodecs: List<String>,
    )

    /**
     * Detects available hardware codecs on the device.
     *
     * @return CodecCapabilities containing lists of available video and audio codec names
     */
    fun detectHardwareCodecs(): CodecCapabilities {
        /**
         * Sets collapse repeats, since several decoders often handle the same type and several
         * MIME types map to one name.
         */
        val videoCodecs = mutableSetOf<String>()
        val audioCodecs = mutableSetOf<String>()

        /**
         * A failure during enumeration is only logged; the names gathered before it are still
         * returned, so the lists may be partial or empty.
         */
        try {
            // Enumerate ALL codecs, including software
            // MediaCodecList.ALL_CODECS = 1
            val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)

            // Software-only decoders are included too; the hardware flag only feeds the debug log
            // and never filters.
            for (codecInfo in mediaCodecList.codecInfos) {
                // Skip encoders, only care about decoders
                if (codecInfo.isEncoder) continue

                // Also check if codec is software-only
                val isHardwareAccelerated = !codecInfo.isSoftwareOnly

                // Check supported MIME types
                val types = codecInfo.supportedTypes
                // One decoder may list several types. Types starting with neither "video/" nor
                // "audio/" are ignored.
                for (mimeType in types) {
                    // Try to map even if codec is software-only
                    if (mimeType.startsWith("video/")) {
                        // A null name means the type is unmapped, and it is left out of the
                        // result.
                        val codecName = mapMimeTypeToCodecName(mimeType, isVideo = true)
                        if (codecName != null) {
                            videoCodecs.add(codecName)
                            Log.d(TAG, "Video codec: $codecName (MIME: $mimeType, Hardware: $isHardwareAccelerated)")
                        }
                    } else if (mimeType.startsWith("audio/")) {
                        val codecName = mapMimeTypeToCodecName(mimeType, isVideo = false)
                        if (codecName != null) {
                            audioCodecs.add(codecName)
                            Log.d(TAG, "Audio codec: $codecName (MIME: $mimeType, Hardware: $isHardwareAccelerated)")
                        }
                    }
                }
            }

            Log.i(TAG, "Detected ${videoCodecs.size} video codecs: ${videoCodecs.toList()}")
            Log.i(TAG, "Detected ${audioCodecs.size} audio codecs: ${audioCodecs.toList()}")
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting codecs", e)
        }

        /**
         * mutableSetOf keeps insertion order, so names appear in the order their first decoder was
         * enumerated.
         */
        return CodecCapabilities(
            videoCodecs = videoCodecs.toList(),
            audioCodecs = audioCodecs.toList(),
        )
    }

    /**
     * Queries the audio output route for the max channel count it accepts.
     * Returns 0 if the query fails.
     */
    @UnstableApi
    fun detectMaxAudioChannels(context: Context): Int =
        try {
            // Queries with default audio attributes and no explicit output device.
            val capabilities =
                AudioCapabilities.getCapabilities(
                    context,
                    AudioAttributes.DEFAULT,
                    null,
                )
            // 0 stands for unknown: a failed query and a negative count both return it.
            val maxChannels = capabilities.maxChannelCount
            Log.i(TAG, "Audio route max channel count: $maxChannels")
            // Negative counts are treated as 0
            if (maxChannels < 0) 0 else maxChannels
        } catch (e: Exception) {
            Log.e(TAG, "Error querying audio capabilities", e)
            0
        }

    /**
     * Maps Android MediaCodec MIME types to codec names that ffmpeg can use.
     *
     * ffmpeg uses simple codec names like "hevc", "h264", "av1", etc.
     * Android MediaCodec uses MIME types like "video/hevc", "video/avc", "video/av01"
     */
    private fun mapMimeTypeToCodecName(
        mimeType: String,
        isVideo: Boolean,
    ): String? =
        when (mimeType) {
            // Video codecs
            MediaFormat.MIMETYPE_VIDEO_AVC -> "h264" // H.264 / AVC
            MediaFormat.MIMETYPE_VIDEO_HEVC -> "hevc" // H.265 / HEVC
            MediaFormat.MIMETYPE_VIDEO_VP9 -> "vp9" // VP9
            MediaFormat.MIMETYPE_VIDEO_VP8 -> "vp8" // VP8
            MediaFormat.MIMETYPE_VIDEO_AV1 -> "av1" // AV1
            MediaFormat.MIMETYPE_VIDEO_MPEG4 -> "mpeg4" // MPEG-4
            MediaFormat.MIMETYPE_VIDEO_H263 -> "h263" // H.263
            // "mpeg2video" is ffmpeg's codec name for MPEG-2 video, not the bare format name.
            MediaFormat.MIMETYPE_VIDEO_MPEG2 -> "mpeg2video" // MPEG-2

            // Audio codecs
            MediaFormat.MIMETYPE_AUDIO_AAC -> "aac" // AAC
            MediaFormat.MIMETYPE_AUDIO_MPEG -> "mp3" // MP3
            MediaFormat.MIMETYPE_AUDIO_VORBIS -> "vorbis" // Vorbis
            MediaFormat.MIMETYPE_AUDIO_OPUS -> "opus" // Opus
            MediaFormat.MIMETYPE_AUDIO_FLAC -> "flac" // FLAC
            // Variants collapse onto a base name: "audio/eac3-joc" reports as "eac3" and
            // "audio/vnd.dts.hd" as "dts", so the result can't distinguish them.
            MediaFormat.MIMETYPE_AUDIO_AC3 -> "ac3" // Dolby Digital (AC-3)
            MediaFormat.MIMETYPE_AUDIO_EAC3 -> "eac3" // Dolby Digital Plus (E-AC-3)
            "audio/dts" -> "dts" // DTS
            MediaFormat.MIMETYPE_AUDIO_RAW -> "pcm" // Raw PCM

            // Additional/alternative MIME types
            "video/x-vnd.on2.vp9" -> "vp9" // Alternative VP9 MIME
            "video/x-vnd.on2.vp8" -> "vp8" // Alternative VP8 MIME
            "audio/mpeg-L1" -> "mp1" // MP1
            "audio/mpeg-L2" -> "mp2" // MP2
            "audio/alac" -> "alac" // Apple Lossless
            "audio/amr-nb" -> "amrnb" // AMR Narrowband
            "audio/amr-wb" -> "amrwb" // AMR Wideband
            "video/3gpp" -> "h263" // 3GPP (H.263)
            "audio/3gpp" -> "amrnb" // 3GPP Audio
            "video/vc1" -> "vc1" // VC-1
            "audio/eac3-joc" -> "eac3" // E-AC-3 JOC (Atmos)
            "audio/x-ms-wma" -> "wma" // WMA
            "video/x-ms-wmv" -> "wmv" // WMV
            "video/divx" -> "divx" // DivX
            "video/mp4v-es" -> "mpeg4" // MPEG-4 variant
            "video/xvid" -> "xvid" // Xvid
            "audio/vnd.dts.hd" -> "dts" // DTS-HD
            "video/hevc" -> "hevc" // Alternative HEVC MIME
            "video/av01" -> "av1" // Alternative AV1 MIME

            else -> {
                // Log unknown MIME types for debugging
                Log.d(TAG, "Unknown MIME type: $mimeType")
                // Returning null makes the caller skip the type; only the debug log records it.
                null
            }
        }
}
