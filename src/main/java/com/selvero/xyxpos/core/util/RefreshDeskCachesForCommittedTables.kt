/*
 * Clears the desk caches, then rebuilds the desk query cache with a blocking refresh.
 */
package com.selvero.xyxpos.core.util

internal suspend fun refreshDeskCachesForCommittedTables() {
    DeskInfoUtil.clearCache()
    DeskInfoUtil.refreshDeskQueryCacheBlocking()
}
