/*
 * Signals that order writes cannot proceed and carries the resolved mode.
 */
package com.selvero.xyxpos.core.data.order

class OrderMutationAuthorityUnavailableException(
    val mode: OrderMutationAuthorityMode,
) : IllegalStateException("订单写入权威不可用: ${mode.name}")
