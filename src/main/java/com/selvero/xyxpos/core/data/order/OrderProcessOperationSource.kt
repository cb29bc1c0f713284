/*
 * Uses the order's source when an order id exists, otherwise the table's, and returns the name of
 * the matching ShopScanConfigSource, or null when fromValue finds none.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

internal fun resolveOrderProcessOperationSource(
    orderId: Long?,
    orderSource: String?,
    tableSource: String?
): String? =
    ShopScanConfigSource.fromValue(if (orderId == null) tableSource else orderSource)?.name
