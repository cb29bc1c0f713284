/*
 * Delegates unchanged to awaitInitialOrderConfirmation, passing the ack registration and the
 * optional presentation capture through to get its confirmation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture

internal suspend fun awaitOrderMutationConfirmation(
    registration: OrderTaskImportAckRegistry.Registration,
    memoryCapture: OrderCommandPresentationCapture?,
): OrderCommandMemoryConfirmation {
    return awaitInitialOrderConfirmation(
        registration,
        memoryCapture,
    )
}
