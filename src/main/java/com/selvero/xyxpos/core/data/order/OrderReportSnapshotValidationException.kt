/*
 * Invalid-argument error that carries the affected order id and always needs a cause.
 */
package com.selvero.xyxpos.core.data.order

internal class OrderReportSnapshotValidationException(
    val orderId: Long,
    message: String,
    cause: Throwable,
) : IllegalArgumentException(message, cause)
