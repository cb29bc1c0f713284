/*
 * Stores and queries orders in order_info, always scoped to a shop through dept_id, and wraps
 * Room's raw insert and update in default methods that leave soft-deleted rows alone and then
 * record a sync marker. Writes go through insertRow, insertRows or updateRow first and then
 * markSyncRequired, which asks OrderSyncRequiredMarkerStore for a marker and writes it into
 * sync_state. Reads skip is_deleted = 1 rows, except getIncludingDeleted and getDeletedIds, which
 * the write paths use to tell a soft-deleted row from an id this shop lacks. Soft delete and
 * restore rewrite the row in place and bump revision and local_rev.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore
import com.selvero.xyxpos.core.data.order.nextOrderRevision

@Dao
interface OrderInfoDao {
    /** 仅写入行；主键冲突时返回 -1，同步标记由 insert/insertAll 负责。 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertRow(entity: OrderInfoEntity): Long

    /**
     * Returns one row id per input entity, in input order, with -1 for each entity skipped by a
     * key conflict; insertAll relies on that index alignment.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertRows(entities: List<OrderInfoEntity>): List<Long>

    /**
     * Room matches the row by the entity's primary key alone; insert, insertAll and update look
     * the row up in the entity's shop before reaching it.
     */
    @Update
    fun updateRow(entity: OrderInfoEntity)

    /**
     * Upsert for one order: a new id is inserted, a live row of the same shop is overwritten, a
     * soft-deleted row is left alone, and an id held by another shop throws.
     */
    fun insert(entity: OrderInfoEntity) {
        val id = entity.id
        // A null deptId throws IllegalArgumentException before anything is read or written.
        val deptId = requireNotNull(entity.deptId)
        val local = getIncludingDeleted(id, deptId)
        // A soft-deleted copy in this shop wins: no write and no marker, so sending the order
        // again cannot bring it back.
        if (local?.isDeleted == true) return
        if (insertRow(entity) == -1L) {
            // -1 means the id already exists; if it is not found under this shop it belongs to
            // another one, and check throws IllegalStateException instead of overwriting.
            check(getIncludingDeleted(entity.id, requireNotNull(entity.deptId)) != null) { "订单主键已被其它店铺占用，拒绝覆盖" }
            if (getIncludingDeleted(entity.id, requireNotNull(entity.deptId))?.isDeleted != true) {
                updateRow(entity)
            }
        }
        // Reached both after a fresh insert and after an overwrite.
        markSyncRequired(entity)
    }

    /**
     * Batch form of insert for orders of one shop; soft-deleted ids are dropped up front instead
     * of checked one at a time.
     */
    fun insertAll(entities: List<OrderInfoEntity>) {
        // Returns before any query, so an empty list never reaches the IN clauses.
        if (entities.isEmpty()) return
        val deptId = requireNotNull(entities.first().deptId)
        // Mixing shops throws IllegalArgumentException; the first entity's shop is used for the
        // lookups.
        require(entities.all { it.deptId == deptId })
        // Ids soft-deleted in this shop; null ids are left out of the lookup. Example: ids 1, 2, 3
        // with 2 soft-deleted leaves 1 and 3 insertable, and 2 gets neither a write nor a marker.
        val collidedActiveIds = getDeletedIds(entities.mapNotNull(OrderInfoEntity::id), deptId).toSet()
        val insertable = entities.filterNot { it.id in collidedActiveIds }
        val rowIds = insertRows(insertable)
        // rowIds[index] belongs to insertable[index]; a conflict goes through the same shop check
        // and overwrite as insert.
        insertable.forEachIndexed { index, entity ->
            if (rowIds[index] == -1L) {
                check(getIncludingDeleted(entity.id, requireNotNull(entity.deptId)) != null) { "批量订单主键已被其它店铺占用，拒绝覆盖" }
                if (getIncludingDeleted(entity.id, requireNotNull(entity.deptId))?.isDeleted != true) updateRow(entity)
            }
        }
        // Each insertable entity is marked, whether it was inserted or overwritten.
        insertable.forEach(::markSyncRequired)
    }

    /**
     * Skips soft-deleted rows and ids that this shop does not have. Otherwise the whole row is
     * rewritten and a sync marker is written.
     */
    fun update(entity: OrderInfoEntity) {
        // A null deptId throws IllegalArgumentException before the lookup.
        val local = getIncludingDeleted(entity.id, requireNotNull(entity.deptId))
        if (local == null || local.isDeleted) return
        updateRow(entity)
        markSyncRequired(entity)
    }
    /**
     * A null id compares as SQL NULL and matches no row, so the result is null; the same holds for
     * getIncludingDeleted.
     */
    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND id = :id AND dept_id = :shopId")
    fun getByIdForShop(id: Long?, shopId: Long): OrderInfoEntity?

    @Query("SELECT * FROM order_info WHERE id = :id AND dept_id = :shopId")
    fun getIncludingDeleted(id: Long?, shopId: Long): OrderInfoEntity?

    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND dept_id = :shopId AND desk_record_id = :deskRecordId")
    fun getByDeskRecordId(
        deskRecordId: Long,
        shopId: Long,
    ): List<OrderInfoEntity>

    /**
     * Highest revision wins and ties go to the highest id; null when the desk record has no live
     * order.
     */
    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND dept_id = :shopId AND desk_record_id = :deskRecordId ORDER BY revision DESC, id DESC LIMIT 1")
    fun getLatestByDeskRecordId(
        deskRecordId: Long,
        shopId: Long,
    ): OrderInfoEntity?

    @Query("SELECT * FROM order_info WHERE id IN (:ids) AND is_deleted = 0 AND dept_id = :shopId")
    fun getByIdsForShop(ids: List<Long>, shopId: Long): List<OrderInfoEntity>

    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND dept_id = :shopId AND desk_record_id IN (:deskRecordIds) ORDER BY create_date DESC")
    fun getByDeskRecordIds(
        deskRecordIds: List<Long>,
        shopId: Long,
    ): List<OrderInfoEntity>

    @Query("SELECT * FROM order_info WHERE business_date = :businessDate AND is_deleted = 0 AND dept_id = :shopId")
    fun getByBusinessDate(businessDate: String, shopId: Long): List<OrderInfoEntity>

    /**
     * handover_id = NULL is never true in SQL, so a null handoverId returns an empty list.
     */
    @Query("SELECT * FROM order_info WHERE handover_id = :handoverId AND is_deleted = 0 AND dept_id = :shopId")
    fun getByHandoverId(handoverId: Long?, shopId: Long): List<OrderInfoEntity>

    @Query(
        "SELECT * FROM order_info WHERE is_deleted = 0 AND dept_id = :shopId " +
            "AND business_date >= :businessStartDate AND business_date < :businessEndDateExclusive " +
            "AND json_extract(storage_ref, '$.storageDate') IS NOT NULL " +
            "AND json_extract(storage_ref, '$.storageDate') >= :storageStartDate " +
            "AND json_extract(storage_ref, '$.storageDate') < :storageEndDateExclusive " +
            "ORDER BY create_date ASC",
    )
    /**
     * Both ranges are half-open and compared as text, so the bounds must use the stored date
     * format; orders whose storage_ref lacks storageDate are excluded. Oldest create_date first.
     */
    fun getStoreOrderRangeCandidates(
        shopId: Long,
        businessStartDate: String,
        businessEndDateExclusive: String,
        storageStartDate: String,
        storageEndDateExclusive: String,
    ): List<OrderInfoEntity>

    @Query("SELECT * FROM order_info WHERE order_status = :orderStatus AND is_deleted = 0 AND dept_id = :shopId")
    fun getByStatus(orderStatus: String, shopId: Long): List<OrderInfoEntity>

    @Query(
        "SELECT * FROM order_info WHERE order_status = 'UNPAID' AND is_delivery = 1 AND is_deleted = 0 AND dept_id = :shopId " +
            "AND CAST(strftime('%s', json_extract(storage_ref, '$.storageDate')) AS INTEGER) <= :cutoffSeconds " +
            "AND EXISTS(SELECT 1 FROM foodinfo f WHERE f.id = order_info.product_id AND f.dept_id = :shopId AND f.order_status = 'REFUND')",
    )
    /**
     * Unpaid delivery orders whose storageDate, in Unix seconds, is at or before cutoffSeconds and
     * whose product_id has a REFUND foodinfo row in this shop. A storageDate strftime cannot parse
     * gives NULL, so the row is skipped.
     */
    fun getPickupCandidates(shopId: Long, cutoffSeconds: Long): List<OrderInfoEntity>

    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND dept_id = :shopId AND order_status IN (:orderStatuses)")
    fun getByStatuses(orderStatuses: List<String>, shopId: Long): List<OrderInfoEntity>

    /**
     * 批次时间：外卖优先用 orderTime，为空时用 createDate；非外卖用 createDate。
     * storageRef 不参与判断。
     */
    @Query(
        "SELECT * FROM order_info WHERE is_deleted = 0 AND dept_id = :shopId " +
            "AND (order_status IN ('PAY','PAID','FINISH') OR order_status LIKE 'UNPAID%' OR order_status = 'REFUND') " +
            "AND CASE WHEN is_delivery = 1 THEN CAST(strftime('%s', COALESCE(NULLIF(order_time,''), create_date)) AS INTEGER) ELSE CAST(strftime('%s', create_date) AS INTEGER) END <= :cutoffSeconds",
    )
    /**
     * Statuses taken are PAY, PAID, FINISH, REFUND and anything starting with UNPAID. NULLIF turns
     * an empty order_time into NULL so COALESCE falls back to create_date; cutoffSeconds is Unix
     * seconds.
     */
    fun getKdsOrdersByBatchTime(shopId: Long, cutoffSeconds: Long): List<OrderInfoEntity>

    /**
     * Assigns only rows of this shop without a handover, bumping revision, and returns how many
     * changed; it writes no marker.
     */
    @Query("UPDATE order_info SET handover_id = :handoverId, updateDate = :updateTime, revision = revision + 1 WHERE id IN (:ids) AND handover_id IS NULL AND dept_id = :shopId")
    fun updateHandoverIdRows(ids: List<Long>, handoverId: Long, updateTime: String, shopId: Long): Int

    /**
     * Example: ids 1, 2, 3 where 2 already has a handover: the pre-read finds 1 and 3, the UPDATE
     * must report 2, and markers go to 1 and 3.
     */
    fun updateHandoverId(
        ids: List<Long>,
        handoverId: Long,
        updateTime: String,
        shopId: Long,
    ): Int {
        val changedIds =
            getByIdsForShop(ids, shopId)
                .filter { it.handoverId == null }
                .onEach { nextOrderRevision(it.revision) }
        val updated = updateHandoverIdRows(ids, handoverId, updateTime, shopId)
        // A different count means rows changed between the read and the UPDATE; check throws
        // IllegalStateException and no marker is written.
        check(updated == changedIds.size) { "交班订单版本推进发生并发冲突" }
        // Re-read after the UPDATE so each marker is built from the new handover_id and revision.
        getByIdsForShop(changedIds.mapNotNull(OrderInfoEntity::id), shopId).forEach(::markSyncRequired)
        return updated
    }

    @Query(
        "UPDATE order_info SET reported = :reported " +
            "WHERE id = :orderId AND dept_id = :shopId",
    )
    fun updateReportedRow(
        orderId: Long,
        shopId: Long,
        reported: Boolean,
    ): Int

    /**
     * Changes only the reported flag: no revision bump and no sync marker.
     */
    fun updateReported(
        orderId: Long,
        shopId: Long,
        reported: Boolean,
    ): Int = updateReportedRow(orderId, shopId, reported)

    @Query(
        """
        UPDATE order_info
        SET is_deleted = 1,
            order_status = 'VOID',
            pass_status = 'CANCEL',
            revision = revision + 1,
            local_rev = local_rev + 1,
            sync_updated_at = :deletedAt
        WHERE id = :id AND dept_id = :shopId
        """,
    )
    /**
     * Soft delete: the row stays, marked VOID and CANCEL, with revision and local_rev bumped. With
     * no is_deleted guard, a repeat call bumps again; returns 0 when the id is not in this shop.
     * No marker is written.
     */
    fun markDeleted(
        id: Long,
        shopId: Long,
        deletedAt: Long,
    ): Int

    @Query(
        """
        UPDATE order_info
        SET is_deleted = 0,
            order_status = 'UNPAID',
            pass_status = null,
            generated_receivable = 0,
            revision = revision + 1,
            local_rev = local_rev + 1
        WHERE id = :id AND dept_id = :shopId AND is_deleted = 1 AND order_status = 'VOID'
        """,
    )
    /**
     * Only a row that is both soft-deleted and VOID becomes a live UNPAID order with pass_status
     * and generated_receivable cleared; returns 0 otherwise.
     */
    fun restoreRetainedVoid(
        id: Long,
        shopId: Long,
    ): Int

    @Query("SELECT id FROM order_info WHERE is_deleted = 1 AND dept_id = :shopId AND id IN (:ids)")
    fun getDeletedIds(ids: List<Long>, shopId: Long): List<Long>

    /**
     * OrderSyncRequiredMarkerStore derives the marker from the order; the callback writes it
     * stamped with wall-clock milliseconds.
     */
    fun markSyncRequired(order: OrderInfoEntity) {
        OrderSyncRequiredMarkerStore
            .markInCurrentTransaction(order) { marker ->
                writeSyncRequiredMarker(marker.key, marker.value, System.currentTimeMillis())
            }
    }

    /**
     * INSERT OR REPLACE keyed on key, so a later marker for the same key overwrites value and
     * updatedAt.
     */
    @Query("INSERT OR REPLACE INTO sync_state (`key`, value, updatedAt) VALUES (:key, :value, :updatedAt)")
    fun writeSyncRequiredMarker(
        key: String,
        value: String,
        updatedAt: Long,
    )
}
