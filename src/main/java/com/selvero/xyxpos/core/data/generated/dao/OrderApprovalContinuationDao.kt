/*
 * Room data access for approval continuation records, one per detailId per shop, deleted softly
 * through an isDeleted flag. upsert reads the row, including deleted ones, and writes only when no
 * deletion marker is found. Normal reads skip deleted rows. transitionState does a compare-and-set
 * on state and recovery context. The markDeleted queries blank the JSON payloads and set the flag
 * in the same statement.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderApprovalContinuationDao {
    /**
     * Plain REPLACE insert with no deletion check. Unlike upsert, it writes over a row that is
     * marked deleted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replaceRecord(entity: OrderApprovalContinuationEntity)

    // A record that was already marked deleted is never revived.
    fun upsert(entity: OrderApprovalContinuationEntity) {
        // The lookup uses entity.shopId, not the current shop, so the check and the write both
        // target the entity's own tenant.
        val existing = getIncludingDeleted(entity.detailId, entity.shopId)
        if (existing?.isDeleted == true) return
        replaceRecord(entity)
    }

    @Query("SELECT * FROM order_approval_continuation WHERE detailId = :detailId AND tenantId = :shopId AND isDeleted = 0 LIMIT 1")
    fun getByDetailId(
        detailId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): OrderApprovalContinuationEntity?

    @Query("SELECT * FROM order_approval_continuation WHERE detailId = :detailId AND tenantId = :shopId LIMIT 1")
    fun getIncludingDeleted(detailId: Long, shopId: Long): OrderApprovalContinuationEntity?

    @Query("SELECT * FROM order_approval_continuation WHERE detailId IN (:detailIds) AND tenantId = :shopId AND isDeleted = 0 ORDER BY detailId ASC")
    fun getByDetailIds(detailIds: List<Long>, shopId: Long): List<OrderApprovalContinuationEntity>

    /**
     * Returns rows least recently updated first. Deleted rows are excluded.
     */
    @Query("SELECT * FROM order_approval_continuation WHERE tenantId = :shopId AND isDeleted = 0 ORDER BY updatedAt ASC")
    fun getRecoverable(shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderApprovalContinuationEntity>

    @Query(
        """
        UPDATE order_approval_continuation
        SET state = :nextState,
            updatedAt = :updatedAt
        WHERE detailId = :detailId
          AND tenantId = :shopId
          AND state = :expectedState
          AND recoveryContextJson = :expectedContextJson
          AND isDeleted = 0
        """,
    )
    /**
     * Returns the number of rows changed. 0 means the row is missing or deleted, or its state or
     * exact context JSON no longer matches the expected values. For example, if two callers both
     * move a row from state A to B with the same context, the second sees B and gets 0.
     */
    fun transitionState(
        detailId: Long,
        shopId: Long,
        expectedState: String,
        nextState: String,
        expectedContextJson: String,
        updatedAt: Long,
    ): Int

    @Query(
        """
        UPDATE order_approval_continuation
        SET recoveryContextJson = '{}',
            requestBodyJson = NULL,
            displayCardJson = NULL,
            diagnosticJson = NULL,
            isDeleted = 1
        WHERE detailId IN (:detailIds)
          AND tenantId = :shopId
        """,
    )
    /**
     * Clears the payloads and sets isDeleted on the listed details, including rows already
     * deleted. The count includes every matched row.
     */
    fun markDeletedByDetailIds(detailIds: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): Int

    @Query(
        """
        UPDATE order_approval_continuation
        SET recoveryContextJson = '{}',
            requestBodyJson = NULL,
            displayCardJson = NULL,
            diagnosticJson = NULL,
            isDeleted = 1
        WHERE orderId IN (:orderIds)
          AND tenantId = :shopId
        """,
    )
    /**
     * Same clearing as markDeletedByDetailIds, but rows are selected by orderId, so every detail
     * of those orders is covered.
     */
    fun markDeletedByOrderIds(orderIds: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): Int
}
