/*
 * Renders one timeline row of up to four square media tiles inside a TimelineFrameLayout, reusing
 * the same views each time RecyclerView binds a new row. The constructor builds four tiles once,
 * each an image with a play badge on top. bind then sizes the tiles, fills or hides each slot,
 * starts one Coil load per filled slot and registers one bounds resolver per key. The pending
 * loads and registered keys are kept in fields. clear, which bind calls first, uses them to cancel
 * the loads and unregister the resolvers before new ones replace them.
 */
package cat.memory.android

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.geometry.Rect
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target

internal class TimelineMediaRowHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    TimelineFrameLayout(parent.context).apply {
        setContentTopBottomPadding(0, dp(3f))
    }
) {
    private val rowLayout = LinearLayout(itemView.context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    // Index-aligned with imageViews and videoBadges; slot i of each list belongs to the same tile.
    private val tiles: List<FrameLayout>
    private val imageViews: List<ImageView>
    private val videoBadges: List<TextView>
    // One entry per slot after bind, null where the slot had no media, so clear disposes only the
    // loads that were started.
    private var disposables: List<Disposable?> = emptyList()
    // Keys handed to onMediaBoundsResolver in the last bind; clear passes each one back with null
    // to unregister it.
    private var registeredKeys: List<String> = emptyList()

    init {
        (itemView as TimelineFrameLayout).content.addView(rowLayout)
        // Four slots are built once per holder; a row with fewer items hides the extra slots in
        // bind instead of removing views.
        val tileViews = List(4) {
            val tile = FrameLayout(itemView.context).apply {
                setBackgroundColor(0xFF2A2A2A.toInt())
                // The 1×1 size is replaced in bind once the row's tile size is known; only tiles
                // after the first get a left gap.
                layoutParams = LinearLayout.LayoutParams(1, 1).apply {
                    if (it > 0) leftMargin = dp(3f)
                }
            }
            val image = ImageView(itemView.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            val videoBadge = TextView(itemView.context).apply {
                text = "▶"
                textSize = 24f
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            tile.addView(image)
            tile.addView(videoBadge)
            rowLayout.addView(tile)
            Triple(tile, image, videoBadge)
        }
        tiles = tileViews.map { it.first }
        imageViews = tileViews.map { it.second }
        videoBadges = tileViews.map { it.third }
    }

    fun bind(
        row: TimelineRecyclerRow.MediaRow,
        imageLoader: ImageLoader,
        onMediaBounds: (String, Rect) -> Unit,
        onMediaBoundsResolver: (String, (() -> Rect?)?) -> Unit,
        onPreview: (List<PreviewItem>, Int) -> Unit,
        hiddenVideoBadgeKey: String?,
        fadingVideoBadgeKey: String?
    ) {
        // Runs first so that loads and resolvers from this holder's previous row cannot draw into,
        // or report bounds for, the recycled tiles.
        clear(onMediaBoundsResolver)
        (itemView as TimelineFrameLayout).date = if (row.showDate) row.ui.date else null

        val tilePx = itemView.context.dp(row.ui.tileSize)
        tiles.forEach { tile ->
            (tile.layoutParams as LinearLayout.LayoutParams).apply {
                width = tilePx
                height = tilePx
                // Reassigning the params makes the view request a new layout; changing their
                // fields alone would not.
                tile.layoutParams = this
            }
        }

        disposables = imageViews.mapIndexed { index, image ->
            val media = row.row.getOrNull(index)
            val tile = tiles[index]
            val videoBadge = videoBadges[index]
            if (media == null) {
                // INVISIBLE rather than GONE keeps the empty slot's space in the row; for a
                // two-item row, disposables ends up as [load, load, null, null].
                tile.visibility = View.INVISIBLE
                tile.setOnClickListener(null)
                image.setImageDrawable(null)
                videoBadge.bindVideoBadge(isVideo = false, hidden = false, fadeIn = false)
                null
            } else {
                tile.visibility = View.VISIBLE
                // If one key is both hidden and fading, hidden wins: fadeIn is false and the badge
                // is set to alpha 0.
                videoBadge.bindVideoBadge(
                    isVideo = media.mediaType == "video",
                    hidden = media.key == hiddenVideoBadgeKey,
                    fadeIn = media.key == fadingVideoBadgeKey && media.key != hiddenVideoBadgeKey
                )
                // The inline placeholder is shown at once; if it is null, the tile stays blank
                // until the request finishes.
                image.setImageBitmap(inlinePlaceholderBitmap(media))
                tile.setOnClickListener {
                    tile.boundsInWindowRect()?.let { bounds -> onMediaBounds(media.key, bounds) }
                    // The position is looked up by key in visualMedia, not by slot index, because
                    // the preview spans every visual item of the memory; a key that is not found
                    // opens nothing.
                    val previewIndex = row.ui.visualMedia.indexOfFirst { it.key == media.key }
                    if (previewIndex >= 0) {
                        onPreview(row.ui.visualMedia.map { it.toPreviewItem(row.ui.memory, row.ui.tileSize) }, previewIndex)
                    }
                }
                // The resolver captures this tile, so clear must unregister it before the holder
                // shows another key.
                onMediaBoundsResolver(media.key) { tile.boundsInWindowRect() }

                // When no size is computed for this media, the request uses the tile's own pixel
                // size.
                val thumbnailSize = thumbnailRequestSizeForTile(media, row.ui.tileSize) ?: tilePx
                imageLoader.enqueue(
                    ImageRequest.Builder(itemView.context)
                        .data(modelForTile(media, row.ui.tileSize))
                        .size(thumbnailSize, thumbnailSize)
                        .apply { media.previewPlaceholderKey?.let { memoryCacheKey(it) } }
                        .target(object : Target {
                            override fun onStart(placeholder: Drawable?) {}

                            override fun onError(error: Drawable?) {
                                // On failure the inline placeholder is kept; the image is cleared
                                // only when no placeholder exists.
                                if (inlinePlaceholderBitmap(media) == null) {
                                    image.setImageDrawable(null)
                                }
                            }

                            override fun onSuccess(result: Drawable) {
                                image.setImageDrawable(result)
                            }
                        })
                        .build()
                )
            }
        }
        registeredKeys = row.row.map { it.key }
    }

    private fun TextView.bindVideoBadge(isVideo: Boolean, hidden: Boolean, fadeIn: Boolean) {
        // Stops any running fade so that a recycled badge does not keep animating toward a value
        // from its previous item.
        animate().cancel()
        if (!isVideo) {
            visibility = View.GONE
            alpha = 1f
            return
        }
        visibility = View.VISIBLE
        when {
            hidden -> alpha = 0f
            // Only a badge below full alpha animates, so rebinding an already visible badge with
            // the same fading key does not restart the fade.
            fadeIn && alpha < 1f -> animate().alpha(1f).setDuration(300).start()
            else -> alpha = 1f
        }
    }

    // Calling this twice is harmless: the second call finds empty lists and does nothing.
    fun clear(onMediaBoundsResolver: (String, (() -> Rect?)?) -> Unit) {
        disposables.forEach { it?.dispose() }
        disposables = emptyList()
        registeredKeys.forEach { onMediaBoundsResolver(it, null) }
        registeredKeys = emptyList()
    }
}
