/*
 * Manages pay channels in cy_pay_channel with no shop or soft-delete filter, so every read sees
 * all stored channels and removal deletes rows by primary key.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.shop.PayChannelEntity

@Dao
interface PayChannelDao {
    /**
     * Channels with equal sort are ordered by id, which keeps the list order stable.
     */
    @Query("select * from cy_pay_channel order by sort asc, id asc")
    fun getAll(): List<PayChannelEntity>

    @Query("select * from cy_pay_channel where id = :id limit 1")
    fun getById(id: Long): PayChannelEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(entity: PayChannelEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(entities: List<PayChannelEntity>)

    @Update
    fun update(entity: PayChannelEntity)

    @Delete
    fun delete(entity: PayChannelEntity)

    @Delete
    fun deleteAll(entities: List<PayChannelEntity>)
}
