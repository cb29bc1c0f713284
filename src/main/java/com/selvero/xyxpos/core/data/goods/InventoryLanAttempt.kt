/*
 * Holds one attempt's result: an optional receipt and an optional failure.
 */
package com.selvero.xyxpos.core.data.goods

internal data class InventoryLanAttempt<out Receipt>(
    val receipt: Receipt?,
    val failure: Exception?,
)
