/*
 * Downloads remote files, and the image entries of remote zips, into the device's shared media
 * storage, choosing the collection or public folder from the file extension. saveUrl runs a retry
 * loop around downloadToFile, which appends to a cache file with HTTP Range so a broken transfer
 * resumes, and then passes that file to writeToMedia. saveZipToGallery skips the cache and streams
 * each image entry of a zip response straight into writeToMedia. writeToMedia is the single sink:
 * on Android 10 and later it inserts a pending MediaStore row, and on older versions it writes
 * into a public directory and asks the media scanner to index the file.
 */
package vip.newtools.app.data

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipInputStream
import okhttp3.Request

object MediaSaver {

    /**
     * Kind decides both where writeToMedia stores a file and which label saveUrl returns.
     */
    enum class Kind { VIDEO, IMAGE, AUDIO, OTHER }

    /**
     * Keys are lowercase extensions without the dot; mimeOf lowercases before lookup, so any new
     * key must be lowercase too.
     */
    private val MIME = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "webp" to "image/webp", "gif" to "image/gif", "heic" to "image/heic",
        "mp4" to "video/mp4", "mov" to "video/quicktime", "webm" to "video/webm",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac",
        "zip" to "application/zip"
    )

    /**
     * A name whose extension is not in MIME resolves to application/octet-stream and so to OTHER,
     * e.g. "clip.mkv" is stored in Downloads.
     */
    fun kindOf(fileName: String): Kind = when {
        mimeOf(fileName).startsWith("video/") -> Kind.VIDEO
        mimeOf(fileName).startsWith("image/") -> Kind.IMAGE
        mimeOf(fileName).startsWith("audio/") -> Kind.AUDIO
        else -> Kind.OTHER
    }

    private fun mimeOf(fileName: String): String {
        // For "Photo.JPG" the extension is "jpg", giving image/jpeg; a name with no dot finds no
        // entry and falls through to the default.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return MIME[ext] ?: "application/octet-stream"
    }

    /**
     * Streams [url] to a cache file, then into the device's media store.
     * Resumes with HTTP Range and retries up to 8 times on network errors.
     * Returns a human-friendly location description. Call on a background thread.
     */
    fun saveUrl(
        context: Context,
        url: String,
        fileName: String,
        album: String,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> }
    ): String {
        // The part file name depends only on url and fileName, so every attempt in this call finds
        // the same file and resumes from its length; the finally block deletes it, so it does not
        // carry over to a later call.
        val part = File(context.cacheDir, "dl_${Integer.toHexString((url + fileName).hashCode())}.part")
        var total = -1L
        var lastError: Exception? = null
        try {
            run download@{
                repeat(8) { attempt ->
                    try {
                        // downloadToFile either returns true or throws, so a normal return leaves
                        // the loop through the download label and skips the rethrow below.
                        val complete = downloadToFile(url, part, progress) { total = it }
                        if (complete) return@download
                    } catch (e: ApiException) {
                        throw e  // HTTP-level failure: not retried
                    } catch (e: IOException) {
                        lastError = e
                        // The wait grows by one second per attempt and is capped at five: 1s, 2s,
                        // 3s, 4s, 5s, 5s, 5s, 5s.
                        Thread.sleep(minOf(1000L * (attempt + 1), 5000L))
                    }
                }
                // All attempts used up: surface the last network error, if any.
                lastError?.let { throw it }
            }
            // This runs only after the loop exits normally; an exception from the loop bypasses
            // it, and the part file is still removed.
            writeToMedia(context, fileName, mimeOf(fileName), album) { out ->
                FileInputStream(part).use { it.copyTo(out, 65536) }
            }
            // The final report uses the file size as the total when the server gave no length, so
            // the progress ends at done equal to total.
            progress(part.length(), if (total > 0) total else part.length())
        } finally {
            part.delete()
        }
        // The label names where writeToMedia put the file: the album for video, image and audio,
        // and the download folder for OTHER.
        return when (kindOf(fileName)) {
            Kind.VIDEO, Kind.IMAGE -> "相册「$album」"
            Kind.AUDIO -> "音乐「$album」"
            Kind.OTHER -> "「下载」目录"
        }
    }

    /** Opens the URL with Range when partially downloaded. Appends to [part].
     *  Returns true once the download has finished; throws if it ended short of the known length. */
    @Throws(IOException::class, ApiException::class)
    private fun downloadToFile(
        url: String,
        part: File,
        onProgress: (Long, Long) -> Unit,
        onTotal: (Long) -> Unit
    ): Boolean {
        // Bytes left in the part file by an earlier failed attempt set the resume offset.
        val startOffset = if (part.exists()) part.length() else 0L
        val req = Request.Builder().url(url)
            .apply { if (startOffset > 0) header("Range", "bytes=$startOffset-") }
            .get().build()
        // A 416 answer to a ranged request counts as finished without reading a body, since the
        // part file is taken to hold the whole resource already.
        ApiClient.downloadClient.newCall(req).execute().use { resp ->
            if (resp.code == 416 && startOffset > 0) return true
            if (!resp.isSuccessful) throw ApiException(resp.code, "下载失败（${resp.code}）")
            val body = resp.body ?: throw ApiException(resp.code, "下载内容为空")
            // Resuming happens only on a 206; a 200 despite the Range header resends the full
            // body, so the file is truncated and counting restarts from zero.
            val resumed = resp.code == 206 && startOffset > 0
            val knownTotal = if (resumed) {
                // The total is the size after the slash, e.g. "bytes 1000-4999/5000" gives 5000; a
                // missing header or a non-numeric size gives -1.
                resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: -1L
            } else body.contentLength()
            onTotal(knownTotal)

            var done = if (resumed) startOffset else 0L
            // The append flag equals resumed, so bytes are appended only for a real 206
            // continuation.
            FileOutputStream(part, resumed).use { fos ->
                body.byteStream().use { input ->
                    val buf = ByteArray(65536)
                    var lastReport = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        fos.write(buf, 0, n)
                        done += n
                        // Progress fires each time at least 262144 bytes (256 KiB) have arrived
                        // since the last report, not on every 64 KiB read.
                        if (done - lastReport >= 262144) {
                            onProgress(done, knownTotal); lastReport = done
                        }
                    }
                }
            }
            // With an unknown length (-1) a short body cannot be detected and is accepted; with a
            // known length an early end throws IOException, which saveUrl retries.
            if (knownTotal > 0 && done < knownTotal) {
                throw IOException("下载不完整（$done/$knownTotal）")
            }
            return true
        }
    }

    /**
     * Streams a zip's image entries into the photo gallery without writing the
     * zip to disk. Non-image entries are skipped. Returns the number of entries saved.
     */
    @Throws(IOException::class, ApiException::class)
    fun saveZipToGallery(
        context: Context,
        zipUrl: String,
        album: String,
        progress: (saved: Int) -> Unit = {}
    ): Int {
        // There is no Range or retry here: a dropped connection fails the whole call, but entries
        // already written stay in the gallery.
        val req = Request.Builder().url(zipUrl).get().build()
        ApiClient.downloadClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "下载失败（${resp.code}）")
            val body = resp.body ?: throw ApiException(resp.code, "下载内容为空")
            var saved = 0
            ZipInputStream(body.byteStream()).use { zis ->
                while (true) {
                    // Each nextEntry call moves past the rest of the previous entry, so skipped
                    // entries need no draining.
                    val entry = zis.nextEntry ?: break
                    if (entry.isDirectory) continue
                    // Folder paths inside the zip are dropped, e.g. "set/a/01.png" becomes
                    // "01.png".
                    val name = entry.name.substringAfterLast('/')
                    if (name.isBlank()) continue
                    val mime = mimeOf(name)
                    if (!mime.startsWith("image/")) continue
                    // copyTo reads the ZipInputStream only to the end of the current entry; the
                    // writer closes the media stream, not zis.
                    writeToMedia(context, name, mime, album) { out -> zis.copyTo(out) }
                    saved++
                    progress(saved)
                }
            }
            return saved
        }
    }

    @Throws(IOException::class)
    private fun writeToMedia(
        context: Context,
        name: String,
        mime: String,
        album: String,
        writer: (OutputStream) -> Unit
    ) {
        // Prefixing the current milliseconds keeps repeated saves of the same name apart, e.g.
        // "<millis>_01.png".
        val displayName = "${System.currentTimeMillis()}_$name"
        val kind = kindOf(name)
        // Android 10 (API 29) and later write through MediaStore with RELATIVE_PATH; older
        // versions write files directly into public storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val (collection, folder) = when (kind) {
                Kind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to
                        "${Environment.DIRECTORY_MOVIES}/$album"
                Kind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to
                        "${Environment.DIRECTORY_PICTURES}/$album"
                Kind.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to
                        "${Environment.DIRECTORY_MUSIC}/$album"
                // OTHER ignores album and goes straight into Downloads.
                Kind.OTHER -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to
                        Environment.DIRECTORY_DOWNLOADS
            }
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                // IS_PENDING=1 hides the row from other apps until the write finishes and the flag
                // is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = resolver.insert(collection, values)
                ?: throw IllegalStateException("无法写入媒体库")
            try {
                // A null stream from the resolver becomes an exception, so the catch removes the
                // empty row.
                resolver.openOutputStream(uri)?.use(writer)
                    ?: throw IllegalStateException("无法写入媒体库")
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } catch (e: Exception) {
                // Any failure deletes the pending row so no half-written entry is left; errors
                // from the delete itself are swallowed, so the original exception is the one
                // rethrown.
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }
        } else {
            val root = when (kind) {
                Kind.VIDEO -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                Kind.IMAGE -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                Kind.AUDIO -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                Kind.OTHER -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            }
            // This matches the MediaStore branch: an album subfolder for every kind except OTHER.
            val targetDir = if (kind == Kind.OTHER) root else File(root, album)
            targetDir.mkdirs()
            val file = File(targetDir, displayName)
            try {
                file.outputStream().use(writer)
            } catch (e: Exception) {
                // A partly written file is deleted before rethrowing.
                file.delete()
                throw e
            }
            // Make it visible in the gallery app right away.
            MediaScannerConnection.scanFile(
                context.applicationContext, arrayOf(file.absolutePath), arrayOf(mime), null
            )
        }
    }
}
