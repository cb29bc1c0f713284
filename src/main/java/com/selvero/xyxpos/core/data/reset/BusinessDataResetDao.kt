/*
 * Clears one shop's local business data through per-table operations that implementers supply,
 * each returning an affected-row count. reset checks its inputs, runs every delete or reset in the
 * written sequence, and then upserts a committed marker holding the request id. It returns four of
 * the counts and discards the rest.
 */
package com.selvero.xyxpos.core.data.reset

interface BusinessDataResetDao {
    /**
     * 按固定顺序清空店铺的业务数据，最后记录已提交的重置请求编号。
     */
    fun reset(shopId: Long, resetRequestId: String, resetAtMillis: Long): BusinessDataResetDatabaseResult {
        // Both checks throw IllegalArgumentException before any table is touched, so invalid input
        // changes nothing.
        require(shopId > 0) { "营业数据重置缺少有效店铺编号" }
        require(resetRequestId.isNotBlank()) { "营业数据重置缺少请求编号" }
        // The call order is fixed by this method, and an exception from any step stops the
        // remaining steps.
        deleteOrderProcessUploadTasks(shopId)
        deleteOrderProcessUploadBoundaries(shopId)
        deleteOrderProcessOrderLinks(shopId)
        deleteOrderBackendAcknowledgements(shopId)
        deleteOrderPaymentTransactions(shopId)
        deleteOrderAuditSnapshots(shopId)
        deleteOrderApprovalContinuations(shopId)
        deleteOrderGoodsItems(shopId)
        deleteOrderPackageItems(shopId)
        deleteOrderDetails(shopId)
        deleteOrderPayments(shopId)
        deleteOrderTaxRecords(shopId)
        deleteOrderAdditionalRecords(shopId)
        deleteOrderProcesses(shopId)
        deleteHoldOrders(shopId)
        val orderCount = deleteOrders(shopId)
        val deskRecordCount = deleteDeskRecords(shopId)
        // Desk statuses are reset rather than deleted; the returned count is reported as
        // deskCount.
        val deskCount = resetDeskStatuses(shopId)
        deleteHandoverRecords(shopId)
        deleteMemberRechargeRecords(shopId)
        deleteInventoryLocks(shopId)
        val inventoryCount = deleteInventorySettings(shopId)
        deleteOperationalKeyValues(shopId)
        deleteResetOutboxEvents(shopId)
        deleteResetInboxEvents(shopId)
        // The marker is written last, so it changes only after every earlier step returned. For
        // example, shopId 42 writes the key "business_reset_committed:42".
        upsertResetKeyValue(
            key = "business_reset_committed:$shopId",
            value = resetRequestId,
            updatedAtMillis = resetAtMillis
        )
        // Only orders, desk records, desks and inventory settings are counted in the result.
        return BusinessDataResetDatabaseResult(orderCount, deskRecordCount, deskCount, inventoryCount)
    }

    fun deleteOrderProcessUploadTasks(shopId: Long): Int

    fun deleteOrderProcessUploadBoundaries(shopId: Long): Int

    fun deleteOrderProcessOrderLinks(shopId: Long): Int

    fun deleteOrderBackendAcknowledgements(shopId: Long): Int

    fun deleteOrderPaymentTransactions(shopId: Long): Int

    fun deleteOrderAuditSnapshots(shopId: Long): Int

    fun deleteOrderApprovalContinuations(shopId: Long): Int

    fun deleteOrderGoodsItems(shopId: Long): Int

    fun deleteOrderPackageItems(shopId: Long): Int

    fun deleteOrderDetails(shopId: Long): Int

    fun deleteOrderPayments(shopId: Long): Int

    fun deleteOrderTaxRecords(shopId: Long): Int

    fun deleteOrderAdditionalRecords(shopId: Long): Int

    fun deleteOrderProcesses(shopId: Long): Int

    fun deleteHoldOrders(shopId: Long): Int

    fun deleteOrders(shopId: Long): Int

    fun deleteDeskRecords(shopId: Long): Int

    fun resetDeskStatuses(shopId: Long): Int

    fun deleteHandoverRecords(shopId: Long): Int

    fun deleteMemberRechargeRecords(shopId: Long): Int

    fun deleteInventoryLocks(shopId: Long): Int

    fun deleteInventorySettings(shopId: Long): Int

    fun deleteOperationalKeyValues(shopId: Long): Int

    fun deleteResetOutboxEvents(shopId: Long): Int

    fun deleteResetInboxEvents(shopId: Long): Int

    fun upsertResetKeyValue(key: String, value: String, updatedAtMillis: Long)
}
