/*
 * Loads the dining queue voice and stores it only while the token is still current.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun DiningQueueActivity.loadVoice(token: ShopDataScopeToken) {
    val loaded = loadDiningQueueVoice(context = this, token = token)
    if (isCurrent(token)) voice = loaded
}
