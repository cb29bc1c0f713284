/*
 * Result of advancing a dish; splitItemId stays null unless a value is given.
 */
package com.selvero.xyxpos.core.data.order

data class KdsDishAdvanceResult(
    val success: Boolean,
    val splitItemId: Long? = null
)
