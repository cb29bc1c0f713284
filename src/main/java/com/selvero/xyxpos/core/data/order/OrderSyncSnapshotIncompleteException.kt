/*
 * An IllegalArgumentException subtype, so handlers for that base type also catch it.
 */
package com.selvero.xyxpos.core.data.order

class OrderSyncSnapshotIncompleteException(
    message: String,
) : IllegalArgumentException(message)
