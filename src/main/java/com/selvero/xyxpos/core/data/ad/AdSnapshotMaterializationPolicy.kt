/*
 * Decides whether a remote advertisement snapshot already matches stored data, comparing plans and
 * materials by id through AdSnapshotChangePolicy.
 */
package com.selvero.xyxpos.core.data.ad

object AdSnapshotMaterializationPolicy {

    /**
     * False when either cached list is null; otherwise true only if remote plans and materials
     * match both the database lists and the cached lists.
     */
    fun <P, M> isConsistent(
        remotePlans: List<P>,
        remoteMaterials: List<M>,
        databasePlans: List<P>,
        databaseMaterials: List<M>,
        cachedPlans: List<P>?,
        cachedMaterials: List<M>?,
        planIdSelector: (P) -> Long,
        materialIdSelector: (M) -> Long,
    ): Boolean =
        cachedPlans != null &&
            cachedMaterials != null &&
            isDatabaseConsistent(
                remotePlans, remoteMaterials, databasePlans,
                databaseMaterials, planIdSelector, materialIdSelector,
            ) &&
            snapshotsMatch(remotePlans, cachedPlans, planIdSelector) &&
            snapshotsMatch(remoteMaterials, cachedMaterials, materialIdSelector)

    /**
     * The same check against the database alone, so it can hold when no cached copy exists.
     */
    fun <P, M> isDatabaseConsistent(
        remotePlans: List<P>,
        remoteMaterials: List<M>,
        databasePlans: List<P>,
        databaseMaterials: List<M>,
        planIdSelector: (P) -> Long,
        materialIdSelector: (M) -> Long,
    ): Boolean =
        snapshotsMatch(remotePlans, databasePlans, planIdSelector) &&
            snapshotsMatch(remoteMaterials, databaseMaterials, materialIdSelector)

    /**
     * Two lists match when AdSnapshotChangePolicy.compare reports no change for the given id
     * selector.
     */
    private fun <T> snapshotsMatch(
        remoteItems: List<T>,
        localItems: List<T>,
        idSelector: (T) -> Long,
    ): Boolean = !AdSnapshotChangePolicy.compare(remoteItems, localItems, idSelector).changed
}
