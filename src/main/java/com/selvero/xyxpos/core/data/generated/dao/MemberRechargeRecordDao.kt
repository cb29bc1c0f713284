/*
 * Room data access for member recharge records, where every query matches tenantId against the
 * shopId argument so each call sees a single shop. Writes replace rows on key conflict. Reads look
 * records up by id, pay number, member, handover or a time range. Records are stamped with a
 * handover id in bulk by updateHandoverId, and only after that does getByHandoverId return them.
 * No method has a shop default, so callers always pass shopId themselves.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity

@Dao
interface MemberRechargeRecordDao {
    /**
     * REPLACE means a record whose primary key is already stored overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: MemberRechargeRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<MemberRechargeRecordEntity>)

    @Update
    fun update(entity: MemberRechargeRecordEntity)

    @Delete
    fun delete(entity: MemberRechargeRecordEntity)

    @Query("SELECT * FROM member_recharge_record WHERE id = :id AND tenantId = :shopId")
    fun getById(id: Long, shopId: Long): MemberRechargeRecordEntity?

    @Query("SELECT * FROM member_recharge_record WHERE payNo = :payNo AND tenantId = :shopId LIMIT 1")
    fun getByPayNo(payNo: String, shopId: Long): MemberRechargeRecordEntity?

    @Query("SELECT * FROM member_recharge_record WHERE payNo IN (:payNos) AND tenantId = :shopId")
    fun getByPayNos(payNos: List<String>, shopId: Long): List<MemberRechargeRecordEntity>

    /**
     * Returns newest first by id. An empty memberIds list matches no rows.
     */
    @Query("SELECT * FROM member_recharge_record WHERE memberId IN (:memberIds) AND tenantId = :shopId ORDER BY id DESC")
    fun getByMemberIds(memberIds: List<Long>, shopId: Long): List<MemberRechargeRecordEntity>

    @Query("SELECT * FROM member_recharge_record WHERE tenantId = :shopId ORDER BY id DESC")
    fun getAll(shopId: Long): List<MemberRechargeRecordEntity>

    // Stored times may use either dash or slash date formats, so both ranges are matched.
    @Query(
        """
        SELECT * FROM member_recharge_record
        WHERE tenantId = :shopId
          AND (
              (time >= :startDate AND time < :endDateExclusive)
              OR (time >= :startDateSlash AND time < :endDateExclusiveSlash)
          )
        ORDER BY time ASC
        """,
    )
    /**
     * Time is compared as text, so a row is caught only when its time string sorts inside one pair
     * of bounds. Each upper bound is exclusive. A row that falls inside both ranges is still
     * returned once.
     */
    fun getStoreRechargeRangeCandidates(
        shopId: Long,
        startDate: String,
        endDateExclusive: String,
        startDateSlash: String,
        endDateExclusiveSlash: String,
    ): List<MemberRechargeRecordEntity>

    /**
     * Stamps handoverId on each listed record of this shop and overwrites any handover id already
     * set. Ids that belong to another shop are left unchanged.
     */
    @Query("UPDATE member_recharge_record SET handover_id = :handoverId WHERE id IN (:ids) AND tenantId = :shopId")
    fun updateHandoverId(ids: List<Long>, handoverId: Long, shopId: Long)

    /**
     * handoverId is nullable, but SQL = never matches NULL. Passing null therefore returns an
     * empty list, not the records that have no handover.
     */
    @Query("SELECT * FROM member_recharge_record WHERE handover_id = :handoverId AND tenantId = :shopId")
    fun getByHandoverId(handoverId: Long?, shopId: Long): List<MemberRechargeRecordEntity>
}
