/*
 * Stores a shop's cash denominations in shop_cash_denomination, reading only live rows of the
 * given or current shop. getAll lists them from the smallest amount up, and id breaks ties between
 * equal amounts. Inserts abort on conflict. delete and deleteAll remove rows by primary key, and
 * deleteAllRows soft-deletes all of the shop's rows at once.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface ShopCashDenominationDao {
    @Query("select * from shop_cash_denomination where del_flag = 0 and shop_id = :shopId order by amount asc, id asc")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopCashDenominationEntity>

    @Query("select * from shop_cash_denomination where id = :id and del_flag = 0 and shop_id = :shopId order by id desc limit 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopCashDenominationEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(entity: ShopCashDenominationEntity)

    /**
     * A conflicting entity throws, and because Room wraps the batch in a transaction, none of the
     * list is kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertAll(entities: List<ShopCashDenominationEntity>)

    @Update
    fun update(entity: ShopCashDenominationEntity)

    @Delete
    fun delete(entity: ShopCashDenominationEntity)

    @Delete
    fun deleteAll(entities: List<ShopCashDenominationEntity>)

    /**
     * Sets del_flag on every row of the shop, already-flagged ones included, after which getAll
     * returns nothing for it until new rows are added.
     */
    @Query("update shop_cash_denomination set del_flag = 1 where shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
}
