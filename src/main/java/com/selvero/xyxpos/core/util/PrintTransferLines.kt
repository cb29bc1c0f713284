package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult

// Submits the table transfer print when print lines are available.
internal fun printTransferLines(
    transferPrintLines: List<String>?,
    orderId: Long,
    result: OrderMutationCommitResult
) {
    // Null lines skip printing. The command id ties the print to the committed move.
    transferPrintLines?.let {
        OrderUtil.submitTableTransferPrint(
            orderId = orderId,
            lines = it,
            commandId = result.commandId
        )
    }
}
