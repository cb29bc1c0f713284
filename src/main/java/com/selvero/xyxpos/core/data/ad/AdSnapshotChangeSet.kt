/*
 * Holds the two counts from AdSnapshotChangePolicy; counts of 2 and 1 give rowCount 3 and changed
 * true.
 */
package com.selvero.xyxpos.core.data.ad

data class AdSnapshotChangeSet(
    val insertedOrUpdatedCount: Int,
    val deletedCount: Int
) {
    val changed: Boolean
        get() = insertedOrUpdatedCount > 0 || deletedCount > 0

    val rowCount: Int
        get() = insertedOrUpdatedCount + deletedCount
}
