/*
 * Room data access for audit request snapshots keyed by detailId per shop, with soft deletion that
 * upsert never reverses. Writes go through replaceRecord. upsert and retainDeletion guard it by
 * first reading the row, including deleted ones. Deletion resets both extras to '[]', nulls their
 * timestamps and fills finalized_at from updatedAt when it is unset. markTerminalDetailsDeleted
 * links this table to orders, order_after_sale_context and order_approval_continuation to find
 * snapshots that qualify for deletion.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderAuditRequestSnapshotDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replaceRecord(entity: OrderAuditRequestSnapshotEntity)

    // A record that was already marked deleted is never revived.
    fun upsert(entity: OrderAuditRequestSnapshotEntity) {
        // The lookup uses entity.shopId, so the deletion check covers the same tenant the write
        // will go to.
        val existing = getIncludingDeleted(entity.detailId, entity.shopId)
        if (existing?.isDeleted == true) return
        replaceRecord(entity)
    }

    @Query("SELECT * FROM order_audit_request_snapshot WHERE detailId = :detailId AND tenantId = :shopId LIMIT 1")
    fun getIncludingDeleted(detailId: Long, shopId: Long): OrderAuditRequestSnapshotEntity?

    @Query("SELECT * FROM order_audit_request_snapshot WHERE detailId IN (:detailIds) AND tenantId = :shopId AND isDeleted = 0 ORDER BY detailId ASC")
    fun getByDetailIds(
        detailIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderAuditRequestSnapshotEntity>

    /**
     * Deleted snapshots are excluded, and results come back in detailId order.
     */
    @Query("SELECT * FROM order_audit_request_snapshot WHERE orderId = :orderId AND tenantId = :shopId AND isDeleted = 0 ORDER BY detailId ASC")
    fun getByOrderId(
        orderId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderAuditRequestSnapshotEntity>

    /**
     * COALESCE keeps an earlier finalized_at, and only a NULL one takes the row's updatedAt. Rows
     * that are already deleted are matched again and reset the same way.
     */
    @Query(
        """
        UPDATE order_audit_request_snapshot
        SET order_extras_json = '[]',
            order_extras_updated_at = NULL,
            item_extras_json = '[]',
            item_extras_updated_at = NULL,
            finalized_at = COALESCE(finalized_at, updatedAt),
            isDeleted = 1
        WHERE detailId IN (:detailIds)
          AND tenantId = :shopId
        """,
    )
    fun markDeletedByDetailIds(detailIds: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): Int

    @Query(
        """
        UPDATE order_audit_request_snapshot
        SET order_extras_json = '[]',
            order_extras_updated_at = NULL,
            item_extras_json = '[]',
            item_extras_updated_at = NULL,
            finalized_at = COALESCE(finalized_at, updatedAt),
            isDeleted = 1
        WHERE orderId IN (:orderIds)
          AND tenantId = :shopId
        """,
    )
    /**
     * Same reset as markDeletedByDetailIds, but rows are selected by orderId.
     */
    fun markDeletedByOrderIds(orderIds: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): Int

    /**
     * Only rows with isDeleted = 0 are touched, so the returned count is the number newly deleted.
     * updatedAt = updatedAt leaves that timestamp as it was. A row qualifies when any one of these
     * holds: it has finalized_at; its order in this shop is CANCELLED, VOIDED or an
     * AFTER_SALE_ORDER; an after-sale context with a non-null finalStateJson points at its detail;
     * or its continuation row is deleted.
     */
    @Query(
        """
        UPDATE order_audit_request_snapshot
        SET order_extras_json = '[]',
            order_extras_updated_at = NULL,
            item_extras_json = '[]',
            item_extras_updated_at = NULL,
            finalized_at = COALESCE(finalized_at, updatedAt),
            isDeleted = 1,
            updatedAt = updatedAt
        WHERE tenantId = :shopId
          AND isDeleted = 0
          AND (
              finalized_at IS NOT NULL
              OR orderId IN (
                  SELECT id FROM orders
                  WHERE tenantId = :shopId
                    AND (
                        status IN ('CANCELLED', 'VOIDED')
                        OR orderType = 'AFTER_SALE_ORDER'
                    )
              )
              OR detailId IN (
                  SELECT approvalDetailId FROM order_after_sale_context
                  WHERE tenantId = :shopId
                    AND finalStateJson IS NOT NULL
              )
              OR detailId IN (
                  SELECT detailId FROM order_approval_continuation
                  WHERE tenantId = :shopId AND isDeleted = 1
              )
          )
        """,
    )
    /**
     * Sweeps the whole shop in one statement. Repeating the call returns 0 unless more rows have
     * qualified since the last one.
     */
    fun markTerminalDetailsDeleted(
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): Int

    // Keeps a deleted marker for the detail so later upserts cannot bring it back.
    fun retainDeletion(detailId: Long, shopId: Long, orderId: Long?, deletedAt: Long) {
        // Throws IllegalArgumentException for zero or negative ids or deletedAt, before any read
        // or write.
        require(detailId > 0L && shopId > 0L && deletedAt > 0L)
        val existing = getIncludingDeleted(detailId, shopId)
        // A mismatch throws only when both order ids are non-null. For example, a stored 7 with a
        // given 8 throws, while a null on either side passes.
        require(existing?.orderId == null || orderId == null || existing.orderId == orderId)
        // An existing marker is left as it is, including its deletedAt.
        if (existing?.isDeleted == true) return
        // Without a row, a new one is built with empty extras and receivedAt = deletedAt. An
        // existing row keeps its extras; only isDeleted and deletedAt change.
        replaceRecord(
            (existing ?: OrderAuditRequestSnapshotEntity(detailId, shopId, orderId, null, "[]", "[]", receivedAt = deletedAt))
                .copy(
                    isDeleted = true,
                    deletedAt = deletedAt,
                ),
        )
    }
}
