/*
 * Lists the results of handing a transfer to the transport, each saying whether the send counts as
 * accepted and whether an ack timeout must be scheduled.
 */
package com.selvero.xyxpos.sync.order

enum class MasterDataTransportReturnOutcome(
    val accepted: Boolean,
    val shouldScheduleAckTimeout: Boolean,
) {
    WAITING_FOR_ACK(
        accepted = true,
        shouldScheduleAckTimeout = true,
    ),
    ACK_ALREADY_HANDLED(
        accepted = true,
        shouldScheduleAckTimeout = false,
    ),
    FAILED_OR_ABORTED(
        accepted = false,
        shouldScheduleAckTimeout = false,
    ),
}
