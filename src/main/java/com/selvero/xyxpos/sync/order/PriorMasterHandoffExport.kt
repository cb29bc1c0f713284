/*
 * Reads the shop's master handoff export entry from the former database's key-value store and
 * parses it as a JSON object. A missing entry or a null value yields null.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class PriorMasterHandoffExport(
    private val formerDatabase: CoreRoomDatabase,
    private val token: ShopDataScopeToken
) {
    operator fun invoke(): JSONObject? = formerDatabase.coreKeyValueDao()
        .getByKey("master_handoff_export:${token.shopId}")
        ?.value?.let { JSON.parseObject(it) }
}
