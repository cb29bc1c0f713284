/*
 * Saves and restores a pending exit intent in a Bundle under four fixed keys. write clears those
 * keys before it stores the shop id, generation, order id and reason. read returns an intent only
 * when all three stored ids match the current token and order, and the stored reason is not blank.
 */
package com.selvero.xyxpos.selforder.ui

import android.os.Bundle

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.selforder.bean.SelfOrderExitIntent

object SelfOrderExitSavedState {
    private const val SHOP = "self.exit.shop"
    private const val GENERATION = "self.exit.generation"
    private const val ORDER = "self.exit.order"
    private const val REASON = "self.exit.reason"

    fun write(
        state: Bundle,
        intent: SelfOrderExitIntent?,
    ) {
        // Because every key is removed first, a null intent erases any exit saved earlier.
        listOf(SHOP, GENERATION, ORDER, REASON).forEach(state::remove)
        intent ?: return
        state.putLong(SHOP, intent.shopToken.shopId)
        state.putLong(GENERATION, intent.shopToken.generation)
        state.putLong(ORDER, intent.orderId)
        state.putString(REASON, intent.reason)
    }

    fun read(
        state: Bundle?,
        shopToken: ShopDataScopeToken?,
        currentOrderId: Long,
    ): SelfOrderExitIntent? {
        state ?: return null
        val token = shopToken ?: return null
        // An order id of zero or below gives null.
        val orderId = currentOrderId.takeIf { it > 0L } ?: return null
        // Missing keys read as -1, so a bundle with no saved values matches only if one of the ids
        // is itself -1.
        if (state.getLong(SHOP, -1L) != token.shopId ||
            state.getLong(GENERATION, -1L) != token.generation ||
            state.getLong(ORDER, -1L) != orderId
        ) {
            return null
        }
        return state.getString(REASON)
            ?.takeIf(String::isNotBlank)
            ?.let { reason -> SelfOrderExitIntent(token, orderId, reason) }
    }
}
