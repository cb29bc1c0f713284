/*
 * Reads and writes handover records, with is_deleted marking soft deletion. Normal reads also need
 * a live dept row for the shop, which getIncludingDeleted does not check.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.handover.HandoverRecordEntity

@Dao
interface HandoverRecordDao {
    /**
     * The inner join returns nothing when the shop's dept row is missing or soft-deleted, even if
     * live records exist.
     */
    @Query("SELECT h.* FROM handover_record h INNER JOIN dept d ON d.id = h.shop_id AND d.id = :shopId AND d.is_deleted = 0 WHERE h.shop_id = :shopId AND h.is_deleted = 0 ORDER BY id DESC")
    fun getAll(shopId: Long): List<HandoverRecordEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<HandoverRecordEntity>)

    @Insert
    fun insert(entity: HandoverRecordEntity)

    @Update
    fun update(entity: HandoverRecordEntity)

    @Query("SELECT h.* FROM handover_record h INNER JOIN dept d ON d.id = h.shop_id AND d.id = :shopId AND d.is_deleted = 0 WHERE h.shop_id = :shopId AND h.id = :id AND h.is_deleted = 0 LIMIT 1")
    fun getById(id: Long, shopId: Long): HandoverRecordEntity?

	@Query("SELECT * FROM handover_record WHERE id = :id AND shop_id = :shopId LIMIT 1")
	fun getIncludingDeleted(id: Long, shopId: Long): HandoverRecordEntity?

	@Query("""
		SELECT EXISTS(
			SELECT 1 FROM handover_record
			WHERE id = :id AND shop_id = :shopId AND staff_id <> :staffId
		)
	""")
	/**
	 * True only when a row with this id in this shop has a different, non-NULL staff_id. A missing
	 * row or the same staff gives false.
	 */
	fun hasConflictingIdentity(id: Long, shopId: Long, staffId: Long): Boolean
}
