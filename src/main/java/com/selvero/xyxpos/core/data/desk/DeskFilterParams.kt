/*
 * Holds optional area, model and lifecycle-status filters for desks, each defaulting to null.
 */
package com.selvero.xyxpos.core.data.desk

data class DeskFilterParams(
    val areaId: Long? = null,
    val modelId: Long? = null,
    val lifecycleStatus: DeskLifecycleStatus? = null
)
