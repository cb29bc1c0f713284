/*
 * The two operations a committed-order transport key can distinguish.
 */
package com.selvero.xyxpos.sync.order

internal enum class CommittedOrderTransportOperation { ACKNOWLEDGE, COMPENSATE_LOCAL }
