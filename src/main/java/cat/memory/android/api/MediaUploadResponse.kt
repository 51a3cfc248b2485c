/*
 * Holds the media items returned from an upload request.
 */
package cat.memory.android.api

data class MediaUploadResponse(val items: List<MediaDto>)
