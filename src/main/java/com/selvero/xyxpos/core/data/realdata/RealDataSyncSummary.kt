/*
 * Bundles one sync run's task results and timing, and derives overall success from them.
 */
package com.selvero.xyxpos.core.data.realdata

data class RealDataSyncSummary(
    val results: List<RealDataSyncTaskResult>,
    val startedAtMillis: Long,
    val finishedAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * An empty results list yields true, because all() holds vacuously.
     */
    val success: Boolean
        get() = results.all { it.success }
}
