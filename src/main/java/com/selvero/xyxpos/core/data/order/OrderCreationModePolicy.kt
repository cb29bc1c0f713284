/*
 * An existing order keeps its stored mode, even when null, and a new order gets "ONLINE".
 */
package com.selvero.xyxpos.core.data.order

internal object OrderCreationModePolicy {

    fun resolve(
        hasExistingOrder: Boolean,
        existingOrderMode: String?
    ): String? {
        return if (hasExistingOrder) {
            existingOrderMode
        } else {
            "ONLINE"
        }
    }
}
