package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordSnapshotQueries
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/**
 * Open-desk records (desk_record). A record is active while it is not deleted and its
 * deskFlowStatus is USING, DINING or TO_BE_CLEANED in any case, the same rule as
 * DeskRecordEntity.isRuntimeActive. Deactivating sets the flow status to EMPTY and status to 0.
 */
@Dao
interface DeskRecordDao {

    @Query("SELECT * FROM desk_record WHERE id = :recordId AND deptId = :deptId AND is_deleted = 0 LIMIT 1")
    fun getById(
        recordId: Long,
        deptId: Long = ShopDataScope.requireCurrentShopId()
    ): DeskRecordEntity?

    /**
     * Deleted rows are included, so a caller can tell a deleted record from a missing one.
     */
    @Query("SELECT * FROM desk_record WHERE id = :recordId AND deptId = :shopId LIMIT 1")
    fun getIncludingDeleted(recordId: Long, shopId: Long): DeskRecordEntity?

    @Query("SELECT * FROM desk_record WHERE id IN (:recordIds) AND deptId = :shopId AND is_deleted = 0")
    fun getByIds(recordIds: List<Long>, shopId: Long): List<DeskRecordEntity>

    /**
     * History lookups keep closed and deleted records, so an old order still finds its desk.
     */
    @Query("SELECT * FROM desk_record WHERE id IN (:recordIds) AND deptId = :shopId")
    fun getHistoryByIds(recordIds: List<Long>, shopId: Long): List<DeskRecordEntity>

    /**
     * The newest live record bound to the order.
     */
    @Query("SELECT * FROM desk_record WHERE orderId = :orderId AND deptId = :shopId AND is_deleted = 0 ORDER BY id DESC LIMIT 1")
    fun getByOrderId(orderId: Long, shopId: Long): DeskRecordEntity?

    /**
     * The desk's current record: the newest active one.
     */
    @Query(
        "SELECT * FROM desk_record WHERE deskId = :deskId AND deptId = :deptId AND is_deleted = 0 " +
            "AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED') ORDER BY id DESC LIMIT 1"
    )
    fun getActiveByDeskId(
        deskId: Long,
        deptId: Long = ShopDataScope.requireCurrentShopId()
    ): DeskRecordEntity?

    @Query(
        "SELECT * FROM desk_record WHERE deskId = :deskId AND deptId = :deptId AND is_deleted = 0 " +
            "AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED') ORDER BY id ASC"
    )
    fun getActiveRecordsByDeskId(deskId: Long, deptId: Long): List<DeskRecordEntity>

    @Query(
        "SELECT * FROM desk_record WHERE deptId = :shopId AND is_deleted = 0 " +
            "AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED') ORDER BY id ASC"
    )
    fun getActiveRecords(shopId: Long): List<DeskRecordEntity>

    /** 每桌只取最新修改的记录。 */
    @Query(DeskRecordSnapshotQueries.LAST_CHANGED_PER_DESK)
    fun getLatestPerDesk(shopId: Long): List<DeskRecordEntity>

    @Query(DeskRecordSnapshotQueries.LAST_CHANGED_BY_DESK)
    fun getLastChangedByDesk(deskId: Long, shopId: Long): DeskRecordEntity?

    /**
     * The desk's newest live record other than excludedRecordId.
     */
    @Query(
        "SELECT * FROM desk_record WHERE deskId = :deskId AND id <> :excludedRecordId AND deptId = :shopId " +
            "AND is_deleted = 0 ORDER BY id DESC LIMIT 1"
    )
    fun getLatestByDeskExcluding(deskId: Long, excludedRecordId: Long, shopId: Long): DeskRecordEntity?

    /**
     * Per desk, the newest closed record that never got an order: not active, closeTime set and
     * orderId missing or not positive.
     */
    @Query(
        "SELECT dr.* FROM desk_record dr WHERE dr.deptId = :shopId AND dr.is_deleted = 0 " +
            "AND dr.deskId IS NOT NULL AND dr.id = (" +
            "SELECT MAX(c.id) FROM desk_record c WHERE c.deptId = :shopId AND c.is_deleted = 0 " +
            "AND c.deskId = dr.deskId AND (c.orderId IS NULL OR c.orderId <= 0) " +
            "AND COALESCE(c.closeTime, '') <> '' " +
            "AND (c.deskFlowStatus IS NULL OR UPPER(c.deskFlowStatus) NOT IN ('USING', 'DINING', 'TO_BE_CLEANED'))" +
            ") ORDER BY dr.deskId"
    )
    fun getLatestClosedUnorderedPerDesk(shopId: Long): List<DeskRecordEntity>

    /**
     * Returns the number of records deactivated; records already inactive are not counted.
     */
    @Query(
        "UPDATE desk_record SET deskFlowStatus = 'EMPTY', status = 0 WHERE id IN (:recordIds) " +
            "AND deptId = :deptId AND is_deleted = 0 AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED')"
    )
    fun deactivateRuntimeRecords(recordIds: List<Long>, deptId: Long): Int

    /**
     * An authoritative EMPTY desk status ends every active record of those desks.
     */
    @Query(
        "UPDATE desk_record SET deskFlowStatus = 'EMPTY', status = 0 WHERE deskId IN (:deskIds) " +
            "AND deptId = :shopId AND is_deleted = 0 AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED')"
    )
    fun deactivateForAuthoritativeEmpty(deskIds: List<Long>, shopId: Long): Int

    @Query(
        "UPDATE desk_record SET is_deleted = 1, deleted_at = :deletedAt WHERE id IN (:recordIds) " +
            "AND deptId = :shopId AND is_deleted = 0"
    )
    fun markDeletedIds(recordIds: List<Long>, shopId: Long, deletedAt: Long): Int

    @Query("SELECT EXISTS(SELECT 1 FROM desk_record WHERE id = :recordId AND is_deleted = 1)")
    fun isDeleted(recordId: Long): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replaceRow(entity: DeskRecordEntity): Long

    /**
     * Writes the whole record. A record that is already deleted stays deleted and is not
     * rewritten, so a late copy from elsewhere cannot bring it back.
     */
    @Transaction
    fun insert(entity: DeskRecordEntity) {
        val recordId = entity.id
        if (recordId != null && isDeleted(recordId)) return
        replaceRow(entity)
    }

    @Transaction
    fun insertAll(entities: List<DeskRecordEntity>) {
        entities.forEach { insert(it) }
    }

    @Update
    fun update(entity: DeskRecordEntity)
}
