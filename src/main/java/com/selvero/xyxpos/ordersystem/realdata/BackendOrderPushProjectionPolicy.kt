package com.selvero.xyxpos.ordersystem.realdata

/** Maps each push event to the projection mode it is allowed to use. */
object BackendOrderPushProjectionPolicy {
    private val financialEvents = setOf(BackendOrderPushEventType.CANCEL_PAYMENT, BackendOrderPushEventType.SETTLEMENT)

    /**
     * Any event outside the financial set and UNKNOWN, including new entries, gets
     * INVENTORY_REQUIRED.
     */
    fun resolve(event: BackendOrderPushEventType): BackendOrderPushProjectionMode = when {
        event in financialEvents -> BackendOrderPushProjectionMode.FINANCIAL_ONLY
        event == BackendOrderPushEventType.UNKNOWN -> BackendOrderPushProjectionMode.CLASSIFY_FROM_SNAPSHOT
        else -> BackendOrderPushProjectionMode.INVENTORY_REQUIRED
    }
}
