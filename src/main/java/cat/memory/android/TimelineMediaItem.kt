package cat.memory.android

import cat.memory.android.api.MediaDto

/**
 * 时间线中图片/视频的显示数据。
 * [originalModel] 未指定时与 [previewModel] 相同。
 */
internal data class TimelineMediaItem(
    val key: String,
    val mediaType: String,
    val model: Any,
    val previewModel: Any,
    val originalModel: Any = previewModel,
    val contentDescription: String?,
    val serverUrl: String? = null,
    val remoteMediaId: Long? = null,
    val mediaDto: MediaDto? = null,
    val width: Int? = null,
    val height: Int? = null,
    val posterModel: Any? = null,
    val uploadProgress: Float? = null,
    val uploadFailed: Boolean = false,
    val placeholderModel: Any? = null,
    /** placeholderModel 对应的内存缓存键 */
    val placeholderMemoryCacheKey: String? = null,
    val previewPlaceholderKey: String? = null,
)
