/*
 * Replaces the placeholder payload of a self-reception payment print request with rendered receipt
 * text and returns every other request unchanged. On the IO dispatcher it asks order recovery to
 * fetch the order if this shop has no row for it, then renders the receipt. The token is validated
 * before the lookup, after recovery and after rendering, so cancellation or a lost shop binding
 * aborts the call instead of returning a payload.
 */
package com.selvero.xyxpos.core.print.execute

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderRecoveryCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.request.PrintRequest

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object SelfReceptionPrintPreparation {
    suspend fun prepare(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        request: PrintRequest,
    ): PrintRequest {
        if (request.payload != "__self_reception_payment__") return request
        // A payment placeholder must carry the order id in sourceId; a null fails here with
        // IllegalArgumentException before any IO starts.
        val orderId = requireNotNull(request.sourceId)
        return withContext(Dispatchers.IO) {
            currentCoroutineContext().also { token.validate(it) }
            if (database.orderInfoDao().getByIdForShop(orderId, token.shopId) == null) {
                OrderRecoveryCommands.requestFromSource(database, orderId, token)
            }
            currentCoroutineContext().also { token.validate(it) }
            val text = EscPosPrintRenderer()
                .captureSelfReceptionReceipt(database, token, request)
            currentCoroutineContext().also { token.validate(it) }
            request.copy(payload = text)
        }
    }

    private fun ShopDataScopeToken.validate(context: kotlin.coroutines.CoroutineContext) {
        context.ensureActive()
        ShopDataScope.requirePublishedBinding(this)
    }
}
