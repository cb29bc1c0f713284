/*
 * Boolean checks that compare an incoming backend lifecycle status with the local one, and decide
 * whether a recovered desk may be closed. isTerminalAdvance, isReopening and isConfirmedPosClosure
 * return false on a null status before any parsing.
 */
package com.selvero.xyxpos.core.data.order

internal object BackendOrderLifecycleRecoveryPolicy {
    /**
     * Only while recovering a backend closure, and then either the desk was released, or every
     * related order is terminal and none is settled. An empty list never qualifies on its own.
     */
    fun shouldCloseRecoveredDesk(
        recoveringBackendClosure: Boolean,
        relatedStatuses: Collection<String?>,
        backendDeskReleased: Boolean,
    ): Boolean = recoveringBackendClosure && (
        backendDeskReleased ||
            relatedStatuses.isNotEmpty() && relatedStatuses.all {
                OrderLifecycleStatus.requireFromStorageValue(it).isTerminal()
            } && relatedStatuses.none { it == OrderLifecycleStatus.SETTLE.storageValue }
        )

    fun isTerminalAdvance(localStatus: String?, incomingStatus: String?): Boolean {
        if (localStatus == null || incomingStatus == null) return false
        val previous = OrderLifecycleStatus.requireFromStorageValue(localStatus)
        val incoming = OrderLifecycleStatus.requireFromStorageValue(incomingStatus)
        // A settled order turning into RETURN or CANCEL also counts as an advance.
        return !previous.isTerminal() && incoming.isTerminal() ||
            previous == OrderLifecycleStatus.SETTLE &&
            incoming in setOf(OrderLifecycleStatus.RETURN, OrderLifecycleStatus.CANCEL)
    }

    fun isReopening(localStatus: String?, incomingStatus: String?): Boolean =
        localStatus != null && incomingStatus != null &&
            OrderLifecycleStatus.requireFromStorageValue(localStatus).isTerminal() &&
            !OrderLifecycleStatus.requireFromStorageValue(incomingStatus).isTerminal()

    fun isConfirmedPosClosure(
        lastModifySource: String?,
        incomingStatus: String?,
        fromBackendGet: Boolean,
    ): Boolean = fromBackendGet &&
        lastModifySource == "PAD" &&
        incomingStatus != null &&
        OrderLifecycleStatus.requireFromStorageValue(incomingStatus).isTerminal()
}
