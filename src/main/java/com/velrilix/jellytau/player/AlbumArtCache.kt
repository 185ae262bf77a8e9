/*
 * Fetches artwork over HTTP, shrinks it to fit within 512 pixels a side, and keeps the result in
 * an in-memory LRU cache keyed by URL. getArtwork returns a cached bitmap when present; otherwise
 * it downloads on the IO dispatcher, decodes, scales and stores the bitmap. Failures return null
 * and are not cached, so a later call retries. One shared instance comes from getInstance.
 */
package com.velrilix.jellytau.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads and caches album artwork.
 */
class AlbumArtCache(context: Context) {
    companion object {
        private const val MAX_ARTWORK_SIZE = 512

        @Volatile
        private var instance: AlbumArtCache? = null

        fun getInstance(context: Context): AlbumArtCache =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing first callers from each
                // building a cache; a context passed after the first creation is ignored.
                instance ?: AlbumArtCache(context).also { instance = it }
            }
    }

    // Memory cache for recently fetched artwork (~1/8 of max memory)
    private val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    /**
     * Units are kilobytes: a 256 MB heap gives 262144 KB, so the cache holds 32768 KB.
     */
    private val cacheSize = maxMemory / 8
    private val memoryCache =
        object : LruCache<String, Bitmap>(cacheSize) {
            // Reported in kilobytes to match cacheSize; a 512x512 ARGB_8888 bitmap counts as 1024.
            override fun sizeOf(
                key: String,
                bitmap: Bitmap,
            ): Int = bitmap.byteCount / 1024
        }

    fun clear() {
        memoryCache.evictAll()
    }

    /**
     * Download and cache artwork bitmap.
     *
     * @param url URL to the album artwork
     * @return the artwork bitmap, or null if it could not be loaded
     */
    suspend fun getArtwork(url: String): Bitmap? {
        // Check memory cache first
        memoryCache.get(url)?.let { return it }

        // Download bitmap
        return downloadAndCache(url)
    }

    private suspend fun downloadAndCache(url: String): Bitmap? =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()

                // Any status other than 200 yields null with nothing cached.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w("AlbumArtCache", "Failed to download artwork: HTTP ${connection.responseCode}")
                    connection.disconnect()
                    return@withContext null
                }

                val inputStream = connection.inputStream
                val bitmap = try {
                    BitmapFactory.decodeStream(inputStream)
                } finally {
                    inputStream.close()
                    connection.disconnect()
                }

                // decodeStream gives null for data it cannot decode, and then null is returned
                // uncached.
                bitmap?.let {
                    val scaledBitmap = scaleDownIfNeeded(it, MAX_ARTWORK_SIZE)

                    // Memory cache for reuse
                    memoryCache.put(url, scaledBitmap)

                    Log.d("AlbumArtCache", "Cached artwork: ${scaledBitmap.width}x${scaledBitmap.height}")
                    scaledBitmap
                }
            } catch (e: Exception) {
                Log.e("AlbumArtCache", "Failed to download artwork: ${e.message}", e)
                null
            }
        }

    private fun scaleDownIfNeeded(
        bitmap: Bitmap,
        maxSize: Int,
    ): Bitmap {
        // Images already within the bound are returned as is, without a copy.
        if (bitmap.width <= maxSize && bitmap.height <= maxSize) {
            return bitmap
        }

        // The smaller ratio makes both sides fit: 1024x768 gives 0.5, so the result is 512x384.
        val ratio =
            minOf(
                maxSize.toFloat() / bitmap.width,
                maxSize.toFloat() / bitmap.height,
            )

        val newWidth = (bitmap.width * ratio).toInt()
        val newHeight = (bitmap.height * ratio).toInt()

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
}
