/*
 * Holds a report body string alongside an optional flow configuration.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderPreparedReport(
    val body: String,
    val flowConfig: OrderFlowConfigEntity?,
)
