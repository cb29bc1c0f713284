/*
 * Builds a snapshot template at most once, under a lock, and checks a revision counter both before
 * and after the build.
 */
package com.selvero.xyxpos.sync.masterdata

internal class MasterDataSnapshotTemplateProvider(
    private val expectedRevision: Long,
    private val currentRevision: () -> Long,
    private val factory: () -> MasterDataSnapshotTemplate
) {
    private val lock = Any()
    private var cachedResult: Result<MasterDataSnapshotTemplate>? = null

    // Builds once; a failure is cached and rethrown on later calls as well.
    fun get(): MasterDataSnapshotTemplate = synchronized(lock) {
        cachedResult ?: runCatching {
            // The two checks reject a template built while the revision moved. That failure is
            // cached too, so later calls rethrow it.
            check(currentRevision() == expectedRevision) { "主数据广播快照构建前修订已变化" }
            factory().also {
                check(currentRevision() == expectedRevision) { "主数据广播快照构建期间修订已变化" }
            }
        }.also { cachedResult = it }
    }.getOrThrow()
}
