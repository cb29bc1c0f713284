/*
 * Speaks an announcement for an approval detail: an add-dish event or a new-order event, picked by
 * lot number, and only while the caller's shop scope is still current.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.speech.AruzeOrderSpeechEvent
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.speech.AruzeSpeechOrderEvent

internal fun mergeApproveSpeech(speechToken: ShopDataScopeToken, detail: OrderInfoDetailEntity) {
    // If the current scope token differs from the one captured for this announcement, including
    // when no token is current, nothing is spoken.
    if (ShopDataScope.captureTokenOrNull() != speechToken) return
    // A missing lot number counts as 1, so only a lotNum of 2 or more gives APPROVE_ADD_DISH.
    val lotNum = detail.lotNum ?: 1
    val speechEvent = if (lotNum > 1) {
        AruzeSpeechOrderEvent.APPROVE_ADD_DISH
    } else {
        AruzeSpeechOrderEvent.APPROVE_NEW_ORDER
    }
    AruzeSpeechManager.speakOrderEvent(
        AruzeOrderSpeechEvent(
            event = speechEvent,
            orderId = detail.orderId,
        ),
        speechToken,
    )
}
