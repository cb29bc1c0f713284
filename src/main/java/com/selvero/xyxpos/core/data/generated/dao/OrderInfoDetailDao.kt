/*
 * Reads and writes order detail rows in order_info_detail per shop, most shop parameters
 * defaulting to ShopDataScope.requireCurrentShopId(), and carries an approval workflow on those
 * rows. Details in the two 'waiting for approval' statuses are listed only when their parent order
 * is live and sync_state holds a sync_responsibility:order row naming this shop;
 * resolvePendingApproval moves them to the status the caller passes.
 * getUnpublishedApprovalTerminals returns terminal details whose publication value differs from
 * the last_status stored in approval_terminal_publication, markApprovalTerminalPublished records a
 * publication only while status and parent revision are unchanged, and
 * clearApprovalTerminalPublished removes it. A separate set of queries treats approve_status INIT
 * as pending.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/**
 * SQL value compared against the stored publication status: CANCEL becomes 'CANCEL:' plus the
 * parent order revision, or 0 when the parent row or its revision is missing, and any other status
 * is used as is. Example: parent revision 7 gives 'CANCEL:7'.
 */
private const val APPROVAL_PUBLICATION_VALUE =
    "CASE WHEN d.approve_status = 'CANCEL' THEN 'CANCEL:' || " +
        "COALESCE((SELECT p.revision FROM order_info p WHERE p.id = d.order_id AND p.dept_id = d.dept_id),0) " +
        "ELSE d.approve_status END"

@Dao
interface OrderInfoDetailDao {

    /**
     * Room's default conflict strategy aborts, so inserting an existing id throws; unlike
     * insertReturnCommittedRow there is no shop lookup.
     */
    @Insert
    fun insert(entity: OrderInfoDetailEntity)
    @Insert
    fun insertAll(entities: List<OrderInfoDetailEntity>)
    @Update
    fun update(entity: OrderInfoDetailEntity)
    @Delete
    fun delete(entity: OrderInfoDetailEntity)

    /**
     * The shop default is read from ShopDataScope at call time; a null id matches nothing.
     */
    @Query("SELECT * FROM order_info_detail WHERE id = :id AND dept_id = :shopId")
    fun getById(
        id: Long?,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): OrderInfoDetailEntity?

    @Query("SELECT * FROM order_info_detail WHERE id = :id AND dept_id = :shopId AND order_id IN (SELECT id FROM order_info WHERE is_deleted = 0)")
    fun getByIdForPublication(id: Long, shopId: Long): OrderInfoDetailEntity?

    @Query(
        "SELECT * FROM order_info_detail WHERE order_id = :orderId " +
            "AND dept_id = :shopId AND order_id IN (SELECT id FROM order_info WHERE is_deleted = 0)",
    )
    /**
     * Empty while the parent order has no live order_info row, even though the detail rows remain.
     */
    fun getByOrderId(
        orderId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoDetailEntity>

    @Query(
        "SELECT * FROM order_info_detail WHERE order_id IN (:orderIds) " +
            "AND dept_id = :shopId AND order_id IN (SELECT id FROM order_info WHERE is_deleted = 0)",
    )
    /**
     * Same parent filter as getByOrderId, for a batch of orders.
     */
    fun getByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoDetailEntity>

    @Query(
        "SELECT DISTINCT order_id FROM order_info_detail WHERE order_id IN (:orderIds) AND dept_id = :shopId " +
            "AND order_id IN (SELECT id FROM order_info WHERE is_deleted = 0) AND " +
            "((dish_data IS NOT NULL AND dish_data <> '' AND COALESCE(json_extract(dish_data, '$.currentOrder.dueMoney'), 0) > 0) " +
            "OR (table_data IS NOT NULL AND table_data <> '' AND COALESCE(json_extract(table_data, '$.deposit'), 0) > 0) " +
            "OR (bind_data IS NOT NULL AND bind_data <> '' AND COALESCE(json_extract(bind_data, '$.bindOrder.sourcePrice'), 0) > 0))",
    )
    /**
     * Orders, each once, with at least one detail carrying a positive dish_data
     * currentOrder.dueMoney, table_data deposit or bind_data bindOrder.sourcePrice. Empty strings
     * are skipped before json_extract, which rejects malformed JSON, and a missing path counts as
     * 0. Example: table_data {"deposit":50} qualifies the order.
     */
    fun getCancellationPricingCandidateIds(
        orderIds: List<Long>,
        shopId: Long,
    ): List<Long>

    /**
     * Hard delete with no parent check; deleteByOrderIds does the same for a batch.
     */
    @Query("DELETE FROM order_info_detail WHERE order_id = :orderId AND dept_id = :shopId")
    fun deleteByOrderId(
        orderId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    )

    @Query("DELETE FROM order_info_detail WHERE order_id IN (:orderIds) AND dept_id = :shopId")
    fun deleteByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    )

    /** 待审批 = 当前店铺负责同步的未删除订单下、仍处于待审批状态的明细行。 */
    @Query(
        "SELECT d.* FROM order_info_detail d " +
            "JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id " +
            "JOIN sync_state responsibility " +
            "  ON responsibility.`key` = 'sync_responsibility:order:' || d.order_id AND responsibility.value = :shopId " +
            "WHERE d.dept_id = :shopId AND d.approve_status IN ('waiting for approval', 'waiting for second approval')",
    )
    /**
     * The responsibility key is the prefix plus the order id, so order 42 needs key
     * 'sync_responsibility:order:42' with this shop as value; details without such a row are not
     * listed.
     */
    fun getPendingApprovals(
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoDetailEntity>

    @Query(
        "SELECT EXISTS(SELECT 1 FROM order_info_detail d " +
            "JOIN sync_state responsibility " +
            "  ON responsibility.`key` = 'sync_responsibility:order:' || d.order_id AND responsibility.value = :shopId " +
            "WHERE d.id = :detailId AND d.dept_id = :shopId)",
    )
    /**
     * Checks the detail's shop and the responsibility row only; unlike getPendingApprovals, the
     * parent order may be soft-deleted.
     */
    fun hasApprovalParentSyncResponsibility(detailId: Long, shopId: Long): Boolean

    @Query(
        "SELECT o.revision FROM order_info_detail d " +
            "JOIN order_info o ON o.id = d.order_id AND o.dept_id = d.dept_id " +
            "WHERE d.id = :detailId AND d.dept_id = :shopId",
    )
    /**
     * The parent must share the detail's shop; its deletion flag is not checked.
     */
    fun getApprovalParentRevision(detailId: Long, shopId: Long): Int

    @Query(
        "UPDATE order_info_detail SET " +
            "approve_status = :approveStatus, " +
            "audit_name = :auditName, " +
            "handle_time = :auditTime, " +
            "audit_message = :remark, " +
            "is_deleted = 0, " +
            "version = version + 1, " +
            "updateDate = :auditTime, " +
            "mark = CASE " +
            "WHEN mark IS NULL OR TRIM(mark) = '' THEN :remark " +
            "ELSE mark || ' | ' || :remark END, " +
            "tableData = json_set( " +
            "    COALESCE(tableData, '{}'), " +
            "    '$.approvalRequest.pending_status', :approveStatus, " +
            "    '$.approvalRequest.approve_status', :approveStatus, " +
            "    '$.approvalRequest.audit_message', :remark " +
            ") " +
            "WHERE id = :id AND dept_id = :shopId AND approve_status IN ('waiting for approval', 'waiting for second approval')",
    )
    /**
     * Acts only on rows still waiting, so a second call for the same id returns 0. The remark is
     * appended to mark after ' | ', or replaces a blank mark: mark 'A' with remark 'ok' gives 'A |
     * ok'. With a null remark and a non-blank mark, the concatenation gives NULL. tableData starts
     * from '{}' when null before the three approvalRequest keys are set.
     */
    fun resolvePendingApproval(
        id: Long,
        approveStatus: String,
        auditName: String,
        auditTime: String?,
        remark: String?,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): Int

    @Query(
        "SELECT d.* FROM order_info_detail d " +
            "JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id " +
            "JOIN sync_state responsibility " +
            "  ON responsibility.`key` = 'sync_responsibility:order:' || d.order_id AND responsibility.value = :shopId " +
            "WHERE d.dept_id = :shopId " +
            "AND d.approve_status IN ('APPROVED','REJECTED','APPROVED_SYNC_FAILED','REJECTED_SYNC_FAILED') " +
            "AND (" + APPROVAL_PUBLICATION_VALUE + ") " +
            "IS NOT COALESCE((SELECT published.last_status FROM approval_terminal_publication published " +
            "WHERE published.detail_id = d.id AND published.dept_id = d.dept_id), '')",
    )
    /**
     * Covers the four terminal statuses. IS NOT is null-safe and a missing record compares as '',
     * so any terminal detail without a record is returned; an APPROVED detail whose record holds
     * 'APPROVED' is not.
     */
    fun getUnpublishedApprovalTerminals(shopId: Long): List<OrderInfoDetailEntity>

    @Query(
        "SELECT EXISTS(SELECT 1 FROM approval_terminal_publication " +
            "WHERE detail_id = :detailId AND dept_id = :shopId)",
    )
    /**
     * True for any record, whatever status it was made for.
     */
    fun isApprovalTerminalPublished(
        detailId: Long,
        shopId: Long,
    ): Boolean

    /** 仅当明细状态与父订单版本仍与预期一致时登记发布记录。 */
    @Query(
        """
        INSERT OR IGNORE INTO approval_terminal_publication (detail_id, dept_id, published_at)
        SELECT d.id, d.dept_id, :timestamp
        FROM order_info_detail d
        JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id
        JOIN sync_state responsibility
          ON responsibility.`key` = 'sync_responsibility:order:' || d.order_id AND responsibility.value = :shopId
        WHERE d.id = :detailId AND d.dept_id = :shopId AND d.approve_status = :expectedStatus
          AND COALESCE(o.revision,0) = COALESCE(:expectedParentRevision,0)
        """,
    )
    /**
     * Nothing is written when the status or parent revision moved, when the parent is
     * soft-deleted, or when this shop lacks responsibility. A null expectedParentRevision matches
     * a null or 0 revision. It returns nothing, so isApprovalTerminalPublished tells whether a
     * record exists.
     */
    fun markApprovalTerminalPublished(
        detailId: Long,
        shopId: Long,
        expectedStatus: String,
        expectedParentRevision: Int?,
        timestamp: Long,
    )

    /**
     * With the record gone, a terminal detail compares against '' and
     * getUnpublishedApprovalTerminals returns it again.
     */
    @Query("DELETE FROM approval_terminal_publication WHERE detail_id = :id AND dept_id = :shopId")
    fun clearApprovalTerminalPublished(
        id: Long,
        shopId: Long,
    )

    /**
     * Includes details of soft-deleted orders; getByIds likewise skips the parent check.
     */
    @Query("SELECT * FROM order_info_detail WHERE dept_id = :shopId")
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoDetailEntity>

    @Query("SELECT * FROM order_info_detail WHERE id IN (:ids) AND dept_id = :shopId")
    fun getByIds(
        ids: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoDetailEntity>

    /**
     * Details still waiting for approval (INIT), whether or not their order is logically deleted;
     * callers filter deleted ones themselves.
     */
    @Query("SELECT * FROM order_info_detail WHERE dept_id = :shopId AND approve_status = 'INIT' ORDER BY id ASC")
    fun getAllNeedApproveIncludingDeleted(shopId: Long): List<OrderInfoDetailEntity>

    /**
     * Live orders of the shop that have a detail waiting for approval, each once.
     */
    @Query(
        "SELECT DISTINCT d.order_id FROM order_info_detail d " +
            "JOIN order_info o ON o.id = d.order_id AND o.dept_id = d.dept_id AND o.is_deleted = 0 " +
            "WHERE d.dept_id = :shopId AND d.approve_status = 'INIT' AND d.order_id IS NOT NULL ORDER BY d.order_id ASC",
    )
    /**
     * Pending here means INIT, not the 'waiting for approval' statuses, and no responsibility row
     * is needed; order ids ascend.
     */
    fun getPendingApprovalParentOrderIdsForShop(shopId: Long): List<Long>

    /**
     * The newest detail of the order that is waiting for approval.
     */
    @Query(
        "SELECT d.* FROM order_info_detail d " +
            "JOIN order_info o ON o.id = d.order_id AND o.dept_id = d.dept_id AND o.is_deleted = 0 " +
            "WHERE d.order_id = :orderId AND d.dept_id = :shopId AND d.approve_status = 'INIT' ORDER BY d.id DESC LIMIT 1",
    )
    /**
     * The highest detail id counts as newest; null when the order is soft-deleted or has no INIT
     * detail.
     */
    fun getApprovalParentPublicationDetail(orderId: Long, shopId: Long): OrderInfoDetailEntity?

    @Query("SELECT * FROM order_info_detail WHERE id = :detailId AND dept_id = :shopId LIMIT 1")
    fun getByDetailId(detailId: Long, shopId: Long): OrderInfoDetailEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnoringConflict(entity: OrderInfoDetailEntity): Long

    /**
     * Inserts the detail unless its id is already stored, then returns the row stored under that
     * id in the detail's shop: the new one, the one kept, or null when the id belongs to another
     * shop.
     */
    @Transaction
    fun insertReturnCommittedRow(entity: OrderInfoDetailEntity): OrderInfoDetailEntity? {
        // Without an id or a shop nothing is written and null is returned.
        val detailId = entity.id ?: return null
        val shopId = entity.deptId ?: return null
        // The returned row id, -1 on a conflict, is ignored; the re-read decides the result.
        insertIgnoringConflict(entity)
        // Read under the detail's own shop, not the ShopDataScope default, in the same transaction
        // as the insert.
        return getByDetailId(detailId, shopId)
    }
}
