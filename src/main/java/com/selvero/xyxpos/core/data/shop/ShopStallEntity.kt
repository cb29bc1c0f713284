package com.selvero.xyxpos.core.data.shop

/**
 * Holds one stall row: its id, optional name and owning shop id.
 */
data class ShopStallEntity(
    val id: Long,
    val name: String?,
    val deptId: Long
)
