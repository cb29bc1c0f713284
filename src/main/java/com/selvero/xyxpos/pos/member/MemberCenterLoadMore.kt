/*
 * Calls the load-more callback only when more items remain.
 */
package com.selvero.xyxpos.pos.member

internal suspend fun handleLoadMoreState(
    hasMore: Boolean,
    onLoadMore: () -> Unit
) {
    if (hasMore) onLoadMore()
}
