/*
 * Turns picked files into upload requests and tracks background uploads. Helpers read a file's
 * display name, MIME type, EXIF coordinates and taken time through the content resolver, and
 * uploadPart and uploadMeta build the multipart media and media_meta parts from them.
 * startBackgroundUpload sends a new memory's files one request each, in parallel up to the
 * configured count. It records progress and results in mediaUploadJobs, then sets the media order
 * and reloads the timeline. saveEditedMedia deletes removed media, then uploads an edit's new
 * files in a single request.
 */
package cat.memory.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import androidx.exifinterface.media.ExifInterface
import cat.memory.android.api.*
import com.google.gson.Gson
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import java.net.URLConnection
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * EXIF separates the parts of its date with colons and carries no zone, so the value is read as
 * device-local time.
 */
private val EXIF_DATE_TIME = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")

/**
 * Falls back to the Uri's last path segment, then the whole Uri, when the resolver has no row or
 * fails, so the result is never null.
 */
internal fun Context.displayNameOf(uri: Uri): String =
    runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: uri.toString()

/**
 * The resolver's type wins; otherwise the type is guessed from the file name's extension, and the
 * result is null when neither knows.
 */
internal fun Context.mimeTypeOf(uri: Uri): String? =
    contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(displayNameOf(uri))

/** "image", "video" or "file", as the server names media types. */
internal fun mediaTypeOf(mimeType: String?): String = when {
    // A null or unknown MIME type counts as a plain file.
    mimeType?.startsWith("image/") == true -> "image"
    mimeType?.startsWith("video/") == true -> "video"
    else -> "file"
}

/** The file's EXIF coordinates and taken time; empty when it has none or is no image. */
internal fun Context.exifMeta(uri: Uri): MediaUploadMetaDto = runCatching {
    // Any failure, from a missing stream to unreadable EXIF or a date in another format, gives an
    // empty meta instead of an error.
    contentResolver.openInputStream(uri)!!.use { stream ->
        val exif = ExifInterface(stream)
        // latLong holds latitude then longitude, or is null when the tags are missing.
        val latLong = exif.latLong
        MediaUploadMetaDto(
            latitude = latLong?.get(0),
            longitude = latLong?.get(1),
            taken_at = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?.let { LocalDateTime.parse(it, EXIF_DATE_TIME).toRequestIsoString() }
        )
    }
}.getOrDefault(MediaUploadMetaDto())

/** The "media" part of one file, under its display name and MIME type, reporting how much is sent. */
internal suspend fun uploadPart(context: Context, uri: Uri, onProgress: (Float) -> Unit = {}): MultipartBody.Part =
    withContext(Dispatchers.IO) {
        // The whole file is read into memory first, so contentLength is exact; a large video is
        // held in full.
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val type = context.mimeTypeOf(uri)?.toMediaTypeOrNull()
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = type

            override fun contentLength(): Long = bytes.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                var written = 0
                while (written < bytes.size) {
                    // Writes chunks of up to 8192 bytes and reports the sent fraction after each;
                    // a 20,000 byte file reports about 0.41, 0.82 and 1.0. An empty file reports
                    // nothing.
                    val count = minOf(8192, bytes.size - written)
                    sink.write(bytes, written, count)
                    written += count
                    onProgress(written.toFloat() / bytes.size)
                }
            }
        }
        MultipartBody.Part.createFormData("media", context.displayNameOf(uri), body)
    }

/** The "media_meta" part: a JSON list with one MediaUploadMetaDto for each uploaded file. */
internal suspend fun uploadMeta(context: Context, uris: List<Uri>): RequestBody = withContext(Dispatchers.IO) {
    // The metas are read again from EXIF in the order of uris, which matches the order of the
    // media parts only if the caller built both from the same list.
    Gson().toJson(uris.map { context.exifMeta(it) }).toRequestBody("application/json".toMediaType())
}

internal fun updateUploadFile(
    mediaUploadJobs: MutableState<List<MediaUploadJob>>,
    jobId: Long,
    fileClientId: Long,
    transform: (MediaUploadFile) -> MediaUploadFile
) {
    // Only the matching job and file change; once a job's failed flag is set it stays set.
    mediaUploadJobs.value = mediaUploadJobs.value.map { job ->
        if (job.clientId != jobId) return@map job
        val files = job.files.map { if (it.clientId == fileClientId) transform(it) else it }
        job.copy(files = files, failed = job.failed || files.any { it.failed })
    }
}

internal fun uploadStatusText(job: MediaUploadJob): String? {
    val failed = job.files.count { it.failed }
    val done = job.files.count { it.media != null }
    return when {
        failed > 0 -> "$failed upload${if (failed > 1) "s" else ""} failed"
        // Failures take precedence; otherwise the count shows the next file's number, so with 2 of
        // 5 done it reads Uploading 3/5.
        done < job.files.size -> "Uploading ${done + 1}/${job.files.size}"
        else -> null
    }
}

/**
 * Uploads the files of a new memory, at most uploadParallelism at a time; the job leaves the list
 * when every file is stored, and stays, marked failed, when one is not.
 */
internal fun startBackgroundUpload(
    scope: CoroutineScope,
    uploadParallelism: MutableState<Int>,
    mediaUploadJobs: MutableState<List<MediaUploadJob>>,
    api: MemoryApi,
    context: Context,
    error: MutableState<String?>,
    serverUrl: MutableState<String>,
    token: MutableState<String>,
    timelineRefreshing: MutableState<Boolean>,
    memories: MutableState<List<MemoryDto>>,
    timelineHasMore: MutableState<Boolean>,
    memoryId: Long,
    uris: List<Uri>
) {
    if (uris.isEmpty()) return
    // File ids count up from the nanoTime job id, so a job with id 1000 gives its first file 1001;
    // ids are distinct within the job.
    val jobId = System.nanoTime()
    val job = MediaUploadJob(jobId, memoryId, uris.mapIndexed { index, uri -> MediaUploadFile(jobId + index + 1, uri) })
    // The job is listed before any upload starts, so its status shows at once.
    mediaUploadJobs.value += job
    scope.launch {
        // The semaphore caps concurrent uploads at the parallelism read when the job starts; a
        // later settings change does not affect this job.
        val permits = Semaphore(uploadParallelism.value)
        job.files.map { file ->
            launch {
                permits.withPermit {
                    runCatching {
                        // Each progress report is applied in its own coroutine on the outer scope,
                        // since the callback itself cannot suspend.
                        val part = uploadPart(context, file.uri) { progress ->
                            scope.launch { UploadProgressUpdate(jobId, file, progress, mediaUploadJobs)() }
                        }
                        // Each file goes in its own request with its own meta, and exactly one
                        // item is expected back; any other count throws and marks the file failed.
                        api.uploadMedia(memoryId, listOf(part), uploadMeta(context, listOf(file.uri))).items.single()
                    }.onSuccess { media ->
                        updateUploadFile(mediaUploadJobs, jobId, file.clientId) { it.copy(progress = 1f, media = media) }
                    }.onFailure { failure ->
                        updateUploadFile(mediaUploadJobs, jobId, file.clientId) { it.copy(failed = true) }
                        error.value = failure.message
                    }
                }
            }
        }.joinAll()
        // The job is read again from state, since the copy made at the start holds none of the
        // results.
        val finished = mediaUploadJobs.value.first { it.clientId == jobId }
        // A failed job keeps its entry so the failure stays visible, and the order is not sent.
        if (!finished.failed) {
            // Parallel uploads land in any order; the memory keeps the order the files were picked in.
            runCatching { api.updateMediaOrder(memoryId, UpdateMediaOrderRequest(finished.files.mapNotNull { it.media?.id })) }
            mediaUploadJobs.value = mediaUploadJobs.value.filterNot { it.clientId == jobId }
        }
        // The timeline is reloaded whether or not every file succeeded.
        refresh(scope, serverUrl, token, timelineRefreshing, api, memories, timelineHasMore, error)
    }
}

/**
 * Brings the server's media of an edited memory to the selection: drops what was removed, uploads
 * what is new, then sets the order of the grid.
 */
internal suspend fun saveEditedMedia(
    api: MemoryApi,
    context: Context,
    memoryId: Long,
    originalMedia: List<MediaDto>,
    selectedMedia: List<ComposeMediaItem>
): MemoryDto {
    // Media whose id is no longer selected are deleted, one request each, before anything is
    // uploaded.
    val keptIds = selectedMedia.mapNotNull { it.media?.id }.toSet()
    originalMedia.filter { it.id !in keptIds }.forEach { api.deleteMemoryMedia(memoryId, it.id) }
    val newUris = selectedMedia.filter { it.media == null }.mapNotNull { it.uri }
    val uploaded = if (newUris.isEmpty()) emptyList() else {
        // All new files go in one request, their parts and metas both in selection order.
        api.uploadMedia(memoryId, newUris.map { uploadPart(context, it) }, uploadMeta(context, newUris)).items
    }.iterator()
    // Walks the selection and, for each picked file, takes the next uploaded item, so the final
    // order relies on the server returning items in the order the parts were sent. Items with
    // neither media nor a Uri are left out.
    val order = selectedMedia.mapNotNull { it.media?.id ?: it.uri?.let { uploaded.next().id } }
    return api.updateMediaOrder(memoryId, UpdateMediaOrderRequest(order))
}
