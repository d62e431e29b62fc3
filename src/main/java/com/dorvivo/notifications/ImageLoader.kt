/*
 * Downloads a URL synchronously on the calling thread, either decoding it into a Bitmap or
 * streaming it into a file. Both methods open an HttpURLConnection that follows redirects, report
 * failure by return value instead of throwing, log the cause, and disconnect in finally.
 */
package com.dorvivo.notifications

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Synchronous image and file fetch with short timeouts. */
internal object ImageLoader {
    private const val TAG = "ImageLoader"
    private const val TIMEOUT_MS = 4_000
    /**
     * Longer read timeout for file copies; it applies to each blocking read, not to the whole
     * download.
     */
    private const val FILE_TIMEOUT_MS = 15_000

    fun fetch(imageUrl: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                instanceFollowRedirects = true
            }
            // Returns null too when the bytes are not a decodable image.
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch notification image: $imageUrl", e)
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Returns true only after the whole body has been copied and both streams closed.
     */
    fun fetchToFile(fileUrl: String, destination: File): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(fileUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = FILE_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            conn.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    input.copyTo(output)
                }
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch notification file: $fileUrl", e)
            // Drop any partially written file
            destination.delete()
            false
        } finally {
            conn?.disconnect()
        }
    }
}
