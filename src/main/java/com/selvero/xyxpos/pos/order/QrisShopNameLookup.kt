/*
 * Resolves the QRIS merchant name from stored shop info. It falls back to a fixed default on a
 * blank name or any error, while letting cancellation propagate.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

/**
 * 预热 QRIS 商户名称。
 */
suspend fun loadQrisShopNameOrDefault(): String {
    return try {
        // Shop info is read only after the database reports it is initialized.
        CoreDatabaseManager.awaitInitialized()
        // A null shop info, a null name or a blank name all yield the default.
        ShopInfoManager.loadShopInfo()
            ?.name
            .orEmpty()
            .ifBlank { "QRIS Merchant" }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        CoreLogger.w("mPayment", "预热 QRIS 商户名称失败，使用默认名称 error=${cause.message.orEmpty()}")
        "QRIS Merchant"
    }
}
