/*
 * Wraps the add-media tile as a grid item: invoke ignores the lazy item scope and forwards the
 * callback and enabled flag.
 */
package cat.memory.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class ComposeMediaGridAddContent(
    private val onAddMedia: () -> Unit,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(lazyItem: LazyGridItemScope) {
        AddMediaTile(onAddMedia = onAddMedia, enabled = enabled)
    }
}
