/*
 * Stores a time zone id for each shop in the key-value table and applies it to CoreTimeManager at
 * runtime. save writes it inside a transaction with scope and source checks on both sides of the
 * write, and restore reads it back later. Both change the runtime zone only under withUnchanged.
 */
package com.selvero.xyxpos.core.data.ad

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreTimeManager

// 广告门店时区按门店保存在 key-value 表中；写入与运行时更新都只在源域未变化时进行。
object AdvertisementShopTimeZoneStore {
    /**
     * A missing or blank stored value leaves the current runtime time zone unchanged.
     */
    fun restore(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        val timeZone = CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(key(token))
            ?.value
        ShopDataScope.withUnchanged(token) {
            if (!timeZone.isNullOrBlank()) CoreTimeManager.updateShopTimeZoneId(timeZone)
        }
    }

    fun save(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        zone: String,
        validateSource: () -> Unit,
    ) {
        // A blank zone returns before any write or runtime update.
        if (zone.isBlank()) return
        // The resolved id is what gets stored, not the raw input string.
        val timeZoneId = CoreTimeManager.resolveShopTimeZone(zone).id
        database.runInTransaction {
            // The checks before and after the write make any scope or source change throw and roll
            // back the insert.
            ShopDataScope.requireUnchanged(token)
            validateSource()
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(key(token), timeZoneId),
            )
            validateSource()
            ShopDataScope.requireUnchanged(token)
        }
        // Runs only after the transaction has committed.
        ShopDataScope.withUnchanged(token) { CoreTimeManager.updateShopTimeZoneId(timeZoneId) }
    }

    /**
     * For example, shopId 42 gives "advertisement_shop_time_zone:42".
     */
    private fun key(token: ShopDataScopeToken): String =
        "advertisement_shop_time_zone:${token.shopId}"
}
