/*
 * Keeps only desks whose desk model has configured queue groups and whose id appears in one of
 * that model's groups; a null config or no groups yields an empty list.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup

internal fun configuredAvailableDesks(
    config: DiningQueueConfig?,
    desks: List<DiningQueueDesk>
): List<DiningQueueDesk> {
    val configuredTypes = config?.groups.orEmpty()
        .groupBy { it.deskModelId }

    return desks.filter { desk ->
        val typeConfig = configuredTypes[desk.deskModelId]
        !typeConfig.isNullOrEmpty() &&
            typeConfig.any { group -> desk.id in group.deskIds }
    }
}
