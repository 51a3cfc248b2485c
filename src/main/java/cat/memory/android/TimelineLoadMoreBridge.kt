/*
 * Holds mutable paging flags and a load-more callback.
 */
package cat.memory.android

internal class TimelineLoadMoreBridge {
    var isLoadingMore: Boolean = false
    var isRefreshing: Boolean = false
    var hasMore: Boolean = true
    /**
     * Does nothing until reassigned.
     */
    var onLoadMore: () -> Unit = {}
}
