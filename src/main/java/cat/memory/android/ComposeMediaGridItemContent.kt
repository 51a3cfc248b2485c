/*
 * Draws one reorderable media tile in a lazy grid. Image and video items show a cropped thumbnail,
 * with a play glyph added for video, while every other media type shows a file label. The class
 * holds the item data and the grid item scope, and a reorderable grid calls invoke once per item
 * with the current drag state. That drag state drives alpha and scale animations applied through a
 * graphics layer. A tap opens the item unless the tile is disabled or being dragged, and a long
 * press starts a drag through the reorderable item scope.
 */
package cat.memory.android

import android.content.Context

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Holds the inputs for one tile; scope is the LazyGridItemScope of this same item, so animateItem
 * attaches to this tile's placement.
 */
internal class ComposeMediaGridItemContent(
    private val scope: LazyGridItemScope,
    private val enabled: Boolean,
    private val onOpen: (ComposeMediaItem) -> Unit,
    private val item: ComposeMediaItem,
    private val context: Context,
    private val serverUrl: String,
    private val tileSize: Float,
) {
    @Composable
    operator fun invoke(
        reorderableItem: ReorderableCollectionItemScope,
        isDragging: Boolean,
    ) {
        // While dragged, the tile fades to 0.72 alpha and grows to 1.04 scale, and both animate
        // back to 1 when it is dropped.
        val tileAlpha = animateFloatAsState(if (isDragging) 0.72f else 1f, label = "drag-alpha")
        val tileScale = animateFloatAsState(if (isDragging) 1.04f else 1f, label = "drag-scale")
        // animateItem is an extension on LazyGridItemScope, so the modifier is built with the
        // stored scope; it animates the tile as it moves to a new slot during a reorder.
        val tileModifier = with(scope) {
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .animateItem()
        }
        // Animated values are read inside the layer block, so the states themselves are the keys.
        val graphicsBlock = remember<GraphicsLayerScope.() -> Unit>(tileAlpha, tileScale) {
            {
                alpha = tileAlpha.value
                scaleX = tileScale.value
                scaleY = tileScale.value
            }
        }
        // Taps are turned off during a drag, so releasing a long press does not also open the
        // item.
        val tapEnabled = enabled && !isDragging
        // Remembered per onOpen and item, so the click lambda stays the same object across
        // recompositions with unchanged inputs.
        val openTileAction = remember(onOpen, item) {
            { onOpen(item) }
        }
        val tileBodyModifier = tileModifier
            .graphicsLayer(graphicsBlock)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(
                enabled = tapEnabled,
                onClick = openTileAction,
            )
        // The long-press drag handle keeps the plain enabled flag, not tapEnabled, so the drag
        // already in progress keeps its handle.
        val reorderTileModifier = with(reorderableItem) {
            tileBodyModifier.longPressDraggableHandle(
                enabled = enabled,
            )
        }
        Box(
            modifier = reorderTileModifier,
            contentAlignment = Alignment.Center,
        ) {
            // The item is converted on each recomposition, and its mediaType string picks which
            // branch draws the tile.
            val timelineItem = item.toTimelineMediaItem(context, serverUrl)
            if (timelineItem.mediaType == "image" || timelineItem.mediaType == "video") {
                // Crop fills the square tile without letterboxing, and tileSize is passed to
                // modelForTile to build the image model.
                AsyncImage(
                    model = timelineItem.modelForTile(tileSize),
                    contentDescription = timelineItem.contentDescription,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Video tiles reuse the thumbnail path, and a play glyph is drawn centred over the
                // image.
                if (timelineItem.mediaType == "video") {
                    Text(
                        text = "\u25b6",
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "FILE",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The label is capped at three lines and ellipsized so long file names stay
                    // inside the square tile.
                    Text(
                        text = timelineItem.fileDisplayLabel(context),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
