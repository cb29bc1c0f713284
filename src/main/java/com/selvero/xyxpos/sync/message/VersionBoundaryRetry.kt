/*
 * Holds a message, its matched handlers and an acknowledgement callback, and passes all three
 * unchanged to the manager's version-boundary processing on each invocation.
 */
package com.selvero.xyxpos.sync.message

class VersionBoundaryRetry(
    private val manager: BusinessMessageManager,
    private val message: BusinessMessage,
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
