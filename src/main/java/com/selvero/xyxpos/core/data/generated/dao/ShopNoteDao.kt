/*
 * Declares bulk insert, a shop-scoped read and deletion for ShopNoteEntity rows. Rows are written
 * only as whole lists, and no single-row methods exist.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity

interface ShopNoteDao {
    fun insertAll(entities: List<ShopNoteEntity>)

    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopNoteEntity>

    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    
    fun deleteAll(entities: List<ShopNoteEntity>)
}
