package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBundle

/**
 * First confirmation of an order command: either the import ack or the
 * authoritative snapshot, whichever arrived first.
 */
data class OrderCommandMemoryConfirmation(
    val ack: OrderTaskImportAck? = null,
    val snapshot: OrderSyncBundle? = null
)
