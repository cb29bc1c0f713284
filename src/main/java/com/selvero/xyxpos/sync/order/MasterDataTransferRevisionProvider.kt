/*
 * Adapts the service's current master data transfer revision into a () -> Long, queried on each
 * call.
 */
package com.selvero.xyxpos.sync.order

private class MasterDataTransferRevisionProvider(
    private val service: OrderSyncTaskService,
) : () -> Long {
    override fun invoke(): Long = service.currentMasterDataTransferRevision()
}
