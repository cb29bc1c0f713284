/*
 * Hands an incoming business message to the manager, which persists its acknowledgement.
 */
package com.selvero.xyxpos.sync.message

class AcknowledgementQueueReference(
    private val receiver: BusinessMessageManager
) {
    suspend operator fun invoke(message: BusinessMessage) {
        receiver.persistIncomingAcknowledgement(message)
    }
}
