/*
 * Room data access for package association rows, which pair a packageId with a goodsId within one
 * shop. Rows are read in full, by id, from the package side through getByPackageIds, or from the
 * goods side through getByGoodsIds. They are written by replace-insert batches, single inserts and
 * updates, and removed per shop by deleteAllRows. When omitted, shopId defaults to the current
 * shop at each call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface AssPackageGoodsDao {

    @Query("SELECT * FROM ass_package_goods where shopId = :shopId")
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssPackageGoodsEntity>

    /**
     * Existing rows with the same key are replaced, so repeating a batch leaves one copy of each
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    fun insertAll(entities: List<AssPackageGoodsEntity>)

    @Query(
        """
        SELECT * FROM ass_package_goods
        WHERE shopId = :shopId
          AND id = :id
        """
    )
    /**
     * Returns null when the id is absent or belongs to another shop.
     */
    fun getById(
        id: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): AssPackageGoodsEntity?

    @Query(
        """
        SELECT * FROM ass_package_goods
        WHERE shopId = :shopId
          AND packageId in (:packageIds)
        """
    )
    /**
     * Matches rows on packageId. getByGoodsIds below queries the same table by goodsId.
     */
    fun getByPackageIds(
        packageIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssPackageGoodsEntity>

    @Query(
        """
        SELECT * FROM ass_package_goods
        WHERE shopId = :shopId
          AND goodsId in (:goodsIds)
        """
    )
    fun getByGoodsIds(
        goodsIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssPackageGoodsEntity>

    /**
     * Uses Room's default abort strategy, so a duplicate key throws instead of overwriting.
     */
    @Insert
    fun insert(entity: AssPackageGoodsEntity)

    @Update
    fun update(entity: AssPackageGoodsEntity)

    @Delete
    fun delete(entity: AssPackageGoodsEntity)

    @Query("DELETE FROM ass_package_goods where shopId = :shopId")
    fun deleteAllRows(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    )
}
