/*
 * Captures a message, its matched handlers and an acknowledgement callback, so the manager's
 * version-boundary processing can be started later as one suspending call.
 */
package com.selvero.xyxpos.sync.message

class VersionBoundaryBlock(
    private val message: BusinessMessage,
    private val manager: BusinessMessageManager,
    private val matchedHandlers: List<BusinessMessageHandler>,
    private val prepareAcknowledgement: () -> Unit
) {
    suspend operator fun invoke() {
        manager.processIncomingMessageWithinVersionBoundary(
            message,
            matchedHandlers,
            prepareAcknowledgement
        )
    }
}
